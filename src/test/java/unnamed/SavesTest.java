/*
 * Two JUnit tests check that saved state survives a restart. The first sets fields on Game,
 * GameScreen and Controller and stores them through the Controller save calls. It then restarts
 * and compares the new instances against the values it wrote. The second walks the first-run
 * screens with key presses, restarts, and walks them again to check that the tips, reward overlay
 * and tutorial stay hidden.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import st.STA;

/**
 * The RMS record: what the game saves comes back when the MIDlet starts again. A restart here
 * builds the canvas anew and runs the Loader from phase 0 over the same in-memory record store, as
 * STA.startApp and the first frames do.
 */
public class SavesTest {

	@Test
	public void everySavedFieldComesBackAfterARestart() throws Exception {
		Harness.fresh();
		Game g = Game.instance;
		GameScreen s = g.profile;
		Controller c = g.controller;
		// stars8 holds 1,2,3,1,… in its first 12 slots and zeros after them; stars9 has only slots
		// 0 and 3 set, so the two saved modes are easy to tell apart.
		int[] stars8 = new int[100];
		int[] stars9 = new int[100];
		for (int i = 0; i < 12; i++) {
			stars8[i] = i % 3 + 1;
		}
		stars9[0] = 3;
		stars9[3] = 2;

		// The mode is set before each saveProgress, and loadMode later reads each mode back, so
		// mode 9's save must not overwrite mode 8's.
		c.mode = 8;
		System.arraycopy(stars8, 0, s.stageStars, 0, 100);
		s.progress = 12;
		c.saveProgress();
		c.mode = 9;
		System.arraycopy(stars9, 0, s.stageStars, 0, 100);
		s.progress = 4;
		c.saveProgress();
		g.mode2Unlocked = true;
		g.mode3Notice = true;
		c.achievements[1] = true;
		c.saveUnlocks();
		s.itemCount = 17;
		c.saveItems();
		s.volumeLevel = 2;
		s.skinSel = 3;
		c.saveSettings();
		GameScreen.todayDate = 1123;
		c.markRewardTaken();
		g.stageTipShown = true;
		g.failTipShown = true;
		c.failCount = 4;
		c.saveRecords();
		Tutorial.step = 6;
		c.tutorialShown[6] = true;
		c.nextTutorial();

		// The static date is cleared, so the 1123 check can only pass if the value is read back
		// from the record store.
		GameScreen.savedDate = 0;
		Harness.restart();
		Harness.toMainMenu();
		// The references are read again, so the checks below see the objects made by the restart
		// rather than the old ones.
		g = Game.instance;
		s = g.profile;
		c = g.controller;
		assertTrue(g.mode2Unlocked);
		assertFalse(g.mode3Unlocked);
		assertTrue(g.mode3Notice);
		assertFalse(c.achievements[0]);
		assertTrue(c.achievements[1]);
		assertFalse("purchase flags stay off", g.infiniteItems || g.freeTickets || g.fullVersion || g.itemTrial);
		assertEquals(17, s.itemCount);
		assertEquals(2, s.volumeLevel);
		assertEquals(60, GameCanvas.volume);
		assertEquals(3, s.skinSel);
		assertEquals(1123, GameScreen.savedDate);
		// mainTipShown is never set in this test; the second test asserts that it is already true
		// after Harness.fresh.
		assertTrue(g.mainTipShown && g.stageTipShown && g.failTipShown);
		assertFalse(g.modeTipShown || g.optionsTipShown || g.miniTipShown);
		assertEquals(4, c.failCount);
		assertTrue(c.tutorialShown[6]);
		assertFalse(c.tutorialShown[1]);

		c.mode = 8;
		c.loadMode();
		assertEquals(12, s.progress);
		assertArrayEquals(stars8, s.stageStars);
		c.mode = 9;
		c.loadMode();
		assertEquals(4, s.progress);
		assertArrayEquals(stars9, s.stageStars);
	}

	@Test
	public void firstVisitTipsRewardAndTutorialsShowOnlyOnTheFirstRun() throws Exception {
		Harness.fresh();
		Game g = Game.instance;
		assertTrue("tip 1 was shown", g.mainTipShown);
		Harness.open(0, 14);
		assertTrue(g.tipVisible);
		assertEquals(2, g.profile.tipIndex);
		Harness.press(-5);
		Harness.frames(1);
		assertTrue(g.profile.rewardOverlay);
		Harness.press(-5);
		// The count is taken after the reward is collected, so an equal count after the restart
		// shows that no second reward was granted.
		int items = g.profile.itemCount;
		Harness.press(-5);
		Harness.pressUntil(-5, 16);
		assertTrue(g.tipVisible);
		assertEquals(3, g.profile.tipIndex);
		Harness.press(-5);
		Harness.press(-5);
		Harness.until(6, 100);
		Harness.frames(2);
		assertTrue(g.controller.tutorialActive);
		Harness.press(-5);
		Harness.press(-5);
		assertFalse(g.controller.tutorialActive);

		Harness.restart();
		Harness.toMainMenu();
		g = Game.instance;
		Harness.open(0, 14);
		Harness.frames(2);
		assertFalse(g.tipVisible);
		assertFalse("the reward was taken today", g.profile.rewardOverlay);
		assertEquals(items, g.profile.itemCount);
		Harness.pressUntil(-5, 16);
		assertFalse(g.tipVisible);
		Harness.press(-5);
		Harness.until(6, 100);
		Harness.frames(2);
		assertFalse(g.controller.tutorialActive);
	}
}
