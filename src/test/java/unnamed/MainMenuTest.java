/*
 * Drives the main menu by keys from a fresh start. Up and down stop at the first and ninth rows
 * instead of wrapping. Key -7 opens outer state 5 and, pressed again, returns to the menu (state
 * 2) with tip text set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void startsToMainMenuMovesRowsAndBacksOutOfExitConfirm() throws Exception {
		Harness.toMainMenu();
		Game game = Game.instance;
		assertEquals(0, game.mainMenuIndex);
		Harness.press(-1);
		assertEquals("no wrap above the first row", 0, game.mainMenuIndex);
		for (int i = 0; i < 10; i++) {
			Harness.press(-2);
		}
		assertEquals("no wrap below the last row", 8, game.mainMenuIndex);
		Harness.press(-1);
		assertEquals(7, game.mainMenuIndex);

		Harness.press(-7);
		Harness.frames(1);
		assertEquals(5, Game.state);
		Harness.press(-7);
		Harness.frames(1);
		assertEquals(2, Game.state);
		assertTrue(game.tipText != null);
	}
}
