package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs a round inside outer state 6: the inner state, the player and clock, dialogs, tutorials,
 * and every save and load of the RMS record kept by GameCanvas.
 */
public final class Controller {
	private Game game;
	public int mode = 8;
	public int state = 0;
	public int returnState = 1;
	public int effectId = 0;
	public boolean dialogOpen;
	public boolean tutorialActive;
	public boolean[] tutorialShown = new boolean[8];
	public boolean[] achievements = new boolean[2];
	public boolean stageCleared;
	public boolean stageFailed;
	public int failCount;
	public PuzzleBoard stage;
	public MiniGame miniGame;
	public Role player;
	public Role clock;
	public AnimScene overlay;
	public AnimScene banner;
	public AnimScene resultActor;
	public boolean[][] customLayout;
	private int timer;
	// The purchase asked for in the pause menu: tip 30 items, tip 31 hammer.
	private int payTip;

	// Layout of the 257-byte record: the first value of each field is at base, n bytes each.
	private static final int STARS_8 = 1;
	private static final int STARS_9 = 101;
	private static final int PROGRESS = 201;
	private static final int FLAGS = 203;
	private static final int ITEMS = 204;
	private static final int VOLUME = 205;
	private static final int THEME = 206;
	private static final int TUTORIALS = 207;
	private static final int TIPS = 208;
	private static final int DATE = 209;
	private static final int PLAYS = 211;
	private static final int FAILS = 213;

	public Controller(Game game) {
		this.game = game;
		this.resultActor = new AnimScene(game);
		this.overlay = new AnimScene(game);
		this.banner = new AnimScene(game);
	}

	/**
	 * Entry work runs only when the state really changes. Going to play closes any dialog.
	 */
	public final void setState(int s) {
		// The falling-blocks game plays in state 22 where the others play in 1.
		if (s == 1 && mode == 11) {
			s = 22;
		}
		if (s == 1) {
			dialogOpen = false;
		}
		if (s == state) {
			return;
		}
		state = s;
		timer = 0;
		switch (s) {
			case 4:
				// The mini games score in the clear effect, 10 points a tile: a mode-13 clear takes
				// one pair, and a mode-12 board is full before each clear, so its empty cells are
				// the tiles just cleared.
				if (mode == 13) {
					stage.score += 20;
				} else if (mode == 12) {
					for (int x = 1; x <= stage.rows; x++) {
						for (int y = 1; y <= stage.cols; y++) {
							if (stage.board.cells[x][y] == 0) {
								stage.score += 10;
							}
						}
					}
				}
				break;
			case 5:
				stageCleared = mode == 8 || mode == 9;
				break;
			case 6:
				stageFailed = true;
				break;
			case 10:
				stage.startFlash();
				break;
			case 14:
				// The clock's state 9 animation builds the next mode-14 board when it ends.
				clock.setState(9);
				break;
			case 16:
				if (!tutorialShown[6]) {
					showTutorial(6);
				}
				break;
			case 25:
				stage.startBonus();
				if (mode == 13) {
					stage.setupDifficulty();
					stage.board.fill(stage.tileTypes);
					stage.board.shuffle();
					stage.snapshotCells();
				}
				break;
			case 27:
				game.profile.prepareResult();
				game.profile.resetResultAnim();
				break;
			case 29:
				game.openTip();
				break;
			case 30:
				game.profile.confirmExit = true;
				game.profile.volumeLevel = GameCanvas.volume / game.profile.volumeStep;
				break;
			case 35:
				game.loadPage(3);
				game.profile.listTop = 0;
				break;
		}
	}

