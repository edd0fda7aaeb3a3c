package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import st.STA;

/**
 * Link rounds in modes 8, 9, 10 and 14, their result and the pause menu, played through the
 * MIDlet as it starts. The tests share one MIDlet and record store, so each starts from the main
 * menu and closes whatever tip or tutorial page shows up on its way.
 */
public class RoundTest {
	private static boolean started;

	private static Game game() {
		return Game.instance;
	}

	private static Controller ctl() {
		return Game.instance.controller;
	}

	private static PuzzleBoard stage() {
		return Game.instance.controller.stage;
	}

	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The sound most recently played. */
	private static String lastSound() throws Exception {
		Field f = Game.class.getDeclaredField("sound");
		f.setAccessible(true);
		Sound s = (Sound) f.get(null);
		return s == null ? null : s.name;
	}

	/** Confirms tips, the daily reward and tutorial pages until none shows. */
	private static void dismiss() {
		for (int i = 0; i < 30 && (game().tipVisible || game().profile.rewardOverlay || ctl().tutorialActive); i++) {
			Harness.press(-5);
			Harness.frames(8);
		}
	}

	private static void mainMenu() throws Exception {
		if (!started) {
			Harness.toMainMenu();
			started = true;
		} else {
			Game.setState(2);
			Harness.frames(3);
		}
		dismiss();
		game().mainMenuIndex = 0;
	}

	/** From the main menu through the mode menu (slot) and stage select to a round of stage 0. */
	private static void playStage(int slot) throws Exception {
		mainMenu();
		Harness.press(-5);
		Harness.until(14, 50);
		Harness.frames(10);
		dismiss();
		while (game().profile.currentMode != slot) {
			Harness.press(-4);
			Harness.frames(5);
		}
		Harness.press(-5);
		Harness.until(16, 100);
		Harness.frames(10);
		dismiss();
		Harness.press(-5);
		Harness.until(6, 300);
		Harness.frames(3);
		dismiss();
		Harness.frames(2);
	}

	/** Sets an unlock bit in the record (1 mode 9, 2 mode 10); the mode menu reads it back. */
	private static void unlock(int bit) {
		GameCanvas.writeBits(GameCanvas.readBits(203 << 4 | 1, 0) | bit, 203 << 4 | 1, 0);
	}

	/** Moves the cursor with the arrow keys to board cell (x, y), 1-based. */
	private static void moveTo(int x, int y) throws Exception {
		while (((Integer) get(stage(), "cursorRow")).intValue() < x - 1) {
			Harness.press(-4);
		}
		while (((Integer) get(stage(), "cursorRow")).intValue() > x - 1) {
			Harness.press(-3);
		}
		while (((Integer) get(stage(), "cursorCol")).intValue() < y - 1) {
			Harness.press(-2);
		}
		while (((Integer) get(stage(), "cursorCol")).intValue() > y - 1) {
			Harness.press(-1);
		}
	}

	/** Picks board cell (x, y): the cursor goes there and fire is pressed. */
	private static void pick(int x, int y) throws Exception {
		moveTo(x, y);
		Harness.press(-5);
	}

	/** The colour of pixel (x, y) of an image. */
	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** How many board cells hold the value v. */
	private static int count(int v) {
		Board b = stage().board;
		int n = 0;
		for (int x = 1; x <= b.width; x++) {
			for (int y = 1; y <= b.height; y++) {
				if (b.cells[x][y] == v) {
					n++;
				}
			}
		}
		return n;
	}

	/** Gives every board cell its own tile id (x - 1) * height + y. */
	private static void distinctTiles() {
		Board b = stage().board;
		for (int x = 1; x <= b.width; x++) {
			for (int y = 1; y <= b.height; y++) {
				b.cells[x][y] = (x - 1) * b.height + y;
			}
		}
	}

	/** Empties the board but for a pair of 32 at (1,1) and (2,1), then takes a new snapshot. */
	private static void lastPair() {
		Board b = stage().board;
		for (int x = 1; x <= b.width; x++) {
			for (int y = 1; y <= b.height; y++) {
				b.cells[x][y] = 0;
			}
		}
		b.cells[1][1] = 32;
		b.cells[2][1] = 32;
		stage().snapshotCells();
	}

	/** Moves the pause menu's highlight to row n with the arrow keys and confirms it. */
	private static void pauseRow(int n) throws Exception {
		GameScreen p = game().profile;
		for (int i = 0; i < 20; i++) {
			int row = ((Integer) get(p, "gameMenuSel")).intValue() + ((Integer) get(p, "menuTop")).intValue();
			if (row == n) {
				break;
			}
			Harness.press(row < n ? -2 : -1);
		}
		Harness.press(-5);
	}

