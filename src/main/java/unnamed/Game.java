package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

/**
 * The outer state machine: picks the screen for Game.state, runs its entry action once, paints
 * it and hands it the frame's key. State 6 is a round, run by the controller. States 60000 to
 * 60005 are the network screens drawn by RankScreen.
 */
public final class Game implements MenuView {
	public static Game instance;
	public static int state = -1;
	public static int prevState = -1;
	private static boolean entered = true;
	public static TextPack textRes;

	public Controller controller;
	public GameScreen profile;
	public RankScreen network;
	public StringUtil tipText;

	public int mainMenuIndex;
	public boolean tipVisible;
	public boolean tipReady;
	public boolean dialogMode;
	public int dialogX;
	public int dialogWidth;
	public int dialogHeight;
	public boolean mainTipShown;
	public boolean stageTipShown;
	public boolean modeTipShown;
	public boolean optionsTipShown;
	public boolean miniTipShown;
	public boolean failTipShown;
	public boolean onlineEnabled;
	public boolean mode2Unlocked;
	public boolean mode3Unlocked;
	public boolean mode3Notice;
	// Purchase and trial flags: they start off and only a paid purchase turns one on.
	public boolean fullVersion;
	public boolean infiniteItems;
	public boolean freeTickets;
	public boolean itemTrial;
	public int playCount;
	public int challengeRows;
	public int challengeCols;
	// The outer state a network screen returns to.
	private int networkReturn = 2;

	private static Image alphaImage;
	private static int alphaColor;

	public Game(GameCanvas canvas) {
		instance = this;
	}

	/**
	 * Builds the game's parts once the packs and text are loaded, then restores the saved record.
	 */
	public final void init() {
		tipText = new StringUtil();
		profile = new GameScreen(this);
		controller = new Controller(this);
		network = new RankScreen(STA.instance, Display.getDisplay(STA.instance), STA.canvas,
				0, 0, 0, 0, 0, 0, this, this);
		// The network service is present, so online play is on.
		onlineEnabled = true;
		controller.loadRecords();
		applyVolume();
	}

	public static void setState(int s) {
		if (s == state) {
			return;
		}
		prevState = state;
		state = s;
		entered = false;
	}

	public static int mapKey(int key) {
		if (key >= 48 && key <= 57) {
			return key - 48;
		}
		if (key <= -1 && key >= -7) {
			return 9 - key;
		}
		if (key == 35) {
			return 17;
		}
		if (key == 42) {
			return 18;
		}
		return -1;
	}

	public final void update() {
	}

	/**
	 * Entry actions run on the frame after setState, so callers may set the fields the new screen
	 * reads (mode, stateAfterLoad) right after the call.
	 */
	private void enter(int s) {
		controller.clearKeys();
		switch (s) {
			case 0:
				profile.resetSplash();
				break;
			case 1:
				profile.initScenes();
				break;
			case 3:
			case 23:
				loadPage(s);
				profile.listTop = 0;
				profile.listScrollStep = 0;
				profile.resetSlide();
				profile.loadBackgroundImage(profile.skinSel);
				break;
			case 4:
				profile.confirmExit = false;
				profile.volumeLevel = GameCanvas.volume / profile.volumeStep;
				profile.resetSlide();
				profile.loadBackgroundImage(profile.skinSel);
				break;
			case 6:
				// Back from the community the pause menu opened, the round is still there, paused.
				if (prevState < 60000) {
					controller.startRound();
				} else {
					resume();
				}
				break;
			case 10:
			case 13:
			case 19:
				profile.loadBackgroundImage(profile.skinSel);
				profile.loadBackground();
				profile.resetSlide();
				break;
			case 14:
				profile.loadBackgroundImage(profile.skinSel);
				profile.loadBackground();
				profile.enterModeMenu();
				profile.resetSlide();
				break;
			case 16:
				profile.loadBackgroundImage(profile.skinSel);
				profile.loadBackground();
				// Coming back from the unlock effect the page is already in place.
				if (prevState == 25) {
					profile.exitRequested = true;
				} else {
					profile.resetSlide();
				}
				profile.updateStageState();
				break;
			case 20:
				profile.enterLoading();
				break;
			case 25:
				profile.startUnlockEffect();
				break;
			case 27:
				profile.loadBackgroundImage(profile.skinSel);
				profile.loadBackground();
				profile.enterChallengeMenu();
				profile.resetSlide();
				break;
		}
		if (s >= 60000 && prevState < 60000) {
			networkReturn = prevState == 6 && controller.state != 28 ? 27 : prevState;
			if (networkReturn != 6) {
				profile.loadBackgroundImage(profile.skinSel);
			}
		}
	}

