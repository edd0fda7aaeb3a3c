/*
 * Plays the falling-blocks, flip-card and match-three games through the running MIDlet with
 * Harness key presses, and follows each to its result screen, where coins go into the profile and
 * the record store. Every test shares Game.instance, so it first calls openMiniGameMenu, which
 * copes with whatever screen an earlier test left. It then calls choose to start a game. Boards,
 * pieces and scores are planted after the deal through the reflection helpers get, intOf and set,
 * which reach private fields by their declared name. The helpers tap, findPair and findSwap then
 * produce the moves the assertions check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The three mini games of the mini-game menu: falling blocks (mode 11), flip cards (mode 13) and
 * match three (mode 12), each played by keys through the running MIDlet.
 */
public class MiniGamesTest {
	/**
	 * Byte offset within record 1 of the saved store where savedItems reads the item count, masked
	 * to 0-255.
	 */
	private static final int ITEMS_BYTE = 204;

	@Test
	public void fallingBlocksPlaysFromTheMenuToTheResultAndPaysItsCoins() throws Exception {
		openMiniGameMenu();
		Controller c = Game.instance.controller;
		// Clearing tutorial flag 4 makes the guide page show on entry, so its step and pointer can
		// be checked before confirm closes it.
		c.tutorialShown[4] = false;
		choose(0);
		MiniGame m = c.miniGame;
		assertEquals(11, c.mode);
		assertTrue("the guide page comes first", c.tutorialActive);
		assertEquals(4, Tutorial.step);
		assertEquals("the guide points at the new piece", 105 + 3 * 11, m.pointerX);
		assertEquals(10, m.pointerY);
		// Confirm closes the guide; state 22 is the playing state that startFallingBlocks also
		// expects.
		Harness.press(-5);
		assertEquals(22, c.state);

		GameScreen profile = Game.instance.profile;
		int items = profile.itemCount;
		// Eight rows full but for column 0: two upright bars clear four rows each.
		int[][] well = (int[][]) get(m, "well");
		// Rows 12-19 are filled in columns 1-9, leaving column 0 open for exactly eight rows.
		for (int y = 12; y < 20; y++) {
			for (int x = 1; x < 10; x++) {
				well[x][y] = 1;
			}
		}
		setPiece(m, 0);
		set(m, "next", 0);
		// For each bar, -1 turns it upright and five -3 presses move pieceX from 3 to -2, the left
		// wall in the wall test, which puts it in column 0. Then -5 lands it within the same
		// press.
		for (int bar = 0; bar < 2; bar++) {
			Harness.press(-1);
			for (int i = 0; i < 5; i++) {
				Harness.press(-3);
			}
			Harness.press(-5);
		}
		// Two four-row clears give 800 each at level 0. The eight cleared lines leave level 0,
		// while the next test reaches level 1 at 11 lines.
		assertEquals(1600, m.score);
		assertEquals(0, m.level);
		// Cells sampled across the cleared block are all empty again, so both clears really
		// happened.
		assertEquals(0, well[0][19] + well[5][19] + well[9][12]);

		// A piece that cannot enter ends the game.
		for (int y = 2; y < 20; y++) {
			// Rows 2-19 are now full in columns 0-8, so only the top two rows and column 9 stay
			// open for the kind-3 drop and the next kind-3 piece.
			for (int x = 0; x < 9; x++) {
				well[x][y] = 1;
			}
		}
		setPiece(m, 3);
		set(m, "next", 3);
		Harness.press(-5);
		assertTrue(m.over);
		// Game over first shows state 26; twenty frames later the result, state 27, carries the
		// score into profile.currentScore.
		assertEquals(26, c.state);
		assertTrue(m.endTime >= m.startTime);

		Harness.frames(20);
		assertEquals(27, c.state);
		assertEquals(1600, profile.currentScore);
		waitForTally();
		// Each digit of the score shows: 1600 draws three more than 7.
		Image digits = Res.main.get(124);
		// The drawn area of the digit strip is measured at 1600 and again at 7. Four digits minus
		// one leaves three glyphs, each one eleventh of the strip's width by its full height.
		int four = Harness.shown(digits);
		profile.currentScore = 7;
		assertEquals(3 * digits.getWidth() / 11 * digits.getHeight(), four - Harness.shown(digits));
		assertEquals("one coin for each started 1000 points", 2, intOf(profile, "bonusCount"));
		leaveResult();
		// Leaving the result pays the two coins into itemCount, and savedItems must read the same
		// count back from the record.
		assertEquals(items + 2, profile.itemCount);
		assertEquals(profile.itemCount, savedItems());
	}