	/** True when the screen pixel (x, y) has the colour of one of the count role images from first. */
	private static boolean roleImageAt(Image screen, int x, int y, int first, int count) {
		int c = pixel(screen, x, y);
		for (int i = first; i < first + count; i++) {
			Image img = Role.bodyPic.get(i);
			if (c == pixel(img, img.getWidth() / 2, img.getHeight() / 2)) {
				return true;
			}
		}
		return false;
	}

	/** Row y of the board, left to right, or column x, top to bottom. */
	private static String row(int y) {
		Board b = stage().board;
		StringBuffer sb = new StringBuffer();
		for (int x = 1; x <= b.width; x++) {
			sb.append(b.cells[x][y]).append(' ');
		}
		return sb.toString().trim();
	}

	private static String column(int x) {
		Board b = stage().board;
		StringBuffer sb = new StringBuffer();
		for (int y = 1; y <= b.height; y++) {
			sb.append(b.cells[x][y]).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void mode8RoundLinksRefusesFallsCombosHintsAndTimesOut() throws Exception {
		playStage(0);
		assertEquals(6, Game.state);
		assertEquals(1, ctl().state);
		assertEquals(8, ctl().mode);
		PuzzleBoard s = stage();
		Board b = s.board;
		assertEquals(6, b.width);
		assertEquals(5, b.height);
		for (int x = 1; x <= 6; x++) {
			for (int y = 1; y <= 5; y++) {
				assertTrue(b.cells[x][y] != 0);
			}
		}
		// A full board: only the pairs set here can link. 31 at (2,3)/(4,3) is boxed in.
		distinctTiles();
		b.cells[2][3] = 31;
		b.cells[4][3] = 31;
		b.cells[3][5] = 32;
		b.cells[4][5] = 32;
		b.cells[5][4] = 33;
		b.cells[5][5] = 33;
		s.snapshotCells();

		pick(2, 3);
		assertEquals(2, s.firstCol);
		pick(4, 3);
		assertEquals("wrong1", lastSound());
		assertEquals(1, ctl().state);
		assertEquals(31, b.cells[2][3]);
		assertEquals("the refused second pick is the new first", 4, s.firstCol);
		pick(4, 3);
		assertEquals(-1, s.firstCol);

		// The second pick is linked on the next frame: the link is drawn as the pair goes.
		pick(3, 5);
		moveTo(4, 5);
		Image screen = Image.createImage(320, 240);
		STA.canvas.keyPressed(-5);
		STA.canvas.keyReleased(-5);
		STA.canvas.paint(screen.getGraphics());
		assertEquals(3, ctl().state);
		STA.canvas.paint(screen.getGraphics());
		assertEquals(4, ctl().state);
		// The link's light middle band runs along row 5's centre line, here between the two tiles.
		int lineY = s.originY + 4 * s.tileHeight;
		assertEquals(13697023, pixel(screen, s.originX + 3 * s.tileWidth, lineY + 1));
		Harness.frames(5);
		assertEquals(1, ctl().state);
		// Stage 0 falls down: columns 3 and 4 moved down one cell and are empty at the top.
		assertEquals(14, b.cells[3][5]);
		assertEquals(19, b.cells[4][5]);
		assertEquals(0, b.cells[3][1]);
		assertEquals(0, b.cells[4][1]);
		assertEquals(31, b.cells[4][4]);
		assertEquals(10, s.score);
		pick(5, 4);
		pick(5, 5);
		Harness.frames(5);
		assertEquals(2, s.combo);
		assertEquals(10 + 12, s.score);
		// No pair is left (the 31s are boxed in), so the tiles are dealt again until one is.
		Harness.frames(100);
		assertEquals(0, b.findHint());
		assertEquals(31, b.cells[Board.hintX1][Board.hintY1]);
		// Left idle after the combo runs out, the hint lights that pair.
		Harness.frames(300);
		assertEquals(31, b.cells[s.hintRow1][s.hintCol1]);
		assertEquals(31, b.cells[s.hintRow2][s.hintCol2]);

		// The clock runs out (after the time warnings at a half and a quarter): the round fails and
		// stage select shows tip 22.
		int fails = ctl().failCount;
		ctl().clock.posY = 100;
		Harness.frames(2);
		dismiss();
		for (int i = 0; i < 30 && ctl().state != 1; i++) {
			Harness.frames(1);
		}
		ctl().clock.posY = 53;
		Harness.until(16, 400);
		Harness.frames(3);
		assertEquals(fails + 1, ctl().failCount);
		assertEquals(fails + 1, GameCanvas.readBits(213 << 4 | 2, 0));
		assertTrue(game().tipVisible);
		assertEquals(22, game().profile.tipIndex);
	}

	@Test
	public void mode8ClearShowsResultSavesStarsAndUnlocksNextStage() throws Exception {
		playStage(0);
		GameScreen p = game().profile;
		int progress = p.progress;
		assertEquals(0, progress);
		lastPair();
		stage().score = 140;
		pick(1, 1);
		pick(2, 1);
		for (int i = 0; i < 30 && ctl().state != 27; i++) {
			Harness.frames(1);
		}
		assertEquals(27, ctl().state);
		assertTrue(ctl().stageCleared);
		PuzzleBoard s = stage();
		assertEquals(150, s.score);
		assertTrue(s.lastTime >= s.startTime);
		// Each tenth of the time left turns into 100 shown points, one a frame; the 15 pairs' 150
		// points earn the first star.
		int bonus = 100 * (s.timeLeft / (s.timeLimit / 10));
		Harness.frames(60);
		assertEquals(150 + bonus, ((Integer) get(p, "currentScore")).intValue());
		assertEquals(1, ((Integer) get(p, "rewardLevel")).intValue());
		Image digits = Res.main.get(124);
		assertEquals("all digits of the score shown", String.valueOf(150 + bonus).length() * digits.getWidth() / 11 * digits.getHeight(), Harness.shown(digits));
		// The first confirm unlocks the screen, the second leaves: stage select plays the unlock
		// effect (state 25) for the next stage and comes back.
		Harness.press(-5);
		Harness.press(-5);
		Harness.until(16, 5);
		Harness.frames(12);
		assertEquals(16, Game.state);
		assertEquals(1, p.stageStars[0]);
		assertEquals(1, GameCanvas.readBits(1 << 4 | 1, 0));
		assertEquals(progress + 1, p.progress);
		assertEquals(progress + 1, GameCanvas.readBits(201 << 4 | 1, 0));
		assertEquals("the cursor moved on to the new stage", 1, p.pageCol);
	}

	@Test
	public void pauseMenuRowsReachTheirTargets() throws Exception {
		playStage(0);
		GameScreen p = game().profile;
		Harness.press(-6);
		assertEquals(28, ctl().state);
		pauseRow(0);
		assertEquals("continue", 1, ctl().state);

		// Restart asks first (tip 16); back returns to the menu, confirming deals the stage again.
		stage().score = 5;
		Harness.press(-6);
		pauseRow(1);
		assertEquals(29, ctl().state);
		assertEquals(16, p.tipIndex);
		Harness.press(-7);
		assertEquals(28, ctl().state);
		pauseRow(1);
		Harness.press(-5);
		Harness.until(6, 100);
		Harness.frames(3);
		dismiss();
		assertEquals("restarted", 1, ctl().state);
		assertEquals(0, stage().score);

		Harness.press(-6);
		pauseRow(4);
		assertEquals("settings", 30, ctl().state);
		Harness.press(-5);
		assertEquals(28, ctl().state);
		pauseRow(5);
		assertEquals("help", 35, ctl().state);
		Harness.press(-7);
		assertEquals(28, ctl().state);
		// The community shows the ranking over the paused round; back returns to its pause menu.
		stage().score = 7;
		int[][] cells = stage().board.cells;
		String before = java.util.Arrays.deepToString(cells);
		pauseRow(8);
		assertEquals(60000, Game.state);
		Harness.frames(3);
		Harness.press(-7);
		assertEquals(6, Game.state);
		assertEquals(28, ctl().state);
		assertEquals(7, stage().score);
		assertEquals(before, java.util.Arrays.deepToString(stage().board.cells));
		// Back to stage select (tip 18) and to the main menu (tip 15), each through the loading screen.
		pauseRow(6);
		assertEquals(29, ctl().state);
		assertEquals(18, p.tipIndex);
		Harness.press(-5);
		Harness.until(16, 100);

		playStage(0);
		Harness.press(-6);
		pauseRow(7);
		assertEquals(29, ctl().state);
		assertEquals(15, p.tipIndex);
		Harness.press(-5);
		Harness.until(2, 100);
	}

	@Test
	public void mode9BoardTakesTheStagePatternSolverReads() throws Exception {
		mainMenu();
		unlock(1);
		playStage(1);
		assertEquals(9, ctl().mode);
		assertEquals(1, ctl().state);
		Solver solver = new Solver(game());
		// Stage 0 plays pattern 3.
		solver.load(3);
		Board b = stage().board;
		assertEquals(solver.pattern.width, b.width);
		assertEquals(solver.pattern.height, b.height);
		for (int x = 0; x < b.width; x++) {
			for (int y = 0; y < b.height; y++) {
				assertEquals(solver.cellAt(x, y), b.mask[x][y]);
				assertEquals(solver.cellAt(x, y) == 1, b.cells[x + 1][y + 1] != 0);
			}
		}
		// Its stars count the pattern's 6 pairs: with no time left 60 points give one star, 72 two
		// and 85 three.
		stage().score = 84;
		stage().timeLeft = 0;
		ctl().setState(27);
		Harness.frames(60);
		assertEquals(2, ((Integer) get(game().profile, "rewardLevel")).intValue());
	}

	@Test
	public void mode10BoardTakesTheEditedLayoutAndTheOptions() throws Exception {
		mainMenu();
		unlock(2);
		Harness.press(-5);
		Harness.until(14, 50);
		Harness.frames(10);
		dismiss();
		while (game().profile.currentMode != 2) {
			Harness.press(-4);
			Harness.frames(5);
		}
		Harness.press(-5);
		Harness.until(19, 100);
		Harness.frames(10);
		dismiss();
		GameScreen p = game().profile;
		// Difficulty row: the hardest; kinds row: one more kind.
		while (p.optionValue != 2) {
			Harness.press(-4);
		}
		Harness.press(-2);
		int kinds = p.tileTypes + 1;
		Harness.press(-4);
		assertEquals(kinds, p.tileTypes);
		Harness.press(-5);
		Harness.until(10, 20);
		Harness.frames(3);
		boolean[][] layout = ctl().customLayout;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				layout[x][y] = false;
			}
		}
		// Toggles a 2x2 block of cells at the top left, then an odd count is refused.
		Harness.press(-5);
		Harness.press(-4);
		Harness.press(-5);
		Harness.press(-2);
		Harness.press(-5);
		Harness.press(-6);
		assertEquals("an odd count does not start", 10, Game.state);
		Harness.press(-3);
		Harness.press(-5);
		assertTrue(layout[0][0] && layout[1][0] && layout[1][1] && layout[0][1]);
		Harness.press(-6);
		Harness.until(6, 200);
		Harness.frames(3);
		dismiss();
		assertEquals(10, ctl().mode);
		assertEquals(1, ctl().state);
		PuzzleBoard s = stage();
		assertEquals(kinds, s.tileTypes);
		assertEquals("the hardest of steps 1 to 3", 3, ((Integer) get(s, "clockStep")).intValue());
		Board b = s.board;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				assertEquals(layout[x][y] ? 1 : 0, b.mask[x][y]);
				assertEquals(layout[x][y], b.cells[x + 1][y + 1] != 0);
			}
		}
		// Its result shows the two digits of the score from the digit strip, main image 124.
		s.score = 20;
		s.timeLeft = 0;
		ctl().setState(27);
		Harness.frames(60);
		Image digits = Res.main.get(124);
		assertEquals(2 * digits.getWidth() / 11 * digits.getHeight(), Harness.shown(digits));
	}

	@Test
	public void mode14EggsBagsHammerNextRoundAndResult() throws Exception {
		mainMenu();
		Harness.press(-2);
		Harness.press(-5);
		Harness.until(27, 50);
		Harness.frames(10);
		dismiss();
		Harness.press(-3);
		Harness.press(-5);
		Harness.until(6, 300);
		Harness.frames(3);
		dismiss();
		Harness.frames(2);
		assertEquals(14, ctl().mode);
		assertEquals(1, ctl().state);
		assertEquals(10, game().challengeCols);
		assertEquals(10, game().challengeRows);
		PuzzleBoard s = stage();
		Board b = s.board;
		assertEquals(10, b.width);
		assertEquals(10, b.height);
		GameScreen p = game().profile;

		// A golden egg broken with a hammer gives one of the three items.
		p.itemCount = 1;
		b.cells[5][5] = -5;
		s.snapshotCells();
		int items = s.hits[0] + s.hits[1] + s.hits[2];
		pick(5, 5);
		assertEquals(10, ctl().state);
		for (int i = 0; i < 20 && ctl().state != 1; i++) {
			Harness.frames(1);
		}
		assertEquals(1, ctl().state);
		assertEquals(items + 1, s.hits[0] + s.hits[1] + s.hits[2]);
		assertEquals(0, p.itemCount);
		assertEquals(0, GameCanvas.readBits(204 << 4 | 1, 0));
		// Without a hammer tip 14 says so, and any key closes it.
		b.cells[6][6] = -5;
		pick(6, 6);
		assertTrue(ctl().dialogOpen);
		assertEquals(14, p.tipIndex);
		Harness.press(-5);
		assertFalse(ctl().dialogOpen);
		assertEquals(-5, b.cells[6][6]);
		// A money bag is worth 60 points.
		int score = s.score;
		b.cells[7][7] = -4;
		s.snapshotCells();
		pick(7, 7);
		assertEquals(score + 60, s.score);
		assertNotEquals(-4, b.cells[7][7]);

		// A cleared board deals the next round. The emptied cells showed the eggs hidden under
		// them, so the egg tutorial page may come up first.
		lastPair();
		pick(1, 1);
		pick(2, 1);
		for (int i = 0; i < 40 && !(ctl().state == 1 && s.round == 1); i++) {
			dismiss();
			Harness.frames(1);
		}
		assertEquals(1, s.round);
		assertEquals(1, ctl().state);
		assertFalse(s.isCleared());

		// Time up: the result, then tip 13 offers the upload, and back returns to the challenge menu.
		ctl().clock.posY = 100;
		Harness.frames(2);
		dismiss();
		for (int i = 0; i < 30 && ctl().state != 1; i++) {
			Harness.frames(1);
		}
		ctl().clock.posY = 53;
		for (int i = 0; i < 400 && ctl().state != 27; i++) {
			Harness.frames(1);
		}
		assertEquals(27, ctl().state);
		Harness.frames(60);
		// Each digit of the score shows: 1234 draws three more than 7.
		Image digits = Res.main.get(124);
		p.currentScore = 1234;
		int four = Harness.shown(digits);
		p.currentScore = 7;
		assertEquals(3 * digits.getWidth() / 11 * digits.getHeight(), four - Harness.shown(digits));
		Harness.press(-5);
		Harness.press(-5);
		assertEquals(29, ctl().state);
		assertEquals(13, p.tipIndex);
		Harness.press(-7);
		Harness.until(27, 5);
	}

	@Test
	public void itemKeysUseTheirItemsAndAreRefusedAtZeroStock() throws Exception {
		playStage(0);
		PuzzleBoard s = stage();
		Board b = s.board;
		int[] keys = {42, 48, 35};
		for (int i = 0; i < 3; i++) {
			assertEquals(0, s.hits[i]);
			set(s, "noItemShow", Boolean.FALSE);
			Harness.press(keys[i]);
			assertEquals(1, ctl().state);
			assertEquals(Boolean.TRUE, get(s, "noItemShow"));
		}
		// Linking an item pair adds one use of that item.
		distinctTiles();
		b.cells[1][1] = -1;
		b.cells[1][2] = -1;
		b.cells[2][1] = -2;
		b.cells[2][2] = -2;
		b.cells[3][1] = -3;
		b.cells[3][2] = -3;
		b.cells[6][4] = 31;
		b.cells[6][5] = 31;
		s.snapshotCells();
		for (int x = 1; x <= 3; x++) {
			pick(x, 1);
			pick(x, 2);
			Harness.frames(5);
			assertEquals(1, s.hits[x - 1]);
		}

		// '*' links the hinted pair.
		Harness.press(42);
		assertEquals(13, ctl().state);
		assertEquals(6, s.firstCol);
		Harness.frames(12);
		assertEquals(1, ctl().state);
		assertEquals(0, s.hits[0]);
		assertEquals(0, count(31));
		// '0' pushes the clock back by a quarter of the time.
		ctl().clock.posY = 180;
		Harness.press(48);
		assertEquals(11, ctl().state);
		Harness.frames(4);
		assertEquals(1, ctl().state);
		assertEquals(0, s.hits[1]);
		assertTrue(ctl().clock.posY >= 180 + s.timeLimit / 4 - 2);
		// '#' deals the tiles again.
		Harness.press(35);
		assertEquals(12, ctl().state);
		Harness.frames(4);
		assertEquals(1, ctl().state);
		assertEquals(0, s.hits[2]);
	}

	@Test
	public void roundDrawsTheOverlayThenThePlayerAndClockFromRoledataFrames() throws Exception {
		playStage(0);
		// Restarted from the pause menu, so this is not the first round the overlay plays in.
		Harness.press(-6);
		pauseRow(1);
		for (int i = 0; i < 10 && Game.state != 20; i++) {
			Harness.press(-5);
		}
		Image screen = Image.createImage(320, 240);
		Graphics g = screen.getGraphics();
		// The loading screen's last frame sets state 6; the next frame starts the round.
		for (int i = 0; i < 300 && Game.state != 6; i++) {
			STA.canvas.paint(g);
		}
		STA.canvas.paint(g);
		// The round opens with the overlay scene over the board's centre; it then leaves.
		Image logo = Res.main.get(7);
		assertEquals(pixel(logo, 80, 30), pixel(screen, 160, 120));
		Harness.frames(10);
		assertFalse(ctl().overlay.visible);
		STA.canvas.paint(g);
		Role player = ctl().player;
		Role clock = ctl().clock;
		// At rest the player plays roledata frames 0-1 (role images 0-1), the clock 27-30.
		assertEquals(1, player.state);
		assertTrue(roleImageAt(screen, player.posX, player.posY - 12, 0, 2));
		assertEquals(1, clock.state);
		assertTrue(roleImageAt(screen, clock.posX, clock.posY - 22, 27, 4));
		// A quarter of the time left: the player's worried pose, frames 2-3.
		clock.posY = 100;
		Harness.frames(2);
		dismiss();
		STA.canvas.paint(g);
		assertEquals(2, player.state);
		assertTrue(roleImageAt(screen, player.posX, player.posY - 12, 2, 2));
		// The board dims its background with black at alpha 100: the background still shows.
		int bg = pixel((Image) get(game().profile, "bgImage"), 0, 0);
		int dim = pixel(screen, 60, 120);
		for (int shift = 0; shift <= 16; shift += 8) {
			assertEquals((bg >> shift & 255) * 155 / 255, dim >> shift & 255, 1);
		}
	}

	@Test
	public void gravityMovesTheRestInTheStageDirection() throws Exception {
		playStage(0);
		// freeMode (stage % 10 picks it), the pair linked, and its line afterwards. Tile ids are
		// (x - 1) * 5 + y.
		int[][] cases = {
				{1, 1, 1, 1, 2},
				{2, 1, 1, 2, 1},
				{3, 5, 1, 6, 1},
				{4, 1, 1, 1, 5},
		};
		String[] expected = {
				"3 4 5 0 0",
				"11 16 21 26 0 0",
				"0 0 1 6 11 16",
				"2 0 0 3 4",
		};
		String[] names = {"up", "left", "right", "halves apart"};
		for (int i = 0; i < cases.length; i++) {
			int[] c = cases[i];
			distinctTiles();
			stage().board.cells[c[1]][c[2]] = 31;
			stage().board.cells[c[3]][c[4]] = 31;
			// A second pair away from that line, so no new deal follows.
			stage().board.cells[6][4] = 32;
			stage().board.cells[6][5] = 32;
			stage().snapshotCells();
			set(stage(), "freeMode", Integer.valueOf(c[0]));
			pick(c[1], c[2]);
			pick(c[3], c[4]);
			Harness.frames(5);
			assertEquals(names[i], expected[i], c[2] == c[4] ? row(c[2]) : column(c[1]));
		}
	}

	@Test
	public void starsFollowScoreAndTimeLeft() throws Exception {
		playStage(0);
		PuzzleBoard s = stage();
		GameScreen p = game().profile;
		// A 6x5 board: 15 pairs, so 150 points for one star, 248 for two, 346 for three; with time
		// left two need only 150 + 196 / 3 = 215, and less than 150 earns none.
		int[][] cases = {
				{346, 0, 3},
				{100, 0, 0},
				{150, 0, 1},
				{248, 0, 2},
				{247, 0, 1},
				{100, 218, 0},
				{215, 218, 2},
				{346, 218, 3},
		};
		ctl().setState(27);
		for (int i = 0; i < cases.length; i++) {
			s.score = cases[i][0];
			s.timeLeft = cases[i][1];
			p.prepareResult();
			p.resetResultAnim();
			Harness.frames(60);
			assertEquals("score " + cases[i][0] + " time " + cases[i][1], cases[i][2], ((Integer) get(p, "rewardLevel")).intValue());
		}
	}
}