	public final void render(Graphics g) {
		while (!entered) {
			entered = true;
			enter(state);
		}
		int s = state;
		int key = GameCanvas.lastKey;
		switch (s) {
			case 0:
				profile.paintSplash(g);
				if (profile.splashDone) {
					setState(1);
				}
				return;
			case 1:
				profile.paintIntro(g);
				if (profile.sceneMain.state == 4 && !profile.sceneMain.visible) {
					setState(2);
				}
				return;
			case 2:
				profile.paintMainMenu(g);
				break;
			case 3:
				profile.paintHelp(g);
				break;
			case 23:
				profile.paintAbout(g);
				break;
			case 4:
				profile.paintSoundSettings(g);
				break;
			case 5:
				profile.paintMainMenu(g);
				profile.paintExitConfirm(g);
				break;
			case 6:
				controller.render(g);
				return;
			case 10:
				profile.paintLayoutEditor(g);
				break;
			case 13:
				profile.paintMiniGameMenu(g);
				break;
			case 14:
				profile.paintModeMenu(g);
				break;
			case 16:
			case 25:
				profile.paintStageSelect(g);
				if (s == 25) {
					profile.paintUnlockEffect();
					profile.updateUnlockEffect();
					return;
				}
				break;
			case 19:
				profile.paintOptions(g);
				break;
			case 20:
				profile.paintLoading(g);
				return;
			case 27:
				profile.paintChallengeMenu(g);
				break;
			default:
				if (s >= 60000) {
					network.paintScreen(s, g);
				}
				return;
		}
		if (profile.rewardOverlay && (s == 14 || s == 27)) {
			profile.paintDailyReward(g);
		} else if (tipVisible) {
			profile.paintTipPanel(g, 0, 240 - profile.textHeightPx, profile.textStartX, profile.textHeightPx);
		}
		if (controller.tutorialActive) {
			profile.paintTutorial(g);
		}
		// The screens' key handlers run only for a key pressed this frame (some close an open tip
		// on any call). A screen that changed the state while painting does not also take it.
		if (key == 268435455 || state != s || key != GameCanvas.lastKey) {
			return;
		}
		if (controller.tutorialActive) {
			profile.handleTutorialKey();
			return;
		}
		if (profile.rewardOverlay && (s == 14 || s == 27)) {
			profile.handleDailyRewardKey();
			return;
		}
		switch (s) {
			case 2:
				handleMainMenuKey();
				break;
			case 3:
				profile.handleHelpKey();
				break;
			case 23:
				profile.handleAboutKey();
				break;
			case 4:
				profile.handleSoundSettingsKey();
				break;
			case 5:
				profile.handleExitConfirmKey();
				break;
			case 10:
				profile.handleLayoutEditorKey();
				break;
			case 13:
				profile.handleMiniGameMenuKey();
				break;
			case 14:
				profile.handleModeMenuKey();
				break;
			case 16:
				profile.handleStageSelectKey();
				break;
			case 19:
				profile.handleOptionsKey();
				break;
		}
	}

	/**
	 * Nine rows without wrapping: start (mode menu), challenge, mini games, settings, game centre,
	 * help, about, ranking, exit. The pressed arrow shows for one frame through menuSel.
	 */
	private void handleMainMenuKey() {
		profile.menuSel = 0;
		if (tipVisible) {
			if (!dialogMode && GameCanvas.lastKey != 268435455) {
				closeTip();
			}
			return;
		}
		switch (GameCanvas.lastKey) {
			case -1:
			case 50:
				if (mainMenuIndex > 0) {
					mainMenuIndex--;
					profile.menuSel = 1;
					playSound("menupress1");
				}
				break;
			case -2:
			case 56:
				if (mainMenuIndex < 8) {
					mainMenuIndex++;
					profile.menuSel = 2;
					playSound("menupress1");
				}
				break;
			case -7:
				setState(5);
				break;
			case -6:
			case -5:
			case 53:
				playSound("menupress1");
				switch (mainMenuIndex) {
					case 0:
						setState(14);
						break;
					case 1:
						setState(27);
						break;
					case 2:
						setState(13);
						break;
					case 3:
						setState(4);
						break;
					case 4:
						network.showRanking(1);
						break;
					case 5:
						setState(3);
						break;
					case 6:
						setState(23);
						break;
					case 7:
						network.showRanking(0);
						break;
					case 8:
						setState(5);
						break;
				}
				break;
		}
	}