	@Test
	public void fallingBlocksClearsFullRowsAndTheLevelSpeedsUpTheFall() throws Exception {
		MiniGame m = startFallingBlocks();
		int[][] well = (int[][]) get(m, "well");
		// Rows 18 and 19 are full except columns 3 and 4; the kind-3 drop at pieceX 3 has to fill
		// that gap for the two-row clear below.
		for (int x = 0; x < 10; x++) {
			if (x != 3 && x != 4) {
				well[x][18] = 1;
				well[x][19] = 1;
			}
		}
		// A marker value 7 above the full rows shows how far the rows above drop once both rows
		// clear.
		well[0][17] = 7;
		setPiece(m, 3);
		set(m, "lines", 9);
		Harness.press(-5);
		// Two rows score 300 at level 0, against 800 for each four-row clear in the first test.
		assertEquals("two rows at level 0", 300, m.score);
		assertEquals(11, intOf(m, "lines"));
		// Nine lines plus two gives 11, enough for level 1.
		assertEquals(1, m.level);
		assertEquals("the rows above drop by two", 7, well[0][19]);
		assertEquals(0, well[0][17] + well[0][18] + well[1][19]);

		// Level 1 drops the new piece a row every 11 frames (12 at level 0).
		Harness.frames(9);
		assertEquals(0, intOf(m, "pieceY"));
		Harness.frames(1);
		assertEquals(1, intOf(m, "pieceY"));
	}

	@Test
	public void fallingBlocksRefusesATurnIntoTheWall() throws Exception {
		MiniGame m = startFallingBlocks();
		// Kind 0 is the bar; -1 turns it upright (turn 1). From pieceX 3 five left presses reach
		// -2, and the sixth is refused.
		setPiece(m, 0);
		Harness.press(-1);
		assertEquals("upright bar", 1, intOf(m, "turn"));
		for (int i = 0; i < 6; i++) {
			Harness.press(-3);
		}
		assertEquals("the bar stops at the left wall", -2, intOf(m, "pieceX"));
		// Turning back to lying would put part of the bar left of column 0, so turn and pieceX
		// stay unchanged.
		Harness.press(-1);
		assertEquals("lying down would cross the wall", 1, intOf(m, "turn"));
		assertEquals(-2, intOf(m, "pieceX"));
	}

	@Test
	public void flipCardsClearsBoardsIntoRoundsUntilTimeIsUp() throws Exception {
		openMiniGameMenu();
		choose(1);
		Controller c = Game.instance.controller;
		dismissTutorials();
		PuzzleBoard b = c.stage;
		assertEquals(13, c.mode);
		assertEquals(1, c.state);
		// A fresh flip-card deal holds 24 tiles, 12 pairs.
		assertEquals(24, countTiles(b));
		int items = Game.instance.profile.itemCount;

		int[][] cells = b.board.cells;
		for (int pair = 0; pair < 12; pair++) {
			int[] p = findPair(b);
			tap(b, p[0], p[1]);
			tap(b, p[2], p[3]);
			// Each match adds 20 points. The loop waits up to 40 frames until the score reaches 20
			// per pair so far and state 4 has passed.
			for (int i = 0; i < 40 && (b.score < 20 * (pair + 1) || c.state == 4); i++) {
				Harness.frames(1);
			}
			if (pair == 0) {
				assertEquals(0, cells[p[0]][p[1]] + cells[p[2]][p[3]]);
				assertEquals(20, b.score);
			}
			if (pair == 11) {
				assertEquals("a cleared board is the next round", 25, c.state);
			}
		}
		assertEquals(240, b.score);
		// Clearing all 12 pairs gives 12 x 20 = 240 and moves to round 1; after 30 frames state 1
		// deals a new board.
		assertEquals(1, b.round);
		Harness.frames(30);
		assertEquals(1, c.state);
		assertEquals("a new board is dealt", 24, countTiles(b));

		// The clock reaches the top: time is up.
		timeUpToResult(c, b);
		assertEquals(240, Game.instance.profile.currentScore);
		waitForTally();
		leaveResult();
		assertEquals("no coin under 1000 points", items, Game.instance.profile.itemCount);
	}

