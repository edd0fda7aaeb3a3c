/*
 * Drives the network screens of RankScreen (Game.instance.network) with key presses on the running
 * MIDlet and checks the service's replies through its private lines array. @Before brings each
 * test to the main menu, on the first run by Harness.toMainMenu and afterwards by setState(2),
 * then caches game and net. menuRow, closeTips, openListPage4 and playRoundToUpload chain the
 * screens: ranking 60000, upload 60001, login 60002, player list 60003, then 60004 and 60005 for a
 * running challenge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import st.STA;

/**
 * The network service's jobs (ranking, upload, player list, challenge, give-up, payment) from the
 * running MIDlet, and the rules they rest on. The tests share one MIDlet and one in-memory service,
 * so each starts from the main menu, and the challenge tests leave no challenge running.
 */
public class NetworkTest {

	private Game game;
	private RankScreen net;

	@Before
	public void toMainMenu() throws Exception {
		Harness.start();
		if (Game.state < 2) {
			Harness.toMainMenu();
		} else {
			// The tutorial flag is cleared before jumping to state 2, so no tutorial page stays
			// over the menu.
			Game.instance.controller.tutorialActive = false;
			Game.setState(2);
			Harness.frames(2);
		}
		game = Game.instance;
		net = game.network;
		closeTips();
	}

	@Test
	public void rankingOpensFromMainMenuRowsSevenAndFour() throws Exception {
		menuRow(7);
		assertEquals(60000, Game.state);
		assertEquals("ranking shown", 2, get(net, "state"));
		assertTrue(lines().length > 30);
		// -7 leaves the ranking; when it is reached from row 4, -6 leaves it too.
		Harness.press(-7);
		assertEquals(2, Game.state);

		menuRow(4);
		assertEquals(60000, Game.state);
		assertEquals(2, get(net, "state"));
		Harness.press(-6);
		assertEquals("confirm leaves to the menu", 2, Game.state);
	}

	@Test
	public void uploadOfChallengeModeResultEntersTheRanking() throws Exception {
		menuRow(1);
		closeTips();
		// In the challenge menu -3 then fire starts the timed round that playRoundToUpload plays
		// out.
		Harness.press(-3);
		Harness.press(-5);
		playRoundToUpload(2700);
		Harness.press(-5);
		// Fire on the upload screen sends the score; uploadState 3 means the reply is shown, and
		// -6 returns to Game state 27.
		assertEquals("server reply shown", 3, get(net, "uploadState"));
		assertTrue(text().indexOf("本次积分：2700") >= 0);
		Harness.press(-6);
		assertEquals(27, Game.state);

		closeTips();
		Harness.press(-7);
		menuRow(7);
		// Ranking rows read "score|name", so after the upload 2700 sits in the second row.
		assertEquals("second after 2860", "2700|玩家", lines()[1]);
	}

	@Test
	public void playerListOpensThroughLoginAndTurnsPagesWithLeftRight() throws Exception {
		// Clearing loggedIn forces the login screen before the player list.
		GameServer.loggedIn = false;
		menuRow(1);
		closeTips();
		Harness.press(-4);
		// The key is sent straight to the canvas and only one frame runs, so login state 60002 can
		// be seen before it moves on to 60003.
		STA.canvas.keyPressed(-5);
		STA.canvas.keyReleased(-5);
		Harness.frames(1);
		assertEquals("login screen", 60002, Game.state);
		Harness.frames(2);
		assertEquals(60003, Game.state);
		assertEquals(1, net.pageNo);
		assertEquals(10, net.scroller.count);
		assertEquals("小林", net.qqnet.players[0].nickname);
		// The selected row shows the player's hammer count: 12 takes one digit more than 0.
		net.qqnet.players[0].detail = "31|12|00:04:12|";
		int twelve = Harness.shown(Res.text.get(55));
		net.qqnet.players[0].detail = "31|0|00:04:12|";
		assertEquals(Res.text.get(55).getWidth() / 11 * Res.text.last.getHeight(), twelve - Harness.shown(Res.text.get(55)));

		Harness.press(-4);
		// -4 pages forward and -3 back, wrapping between pages 1 and 4; page 4 holds six players.
		assertEquals(2, net.pageNo);
		assertEquals("20011", net.qqnet.players[0].id);
		Harness.press(-3);
		Harness.press(-3);
		assertEquals("left from page 1 wraps to 4", 4, net.pageNo);
		assertEquals(6, net.scroller.count);
		Harness.press(-4);
		assertEquals("right from page 4 wraps to 1", 1, net.pageNo);
	}

