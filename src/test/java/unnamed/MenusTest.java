package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menus reached from the main menu: mode menu, stage select, creative options and layout
 * editor, mini-game and challenge menus, loading, settings, help and about, tips and tutorials.
 * Each test starts the game afresh over an empty record store.
 */
public class MenusTest {
	private static Game game() {
		return Game.instance;
	}

	private static GameScreen screen() {
		return Game.instance.profile;
	}

	private static Controller round() {
		return Game.instance.controller;
	}

	/** Closes an open tip or the daily reward offer (without taking it). */
	private static void dismiss() {
		for (int i = 0; i < 10 && (game().tipVisible || screen().rewardOverlay); i++) {
			Harness.press(-7);
		}
	}

	private static String text(StringUtil s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.lineCount; i++) {
			b.append(s.getLine(i));
		}
		return b.toString();
	}

	/** The mode menu's carousel index after a left or right press has slid. */
	private static void turn(int key, int mode) {
		Harness.press(key);
		Harness.frames(2);
		assertEquals(mode, screen().currentMode);
	}

	/** From stage select (mode 8), the stage under the cursor through loading into the round. */
	private static void playChosenStage() {
		Harness.press(-5);
		Harness.until(20, 20);
		Harness.until(6, 80);
		Harness.frames(1);
	}

	private static void closeTutorials() {
		for (int i = 0; i < 5 && round().tutorialActive; i++) {
			Harness.press(-5);
		}
	}

	/** In a round: opens the pause menu and confirms its row'th entry (online: nine rows). */
	private static void pauseRow(int row) {
		closeTutorials();
		for (int i = 0; i < 40 && round().state != 1 && round().state != 22; i++) {
			Harness.frames(1);
		}
		Harness.press(-6);
		assertEquals(28, round().state);
		// The menu keeps its row from the last pause: up to the top first.
		for (int i = 0; i < 9; i++) {
			Harness.press(-1);
		}
		for (int i = 0; i < row; i++) {
			Harness.press(-2);
		}
		Harness.press(-5);
	}

	/** In a round: "back one level" in the pause menu, tip 18, confirmed; loading ends in s. */
	private static void leaveRoundTo(int s) {
		pauseRow(6);
		assertEquals(29, round().state);
		assertEquals(18, screen().tipIndex);
		Harness.press(-5);
		Harness.until(20, 3);
		Harness.until(s, 80);
		Harness.frames(1);
	}

	/** Lifts the round's clock to the top, so time runs out within a clock period. */
	private static void timeUp() {
		round().clock.posY = 0;
		for (int i = 0; i < 40 && Game.state == 6 && round().state != 6 && round().state != 26; i++) {
			Harness.frames(1);
			closeTutorials();
		}
	}

	/**
	 * Moves the board cursor (x, y) by keys to the hinted pair and picks both; stops as soon as a
	 * tutorial page shows.
	 */
	private static void linkHintedPair(int[] cursor) {
		if (!boardTakesKeys() || round().stage.board.findHint() == -1) {
			Harness.frames(1);
			return;
		}
		int[] target = {Board.hintX1 - 1, Board.hintY1 - 1, Board.hintX2 - 1, Board.hintY2 - 1};
		for (int k = 0; k < 4; k += 2) {
			while (cursor[0] != target[k]) {
				boolean right = cursor[0] < target[k];
				if (!boardTakesKeys()) {
					return;
				}
				Harness.press(right ? -4 : -3);
				cursor[0] += right ? 1 : -1;
			}
			while (cursor[1] != target[k + 1]) {
				boolean down = cursor[1] < target[k + 1];
				if (!boardTakesKeys()) {
					return;
				}
				Harness.press(down ? -2 : -1);
				cursor[1] += down ? 1 : -1;
			}
			if (!boardTakesKeys()) {
				return;
			}
			Harness.press(-5);
		}
	}

	/** Waits while the round runs a phase that does not read the board keys (false on a page). */
	private static boolean boardTakesKeys() {
		for (int i = 0; i < 40 && !round().tutorialActive && round().state != 1 && round().state != 4
				&& round().state != 16; i++) {
			Harness.frames(1);
		}
		return !round().tutorialActive && !round().dialogOpen;
	}

	/** Offline, confirming on menu state s shows tip 21 instead; any key closes it. */
	private static void refusedOffline(int s) {
		game().onlineEnabled = false;
		Harness.press(-5);
		Harness.frames(2);
		assertEquals(s, Game.state);
		assertTrue(game().tipVisible);
		assertEquals(21, screen().tipIndex);
		Harness.press(-5);
		assertFalse(game().tipVisible);
		game().onlineEnabled = true;
	}

	/** Runs frames until the round's inner state is s. */
	private static void untilRound(int s, int max) {
		for (int i = 0; i < max && round().state != s; i++) {
			Harness.frames(1);
		}
		assertEquals(s, round().state);
	}

	/** Runs frames until a tutorial page shows. */
	private static void untilTutorial(int step) {
		for (int i = 0; i < 80 && !round().tutorialActive; i++) {
			Harness.frames(1);
		}
		assertTrue(round().tutorialActive);
		assertEquals(step, Tutorial.step);
	}

	@Test
	public void modeMenuTurnsFourModesKeepsNineAndTenLockedAndGivesTheDailyReward() throws Exception {
		Harness.fresh();
		Harness.open(0, 14);
		while (game().tipVisible) {
			Harness.press(-5);
		}
		Harness.frames(1);

		// The saved date is not today: the reward is offered, and taking it adds the prize to the
		// items and saves both.
		assertTrue(screen().rewardOverlay);
		int items = screen().itemCount;
		Harness.press(-5);
		int prize = screen().itemCount - items;
		assertTrue("prize " + prize, prize >= 1 && prize <= 5);
		assertEquals(screen().itemCount, GameCanvas.readBits(204 << 4 | 1, 0));
		assertEquals(GameScreen.todayDate, GameCanvas.readBits(209 << 4 | 2, 0));
		Harness.press(-5);
		assertFalse(screen().rewardOverlay);
		Harness.frames(2);
		assertFalse("taken today", screen().rewardOverlay);

		turn(-4, 1);
		assertEquals(9, round().mode);
		turn(-4, 2);
		turn(-4, 3);
		turn(-4, 0);
		assertEquals(8, round().mode);
		turn(-3, 3);
		turn(-3, 2);

		// Locked: a tip from the text file instead of the mode; any key closes it.
		Harness.press(-5);
		Harness.frames(5);
		assertEquals(14, Game.state);
		assertTrue(game().tipVisible);
		assertEquals(25, screen().tipIndex);
		assertEquals(Game.textRes.load(125), text(game().tipText));
		Harness.press(-5);
		assertFalse(game().tipVisible);
		turn(-3, 1);
		Harness.press(-5);
		assertEquals(20, screen().tipIndex);
		Harness.press(-5);
		game().onlineEnabled = false;
		Harness.press(-5);
		assertEquals(37, screen().tipIndex);
		Harness.press(-5);
		game().onlineEnabled = true;

		game().mode2Unlocked = true;
		Harness.pressUntil(-5, 16);
		assertEquals(9, round().mode);
		dismiss();
		Harness.pressUntil(-7, 14);
		dismiss();
		Harness.pressUntil(-7, 2);
	}

	@Test
	public void stageSelectMovesWithinUnlockedStagesFlipsPagesAndPreviewsModeNine() throws Exception {
		Harness.fresh();
		Harness.open(0, 14);
		dismiss();
		Harness.pressUntil(-5, 16);
		dismiss();
		assertEquals(8, round().mode);
		GameScreen s = screen();
		assertEquals(0, s.pageRow);
		assertEquals(0, s.pageCol);
		s.progress = 17;

		// The cursor keeps to unlocked stages (0 to 17), crossing pages at the edges.
		Harness.press(-2);
		assertEquals(5, s.pageCol);
		Harness.press(-2);
		assertEquals(1, s.pageRow);
		assertEquals(0, s.pageCol);
		Harness.press(-2);
		assertEquals(5, s.pageCol);
		Harness.press(-2);
		assertEquals("stage 21 is locked", 1, s.pageRow);
		for (int i = 0; i < 9; i++) {
			Harness.press(-4);
		}
		assertEquals("stage 19 is locked", 7, s.pageCol);
		Harness.press(-1);
		Harness.press(-1);
		assertEquals(0, s.pageRow);
		assertEquals(7, s.pageCol);
		Harness.press(-4);
		Harness.press(-4);
		Harness.press(-4);
		assertEquals(1, s.pageRow);
		assertEquals(0, s.pageCol);
		Harness.press(-3);
		assertEquals(0, s.pageRow);
		assertEquals(9, s.pageCol);

		// '#' and '*' flip whole pages; a locked stage does not start.
		Harness.press(35);
		Harness.frames(10);
		assertEquals(1, s.pageRow);
		assertEquals(0, s.pageCol);
		Harness.press(35);
		Harness.frames(10);
		assertEquals(2, s.pageRow);
		Harness.press(-5);
		Harness.frames(10);
		assertEquals(16, Game.state);
		Harness.press(42);
		Harness.frames(10);
		assertEquals(1, s.pageRow);
		for (int i = 0; i < 12; i++) {
			Harness.press(35);
			Harness.frames(10);
		}
		assertEquals("ten pages", 9, s.pageRow);
		for (int i = 0; i < 12; i++) {
			Harness.press(42);
			Harness.frames(10);
		}
		assertEquals(0, s.pageRow);

		// Mode 9 shows the board of the stage under the cursor.
		Harness.pressUntil(-7, 14);
		dismiss();
		game().mode2Unlocked = true;
		turn(-4, 1);
		Harness.pressUntil(-5, 16);
		dismiss();
		assertEquals(9, round().mode);
		assertEquals(0, round().stage.level);
		String first = java.util.Arrays.deepToString(round().stage.board.mask);
		assertTrue(first.contains("1"));
		s.progress = 5;
		Harness.press(-4);
		assertEquals(1, round().stage.level);
		assertFalse(first.equals(java.util.Arrays.deepToString(round().stage.board.mask)));
		Harness.pressUntil(-7, 14);
	}

	@Test
	public void clearingTheNewestStagePlaysTheUnlockEffectAndSavesTheProgress() throws Exception {
		Harness.fresh();
		Harness.open(0, 14);
		dismiss();
		Harness.pressUntil(-5, 16);
		dismiss();
		GameScreen s = screen();
		int p = s.progress;
		for (int i = 0; i < p; i++) {
			Harness.press(-4);
		}
		assertEquals(p, s.pageCol + 10 * s.pageRow);
		playChosenStage();
		closeTutorials();

		// An emptied board ends the round cleared; the result's confirm returns to stage select.
		for (int[] column : round().stage.board.cells) {
			java.util.Arrays.fill(column, 0);
		}
		untilRound(27, 60);
		Harness.press(-5);
		Harness.press(-5);
		Harness.until(25, 5);
		Harness.until(16, 20);
		assertEquals(p + 1, s.progress);
		assertEquals(p + 1, s.pageCol + 10 * s.pageRow);
		assertEquals(p + 1, GameCanvas.readBits(201 << 4 | 1, 0));
	}

	@Test
	public void creativeOptionsAndLayoutEditorStartModeTenThroughLoading() throws Exception {
		Harness.fresh();
		Harness.open(0, 14);
		dismiss();
		game().mode3Unlocked = true;
		turn(-4, 1);
		turn(-4, 2);
		Harness.pressUntil(-5, 19);
		dismiss();
		GameScreen s = screen();
		Harness.press(-4);
		assertEquals(1, s.optionValue);
		Harness.press(-3);
		Harness.press(-3);
		assertEquals("difficulty wraps", 2, s.optionValue);
		Harness.press(-2);
		Harness.press(-3);
		assertEquals(20, s.tileTypes);
		Harness.press(-3);
		assertEquals("tile kinds wrap within 20 to 36", 36, s.tileTypes);
		Harness.press(-4);
		assertEquals(20, s.tileTypes);

		Harness.pressUntil(-5, 10);
		Harness.pressUntil(-7, 19);
		Harness.pressUntil(-5, 10);
		boolean[][] layout = round().customLayout;
		Harness.press(-5);
		assertTrue(layout[0][0]);
		Harness.press(-6);
		Harness.frames(3);
		assertEquals("an odd count of cells does not start", 10, Game.state);
		Harness.press(-2);
		Harness.press(-5);
		assertTrue(layout[0][1]);

		Harness.press(-6);
		Harness.until(20, 3);
		Harness.until(6, 80);
		Harness.frames(1);
		assertEquals(10, round().mode);
		PuzzleBoard b = round().stage;
		assertEquals(20, b.tileTypes);
		int cells = 0;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				assertEquals(layout[x][y] ? 1 : 0, b.board.mask[x][y]);
				cells += b.board.mask[x][y];
			}
		}
		assertEquals(2, cells);
	}

	@Test
	public void miniGameMenuStartsItsThreeGamesOnlineOnly() throws Exception {
		Harness.fresh();
		Harness.open(2, 13);
		dismiss();
		refusedOffline(13);

		int[] modes = {12, 13, 11};
		for (int i = 0; i < 3; i++) {
			Harness.press(-3);
			Harness.press(-5);
			assertEquals(20, Game.state);
			assertEquals(modes[i], round().mode);
			Harness.until(6, 80);
			Harness.frames(2);
			if (modes[i] == 11) {
				// The falling-blocks game shows its key page once before it runs.
				untilTutorial(4);
				Harness.press(-5);
				assertEquals(22, round().state);
			}
			leaveRoundTo(13);
		}
		Harness.pressUntil(-7, 14);
	}

	@Test
	public void challengeMenuStartsTheChallengeOrTheOpponentListOnlineOnly() throws Exception {
		Harness.fresh();
		Harness.open(1, 27);
		dismiss();
		refusedOffline(27);

		Harness.press(-5);
		assertEquals(20, Game.state);
		assertEquals(14, round().mode);
		Harness.until(6, 80);
		Harness.frames(2);
		closeTutorials();

		// Linking pairs uncovers the hidden golden eggs; the first one brings its page, once.
		int[] cursor = new int[2];
		for (int i = 0; i < 300 && !round().tutorialActive; i++) {
			round().clock.posY = 240;
			linkHintedPair(cursor);
		}
		assertEquals(3, Tutorial.step);
		Harness.press(-5);
		assertFalse(round().tutorialActive);
		assertTrue(round().tutorialShown[7]);
		assertEquals(1 << 3 | 1 << 7, GameCanvas.readBits(207 << 4 | 1, 0) & (1 << 3 | 1 << 7));

		// Time up: the result, then tip 13 offers the upload; its back key returns to this menu.
		timeUp();
		untilRound(27, 40);
		Harness.press(-5);
		Harness.press(-5);
		assertEquals(29, round().state);
		assertEquals(13, screen().tipIndex);
		Harness.pressUntil(-7, 27);
		dismiss();

		Harness.press(-4);
		Harness.press(-5);
		Harness.frames(2);
		assertTrue("network screen " + Game.state, Game.state >= 60000);
		Harness.pressUntil(-7, 27);
		dismiss();
		Harness.pressUntil(-7, 2);
	}

	@Test
	public void settingsStepTheVolumePickAThemeAndKeepThemAfterARestart() throws Exception {
		Harness.fresh();
		Harness.open(3, 4);
		GameScreen s = screen();
		for (int i = 0; i < 5; i++) {
			Harness.press(-4);
		}
		assertEquals(4, s.volumeLevel);
		assertEquals(120, GameCanvas.volume);
		for (int i = 0; i < 5; i++) {
			Harness.press(-3);
		}
		assertEquals(0, GameCanvas.volume);
		Harness.press(-4);
		assertEquals(30, GameCanvas.volume);
		Harness.press(-2);
		int theme = (s.skinSel + 3) % 4;
		Harness.press(-3);
		assertEquals("themes wrap over four", theme, s.skinSel);
		assertEquals("the volume row is left alone", 1, s.volumeLevel);
		Harness.pressUntil(-5, 2);
		assertEquals(1, GameCanvas.readBits(205 << 4 | 1, 0));
		assertEquals(theme, GameCanvas.readBits(206 << 4 | 1, 0));

		GameCanvas.volume = 100;
		Harness.restart();
		Harness.toMainMenu();
		assertEquals(30, GameCanvas.volume);
		assertEquals(1, screen().volumeLevel);
		assertEquals(theme, screen().skinSel);
	}

	@Test
	public void helpAndAboutShowTheirPagesFromTheTextFilePagedByKeys() throws Exception {
		Harness.fresh();
		Harness.open(5, 3);
		GameScreen s = screen();
		assertEquals(Game.textRes.load(3).replace("|", ""), text(game().tipText));
		int rows = s.visibleRows;

		// The shipped help fits one screen. A page three screens long (the loading hints) turns a
		// screen a key and stops at both ends.
		game().tipText.setText(Game.textRes.load(20));
		Harness.frames(1);
		assertTrue(s.listLength > 2 * rows && s.listLength <= 3 * rows);
		for (int i = 0; i < 3; i++) {
			Harness.press(-4);
		}
		assertEquals(2 * rows, s.listTop);
		Harness.press(-3);
		assertEquals(rows, s.listTop);
		Harness.press(-3);
		Harness.press(-3);
		assertEquals(0, s.listTop);
		Harness.pressUntil(-7, 2);

		Harness.open(6, 23);
		assertEquals(Game.textRes.load(23).replace("|", ""), text(game().tipText));
		assertEquals(0, s.listTop);
		Harness.press(-3);
		assertEquals(0, s.listTop);
		Harness.pressUntil(-7, 2);
	}

	@Test
	public void inRoundTipsComeFromTheTextFileAndRunTheirActions() throws Exception {
		Harness.fresh();
		Harness.open(0, 14);
		dismiss();
		Harness.pressUntil(-5, 16);
		dismiss();
		playChosenStage();

		pauseRow(7);
		assertEquals(29, round().state);
		assertEquals(15, screen().tipIndex);
		assertEquals(Game.textRes.load(115), text(game().tipText));
		Harness.press(-7);
		assertEquals("back to the pause menu", 28, round().state);
		Harness.press(-7);
		assertEquals(1, round().state);

		// Tip 16 restarts the stage through loading.
		pauseRow(1);
		assertEquals(16, screen().tipIndex);
		round().stage.score = 50;
		Harness.press(-5);
		Harness.until(20, 3);
		Harness.until(6, 80);
		Harness.frames(1);
		assertEquals(0, round().stage.score);

		// Time out: back to stage select, where tip 22 tells of the failed stage.
		timeUp();
		Harness.until(16, 120);
		Harness.frames(1);
		assertTrue(game().tipVisible);
		assertEquals(22, screen().tipIndex);
		Harness.press(-5);
		assertFalse(game().tipVisible);
		assertEquals(16, Game.state);

		// Tip 15 returns to the main menu through loading.
		playChosenStage();
		pauseRow(7);
		Harness.press(-5);
		Harness.until(20, 3);
		Harness.until(2, 80);
	}

	@Test
	public void tutorialPagesShowOnceAndAreRemembered() throws Exception {
		Harness.fresh();
		Harness.open(0, 14);
		dismiss();
		Harness.pressUntil(-5, 16);
		dismiss();
		screen().progress = 1;
		playChosenStage();

		// The key guide: two pages.
		untilTutorial(1);
		Harness.press(-5);
		untilTutorial(2);
		Harness.press(-5);
		assertFalse(round().tutorialActive);

		// The first time warning.
		round().clock.posY = 120;
		untilTutorial(6);
		Harness.press(-5);
		assertFalse(round().tutorialActive);

		// Stage 2 teaches the items: the page waits for '*', which uses the hint, then lists them.
		leaveRoundTo(16);
		Harness.press(-4);
		playChosenStage();
		untilTutorial(5);
		Harness.press(-5);
		assertTrue(round().tutorialActive);
		Harness.press(42);
		assertFalse(round().tutorialActive);
		untilTutorial(5);
		Harness.press(-5);
		assertFalse(round().tutorialActive);
		assertEquals(1 << 1 | 1 << 2 | 1 << 5 | 1 << 6, GameCanvas.readBits(207 << 4 | 1, 0));

		// Shown once: the same stage again, and its clock, bring no page.
		leaveRoundTo(16);
		playChosenStage();
		round().clock.posY = 120;
		Harness.frames(40);
		assertFalse(round().tutorialActive);
	}

	@Test
	public void clearingTheLastGravityStageUnlocksModeNineAndShowsTheAchievementPage() throws Exception {
		Harness.fresh();
		Harness.open(0, 14);
		dismiss();
		Harness.pressUntil(-5, 16);
		dismiss();
		GameScreen s = screen();
		s.progress = 99;
		java.util.Arrays.fill(s.stageStars, 3);
		for (int i = 0; i < 9; i++) {
			Harness.press(35);
			Harness.frames(10);
		}
		for (int i = 0; i < 9; i++) {
			Harness.press(-4);
		}
		assertEquals(99, s.pageCol + 10 * s.pageRow);
		playChosenStage();
		closeTutorials();
		for (int[] column : round().stage.board.cells) {
			java.util.Arrays.fill(column, 0);
		}
		untilRound(27, 60);
		Harness.press(-5);
		Harness.press(-5);
		Harness.until(16, 5);
		Harness.frames(1);

		assertTrue(game().mode2Unlocked);
		assertTrue(round().tutorialActive);
		assertEquals(7, Tutorial.step);
		Harness.press(-5);
		assertFalse(round().tutorialActive);
		assertEquals(1 | 1 << 4, GameCanvas.readBits(203 << 4 | 1, 0));

		Harness.pressUntil(-7, 14);
		dismiss();
		turn(-4, 1);
		Harness.pressUntil(-5, 16);
		assertEquals(9, round().mode);
		Harness.pressUntil(-7, 14);
		dismiss();
		turn(-4, 2);
		Harness.press(-5);
		assertEquals("creative stays locked", 25, screen().tipIndex);
	}

	@Test
	public void onlyTheLastStageClearedOnlineUnlocksTheNextMode() throws Exception {
		Harness.fresh();
		Game g = game();
		GameScreen s = screen();
		Controller c = round();
		s.progress = 99;
		c.mode = 8;
		g.onlineEnabled = false;
		c.stageCleared = true;
		s.updateStageState();
		assertFalse("offline", g.mode2Unlocked);

		c.mode = 9;
		g.onlineEnabled = true;
		c.stageCleared = true;
		s.updateStageState();
		assertFalse("mode 9 needs mode 8 first", g.mode3Unlocked);

		s.progress = 98;
		g.mode2Unlocked = true;
		c.stageCleared = true;
		s.updateStageState();
		assertFalse("stage 99 left", g.mode3Unlocked);

		s.progress = 99;
		c.stageCleared = true;
		s.updateStageState();
		assertTrue(g.mode3Unlocked);
		assertTrue(g.mode3Notice);
		assertEquals(1 | 2 | 4, GameCanvas.readBits(203 << 4 | 1, 0));
	}
}