	/**
	 * Entry of outer state 6: builds the round for the mode, or starts the falling-blocks game.
	 */
	public final void startRound() {
		dialogOpen = false;
		game.playCount++;
		saveRecords();
		if (mode == 11) {
			if (miniGame == null) {
				miniGame = new MiniGame(game);
			}
			miniGame.start();
			stage.updateMusic();
			state = 0;
			if (!tutorialShown[4]) {
				showTutorial(4);
			} else {
				setState(22);
			}
			return;
		}
		state = 0;
		stage.startLevel();
		game.profile.checkHint();
		overlay.state = 4;
		overlay.frame = 0;
		overlay.x = 160;
		overlay.y = 120;
		overlay.visible = true;
		setState(1);
		if (mode == 12 || mode == 13) {
			if (!tutorialShown[2]) {
				showTutorial(2);
			}
		} else if (!tutorialShown[1]) {
			showTutorial(1);
		}
	}

	private void showTutorial(int page) {
		Tutorial.step = page;
		tutorialActive = true;
		game.profile.resetWipe();
	}

	/**
	 * Called by startLevel before the board is built.
	 */
	public final void reset() {
		dialogOpen = false;
		if (player == null) {
			player = new Role(game, 1);
		}
		if (clock == null) {
			clock = new Role(game, 2);
		}
		clock.state = 1;
	}

	public final void prepareChallenge() {
		game.challengeCols = 10;
		game.challengeRows = 10;
	}

	public final void drawOverlay() {
		if (overlay.visible) {
			overlay.paint();
		}
	}

	public final void clearKeys() {
		GameCanvas.lastKey = 268435455;
		GameCanvas.currentKey = 268435455;
	}

	public final void render(Graphics g) {
		int s = state;
		int key = GameCanvas.lastKey;
		GameScreen screen = game.profile;
		if (mode == 11) {
			miniGame.paint(g);
		} else {
			stage.paint(g);
		}
		// The screens' key handlers run only for a key pressed this frame.
		boolean pressed = key != 268435455;
		if (tutorialActive) {
			screen.paintTutorial(g);
			if (pressed) {
				screen.handleTutorialKey();
			}
			return;
		}
		switch (s) {
			case 1:
				if (dialogOpen) {
					paintDialog(g);
					if (pressed) {
						screen.handleTipKey();
					}
					return;
				}
				stage.update();
				if (mode == 8) {
					stage.checkTutorial();
				}
				if (state == 1 && mode != 12 && mode != 13 && !stage.isCleared() && stage.board.findHint() == -1) {
					// No pair is left to link: the remaining tiles are dealt again.
					reshuffle();
				}
				stage.handleKeys();
				break;
			case 3:
				stage.storeMatch();
				stage.drawLink(g);
				break;
			case 4:
				stage.update();
				stage.handleKeys();
				if (++timer > 2) {
					if (mode == 13) {
						setState(1);
					} else {
						stage.applyGravity();
					}
				}
				break;
			case 5:
			case 26:
				if (++timer > 15) {
					setState(27);
				}
				break;
			case 6:
				if (++timer > 15) {
					Game.setState(20);
					screen.setStateAfterLoad(mode == 10 ? 19 : 16);
				}
				break;
			case 10:
				stage.drawFlash();
				break;
			case 11:
				// Item 0: the clock is pushed back down by a quarter of the time.
				if (++timer > 3) {
					clock.posY += stage.timeLimit / 4;
					if (clock.posY > 240) {
						clock.posY = 240;
					}
					setState(1);
				}
				break;
			case 12:
				// Item #: the remaining tiles are dealt again.
				if (++timer > 3) {
					reshuffle();
					setState(1);
				}
				break;
			case 13:
				if (stage.firstCol == -1) {
					setState(1);
				} else if (++timer > 5) {
					setState(3);
				}
				break;
			case 14:
				if (clock.state != 9) {
					setState(1);
				}
				break;
			case 16:
				stage.update();
				stage.handleKeys();
				if (++timer > 10) {
					setState(1);
				}
				break;
			case 19:
				stage.collectBonusTile();
				break;
			case 20:
				stage.updateSwap();
				break;
			case 22:
				miniGame.update();
				if (miniGame.over) {
					setState(26);
				} else if (key == -6) {
					setState(28);
				}
				break;
			case 25:
				stage.drawBonus();
				if (++timer > 25) {
					setState(1);
				}
				break;
			case 27:
				// The mini games count their coins once the result has come in.
				if (mode >= 11 && mode <= 13 && ++timer == 30) {
					screen.bonusHit = 1;
				}
				screen.paintResult(g);
				if (pressed && state == s && key == GameCanvas.lastKey) {
					screen.handleResultKey();
				}
				break;
			case 28:
				screen.paintPauseMenu(g);
				if (dialogOpen) {
					paintDialog(g);
				}
				if (pressed) {
					screen.handlePauseMenuKey();
				}
				break;
			case 29:
				screen.paintTipPanel(g, 0, 240 - screen.textHeightPx, screen.textStartX, screen.textHeightPx);
				if (pressed) {
					screen.handleTipKey();
				}
				break;
			case 30:
				screen.paintSoundSettings(g);
				if (pressed) {
					screen.handleSoundSettingsKey();
				}
				break;
			case 32:
				// The payment service's message; its back key clears it and the menu returns.
				game.network.paint(g);
				if (!game.network.ready) {
					setState(28);
				}
				break;
			case 35:
				screen.paintHelp(g);
				if (pressed) {
					screen.handleHelpKey();
				}
				break;
		}
	}