	@Test
	public void flipCardsRemovesAMatchAndTurnsAMissBack() throws Exception {
		openMiniGameMenu();
		choose(1);
		dismissTutorials();
		Controller c = Game.instance.controller;
		PuzzleBoard b = c.stage;
		int[][] cells = b.board.cells;
		for (int x = 1; x <= 6; x++) {
			for (int y = 1; y <= 4; y++) {
				// The value is 1 + (x-1)/2 + 3(y-1), so columns 1-2, 3-4 and 5-6 hold pairs in
				// every row; for example (1,1) and (2,1) are both 1. Setting (3,1) to 9 breaks the
				// 2-pair there and makes (1,1)/(3,1) a miss.
				cells[x][y] = 1 + (x - 1) / 2 + 3 * (y - 1);
			}
		}
		cells[3][1] = 9;

		tap(b, 1, 1);
		tap(b, 3, 1);
		Harness.frames(15);
		// firstCol and secondCol at -1 mean no pick is pending; after a miss both cells keep their
		// values.
		assertEquals("a miss turns both back", -1, b.firstCol);
		assertEquals(-1, b.secondCol);
		assertEquals(1, cells[1][1]);
		assertEquals(9, cells[3][1]);
		assertEquals(0, b.score);

		tap(b, 1, 1);
		tap(b, 2, 1);
		Harness.frames(15);
		assertEquals("a match is removed", 0, cells[1][1] + cells[2][1]);
		assertEquals(20, b.score);
		// A match empties both cells, so 24 - 2 = 22 tiles remain and play returns to state 1.
		assertEquals(22, countTiles(b));
		assertEquals(1, c.state);
	}

	@Test
	public void matchThreeRoundsAndTimeEndInTheResultWithCoins() throws Exception {
		openMiniGameMenu();
		choose(2);
		dismissTutorials();
		Controller c = Game.instance.controller;
		PuzzleBoard b = c.stage;
		assertEquals(12, c.mode);
		// Match three deals a full 8x8 board of 64 tiles.
		assertEquals(64, countTiles(b));
		int items = Game.instance.profile.itemCount;

		int[] swap = findSwap(b.board.cells);
		// A line of three is worth 30, as the next test shows, so one line lifts 2490 to at least
		// 2520.
		b.score = 2490;
		tap(b, swap[0], swap[1]);
		tap(b, swap[2], swap[3]);
		for (int i = 0; i < 60 && c.state != 25; i++) {
			Harness.frames(1);
		}
		assertEquals("500 points since the last round-up make the next round", 25, c.state);
		assertEquals(1, b.round);
		assertTrue(b.score >= 2520);
		Harness.frames(30);
		assertEquals(1, c.state);

		timeUpToResult(c, b);
		assertEquals(b.score, Game.instance.profile.currentScore);
		waitForTally();
		leaveResult();
		// Here coins are whole thousands (score / 1000), unlike the falling-blocks rule where 1600
		// pays 2.
		assertEquals("one coin for each full 1000 points", items + b.score / 1000, Game.instance.profile.itemCount);
		assertEquals(Game.instance.profile.itemCount, savedItems());
	}