	@Test
	public void challengeAgainstListedPlayerPlaysRoundAndReportsResult() throws Exception {
		openListPage4();
		assertEquals("新手31", net.qqnet.players[0].nickname);
		// -6 on the first listed player starts the challenge round in mode 14 with net.online set.
		Harness.press(-6);
		assertEquals("challenge round loading", 20, Game.state);
		assertEquals(14, game.controller.mode);
		assertTrue(net.online);
		playRoundToUpload(1000);
		Harness.press(-5);
		assertTrue(text(), text().indexOf("挑战新手31成功") >= 0);
		Harness.press(-6);
		assertEquals(27, Game.state);
	}

	@Test
	public void givingUpRunningChallengeFreesThePlayer() throws Exception {
		openListPage4();
		Harness.press(-6);
		playRoundToUpload(50);
		// -7 skips the upload, so the challenge stays open for the give-up steps below.
		Harness.press(-7);
		assertEquals("upload skipped, challenge still running", 27, Game.state);

		closeTips();
		Harness.press(-4);
		Harness.press(-5);
		toPage4();
		Harness.press(-2);
		Harness.press(-6);
		assertEquals(60004, Game.state);
		// connState 3 means a challenge is already running; -7 there gives it up and clears
		// qqnet.challenge.
		assertEquals("already challenging", 3, get(net, "connState"));
		Harness.press(-7);
		assertEquals(60005, Game.state);
		assertEquals("given up", 1, get(net, "giveUpState"));
		assertNull(net.qqnet.challenge);
	}

	@Test
	public void pauseMenuPurchasesAskForQCoinsAndStayUnpaid() throws Exception {
		menuRow(1);
		closeTips();
		Harness.press(-3);
		Harness.press(-5);
		Harness.until(6, 200);
		Harness.frames(5);
		while (game.controller.tutorialActive) {
			Harness.press(-5);
		}
		Harness.press(-6);
		assertEquals(28, game.controller.state);
		for (int tip = 30; tip <= 31; tip++) {
			// Tips 30 and 31 sit at pause rows 2 and 3 (tip - 28). Each asks for payment with -6,
			// gets the failure message in state 32, and -7 returns to the pause menu.
			while (game.profile.gameMenuSel < tip - 28) {
				Harness.press(-2);
			}
			Harness.press(-5);
			assertEquals(tip, game.profile.tipIndex);
			while (!game.profile.tabChanged) {
				Harness.press(-5);
			}
			Harness.press(-6);
			assertEquals("payment message", 32, game.controller.state);
			assertTrue(net.ready);
			assertTrue(lines()[0].startsWith("Q币支付失败"));
			Harness.press(-7);
			assertEquals(28, game.controller.state);
		}
		assertFalse(game.infiniteItems);
		assertFalse(game.freeTickets);
		// Bits 32 and 64 of the saved field hold the two purchases; both must stay clear after
		// failed payments.
		assertEquals("saved flags off", 0, GameCanvas.readBits(203 << 4 | 1, 0) & (32 | 64));
	}

	@Test
	public void rankingIsSortedAndScrollsSixRowsAPage() throws Exception {
		menuRow(7);
		String[] rows = lines();
		for (int i = 1; i < rows.length; i++) {
			assertTrue(rows[i - 1] + " before " + rows[i], score(rows[i - 1]) >= score(rows[i]));
		}
		// Holding -2 for more frames than there are rows scrolls to the end, where the last page
		// shows six rows.
		STA.canvas.keyPressed(-2);
		Harness.frames(rows.length + 5);
		STA.canvas.keyReleased(-2);
		Harness.frames(1);
		assertEquals("last page holds six rows", rows.length - 6, get(net, "scrollPos"));
		Harness.press(-7);
		menuRow(7);
		assertEquals("opens at the top again", 0, get(net, "scrollPos"));
	}