	private void paintDialog(Graphics g) {
		game.profile.paintTipBox(g, game.dialogX, 120 - game.dialogHeight / 2, game.dialogWidth, game.dialogHeight);
	}

	private void reshuffle() {
		stage.board.shuffle();
		stage.snapshotCells();
	}

	public final void openDialog() {
		game.dialogMode = true;
		game.openTip();
		game.dialogMode = false;
		game.profile.tabChanged = false;
	}

	/**
	 * Any key closes a dialog. Confirming the purchase offers (tips 30 and 31) on their last page
	 * asks the payment service, whose answer comes back through RankScreen.onResult.
	 */
	public final void closeDialog() {
		int tip = game.profile.tipIndex;
		boolean buy = GameCanvas.lastKey == -6 && game.profile.tabChanged && (tip == 30 || tip == 31);
		game.profile.tabChanged = false;
		game.profile.clearDialog();
		if (buy) {
			payTip = tip;
			game.network.qqnet.pay(tip - 30);
			setState(32);
		}
	}

	/**
	 * A paid purchase turns its flag on for good.
	 */
	public final void paid() {
		if (payTip == 30) {
			game.infiniteItems = true;
		} else if (payTip == 31) {
			game.freeTickets = true;
		}
		saveUnlocks();
	}

	public final void nextTutorial() {
		switch (Tutorial.step) {
			case 1:
				// The key guide has two pages.
				if (!tutorialActive) {
					tutorialShown[1] = true;
					showTutorial(2);
				}
				break;
			case 2:
				tutorialShown[2] = true;
				tutorialActive = false;
				break;
			default:
				// Page 7 is guarded by the achievements, and index 7 belongs to the egg page.
				if (!tutorialActive && Tutorial.step != 7) {
					tutorialShown[Tutorial.step] = true;
				}
				break;
		}
		GameCanvas.writeBits(bits(tutorialShown), TUTORIALS << 4 | 1, 0);
		GameCanvas.saveFile();
	}

	public final void finishTutorial() {
		saveUnlocks();
	}

	// Saves: each writes its fields into the record and stores it.

	public final void saveProgress() {
		if (mode == 8 || mode == 9) {
			int base = mode == 8 ? STARS_8 : STARS_9;
			for (int i = 0; i < 100; i++) {
				GameCanvas.writeBits(game.profile.stageStars[i], base << 4 | 1, i);
			}
			GameCanvas.writeBits(game.profile.progress, PROGRESS << 4 | 1, mode - 8);
		}
		GameCanvas.saveFile();
	}

	public final void loadMode() {
		if (mode == 8 || mode == 9) {
			int base = mode == 8 ? STARS_8 : STARS_9;
			for (int i = 0; i < 100; i++) {
				game.profile.stageStars[i] = GameCanvas.readBits(base << 4 | 1, i);
			}
			game.profile.progress = GameCanvas.readBits(PROGRESS << 4 | 1, mode - 8);
		}
	}