	@Test
	public void matchThreeClearsALineAndSwapsBackWithoutOne() throws Exception {
		openMiniGameMenu();
		choose(2);
		dismissTutorials();
		Controller c = Game.instance.controller;
		PuzzleBoard b = c.stage;
		int[][] cells = b.board.cells;
		// No two equal neighbours in a row or a column.
		for (int x = 1; x <= 8; x++) {
			for (int y = 1; y <= 8; y++) {
				// (x + 2y) % 4 + 1 differs by 1 mod 4 along a row and by 2 along a column; for
				// example (1,1) is 4, (2,1) is 1 and (1,2) is 2.
				cells[x][y] = (x + 2 * y) % 4 + 1;
			}
		}

		// (5,5) and (6,5) make no line either way: they swap back.
		int[][] before = copy(cells);
		tap(b, 5, 5);
		tap(b, 6, 5);
		// State 20 plays the swap; ten frames later it has swapped back, the board equals before,
		// and nothing is scored.
		assertEquals(20, c.state);
		Harness.frames(10);
		assertEquals(1, c.state);
		assertTrue(Arrays.deepEquals(before, cells));
		assertEquals(-1, b.firstCol);
		assertEquals(0, b.score);

		// Moving the 5 at (3,7) down next to (1,8) and (2,8) makes a line of three.
		cells[1][8] = 5;
		cells[2][8] = 5;
		cells[3][7] = 5;
		tap(b, 3, 7);
		tap(b, 3, 8);
		// swapped is the board right after the swap, so the fall can be checked against it. Value
		// 5 lies outside the pattern's 1-4, so only the planted tiles can match.
		int[][] swapped = copy(cells);
		swapped[3][7] = cells[3][8];
		swapped[3][8] = 5;
		Harness.frames(2);
		// Two frames after the swap, the three 5s in row 8 are gone (state 4) and score 30.
		assertEquals("the line is cleared", 4, c.state);
		assertEquals(0, cells[1][8] + cells[2][8] + cells[3][8]);
		assertEquals(30, b.score);
		Harness.frames(3);
		// Three frames later each of columns 1-3 has dropped one row, so cell (x, y) holds what
		// (x, y-1) held after the swap.
		for (int x = 1; x <= 3; x++) {
			for (int y = 2; y <= 8; y++) {
				assertEquals("the tiles above fall one row", swapped[x][y - 1], cells[x][y]);
			}
		}
	}

	// ---- helpers ----

	/** Main menu row 2, or back from a round an earlier test left, to the mini-game menu. */
	private static void openMiniGameMenu() throws Exception {
		Harness.start();
		// Game.state below 2 means the main menu has not yet been reached in this run.
		if (Game.state < 2) {
			Harness.toMainMenu();
		}
		// From the main menu the cursor is stepped down to row 2 and confirmed; from any other
		// state except 13 the state is set directly.
		if (Game.state == 2) {
			while (Game.instance.mainMenuIndex < 2) {
				Harness.press(-2);
			}
			Harness.press(-5);
		} else if (Game.state != 13) {
			Game.setState(13);
		}
		Harness.frames(3);
		assertEquals(13, Game.state);
		// Tips shown on entering the mini-game menu are confirmed away before a button is picked.
		while (Game.instance.tipVisible) {
			Harness.press(-5);
		}
	}

	/** Picks mini-game button n and runs the loading screen into the round. */
	private static void choose(int n) throws Exception {
		GameScreen profile = Game.instance.profile;
		// -4 steps btnSel until it equals n, then fire starts the game and Harness.until waits for
		// Game state 6, the round.
		while (intOf(profile, "btnSel") != n) {
			Harness.press(-4);
		}
		Harness.press(-5);
		Harness.until(6, 300);
		Harness.frames(2);
	}

	private static MiniGame startFallingBlocks() throws Exception {
		openMiniGameMenu();
		choose(0);
		dismissTutorials();
		Controller c = Game.instance.controller;
		assertEquals(22, c.state);
		return c.miniGame;
	}

	private static void dismissTutorials() {
		while (Game.instance.controller.tutorialActive) {
			Harness.press(-5);
		}
	}

	/** Puts a new piece of the kind at the top as the game spawns it. */
	private static void setPiece(MiniGame m, int kind) throws Exception {
		set(m, "piece", kind);
		set(m, "turn", 0);
		set(m, "pieceX", 3);
		set(m, "pieceY", 0);
		set(m, "ticks", 0);
	}

	/** Lifts the clock to the top and runs frames until the result shows with the round's time kept. */
	private static void timeUpToResult(Controller c, PuzzleBoard b) {
		// posY 50 puts the clock at the top. Up to 200 frames run, closing tutorial pages on the
		// way, until state 27.
		c.clock.posY = 50;
		for (int i = 0; i < 200 && c.state != 27; i++) {
			Harness.frames(1);
			dismissTutorials();
		}
		assertEquals(27, c.state);
		assertTrue(b.lastTime >= b.startTime);
	}

	/** Runs the result until its coin tally (started by the controller 30 frames in) is done. */
	private static void waitForTally() throws Exception {
		// canLeave turns true once the tally ends; at most 200 frames are run waiting for it.
		for (int i = 0; i < 200 && !((Boolean) get(Game.instance.profile, "canLeave")).booleanValue(); i++) {
			Harness.frames(1);
		}
	}

	/** Presses the result's confirm key until the mini-game menu shows. */
	private static void leaveResult() {
		// At most three confirm presses are made while Game.state is 6, the round screen, which
		// must end in the mini-game menu.
		for (int i = 0; i < 3 && Game.state == 6; i++) {
			Harness.press(-5);
		}
		assertEquals(13, Game.state);
	}