	@Test
	public void uploadSendsEmptyDetailAndTheServiceTakesTheRoundsOne() throws Exception {
		// A plain mode-14 result (outside a challenge), as tip 13 hands it over.
		net.online = false;
		// online false makes this a plain result outside a challenge; submitScore keeps the detail
		// text and opens 60001.
		net.submitScore(400, "7|2|00:41:50|");
		Harness.frames(1);
		assertEquals(60001, Game.state);
		assertEquals("7|2|00:41:50|", RankScreen.resultText);
		Harness.press(-6);
		assertEquals(3, get(net, "uploadState"));
		// The reply spells out the detail fields in order: best combo, hammers used and time.
		assertTrue(text(), text().indexOf("最高连击：7，使用锤子：2，时间：00:41:50") >= 0);
	}

	@Test
	public void paymentAnswerFlagIsTrueOnErrorAndOnlyFalseTurnsThePurchaseOn() throws Exception {
		// Tip 31 (unlimited hammer) asked: the answers come as the service would send them.
		game.profile.tipIndex = 31;
		game.profile.tabChanged = true;
		GameCanvas.lastKey = -6;
		game.controller.closeDialog();
		// The flag is true on error, and the message carries the passed text.
		net.onResult(4, true, "x");
		assertTrue(lines()[0].startsWith("Q币支付失败：x"));
		assertFalse(game.freeTickets);
		try {
			net.onResult(4, false, "");
			assertTrue("paid", game.freeTickets);
			assertFalse(game.infiniteItems);
			// Paying for tip 31 sets freeTickets and saved bit 64 only.
			assertEquals(64, GameCanvas.readBits(203 << 4 | 1, 0) & (32 | 64));
		} finally {
			// The purchase is reset and saved so that later tests see both flags off.
			game.freeTickets = false;
			game.controller.saveUnlocks();
		}
	}

	private void menuRow(int row) {
		// -2 moves the main-menu index down and -1 up until it equals row; then fire confirms.
		while (game.mainMenuIndex < row) {
			Harness.press(-2);
		}
		while (game.mainMenuIndex > row) {
			Harness.press(-1);
		}
		Harness.press(-5);
	}

	private void closeTips() {
		// Tips and the daily reward overlay both take a confirm to close.
		while (game.tipVisible || game.profile.rewardOverlay) {
			Harness.press(-5);
		}
	}

	/** Challenge menu entry 1 to the player list, then to its fourth page. */
	private void openListPage4() {
		menuRow(1);
		closeTips();
		Harness.press(-4);
		Harness.press(-5);
		toPage4();
	}

	private void toPage4() {
		assertEquals(60003, Game.state);
		while (net.pageNo != 4) {
			Harness.press(-4);
		}
	}

	/** Plays the mode-14 round out of time with the given score, through result and tip 13. */
	private void playRoundToUpload(int score) {
		Harness.until(6, 200);
		Controller c = game.controller;
		// Up to 80 steps: confirm closes tutorials, the result (27) and the tip dialog (29). In
		// play (state 1) the score is planted and the clock set to posY 0, so the round ends on
		// time.
		for (int i = 0; i < 80 && Game.state != 60001; i++) {
			if (c.tutorialActive || c.state == 27 || c.state == 29) {
				Harness.press(-5);
			} else {
				if (c.state == 1) {
					c.stage.score = score;
					c.clock.posY = 0;
				}
				Harness.frames(5);
			}
		}
		assertEquals("upload screen", 60001, Game.state);
	}

	private String[] lines() throws Exception {
		return (String[]) get(net, "lines");
	}

	private String text() throws Exception {
		// The lines are joined without separators so a message split across lines can still be
		// searched.
		StringBuffer sb = new StringBuffer();
		String[] l = lines();
		for (int i = 0; i < l.length; i++) {
			sb.append(l[i]);
		}
		return sb.toString();
	}

	private static int score(String row) {
		// The score is the text before the first '|', so each row must contain one.
		return Integer.parseInt(row.substring(0, row.indexOf('|')));
	}

	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