	public final void saveUnlocks() {
		boolean[] flags = {game.mode2Unlocked, game.mode3Unlocked, game.mode3Notice, achievements[0],
				achievements[1], game.infiniteItems, game.freeTickets};
		GameCanvas.writeBits(bits(flags), FLAGS << 4 | 1, 0);
		GameCanvas.saveFile();
	}

	public final void saveItems() {
		GameCanvas.writeBits(game.profile.itemCount, ITEMS << 4 | 1, 0);
		GameCanvas.saveFile();
	}

	public final void saveSettings() {
		GameCanvas.writeBits(game.profile.volumeLevel, VOLUME << 4 | 1, 0);
		GameCanvas.writeBits(game.profile.skinSel, THEME << 4 | 1, 0);
		GameCanvas.saveFile();
	}

	public final void markRewardTaken() {
		GameScreen.savedDate = GameScreen.todayDate;
		GameCanvas.writeBits(GameScreen.savedDate, DATE << 4 | 2, 0);
		GameCanvas.saveFile();
	}

	/**
	 * Plays, fails and the first-visit tips.
	 */
	public final void saveRecords() {
		GameCanvas.writeBits(game.playCount, PLAYS << 4 | 2, 0);
		GameCanvas.writeBits(failCount, FAILS << 4 | 2, 0);
		boolean[] tips = {game.mainTipShown, game.stageTipShown, game.modeTipShown, game.optionsTipShown,
				game.miniTipShown, game.failTipShown};
		GameCanvas.writeBits(bits(tips), TIPS << 4 | 1, 0);
		GameCanvas.saveFile();
	}

	/**
	 * Reads the whole record back into the game: unlocks, items, settings, tutorials, tips, date and
	 * counters, then the progress of the current mode.
	 */
	public final void loadRecords() {
		// A new record holds zeros: the settings keep their defaults until first saved.
		if (GameCanvas.readBits(0 << 4 | 1, 0) == 0) {
			GameCanvas.writeBits(1, 0 << 4 | 1, 0);
			game.profile.volumeLevel = GameCanvas.volume / game.profile.volumeStep;
			saveSettings();
		}
		int flags = GameCanvas.readBits(FLAGS << 4 | 1, 0);
		game.mode2Unlocked = (flags & 1) != 0;
		game.mode3Unlocked = (flags & 2) != 0;
		game.mode3Notice = (flags & 4) != 0;
		achievements[0] = (flags & 8) != 0;
		achievements[1] = (flags & 16) != 0;
		game.infiniteItems = (flags & 32) != 0;
		game.freeTickets = (flags & 64) != 0;
		game.profile.itemCount = GameCanvas.readBits(ITEMS << 4 | 1, 0);
		game.profile.volumeLevel = GameCanvas.readBits(VOLUME << 4 | 1, 0);
		game.profile.skinSel = GameCanvas.readBits(THEME << 4 | 1, 0);
		GameCanvas.volume = game.profile.volumeLevel * game.profile.volumeStep;
		int tutorials = GameCanvas.readBits(TUTORIALS << 4 | 1, 0);
		for (int i = 0; i < tutorialShown.length; i++) {
			tutorialShown[i] = (tutorials >> i & 1) != 0;
		}
		int tips = GameCanvas.readBits(TIPS << 4 | 1, 0);
		game.mainTipShown = (tips & 1) != 0;
		game.stageTipShown = (tips & 2) != 0;
		game.modeTipShown = (tips & 4) != 0;
		game.optionsTipShown = (tips & 8) != 0;
		game.miniTipShown = (tips & 16) != 0;
		game.failTipShown = (tips & 32) != 0;
		GameScreen.savedDate = GameCanvas.readBits(DATE << 4 | 2, 0);
		game.playCount = GameCanvas.readBits(PLAYS << 4 | 2, 0);
		failCount = GameCanvas.readBits(FAILS << 4 | 2, 0);
		loadMode();
	}

	private static int bits(boolean[] flags) {
		int value = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				value |= 1 << i;
			}
		}
		return value;
	}
}