	private static int savedItems() throws Exception {
		// The store is opened without creating it, and it is closed in finally even when reading
		// the record throws.
		RecordStore store = RecordStore.openRecordStore("AMlink_v1", false);
		try {
			return store.getRecord(1)[ITEMS_BYTE] & 0xff;
		} finally {
			store.closeRecordStore();
		}
	}

	/** Moves the cursor to board cell (x, y), one-based, and presses fire there. */
	private static void tap(PuzzleBoard b, int x, int y) throws Exception {
		// The cursor moves to row x-1 with -4 (up the count) or -3 (down), then to column y-1 with
		// -2 or -1, before fire.
		while (intOf(b, "cursorRow") != x - 1) {
			Harness.press(intOf(b, "cursorRow") < x - 1 ? -4 : -3);
		}
		while (intOf(b, "cursorCol") != y - 1) {
			Harness.press(intOf(b, "cursorCol") < y - 1 ? -2 : -1);
		}
		Harness.press(-5);
	}

	private static int countTiles(PuzzleBoard b) {
		int n = 0;
		// Board cells are indexed from 1, so row and column 0 are skipped.
		for (int x = 1; x <= b.rows; x++) {
			for (int y = 1; y <= b.cols; y++) {
				if (b.board.cells[x][y] != 0) {
					n++;
				}
			}
		}
		return n;
	}

	private static int[] findPair(PuzzleBoard b) {
		int[][] c = b.board.cells;
		// Walks the board as a linear index: with 4 columns, i = 5 is cell (2, 2). For each
		// non-empty cell it searches later cells for the same value and throws once none is left.
		for (int i = 0; i < b.rows * b.cols; i++) {
			int x = i / b.cols + 1;
			int y = i % b.cols + 1;
			for (int j = i + 1; c[x][y] != 0 && j < b.rows * b.cols; j++) {
				if (c[j / b.cols + 1][j % b.cols + 1] == c[x][y]) {
					return new int[]{x, y, j / b.cols + 1, j % b.cols + 1};
				}
			}
		}
		throw new AssertionError("no pair left");
	}

	/** A swap of two neighbours that makes a line of three. */
	private static int[] findSwap(int[][] c) {
		for (int x = 1; x <= 8; x++) {
			for (int y = 1; y <= 8; y++) {
				// Tries each cell with its neighbour at x+1 (d 0) and at y+1 (d 1), skips any past
				// 8, and swaps them in a copy. The swap is kept when either end then sits in a
				// line.
				for (int d = 0; d < 2; d++) {
					int x2 = x + 1 - d;
					int y2 = y + d;
					if (x2 > 8 || y2 > 8) {
						continue;
					}
					int[][] t = copy(c);
					t[x][y] = c[x2][y2];
					t[x2][y2] = c[x][y];
					if (line(t, x, y) || line(t, x2, y2)) {
						return new int[]{x, y, x2, y2};
					}
				}
			}
		}
		throw new AssertionError("no swap makes a line");
	}

	private static boolean line(int[][] c, int x, int y) {
		int n = 1;
		// Runs of equal values through (x, y) are counted separately along x and along y; three or
		// more in either counts as a line.
		for (int i = x + 1; i <= 8 && c[i][y] == c[x][y]; i++) {
			n++;
		}
		for (int i = x - 1; i >= 1 && c[i][y] == c[x][y]; i--) {
			n++;
		}
		int m = 1;
		for (int i = y + 1; i <= 8 && c[x][i] == c[x][y]; i++) {
			m++;
		}
		for (int i = y - 1; i >= 1 && c[x][i] == c[x][y]; i--) {
			m++;
		}
		return n >= 3 || m >= 3;
	}

	private static int[][] copy(int[][] c) {
		int[][] t = new int[c.length][];
		for (int i = 0; i < c.length; i++) {
			// Each row array is cloned, so edits to the copy never reach the board.
			t[i] = (int[]) c[i].clone();
		}
		return t;
	}

	private static Object get(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int intOf(Object o, String name) throws Exception {
		// Field.get boxes an int field as Integer; any other field type fails the cast.
		return ((Integer) get(o, name)).intValue();
	}

	private static void set(Object o, String name, int value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}
}