	/**
	 * Page 3 is the help text and page 23 the about text, kept wrapped as loaded.
	 */
	public final void loadPage(int pageId) {
		try {
			tipText.setText(textRes.load(pageId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		textRes.close();
		tipText.setDelimiter('|');
		tipText.wrap(290, '\n');
	}

	/**
	 * Fills tipText with the text of profile.tipIndex and lays it out. Tip n is text entry 100 + n.
	 */
	public final void openTip() {
		tipReady = false;
		try {
			tipText.setText(textRes.load(100 + profile.tipIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
		textRes.close();
		tipText.setDelimiter('|');
		profile.layoutTipText();
		tipReady = true;
	}

	public final void closeTip() {
		tipVisible = false;
		tipReady = false;
		controller.clearKeys();
		controller.saveRecords();
	}

	public final void playTestSound() {
		playSound("menupress1");
	}

	public final void pause() {
		stopMusic();
		if (state == 6 && (controller.state == 1 || controller.state == 22)) {
			controller.setState(28);
		}
	}

	public final void resume() {
		if (state == 6 && controller.stage != null) {
			controller.stage.updateMusic();
		}
	}

	public static void playSound(String name) {
		sound = new Sound(name, 1);
		GameCanvas.setTask(sound);
	}

	private static Sound sound;

	/**
	 * Looping music. Sounds share GameCanvas's single task slot, so a track already playing is
	 * left alone and an effect replaces it.
	 */
	public static void playMusic(String name) {
		if (sound != null && sound.loops == -1 && sound.name.equals(name)) {
			return;
		}
		sound = new Sound(name, -1);
		GameCanvas.setTask(sound);
	}

	public static void stopMusic() {
		GameCanvas.clearTask();
		sound = null;
	}

	public static void applyVolume() {
		if (GameCanvas.volume == 0) {
			stopMusic();
		} else if (sound != null) {
			sound.setVolume(GameCanvas.volume);
		}
	}

	/**
	 * A translucent rectangle on GameCanvas.graphics; alpha runs 0 to 255.
	 */
	public static void fillAlpha(int x, int y, int w, int h, int rgb, int alpha) {
		// A translucent image blends on every MIDP device; it is only as large as the part on screen.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		w = Math.min(w, 320 - x);
		h = Math.min(h, 240 - y);
		if (alpha <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int argb = (alpha > 255 ? 255 : alpha) << 24 | (rgb & 0xffffff);
		// The last image is kept, so a fill repeated every frame builds nothing.
		if (alphaImage == null || alphaColor != argb || alphaImage.getWidth() != w || alphaImage.getHeight() != h) {
			int[] pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = argb;
			}
			alphaImage = Image.createRGBImage(pixels, w, h, true);
			alphaColor = argb;
		}
		GameCanvas.graphics.drawImage(alphaImage, x, y, 20);
	}

	/**
	 * Draws the region (sx, sy, w, h) of img at x, y with the anchor, inside the current clip. A
	 * null image draws nothing.
	 */
	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		if (img == null) {
			return;
		}
		if ((anchor & 1) != 0) {
			x -= w / 2;
		} else if ((anchor & 8) != 0) {
			x -= w;
		}
		if ((anchor & 2) != 0) {
			y -= h / 2;
		} else if ((anchor & 32) != 0) {
			y -= h;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - sx, y - sy, 20);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Minutes, seconds and hundredths between two times in milliseconds.
	 */
	public static int[] formatTime(long end, long start) {
		long d = end - start;
		if (d < 0) {
			d = 0;
		}
		return new int[]{(int) (d / 60000), (int) (d / 1000 % 60), (int) (d % 1000 / 10)};
	}

	/**
	 * Drops the board's images before the loading screen builds the next state; startLevel loads
	 * them again.
	 */
	public static void releaseImages() {
		if (instance.controller.stage != null) {
			instance.controller.stage.releaseImages();
		}
	}

	// MenuView: the network screens call back through these.

	public final void drawBackground() {
		profile.drawBackground(GameCanvas.graphics);
	}

	public final void drawOkKey() {
		GameScreen.drawLeftSoftKey(GameCanvas.graphics, 1);
	}

	public final void drawBackKey() {
		profile.drawRightSoftKey(GameCanvas.graphics, 2);
	}

	public final void setScreen(int id) {
		setState(id);
		network.onCommand(id);
	}

	public final void drawTabs(int idx) {
		profile.tabIndex = idx;
		profile.paintRanking(GameCanvas.graphics);
	}

	public final void backToMenu() {
		setState(networkReturn);
	}

	public final void backToPrevious() {
		setState(networkReturn);
	}

	public final void skipUpload() {
		setState(27);
	}

	/**
	 * Starts the challenge round: mode 14 through the loading screen. It is called on every paint
	 * of the connected screen, and the state change makes the later calls harmless.
	 */
	public final void startChallenge() {
		if (state == 20) {
			return;
		}
		controller.mode = 14;
		network.online = true;
		setState(20);
		profile.setStateAfterLoad(6);
	}

	public final void onPaySuccess() {
		controller.paid();
	}

	public final void refresh(boolean lastList) {
	}
}
