/*
 * Draws and steers the menu-side screens of a tile game on a 320x240 canvas: intro, main menu,
 * mode and challenge carousels, stage grid, options, layout editor, loading bar, result tally,
 * text pages, pause menu, tutorial, daily reward and splash. Most screens come as a paint method
 * that runs once per frame, drawing and advancing that screen's animation counters, and a
 * handle...Key method that reads GameCanvas.lastKey to move a selection, start a slide, or call
 * Game.setState or app.controller.setState. The screens reuse one set of fields (animState,
 * panelSlideX, rowOffsets, wobble, marqueeX, listTop and visibleRows), so the matching enter,
 * reset or prepare method has to run before a screen's first frame. Game.setState(20) shows the
 * loading bar, which switches to stateAfterLoad once the bar is full. A stage is numbered pageCol
 * + cols*rows*pageRow; that number indexes stageStars and is compared with progress to decide what
 * is unlocked.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

public final class GameScreen {
	private Game app;

	public int phase = 0;
	public int failedStage = -1;
	/**
	 * Drop distance of the title banner and the base of the layout. Banners sit at y = slideStep
	 * and framed panels start at slideStep << 1 = 50. resetSlide starts the banner 25 px up, and
	 * drawTitleBanner brings it down slideStep / 3 = 8 px per frame.
	 */
	public static int slideStep = 25;
	/**
	 * Vertical offset added to the banner's y: negative while the banner drops in, 0 once it has
	 * settled.
	 */
	private int slideOffset;
	private boolean slideDone;

	/**
	 * Animated scene shared by the intro and the main menu. Its state field picks the animation: 1
	 * at the start, 3 on the main menu, 4 once the intro is skipped.
	 */
	public AnimScene sceneMain;
	public AnimScene sceneAlt;
	private AnimScene sceneTitle;

	/**
	 * Counts 1 to 5 in paintIntro. On the fifth frame the prompt is hidden and the count restarts,
	 * so the prompt blinks off one frame in five.
	 */
	private int frameCounter;

	public boolean showTip;

	/**
	 * Scroll offsets of the tiled background. Both step 4 px per frame and reset together once x
	 * reaches two tile widths.
	 */
	private int bgOffsetX;
	private int bgOffsetY;
	private int bgTimer;
	private int blinkTimer;

	/**
	 * Y positions for sceneAlt when it is created, indexed by pageCol, plus 18.
	 */
	private static int[] ROW_Y = {
			123, 151, 180, 210, 239, 271
	};

	public int pageLevel;
	/**
	 * Vertical bob of image 57 beside the first main-menu row. bounceStep (±2) is added each frame
	 * and reverses every third frame.
	 */
	private int bounceOffset;
	public int menuSel;
	public boolean ready;
	private int bounceStep;
	private int bounceTick;
	private boolean pendingUp;
	private boolean pendingDown;
	/**
	 * Number of the highest unlocked stage, 0 based and at most 99. Every stage whose number is no
	 * greater than this is playable. updateUnlockEffect raises it by one.
	 */
	public int progress;
	/**
	 * Page shown in the stage grid, from 0 to pageCount - 1. With cols*rows = 10 cells per page,
	 * page 3 holds stages 30 to 39.
	 */
	public int pageRow;
	/**
	 * Cursor cell within the page, 0 to cols*rows - 1, counted left to right with the top row
	 * first. Cell 7 is column 2 of the second row.
	 */
	public int pageCol;
	/**
	 * Best star count, 0 to 3, for each of the 100 stages. handleResultKey only ever raises an
	 * entry, and allStagesThreeStar needs every entry at 3.
	 */
	public int[] stageStars;
	/**
	 * Grid of 5 columns by 2 rows. cols*rows has to equal pageSize, because paintStageSelect loops
	 * over pageSize cells but numbers them with cols*rows.
	 */
	int cols;
	int rows;
	private boolean introShown;
	/**
	 * Cells per page; it also sets pageCount and the page-end test in updateStageState.
	 */
	private int pageSize;
	/**
	 * Small vertical swing shared by the current stage cell and the focused carousel item.
	 * wobbleDir (±1) is added each frame and reverses every third frame, so wobble drifts back and
	 * forth by a few pixels.
	 */
	private int wobble;
	private int wobbleDir;
	private int wobbleTick;
	/**
	 * X offset of the stage frame. It is set to -320 to slide in from the left and is brought to 0
	 * by 320 / slideSpeed = 64 px per frame.
	 */
	private int pageSlideX;
	/**
	 * X offset of the stage cells, moved opposite to the frame. Page turns push it past ±320 and
	 * then bring it back.
	 */
	private int pageSlideBack;
	/**
	 * Divisor for every slide speed. At 5, a full 320 px slide takes five frames.
	 */
	private int slideSpeed;
	private boolean pageFlipping;
	/**
	 * Slide state, read differently by each screen. In the stage grid: 0 slide in and wobble, 1
	 * slide out then act on pendingAction, 2 next page, 3 previous page, -1 still. In the
	 * carousels and the mini-game menu: 0 slide in, 1 slide out. On the result screen: 0 runs the
	 * tally.
	 */
	private int animState;
	private int pageCount;
	/**
	 * Y jiggle (+5 or -5) of the stage being unlocked, flipped on each updateUnlockEffect call.
	 */
	private int selectAnim;
	/**
	 * Number of updateUnlockEffect calls so far, 0 to 5. The unlock sprite is painted only at 5.
	 */
	private int cursorBob;
	/**
	 * Screen position of the cell being unlocked, captured by paintStageSelect in state 25 for use
	 * by paintUnlockEffect.
	 */
	private int cursorDrawX;
	private int cursorDrawY;
	/**
	 * Stage number the unlock animation targets. It is set to progress + 1 before progress itself
	 * is raised.
	 */
	private int selectedStage;

	private Popup effectSprite;
	/**
	 * When true, the next updateStageState keeps the current slide positions instead of restarting
	 * the slide-in, and clears the flag.
	 */
	public boolean exitRequested;
	/**
	 * Which tip or dialog is up. The tip painters centre the text for some values, and
	 * handleTipKey picks the follow-up state from it.
	 */
	public int tipIndex;
	private StringUtil textBuf;
	private boolean helpShown;
	public int textX;
	public int textStartX;
	public int textHeightPx;
	private boolean textDone;
	private int btnOffsetX;
	private int btnOffsetY;
	public boolean hasMenu;
	public boolean hasScroll;
	public boolean showScrollArrows;
	private int arrowBob;
	/**
	 * Tip 8 needs two confirmations. The first loads help page 9 and sets this flag; the second
	 * goes to controller state 1.
	 */
	private boolean connecting;
	public String timeText;
	private boolean stageStarted;
	/**
	 * Key that started the current slide-out, acted on once the slide ends: -7 goes back and 53
	 * proceeds. 268435455, the value lastKey holds when no key is pressed, means none.
	 */
	public int pendingAction;
	public int chosenStage;
	/**
	 * Carousel position on the mode menu, 0 to menuCount - 1. Positions 0 and 1 also set
	 * controller modes 8 and 9.
	 */
	public int currentMode;
	/**
	 * Item numbers drawn left and right of the centre item. On the mode menu they wrap among 0 to
	 * 3; on the challenge menu, -1 leaves that side empty.
	 */
	private int prevMenu;
	private int nextMenu;
	/**
	 * Description texts scrolled along the bottom. Entries 0 to 3 belong to the mode-menu items, 4
	 * to 6 to the mini-game buttons (btnSel + 4), and 7 and 8 to the two challenge items.
	 */
	private String[] menuLabels;
	private boolean bgReady;
	/**
	 * Distance the description has scrolled. The text is drawn at x = 320 - marqueeX, and marqueeX
	 * restarts at 0 once it exceeds 320 plus the text width plus 10, so the text wraps only after
	 * it has left the screen.
	 */
	public int marqueeX;
	private int panelWidth;
	/**
	 * Item drawn in the centre slot. It lags currentMode until the two-frame carousel slide ends,
	 * so the old item slides out before the new one appears.
	 */
	private int savedMenu;
	private int menuCount;
	/**
	 * Passed as drawMenuButton's pressed argument on the challenge menu. 1 hides the left button
	 * and 2 the right, matching the side with no neighbour.
	 */
	private int modeIndex;
	/**
	 * Horizontal offsets of the centre, left and right carousel items during a slide, moved 30 px
	 * per frame for two frames.
	 */
	private int[] slideOffsets;
	private boolean focusCenter;
	/**
	 * False for one frame after a carousel slide. The idle case then copies the new selection into
	 * the centre item and sets this back to true.
	 */
	private boolean menuSynced;
	private int panelSlideX;
	/**
	 * Per-item offsets, counted down to 0 on slide-in and pushed past panelWidth on slide-out. The
	 * mini-game menu adds them cumulatively, so its items arrive staggered.
	 */
	private int[] rowOffsets;
	private int slideTicks;
	/**
	 * Set to 1 or 2 for a single frame after left or right, telling drawMenuButton which side to
	 * draw pressed. The paint method clears it after drawing.
	 */
	private int pendingFlag;

	private String[] themeNames;

	/**
	 * Item chosen in the carousel; launchSelectedMode acts on it once the slide-out ends.
	 */
	public int launchMode;
	/**
	 * Carousel slide in progress: 0 none, 1 items moving left toward the next item, 2 items moving
	 * right toward the previous one.
	 */
	private int carouselSlide;
	private Popup progressSprite;
	/**
	 * Number of bar segments drawn on the loading screen. The queued state fires once their total
	 * width reaches 290 px.
	 */
	private int drawnCount;
	private int stepTimer;
	private int ballFrame;
	private int scrollTick;
	/**
	 * State the loading bar switches to when full; -1 means nothing is queued. Callers set it just
	 * after Game.setState(20).
	 */
	private int stateAfterLoad;
	private int loadedState;
	/**
	 * Tile-type count chosen in the options, kept within 20 to 36 and wrapping at both ends.
	 */
	public int tileTypes;
	/**
	 * Options row with focus: 0 is the three-way choice optionValue (0 to 2), 1 is tileTypes.
	 */
	private int optionRow;
	public int optionValue;
	private boolean upsellShown;
	private int optionPulse;
	private int optionPulse2;
	/**
	 * paintMiniGameMenu writes 80, 160 and 240 into ITEM_X and 120 into every ITEM_Y entry before
	 * drawing, so the buttons sit at those points.
	 */
	private static int[] ITEM_X = {
			59, 128, 182
	};
	private static int[] ITEM_Y = {
			149, 86, 175
	};
	/**
	 * Bob of the unselected mini-game buttons, stepping by 1 each frame between -5 and +5.
	 */
	private int btnPulse;
	private int btnSel;
	private boolean aboutShown;
	private StringUtil helpText;
	private boolean btnPulseDir;
	/**
	 * Three time parts from Game.formatTime, kept for the tip 13 score upload, which joins them
	 * with ':'.
	 */
	public int[] scoreParts;
	/**
	 * Score shown on the result screen. It starts at the stage score and gains 100 per frame while
	 * comboLevel counts down.
	 */
	public int currentScore;
	/**
	 * Width in pixels of the result time bar. Its fill is bonusTimer / 10 * comboLevel, which is 6
	 * px per tenth of time left.
	 */
	private int bonusTimer;
	/**
	 * One tenth of the stage time limit: the band width that turns timeLeft into comboLevel.
	 */
	private int comboBase;
	/**
	 * Tenths of the time limit still left when the stage ended, 0 to 10. The tally pays each one
	 * out as 100 bonus points.
	 */
	private int comboLevel;
	private int rewardY;
	private int rewardX;
	private int bonusOffsetX;
	/**
	 * Animation frame of each of the three star slots. -1 is hidden, 0 to 2 draw single images,
	 * and 3 and 4 draw one third of a wider image. The slots count up one frame at a time, in
	 * order.
	 */
	private int[] rewardIcons;
	/**
	 * Points per tile pair needed for one star.
	 */
	private int rewardMax;
	/**
	 * Tile pairs on the board, the basis of the star thresholds; 0 in mode 11.
	 */
	public static int boardHalf = 0;
	/**
	 * Stars earned, 0 to 3, compared with stageStars to decide whether to save.
	 */
	private int rewardLevel;
	private int rewardScore;
	private AnimScene resultPanel;
	/**
	 * Result reward phase: 0 tally running, 1 stars filling in, 2 result sprite sliding in.
	 */
	private int rewardStage;
	/**
	 * The five result offsets from here on are all set by resetResultAnim and brought to 0 one
	 * after another by updateResultAnim, following resultBlink.
	 */
	private int bannerOffset;
	private int resultOffsetY;
	private int resultIconX;
	private int resultIconOffX;
	private int resultScoreX;
	private int bobY;
	private int bobTick;
	/**
	 * Step of the result slide sequence, 0 to 5: banner, panel, labels, values, score digits, then
	 * the tally.
	 */
	private int resultBlink;
	private int bobDir;
	/**
	 * Y jitter of the coin counter, alternating between 0 and 2 each frame while coins are
	 * counted. paintStageSelect also adds it to every cell.
	 */
	private int rowShake;
	private int shakeDir;
	/**
	 * Coins counted on the result screen, one per 1000 points. handleResultKey adds them to
	 * itemCount.
	 */
	private int bonusCount;
	/**
	 * Item stock, capped at 99 when result coins are added.
	 */
	public int itemCount;
	/**
	 * While 0, drawTimerBar paints the fxPopup effect instead of the coin counter. The daily
	 * reward sets 4 to show its prize.
	 */
	public int bonusHit;
	private int rewardCount;
	private boolean rewardGiven;
	/**
	 * Whether confirm may leave the result screen. A confirm press before the tally ends only sets
	 * it.
	 */
	private boolean canLeave;
	public int failStreak;
	/**
	 * Paging over wrapped text: listLength lines in all, listTop the first line shown, visibleRows
	 * the window height in lines.
	 */
	public int listLength;
	public int listTop;
	public int visibleRows;
	private int scrollDir;
	/**
	 * Volume step, 0 to 4. GameCanvas.volume is volumeLevel * volumeStep, so it runs from 0 to
	 * 120.
	 */
	public int volumeLevel;
	public int skinSel;
	private int subSel;
	/**
	 * Set when sound settings were opened from a game. Confirm then reloads stage images and goes
	 * to controller state 28 instead of Game state 2.
	 */
	public boolean confirmExit;
	public int volumeStep;
	/**
	 * Highlighted row within the visible pause-menu window; the entry number is gameMenuSel +
	 * menuTop.
	 */
	public int gameMenuSel;
	/**
	 * Offline, the pause menu shows all 7 entries. Online, it has gameMenuMax = 9 entries in a
	 * window of gameMenuVisible = 6 rows.
	 */
	private int gameMenuCount;
	/**
	 * Number of rows stacked in pause-menu images 40 and 41; one row is the image height / 8.
	 */
	private int rowDivisor;
	private int gameMenuVisible;
	private int gameMenuMax;
	/**
	 * First pause-menu entry shown in the online window, 0 to 3.
	 */
	private int menuTop;
	public int listScrollStep;
	private int listIndent;
	private int listY;
	public int tabIndex;
	public boolean tabChanged;
	/**
	 * Challenge menu choice, 0 or 1. lastMode copies it once the carousel slide ends.
	 */
	private int modeSel;
	private int lastMode;
	/**
	 * Index of the background image last loaded. Index 1 also darkens it with a translucent black
	 * fill.
	 */
	private static int bgKind = 0;
	private Image bgImage;
	/**
	 * Page within tutorial step 5: 0 is the first page, 1 the item page.
	 */
	public int subMode;
	public boolean tutorialSkipped;
	/**
	 * Horizontal offsets for tutorial slide-ins, moved from -320 to 0 at 64 px per updateWipe
	 * call. The panel adds wipeX while the text subtracts wipeX2, so they arrive from opposite
	 * sides.
	 */
	private int wipeX;
	private int wipeX2;
	/**
	 * ±2 bob for the page-hint images, flipped every third updateWipe call.
	 */
	private int wipeBob;
	private int wipeTick;
	public boolean showHint;
	/**
	 * The daily-reward overlay is up. The carousel keys are ignored while it is.
	 */
	public boolean rewardOverlay;
	/**
	 * 0 offers the daily reward; 1 shows the prize won.
	 */
	private int overlayMode;
	private int prizeAmount;
	/**
	 * Dates stored as month * 100 + day using Calendar's zero-based month, so 7 March is 207. A
	 * mismatch between the two sets dateChanged.
	 */
	public static int savedDate;
	public static int todayDate;
	/**
	 * Set by the enter methods when savedDate differs from today. It makes the carousels raise the
	 * reward overlay, and it is cleared when the overlay closes.
	 */
	private static boolean dateChanged = false;
	private int overlayX;
	private int overlayY;
	private int overlayTimer;
	private int hintX;
	private int hintY;
	/**
	 * Alpha of the white splash overlay, 0 to 255.
	 */
	private int fadeAlpha;
	/**
	 * Splash phase: 0 fading to white, 1 fading the white off the logos.
	 */
	private int fadeState;
	public boolean splashDone;
	private int fadeTicks;
	/**
	 * Splash blink: flashOn toggles and flashDir reverses every 5 frames, and flashOffset moves by
	 * flashDir each frame.
	 */
	private boolean flashOn;
	private int flashTick;
	private int flashDir;
	private int flashOffset;
	/**
	 * Cursor in the 10x10 layout editor. Cells are indexed [layoutCol][layoutRow], matching the
	 * paint loop's [x][y].
	 */
	private int layoutCol;
	private int layoutRow;

	/**
	 * Sets each field's starting value and keeps app, which every other method works through.
	 */
	public GameScreen(Game app) {
		String[] menuItems = {
				"选择迷你游戏", "选择玩法", "设定图案", "设定选项",
				"选择关卡", "全国达人赛", "游戏帮助", "关于", "设置", "帮助"
		};
		slideOffset = 0;
		slideDone = false;
		frameCounter = 0;
		showTip = true;
		bgOffsetX = 0;
		bgOffsetY = 0;
		bgTimer = 0;
		blinkTimer = 0;
		pageLevel = 0;
		bounceOffset = 0;
		String[] menuItems1 = {
				"宠物模式", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"
		};
		String[] menuItems2 = {
				"宠物模式", "更多游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"
		};
		String[] menuItems3 = {
				"宠物模式", "游戏设置", "QQ游戏中心", "游戏帮助", "游戏关于", "退出游戏"
		};
		menuSel = 0;
		ready = true;
		bounceStep = 2;
		bounceTick = 0;
		pendingUp = false;
		pendingDown = false;
		progress = 0;
		pageRow = 0;
		pageCol = 0;
		stageStars = new int[100];
		cols = 5;
		rows = 2;
		introShown = false;
		pageSize = 10;
		wobble = 0;
		wobbleDir = 1;
		wobbleTick = 0;
		pageSlideX = 0;
		pageSlideBack = 0;
		slideSpeed = 5;
		pageFlipping = false;
		animState = 0;
		pageCount = 0;
		selectAnim = 5;
		cursorBob = 0;
		cursorDrawX = 0;
		cursorDrawY = 0;
		selectedStage = 0;
		exitRequested = false;
		tipIndex = 0;
		helpShown = false;
		textX = 0;
		textStartX = 0;
		textHeightPx = 0;
		textDone = false;
		btnOffsetX = 20;
		btnOffsetY = 10;
		hasMenu = false;
		hasScroll = false;
		showScrollArrows = false;
		arrowBob = 2;
		connecting = false;
		timeText = "00:00:00";
		stageStarted = false;
		pendingAction = 268435455;
		chosenStage = 0;
		currentMode = 0;
		prevMenu = 0;
		nextMenu = 0;
		menuLabels = new String[]{
				"方块按照矩阵排列，共10种重力100小关，消除方块后剩余方块会按照重力方向移动",
				"方块按照一定图形排列，共100小关",
				"可以自由选择难度和图案种数，并且可以自行设计图案的排列",
				"共3种迷你小游戏可以挑战，挑战完毕会根据积分得到奖励",
				"旋转方块堆积在底部，填满的行可以消除",
				"将两张同样图案的卡片翻开即可消除",
				"将三个相同图案凑成一条直线便可消除",
				"10*10矩阵，难度会逐渐增加，金蛋和钱袋会随即出现，且不会阻挡方块间的连线",
				"可以选择其他玩家进行挑战，胜利后会获得相关奖励"
		};
		bgReady = false;
		marqueeX = 0;
		panelWidth = 320;
		savedMenu = 0;
		menuCount = 4;
		modeIndex = 0;
		slideOffsets = new int[3];
		focusCenter = true;
		menuSynced = true;
		panelSlideX = 0;
		rowOffsets = new int[3];
		slideTicks = 0;
		pendingFlag = 0;
		themeNames = new String[]{
				"重力空间", "花样年华", "创意天空", "金蛋之家", "终极挑战", "联网模式", "俄罗斯方块", "翻翻看", "对对碰"
		};
		launchMode = -1;
		carouselSlide = 0;
		drawnCount = 0;
		stepTimer = 0;
		ballFrame = 0;
		scrollTick = 0;
		stateAfterLoad = -1;
		loadedState = -1;
		tileTypes = 21;
		optionRow = 0;
		optionValue = 0;
		upsellShown = false;
		String[] modeNames = {
				"简单", "一般", "困难"
		};
		btnPulse = 5;
		btnSel = 0;
		aboutShown = false;
		String[] tabLabels = {
				"俄罗斯方块", "翻翻看", "对对碰"
		};
		btnPulseDir = false;
		String[] levelNames = {
				"重力空间", "花样年华", "创意天空", "对对碰", "翻翻看", "俄罗斯方块", "终极挑战"
		};
		String[] resultLabels = {
				"等级：", "得分：", "总评：", "时间：", "最大连击："
		};
		scoreParts = new int[3];
		currentScore = 0;
		bonusTimer = 60;
		comboBase = 0;
		comboLevel = 0;
		rewardY = 0;
		rewardX = 0;
		bonusOffsetX = 0;
		rewardIcons = new int[3];
		rewardMax = 10;
		rewardLevel = 0;
		rewardScore = 0;
		rewardStage = 0;
		bannerOffset = 0;
		resultOffsetY = 0;
		resultIconX = 0;
		resultIconOffX = 0;
		resultScoreX = 0;
		bobY = 0;
		bobTick = 0;
		resultBlink = 0;
		bobDir = 1;
		rowShake = 0;
		shakeDir = 2;
		bonusCount = 0;
		itemCount = 0;
		bonusHit = 0;
		rewardCount = 0;
		rewardGiven = false;
		canLeave = false;
		failStreak = 0;
		visibleRows = 0;
		scrollDir = 0;
		volumeLevel = 0;
		skinSel = 0;
		subSel = 0;
		confirmExit = false;
		volumeStep = 30;
		gameMenuSel = 0;
		gameMenuCount = 7;
		rowDivisor = 8;
		gameMenuVisible = 6;
		gameMenuMax = 9;
		menuTop = 0;
		String[] pauseLabels = {
				"继续游戏", "重新开始", "无限道具", "无限小锤", "游戏设置", "游戏帮助", "返回上一级", "返回主菜单", "QQ游戏中心"
		};
		listIndent = 0;
		listY = 0;
		tabIndex = 0;
		tabChanged = false;
		modeSel = 0;
		lastMode = 0;
		subMode = 0;
		tutorialSkipped = false;
		wipeX = 0;
		wipeX2 = 0;
		wipeBob = 0;
		wipeTick = 0;
		showHint = false;
		rewardOverlay = false;
		overlayMode = 0;
		prizeAmount = 0;
		overlayX = 0;
		overlayY = 0;
		overlayTimer = 0;
		hintX = 173;
		hintY = 76;
		fadeAlpha = 0;
		fadeState = 0;
		splashDone = true;
		fadeTicks = 0;
		flashOn = false;
		flashTick = 0;
		flashDir = 1;
		flashOffset = 0;
		this.app = app;
	}

	/**
	 * Draws the screen title, with type 1 to 10 picking its image, between two caps cut from the
	 * left and right halves of image 3, then advances the drop-in. Each cap reaches 2 px inside
	 * its end of the title. With a 100 px title, the caps' inner edges are at x = 112 and x = 208.
	 */
	private void drawTitleBanner(Graphics g, int type, int y) {
		int textWidth = 0;
		int ty = y + this.slideOffset;
		Image img = null;

		switch (type) {
			case 1:
				img = Res.main.get(141);
				break;
			case 2:
				img = Res.main.get(138);
				break;
			case 3:
				img = Res.main.get(136);
				break;
			case 4:
				img = Res.main.get(137);
				break;
			case 5:
				img = Res.main.get(143);
				break;
			case 6:
				img = Res.main.get(27);
				break;
			case 7:
				img = Res.main.get(58);
				break;
			case 8:
				img = Res.main.get(36);
				break;
			case 9:
				img = Res.main.get(123);
				break;
			case 10:
				img = Res.main.get(56);
				break;
		}

		// Any other type leaves img null and textWidth 0, so the caps close up around x = 160.
		if (img != null) {
			textWidth = img.getWidth();
		}

		int borderW = Res.main.get(3).getWidth();
		// Res.main.last is read as the image returned by the latest Res.main.get, here image 3, so
		// borderH is that image's height.
		int borderH = Res.main.last.getHeight();

		GameCanvas.drawClipped(Res.main.get(3), (320 - textWidth) / 2 - borderW / 2 + 2,
				ty - borderH / 2, 0, 0, borderW / 2, borderH);

		GameCanvas.drawClipped(Res.main.last, (320 - textWidth) / 2 + textWidth - 2,
				ty - borderH / 2, borderW / 2, 0, borderW / 2, borderH);

		g.drawImage(img, 160, ty, 3);

		// The update runs after drawing. Starting from -25, the banner draws at -25, -17, -9 and
		// -1, then at 7 for one frame, and then settles at 0.
		if (this.slideOffset < 0) {
			this.slideOffset += slideStep / 3;
		} else {
			this.slideOffset = 0;
		}
	}

	/**
	 * Restarts the banner drop from 25 px above its resting place. Call it when entering a screen
	 * that has a title.
	 */
	public final void resetSlide() {
		this.slideOffset = -slideStep;
		this.slideDone = false;
	}

	/**
	 * Creates the intro's two scenes once; later calls keep the existing scenes and their state.
	 * sceneTitle starts hidden in state 7 until paintIntro shows it.
	 */
	public final void initScenes() {
		if (this.sceneMain == null) {
			this.sceneMain = new AnimScene(app);
			this.sceneMain.visible = true;
			this.sceneMain.x = 160;
			this.sceneMain.y = 120;
			this.sceneMain.state = 1;
		}

		if (this.sceneTitle == null) {
			this.sceneTitle = new AnimScene(app);
			this.sceneTitle.x = 160;
			this.sceneTitle.y = 120;
			this.sceneTitle.state = 7;
		}
	}

	/**
	 * Draws one intro frame and handles its keys in the same call.
	 */
	public final void paintIntro(Graphics g) {
		this.drawTiledBackground(g);
		this.sceneMain.paint();
		this.frameCounter++;

		// The title appears once the main scene reaches frame 2 of state 2, or state 3.
		if ((this.sceneMain.state == 2 && this.sceneMain.frame == 2) || this.sceneMain.state == 3) {
			this.sceneTitle.visible = true;
		}

		// State 3 also queues sceneTitle's next state, 14.
		if (this.sceneMain.state == 3) {
			this.sceneTitle.nextState = 14;
			this.sceneTitle.visible = true;
		}

		// showMsg is false on every fifth frame, which makes the prompt blink.
		boolean showMsg = true;
		if (this.frameCounter == 5) {
			this.frameCounter = 0;
			showMsg = false;
		}

		// While the tip is up, image 25 is the prompt. Afterwards, image 5 shows only while the
		// scene is in state 2.
		if (showMsg && this.showTip) {
			Res.main.get(25);
			g.drawImage(Res.main.last, 160, 210 - (Res.main.last.getHeight() / 2), 3);
		} else if (showMsg && this.sceneMain.state == 2) {
			Res.main.get(5);
			g.drawImage(Res.main.last, 160, 215, 3);
		}

		// While the tip shows, only fire or '5' skips. After it is gone, any key (lastKey other
		// than 268435455) sends the scene to state 4, once.
		if (this.showTip) {
			switch (GameCanvas.lastKey) {
				case -5:
				case 53:
					this.sceneMain.state = 4;
					this.showTip = false;
			}
		} else if (GameCanvas.lastKey != 268435455 && this.sceneMain.state != 4) {
			this.sceneMain.state = 4;
			this.showTip = false;
		}
	}

	/**
	 * Passes text, x, y and colour to Fill.drawText with fixed arguments 20 and 0. flags is
	 * ignored, so callers position the text themselves, for example at 320 - marqueeX for the
	 * marquee.
	 */
	private static void drawCenteredText(Graphics g, String text, int x, int y, int flags, int color) {
		Fill.drawText(g, text, x, y, 20, 0, color);
	}

	/**
	 * Creates sceneMain at the screen centre if it is missing, leaving it hidden and in its
	 * default state.
	 */
	public final void ensureSceneMain() {
		if (this.sceneMain == null) {
			this.sceneMain = new AnimScene(app);
			this.sceneMain.x = 160;
			this.sceneMain.y = 120;
		}
	}

	/**
	 * Covers the screen with a repeating pattern of four tile images that scrolls diagonally. The
	 * grid is sized from tile 4 alone, so the other three must share its size for the tiles to
	 * line up.
	 */
	private void drawTiledBackground(Graphics g) {
		int tilePattern = 0;

		Image tile0 = Res.main.get(4);
		Image tile1 = Res.main.get(6);
		Image tile2 = Res.main.get(12);
		Image tile3 = Res.main.get(22);

		// Tile counts round up, plus 2 columns and 1 row to cover the scroll offset. A 40 px tile
		// gives 8 + 2 = 10 columns, starting from index -1.
		int tilesX = 320 % tile0.getWidth() == 0
				? 320 / tile0.getWidth()
				: 320 / tile0.getWidth() + 1;

		int tilesY = 240 % tile0.getHeight() == 0
				? 240 / tile0.getHeight()
				: 240 / tile0.getHeight() + 1;

		Image currentTile = tile0;
		tilesX += 2;
		tilesY += 1;

		for (int x = -1; x < tilesX; x++) {
			for (int y = -1; y < tilesY; y++) {
				// The pattern index runs 1, 2, 3, 0 and carries over from one column to the next,
				// so neighbouring columns start on different tiles.
				tilePattern++;
				if (tilePattern > 3) {
					tilePattern = 0;
				}

				switch (tilePattern) {
					case 0:
						currentTile = tile0;
						break;
					case 1:
						currentTile = tile1;
						break;
					case 2:
						currentTile = tile2;
						break;
					case 3:
						currentTile = tile3;
						break;
				}

				// The tiles move left and down as the offsets grow.
				int drawX = tile0.getWidth() * x - this.bgOffsetX;
				int drawY = tile0.getHeight() * y - tile0.getHeight() + this.bgOffsetY;
				g.drawImage(currentTile, drawX, drawY, 20);
			}
		}

		// Scrolling pauses in Game state 6. bgTimer is reset as soon as it reaches 1, so the
		// offsets step every frame.
		if (Game.state != 6) {
			this.bgTimer++;
			if (this.bgTimer == 1) {
				this.bgTimer = 0;
				this.bgOffsetX += 4;
				this.bgOffsetY += 4;
				// Both offsets reset together once x reaches two tile widths.
				if (this.bgOffsetX >= tile0.getWidth() << 1) {
					this.bgOffsetX = 0;
					this.bgOffsetY = 0;
				}
			}
		}
	}

	/**
	 * Draws the main menu and shows its first-visit tip. Rows come from image 73, a strip of 10
	 * stacked rows, and app.mainMenuIndex picks the row drawn.
	 */
	public final void paintMainMenu(Graphics g) {
		this.drawTiledBackground(g);

		if (this.sceneMain == null) {
			this.sceneMain = new AnimScene(app);
			this.sceneMain.x = 160;
			this.sceneMain.y = 120;
			this.sceneMain.visible = true;
			this.sceneMain.state = 3;
		}

		if (!this.sceneMain.visible) {
			this.sceneMain.state = 3;
			this.sceneMain.visible = true;
		}

		// Forces scene state 3 every frame, whatever the checks above did.
		this.sceneMain.state = 3;

		this.sceneMain.paint();

		// First visit only (app.mainTipShown): tip 1 opens and pending keys are cleared.
		if (!app.mainTipShown) {
			app.mainTipShown = true;
			this.tipIndex = 1;
			app.openTip();
			app.tipVisible = true;
			app.controller.clearKeys();
		}

		// sceneAlt is made once, so later pageCol changes do not move it.
		if (this.sceneAlt == null) {
			this.sceneAlt = new AnimScene(app);
			this.sceneAlt.x = 160;
			this.sceneAlt.y = ROW_Y[this.pageCol] + 18;
			this.sceneAlt.state = 6;
			this.sceneAlt.visible = true;
			this.sceneAlt.timer = 0;
		}

		this.ready = false;
		Res.main.get(142);
		int titleY = 190 - (Res.main.last.getHeight() / 2);
		g.drawImage(Res.main.last, 160, titleY, 3);

		Res.main.get(73);
		// One row of strip 73 is its height / 10. ty lifts the row by half that height so it
		// centres on titleY.
		int ty = titleY - (Res.main.last.getHeight() / 10 / 2);
		int tf = app.mainMenuIndex;

		GameCanvas.drawClipped(Res.main.last, 160 - (Res.main.last.getWidth() / 2), ty, 0,
				app.mainMenuIndex * Res.main.last.getHeight() / 10,
				Res.main.last.getWidth(), Res.main.last.getHeight() / 10);

		// Only on row 0 does image 57 bob beside the entry.
		if (tf == 0) {
			Res.main.get(57);

			g.drawImage(Res.main.last, 160 + Res.main.get(73).getWidth() / 2,
					ty - this.bounceOffset, 20);

			// The image moves 2 px per frame and bounceStep reverses on every third frame, so it
			// swings between 0 and 6 px above ty.
			this.bounceOffset += this.bounceStep;
			this.bounceTick++;
			if (this.bounceTick / 3 == 1) {
				this.bounceTick = 0;
				this.bounceStep = -1 * this.bounceStep;
			}
		}

		if (this.sceneAlt != null) {
			this.sceneAlt.paint();
		}

		// The upper image is hidden on row 0 and the lower one on row 8.
		drawDualButtons(g, 160, ty - 20, 50, this.menuSel,
				app.mainMenuIndex == 0 ? 1 : (app.mainMenuIndex == 8 ? 2 : 0));

		{
			this.blinkTimer++;

			// Masking keeps blinkTimer within 0 to 3, so images 102 to 104 alternate every two
			// frames, with image 104 switching between its top and bottom halves.
			this.blinkTimer &= 3;

			g.drawRegion(Res.main.get(104), 0,
					this.blinkTimer < 2 ? 0 : Res.main.get(104).getHeight() / 2,
					Res.main.get(104).getWidth(), Res.main.get(104).getHeight() / 2,
					0, 320, 240, 40);
			g.drawImage(Res.main.get(103), 310, 236 + (this.blinkTimer < 2 ? 0 : 2), 40);
			g.drawImage(Res.main.get(102), 225 + (this.blinkTimer < 2 ? 0 : 2), 234, 36);
		}
	}

	/**
	 * Draws image 59 at topY and a flipped copy at topY + height, both centred on x = 160; centerX
	 * is not used. pressLeft 1 raises the upper image 2 px and pressLeft 2 lowers the lower one.
	 * pressRight 1 hides the upper image and pressRight 2 the lower.
	 */
	private static void drawDualButtons(Graphics g, int centerX, int topY, int height, int pressLeft, int pressRight) {
		int leftPush = 0;
		int rightPush = 0;

		if (pressLeft == 1) {
			leftPush = 2;
		}
		if (pressLeft == 2) {
			rightPush = 2;
		}

		Res.main.get(59);

		if (pressRight != 1) {
			g.drawImage(Res.main.last, 160, topY - leftPush, 17);
		}

		if (pressRight != 2) {
			GameCanvas.drawFlipped(Res.main.last, 160, topY + height + rightPush, 17);
		}
	}

	/**
	 * Draws "page / total" around x = 160 with image 49 between the numbers, image 32 on each side
	 * when there is a page that way, and, when showArrows is set, images 88 and 87 beyond those.
	 * drawNumber places a number's last digit at x, so both numbers are anchored two digit widths
	 * from the centre.
	 */
	private void drawPagerBar(Graphics g, int topY, int pageIdx, int totalPages,
							  boolean showArrows, boolean showTimer, int offset) {

		// A single page needs no bar.
		if (totalPages == 1) {
			return;
		}

		numberWidth(pageIdx + 1, 1);
		// Leaves room for two digits on each side: the current page's last digit sits at 155 - 2
		// digit widths, the total's at 160 + 2 digit widths.
		int lastNumWidth = 155 - numberWidth(10, 1);
		int nextNumX = 160 + numberWidth(10, 1);
		new StringBuffer().append(pageIdx + 1).append("/").append(totalPages).toString();
		this.drawNumber(g, pageIdx + 1, lastNumWidth, topY - numberHeight(1), 1);
		Res.main.get(49);
		g.drawImage(Res.main.last, 160,
				topY - numberHeight(1) + numberHeight(1) / 2, 3);
		this.drawNumber(g, totalPages, nextNumX, topY - numberHeight(1), 1);

		// 前一页箭头
		if (pageIdx != 0) {
			Res.main.get(32);
			g.drawImage(Res.main.last, lastNumWidth - 15, topY, 36);
		}

		// 下一页箭头
		if (pageIdx + 1 != totalPages) {
			Res.main.get(32);
			GameCanvas.drawMirrored(Res.main.last, nextNumX + 20, topY, 40);
		}

		// 操作提示
		if (showArrows) {
			Res.text.get(88);
			g.drawImage(Res.text.last, lastNumWidth - 15 - 10, topY, 40);

			Res.text.get(87);
			g.drawImage(Res.text.last, nextNumX + 20 + 10, topY, 36);
		}
	}

	/**
	 * Prepares the stage grid on entry: rebuilds the preview in mode 9, advances the cursor after
	 * a clear, reacts to a failure, and starts the slide-in.
	 */
	public final void updateStageState() {
		switch (app.controller.mode) {
			// Mode 9 shows a board preview in the current cell. A stage object with a fresh 10x10
			// board is therefore built for the stage under the cursor, and stageStarted makes
			// later cursor moves rebuild it.
			case 9:
				stageStarted = true;
				if (app.controller.stage == null) {
					app.controller.stage = new PuzzleBoard(app);
				}
				app.controller.stage.level = this.pageCol + this.cols * this.rows * this.pageRow;
				app.controller.stage.board = new Board(10, 10);
				app.controller.stage.board.mask = new int[10][10];
				this.buildStage();
				break;
		}

		// Clearing the newest unlocked stage moves the cursor to the next cell and goes to Game
		// state 25, the state in which paintStageSelect jiggles the cell being unlocked.
		if (app.controller.stageCleared) {
			if (this.pageCol + this.cols * this.rows * this.pageRow == this.progress
					&& this.progress < 99) {

				this.pageCol++;
				// The page turns when progress was the last cell of a page. For example, progress
				// 19 on page 1 matches 10 * 2 - 1, so the cursor moves to page 2, cell 0.
				if ((this.progress == this.pageSize * (this.pageRow + 1) - 1 && this.progress > 1)
						|| this.progress == this.pageSize - 1) {

					this.pageRow++;
					this.pageCol = 0;
				}
				Game.setState(25);
			} else if (this.progress == 99) {

				// Clearing stage 99 with three stars on every stage gives achievement 0 in mode 9
				// or achievement 1 in mode 8, and sets tutorial step 7. Online, mode 8 sets
				// mode2Unlocked, and mode 9 sets mode3Unlocked once mode2Unlocked is set.
				if (app.controller.mode == 9) {
					if (allStagesThreeStar() && !app.controller.achievements[0]) {
						app.controller.achievements[0] = true;
						app.controller.tutorialActive = true;
						Tutorial.step = 7;
					}

					System.out.println(new StringBuffer().append(this.showHint).append("===============").append(app.mode2Unlocked).toString());
					if (app.onlineEnabled && app.mode2Unlocked) {
						app.mode3Unlocked = true;
						app.mode3Notice = true;
						app.controller.saveUnlocks();
					}
				}

				if (app.controller.mode == 8) {
					if (allStagesThreeStar() && !app.controller.achievements[1]) {
						app.controller.achievements[1] = true;
						app.controller.tutorialActive = true;
						Tutorial.step = 7;
					}

					if (app.onlineEnabled) {
						app.mode2Unlocked = true;
						app.controller.saveUnlocks();
					}
				}
			}
			app.controller.stageCleared = false;
		} else {
			// Arriving from state 14 puts the cursor back on stage 0. A failure shows tip 22
			// through app.profile.
			if (Game.prevState == 14) {
				this.pageCol = 0;
				this.pageRow = 0;
			}
			if (app.controller.stageFailed) {
				app.tipVisible = true;
				app.profile.tipIndex = 22;
				app.openTip();
				app.failTipShown = true;
				app.controller.stageFailed = false;
			}
		}

		// Pages needed for 100 stages, rounded up: 10 with pageSize 10.
		this.pageCount = 100 % this.pageSize > 0
				? 100 / this.pageSize + 1
				: 100 / this.pageSize;

		// A normal entry slides the frame in from the left and the cells in from the right.
		if (!this.exitRequested) {
			this.pageSlideX = -320;
			this.pageSlideBack = 320;
			this.animState = 0;
		} else {
			this.exitRequested = false;
		}
	}

	/**
	 * True only when every one of the 100 entries has 3 or more stars.
	 */
	private boolean allStagesThreeStar() {
		for (int i = 0; i < stageStars.length; i++) {
			if (stageStars[i] < 3) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws one page of ten stage cells inside a frame, handles touch selection, and advances the
	 * page slides. With a 302 x 170 panel at y 50, cells are 60 x 85, so cell 7 (column 2, row 1)
	 * sits at x = 24 + 120 = 144, y = 60 + 85 = 145 before offsets.
	 */
	public final void paintStageSelect(Graphics g) {
		if (!app.stageTipShown && !introShown) {
			introShown = true;
			app.stageTipShown = true;
			this.tipIndex = 3;
			app.tipVisible = true;
			app.openTip();
			app.controller.clearKeys();
		}

		drawBackground(GameCanvas.graphics);
		drawTitleBanner(g, 5, slideStep);

		int panelH = 220 - (slideStep << 1);
		int panelY = slideStep << 1;
		int panelW = 302;

		drawFrame(g, 9 + pageSlideX, panelY, panelW, panelH);

		int cellW = panelW / cols;
		int cellH = panelH / rows;

		for (int i = 0; i < pageSize; i++) {
			// A cell is unlocked when its stage number is no greater than progress. It is current
			// when its page-relative index equals pageCol.
			boolean isUnlocked = (i + cols * rows * pageRow) <= progress;
			boolean isCurrent = (i == pageCol);

			// Cells past stage 99 are skipped.
			if (i + cols * rows * pageRow <= 99) {
				int cellX = 24 + (i % cols) * cellW + pageSlideBack;
				int cellY = (slideStep << 1) + 10 + (i / cols) * cellH;

				// In state 25 the cell being unlocked jiggles by selectAnim, and its position is
				// saved for the unlock sprite.
				if (Game.state == 25 &&
						selectedStage == i + cols * rows * pageRow) {

					cellY += selectAnim;
					cursorDrawX = cellX;
					cursorDrawY = cellY;
				}

				int starCount = stageStars[i + cols * rows * pageRow];
				// rowShake, which the result coin counter also moves, is added to every cell.
				cellY += rowShake;

				int stageNum = i + 1 + cols * rows * pageRow;

				drawStageCell(g, isCurrent, isUnlocked, starCount, cellY, cellX, stageNum);
			}
		}

		// Touch codes are 16384 plus a cell number. A first tap moves the cursor; a tap on the
		// cursor's own cell opens the stage if it is unlocked, through the loading bar into state
		// 6.
		if (GameCanvas.lastKey >= 16384 && GameCanvas.lastKey <= 16384 + cols * rows) {

			int targetCol = GameCanvas.lastKey - 16384;
			if (pageCol == targetCol) {
				chosenStage = cols * rows * pageRow + pageCol;

				if (chosenStage <= progress) {
					Game.setState(20);

					this.stateAfterLoad = 6;
					app.controller.saveProgress();
				}
			} else {
				pageCol = targetCol;
			}
		}

		// The pager sits lower while the frame is still sliding in, because pageSlideX is negative
		// then.
		drawPagerBar(
				g,
				(slideStep << 1) + panelH - pageSlideX,
				pageRow,
				pageCount,
				true,
				true,
				1
		);

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);

		switch (animState) {

			// Slide-in: the frame and cells close in at 64 px per frame and clamp at 0.
			case 0:
				wobbleTick++;
				if (wobbleTick / 3 == 1) {
					wobbleDir *= -1;
					wobbleTick = 0;
				}
				wobble += wobbleDir;

				if (pageSlideX < 0) {
					pageSlideX += 320 / slideSpeed;
				} else {
					pageSlideX = 0;
				}

				if (pageSlideBack > 0) {
					pageSlideBack -= 320 / slideSpeed;
				} else {
					pageSlideBack = 0;
				}
				break;

			// Slide-out: the frame goes left and the cells right. Once the frame is past -320 the
			// pending key acts: -7 goes to state 14, and 53 goes through the loading bar to state
			// 6.
			case 1:
				if (pageSlideX >= -320) {
					pageSlideX -= 320 / slideSpeed;
				} else {
					switch (pendingAction) {

						case -7:
							Game.setState(14);
							break;

						case 53:
							Game.setState(20);
							this.stateAfterLoad = 6;
							break;
					}
					pageSlideX = -320;
				}

				if (pageSlideBack <= 320) {
					pageSlideBack += 320 / slideSpeed;
				} else {
					pageSlideBack = 320;
				}
				break;

			// Next page: the cells leave to the left. Once they are past -320 the page advances
			// and the cells re-enter from +320 under case 0.
			case 2:

				if (pageSlideBack > -320) {
					pageSlideBack -= 320 / slideSpeed;
				} else {
					pageSlideBack = 320;
					pageFlipping = true;
					animState = 0;
					pageRow = GameCanvas.wrapIncrement(pageRow, pageCount, false);
					pageCol = 0;
				}
				break;

			// Previous page, in two phases. First the cells leave to the right, the page goes back
			// and the cells are placed at -320. Then they slide in to 0 and the slide state
			// becomes -1.
			case 3:
				if (!pageFlipping) {
					if (pageSlideBack <= 320) {
						pageSlideBack += 320 / slideSpeed;
					} else {
						pageFlipping = true;
						pageSlideBack = -320;
						pageRow = GameCanvas.wrapDecrement(pageRow, pageCount, false);
						pageCol = 0;
					}
				} else {
					if (pageSlideBack < 0) {
						pageSlideBack += 320 / slideSpeed;
					} else {
						pageFlipping = false;
						animState = -1;
						pageSlideBack = 0;
					}
				}
				break;
		}
	}

	/**
	 * Draws one stage cell at (x, y). The current cell bobs with wobble and gets images 108 and
	 * 111 around it when unlocked, or image 109 when locked. Other cells use image 118 when
	 * unlocked and 117 when locked. Unlocked cells also show their number and up to three stars
	 * below.
	 */
	private void drawStageCell(Graphics g, boolean isCurrent, boolean isUnlocked, int starCount, int y, int x, int stageNum) {
		Image cellImg = Res.main.get(117);
		int cellH = Res.main.get(118).getHeight();
		int starOffsetY = 0;
		int cellW = Res.main.get(117).getWidth();
		int previewW = 0;

		if (isCurrent) {
			y += this.wobble;
			if (isUnlocked) {
				starOffsetY = 8;
				Res.main.get(108);
				Res.main.last.getHeight();
				previewW = Res.main.last.getWidth();
				g.drawImage(Res.main.last, x + cellImg.getWidth() / 2, y + cellImg.getHeight() / 2 - 22, 17);
				Res.main.get(111);
				g.drawImage(Res.main.last, x + cellImg.getWidth() / 2, y + cellImg.getHeight() / 2 - 22 - 4, 24);
				GameCanvas.drawMirrored(Res.main.last, x + cellImg.getWidth() / 2, y + cellImg.getHeight() / 2 - 22 - 4, 20);
			} else {
				Res.main.get(109);
				g.drawImage(Res.main.last, x + cellW / 2, y + cellImg.getHeight() / 2, 10);
				GameCanvas.drawMirrored(Res.main.last, x + cellW / 2, y + cellImg.getHeight() / 2, 6);
			}
		} else if (isUnlocked) {
			starOffsetY = 0;
			cellImg = Res.main.get(118);
			g.drawImage(cellImg, x, y, 20);
		} else {
			cellImg = Res.main.get(117);
			g.drawImage(cellImg, x, y, 20);
		}

		// Locked cells get image 117 with image 77 centred on it, whatever else was drawn before.
		if (!isUnlocked) {
			Image lockedImg = Res.main.get(117);
			g.drawImage(lockedImg, x, y, 20);
			Res.main.get(77);
			g.drawImage(Res.main.last, x + cellW / 2, y + lockedImg.getHeight() / 2, 3);
		} else {
			boolean showNumber = true;
			if (app.controller.mode == 8) {
				showNumber = true;
			}
			// In mode 9, the current unlocked cell shows the stage's board instead of its number.
			if (app.controller.mode == 9) {
				showNumber = !isCurrent;
			}

			if (showNumber) {
				int numW = numberWidth(stageNum, 1);
				int numX = x + cellImg.getWidth() / 2 - numW / 2;
				int numY = y + cellH / 2 - numberHeight(1);
				// drawNumber anchors the last digit, so two-digit numbers shift right by half
				// their width less one digit. With 8 px digits, stage 12 gets numX = centre, which
				// puts '2' at the centre and '1' at centre - 8.
				if (stageNum > 9) {
					numX = x + cellImg.getWidth() / 2 + numW / 2 - numberWidth(1, 1);
				}
				this.drawNumber(g, stageNum, numX, numY, 1);
			} else {
				// miniature of the current stage's board layout
				int previewX = x + cellImg.getWidth() / 2 - previewW / 2 + 7;
				// Board preview: 3 px per board cell, with 2 px dots on a black backing and the
				// board's row index running along x. Filled cells alternate between two colours.
				int previewY = y + cellImg.getHeight() / 2 - 22 + 7;
				int boardW = app.controller.stage.board.mask.length;
				int boardH = app.controller.stage.board.mask[0].length;
				g.setColor(268369920);
				g.setColor(0);
				g.fillRect(previewX - 1, previewY - 1, boardW * 3 + 1, boardH * 3 + 1);
				g.setColor(16777215);
				boolean alternate = false;
				for (int r = 0; r < app.controller.stage.board.mask.length; r++) {
					for (int c = 0; c < app.controller.stage.board.mask[0].length; c++) {
						if (app.controller.stage.board.mask[r][c] != 0) {
							if (alternate) {
								alternate = !alternate;
								g.setColor(8058822);
							} else {
								alternate = !alternate;
								g.setColor(4902556);
							}
							g.fillRect(previewX + r * 3, previewY + c * 3, 2, 2);
						}
					}
				}
			}

			// Stars sit below image 117's height, 8 px lower for the current cell. starCount picks
			// how many of the three frames of image 129 are drawn, 10 px apart; any other value
			// draws none.
			int baseH = Res.main.get(117).getHeight();
			Image starImg = Res.main.get(129);
			switch (starCount) {
				case 1:
					GameCanvas.drawClipped(starImg, x + 3, y + baseH + starOffsetY, 0, 0, starImg.getWidth() / 3, starImg.getHeight());
					break;
				case 2:
					GameCanvas.drawClipped(starImg, x + 3, y + baseH + starOffsetY, 0, 0, starImg.getWidth() / 3, starImg.getHeight());
					GameCanvas.drawClipped(starImg, x + 3 + 10, y + baseH + starOffsetY, starImg.getWidth() / 3, 0,
							starImg.getWidth() / 3, starImg.getHeight());
					break;
				case 3:
					GameCanvas.drawClipped(starImg, x + 3, y + baseH + starOffsetY, 0, 0, starImg.getWidth() / 3, starImg.getHeight());
					GameCanvas.drawClipped(starImg, x + 3 + 10, y + baseH + starOffsetY, starImg.getWidth() / 3, 0,
							starImg.getWidth() / 3, starImg.getHeight());
					GameCanvas.drawClipped(starImg, x + 3 + 20, y + baseH + starOffsetY, starImg.getWidth() / 3 << 1, 0,
							starImg.getWidth() / 3, starImg.getHeight());
					break;
			}
		}
	}

	/**
	 * Arms the unlock animation for the stage after progress: a looping popup of type 12 and a
	 * reset step count.
	 */
	public final void startUnlockEffect() {
		if (this.effectSprite == null) {
			this.effectSprite = new Popup(app);
		}

		this.effectSprite.loop = true;
		this.effectSprite.setType(12);

		this.selectedStage = this.progress + 1;
		this.cursorBob = 0;
	}

	/**
	 * Paints the popup 10 px right of and below the cell's recorded corner, only on the fifth
	 * step.
	 */
	public final void paintUnlockEffect() {

		switch (this.cursorBob) {

			case 5:
				this.effectSprite.setPosition(
						this.cursorDrawX + 10,
						this.cursorDrawY + 10
				);

				this.effectSprite.paint();
				break;
		}
	}

	/**
	 * The first five calls jiggle the target cell by flipping selectAnim between +5 and -5. The
	 * call after that goes to state 16, raises progress by one and saves.
	 */
	public final void updateUnlockEffect() {

		if (this.cursorBob < 5) {
			this.cursorBob++;

			if (this.selectAnim > 0) {
				this.selectAnim = -5;
			} else {
				this.selectAnim = 5;
			}
		} else {
			Game.setState(16);
			this.progress++;
			app.controller.saveProgress();
		}
	}

	/**
	 * Wraps app.tipText and sizes the paging window for the tip box. In dialog mode the box is
	 * full width and four lines plus 20 px tall: with 16 px lines that is 84 px, and visibleRows =
	 * (84 - 16) / 16 = 4.
	 */
	public final void layoutTipText() {
		{
			this.textBuf = new StringUtil();
			this.textBuf.setDelimiter('|');
			this.listTop = 0;

			if (app.dialogMode) {
				app.dialogX = 0;
				app.dialogWidth = 320;
				app.dialogHeight = (GameCanvas.font.getHeight() << 2) + 20;

				app.tipText.wrap(app.dialogWidth - 20, '\n');
				this.listLength = app.tipText.lineCount;

				this.visibleRows = (app.dialogHeight - GameCanvas.font.getHeight()) / GameCanvas.font.getHeight();
			} else {

				this.textHeightPx = (GameCanvas.font.getHeight() << 2) + 20;

				this.textX = 0;
				this.textStartX = 320;

				// In Game states 3 and 23 and controller state 35 the text is used as already
				// wrapped; otherwise it is wrapped to 305 px.
				if (Game.state != 3 &&
						app.controller.state != 35 &&
						Game.state != 23) {

					app.tipText.wrap(this.textStartX - 15, '\n');
				}

				this.listLength = app.tipText.lineCount;

				// Leaves one line plus 5 px less room than dialog mode, which gives 3 rows with 16
				// px lines.
				this.visibleRows =
						(this.textHeightPx - GameCanvas.font.getHeight() - 5)
								/ GameCanvas.font.getHeight();
			}
		}

		// listLength is taken again from the wrapped text, covering both branches.
		this.listLength = app.tipText.lineCount;
	}

	/**
	 * Draws the tip box and the slice of app.tipText starting at listTop, 20 px per line, plus
	 * paging hints.
	 */
	public final void paintTipBox(Graphics g, int startX, int startY, int maxWidth, int maxHeight) {

		{
			if (!this.helpShown) {
				this.helpShown = true;
			}

			drawPanel(g, startX, startY, maxWidth, maxHeight);

			int textY = startY + 20;
			startX += 10;
			int textX = startX;
			int anchor = 20;
			// hasMenu centres the text on x = 160 from the middle of the box and shows both soft
			// keys.
			if (this.hasMenu) {
				anchor = 17;
				textX = 160;
				textY = startY + maxHeight / 2 - 5;
				drawLeftSoftKey(g, 1);
				drawRightSoftKey(g, 2);
			}

			for (int i = this.listTop; i < this.listTop + this.visibleRows; i++) {
				g.setColor(4984490);
				g.drawString(app.tipText.getLine(i), textX, textY, anchor);
				textY += 20;
			}

			// The hint's upper image bobs with wipeBob. updateWipe also advances wipeX, which the
			// tutorial uses too.
			if (this.showScrollArrows) {
				Res.main.get(24);
				g.drawImage(Res.main.last, startX + maxWidth - btnOffsetX,
						startY + maxHeight - btnOffsetY, 40);

				Res.main.get(23);
				g.drawImage(Res.main.last,
						startX + maxWidth - btnOffsetX - Res.main.get(24).getWidth() / 2,
						startY + maxHeight - btnOffsetY - 15 + this.wipeBob, 33);

				updateWipe();
			}

			// For tips 26, 30 and 31 on app.profile, reaching the last page sets its tabChanged so
			// the soft keys appear.
			switch (app.profile.tipIndex) {
				case 26:
				case 30:
				case 31:
					if (app.profile.listTop + app.profile.visibleRows >= app.profile.listLength) {
						app.profile.tabChanged = true;
					}
					drawRightSoftKey(g, 2);
					break;
			}

			if (this.tabChanged) {
				drawLeftSoftKey(g, 1);
				drawRightSoftKey(g, 2);
			}

			// Scroll images appear only when the text is longer than the window: the upper one
			// when not at the top, the lower one while lines remain below.
			if (this.hasScroll && this.visibleRows < this.listLength) {
				Res.main.get(32);
				if (this.listTop != 0) {
					GameCanvas.drawTransformed(Res.main.last, 160, startY,
							34, 5);
				}

				if (this.listTop + this.visibleRows < this.listLength) {
					Res.main.get(32);
					GameCanvas.drawTransformed(Res.main.last, 160,
							startY + maxHeight - 5,
							18, 6);
				}
			}
		}
	}

	/**
	 * Like paintTipBox but without scroll images. Text is drawn only once app.tipReady is set,
	 * which also shows image 55 anchored by its bottom-right corner at (320, 240 - maxHeight).
	 */
	public final void paintTipPanel(Graphics g, int startX, int startY, int maxWidth, int maxHeight) {

		{
			if (app.tipReady) {
				Res.main.get(55);
				g.drawImage(Res.main.last, 320, 240 - maxHeight, 40);
			}

			drawPanel(g, startX, startY, maxWidth, maxHeight);

			int textY = startY + 15;
			startX += 10;
			int textX = startX;
			int anchor = 20;

			// Tips 13, 15 and 16 are centred and show both soft keys.
			switch (this.tipIndex) {
				case 13:
				case 15:
				case 16:
					anchor = 17;
					textX = 160;
					textY = startY + maxHeight / 2 - 8;
					drawLeftSoftKey(g, 1);
					this.drawRightSoftKey(g, 2);
					break;
			}

			if (app.tipReady) {
				for (int i = this.listTop; i < this.listTop + this.visibleRows; i++) {
					g.setColor(4984490);
					g.drawString(app.tipText.getLine(i), textX, textY, anchor);
					textY += 20;
				}

				if (this.showScrollArrows) {
					Res.main.get(24);
					g.drawImage(Res.main.last, startX + maxWidth - btnOffsetX,
							startY + maxHeight - btnOffsetY, 40);

					Res.main.get(23);
					g.drawImage(Res.main.last,
							startX + maxWidth - btnOffsetX - Res.main.get(24).getWidth() / 2,
							startY + maxHeight - btnOffsetY - 15 + this.arrowBob, 33);

					// arrowBob flips between +2 and -2 every third frame using wipeTick, which
					// updateWipe also advances.
					this.wipeTick++;
					if (this.wipeTick / 3 == 1) {
						this.wipeTick = 0;
						if (this.arrowBob == 2) {
							this.arrowBob = -2;
						} else {
							this.arrowBob = 2;
						}
					}
				}
			}

			if (this.tabChanged) {
				drawLeftSoftKey(g, 1);
				this.drawRightSoftKey(g, 2);
			}
		}
	}

	/**
	 * Keys for the tip panel. -7 cancels, with a follow-up that depends on the tip. Confirm pages
	 * through the text and, on the last page, carries out the tip's action.
	 */
	public final void handleTipKey() {

		switch (GameCanvas.lastKey) {

			// Cancel sends tip 13 to Game state 27, tip 14 to controller state 1, and tips 15, 16
			// and 18 to controller state 28.
			case -7:
				switch (tipIndex) {

					case 13:
						Game.setState(27);
						break;

					case 14:
						app.controller.setState(1);
						break;

					case 16:
						app.controller.setState(28);
						break;

					case 18:
						app.controller.setState(28);
						break;

					case 15:
						app.controller.setState(28);
						break;
				}
				break;

			case -6:
			case -5:
			case 53:
				app.controller.clearKeys();
				// While lines remain below the window, confirm pages on instead of acting.
				if (this.listTop + this.visibleRows < this.listLength) {
					this.listTop = GameCanvas.wrapIncrement(this.listTop, this.listLength, false);
				} else {
					System.out.println(new StringBuffer().append(this.tipIndex).append("=tipIndextipIndextipIndextipIndextipIndex").toString());
					// Tips 4, 9, 10 and 11 return to the controller's saved returnState.
					switch (this.tipIndex) {

						case 4:
						case 9:
						case 10:
						case 11:
							app.controller.setState(app.controller.returnState);
							break;

						case 8:
							if (!this.connecting) {
								this.connecting = true;
								this.loadHelpText(9);
							} else {
								System.out.println("连接");
								app.controller.setState(1);
							}
							break;

						// Tip 13 joins scoreParts with ':' and no padding (1, 5 and 30 give
						// "1:5:30"), then uploads currentScore with buildRecordKey's
						// combo|hammers|time| string.
						case 13:
							String timeStr = new StringBuffer().append(this.scoreParts[0]).append(":").append(this.scoreParts[1]).append(":").append(this.scoreParts[2]).toString();
							this.timeText = timeStr;

							ConnectionManager.requestFlag = 1;
							app.network.submitScore(this.currentScore, buildRecordKey(app.controller.stage.maxCombo, app.controller.stage.hammersUsed, timeStr));

							System.out.println("upload得分");
							break;

						case 14:
							System.out.println("tip锤子");
							app.controller.setState(1);
							break;

						// Tip 15 goes through the loading bar to Game state 2.
						case 15:
							Game.setState(20);

							this.stateAfterLoad = 2;
							break;

						// Tip 16 goes through the loading bar to state 6 and clears the board's
						// combo and both selected cells, where -1 means no cell.
						case 16:
							Game.setState(20);

							this.stateAfterLoad = 6;

							// reset the board's selection and combo state
							app.controller.stage.comboShow = false;

							app.controller.stage.combo = 0;
							app.controller.stage.comboTimer = 0;

							app.controller.stage.firstRow = -1;
							app.controller.stage.secondRow = -1;
							app.controller.stage.firstCol = -1;
							app.controller.stage.secondCol = -1;

							app.controller.stage.pathShown = false;
							System.out.println("fffffffffffffffffffffff");
							break;

						// Tip 18 goes through the loading bar to a state picked by mode: 16 for
						// modes 8 and 9, 19 for mode 10, 13 for modes 11 to 13, and 27 for mode
						// 14.
						case 18:
							Game.setState(20);

							switch (app.controller.mode) {

								case 8:
								case 9:
									this.stateAfterLoad = 16;
									break;

								case 10:
									this.stateAfterLoad = 19;
									break;

								case 11:
								case 12:
								case 13:
									this.stateAfterLoad = 13;
									break;

								case 14:
									this.stateAfterLoad = 27;
									break;
							}
							break;
					}
				}
				break;
		}
	}

	/**
	 * Fire, '5' or either soft key pages the help tip on; on the last page they return to
	 * Game.prevState.
	 */
	public final void handleHelpTipKey() {

		switch (GameCanvas.lastKey) {

			case -5:
			case -6:
			case -7:
			case 53:
				Game.playSound("menupress1");
				app.controller.clearKeys();

				if (this.listTop + this.visibleRows < this.listLength) {
					this.listTop = GameCanvas.wrapIncrement(this.listTop, this.listLength, false);
					System.out.println("翻页+111111111111111111111");
				} else {
					Game.setState(Game.prevState);
				}
				break;
		}
	}

	/**
	 * Rebuilds the mode-9 board preview for the stage now under the cursor.
	 */
	private void refreshStageCursor() {
		app.controller.stage.level =
				this.pageCol + this.cols * this.rows * this.pageRow;

		this.buildStage();
	}

	/**
	 * Moves the stage cursor, turns pages and starts the slide-out. Cursor moves never land on a
	 * stage past progress.
	 */
	public final void handleStageSelectKey() {

		// No input is taken while a tutorial runs.
		if (app.controller.tutorialActive) {
			return;
		}

		// A visible tip that is not a dialog closes on the next call, and the key is consumed.
		if (app.tipVisible) {
			if (!app.dialogMode) {
				app.closeTip();
				return;
			}
		} else {
			switch (GameCanvas.lastKey) {

				// '#' starts a turn to the next page when there is one; '*' turns to the previous
				// page.
				case 35:
					if (this.pageRow < this.pageCount - 1) {
						this.animState = 2;
					}
					this.pendingDown = true;

					if (this.stageStarted) {
						this.refreshStageCursor();
					}
					break;

				case 42:
					if (this.pageRow > 0) {
						this.animState = 3;
						this.pageFlipping = false;
					}
					this.pendingUp = true;

					if (this.stageStarted) {
						this.refreshStageCursor();
					}
					break;

				// The right soft key saves and slides out; the back action runs when the slide
				// ends.
				case -7:
					this.animState = 1;
					Game.playSound("menupress1");
					app.controller.saveProgress();
					this.pendingAction = -7;
					break;

				case -6:
				case -5:
				case 53:
					Game.playSound("menupress1");

					this.chosenStage = this.cols * this.rows * this.pageRow + this.pageCol;

					// Only unlocked stages start. A locked one just plays the sound.
					if (this.chosenStage <= this.progress) {
						this.animState = 1;
						this.pendingAction = 53;
						app.controller.saveProgress();
					}
					break;

				case 52:
				case -3:

					// Left: after the first page, the cursor crosses back to the previous page's
					// last cell. On the first page it moves within the page through
					// GameCanvas.wrapDecrement.
					if (this.pageRow > 0) {

						this.pageCol--;

						if (this.pageCol < 0) {
							this.pageRow--;
							this.pageCol = this.cols * this.rows - 1;
						}
					} else {
						this.pageCol = GameCanvas.wrapDecrement(
								this.pageCol, this.cols * this.rows, false);
					}

					if (this.stageStarted) {
						this.refreshStageCursor();
					}

					break;

				case 54:
				case -4:

					// Right moves only while the cursor's stage is below progress, and passing the
					// last cell turns the page. Cell 9 of page 0 with progress 15 becomes cell 0
					// of page 1.
					if (this.pageRow < this.pageCount &&
							this.pageCol + this.cols * this.rows * this.pageRow < this.progress) {

						this.pageCol++;

						if (this.pageCol / (this.cols * this.rows) == 1) {
							this.pageRow++;
							this.pageCol = 0;
						}
					}

					if (this.stageStarted) {
						this.refreshStageCursor();
					}

					break;

				case 50:
				case -1:

					// Up from the top row goes to the same column of the previous page's bottom
					// row. On page 0 the top row stays put.
					if (this.pageCol < this.cols) {

						if (this.pageRow > 0) {
							this.pageCol += this.cols * (this.rows - 1);
							this.pageRow--;
						}
					} else {
						this.pageCol -= this.cols;
					}

					if (this.stageStarted) {
						this.refreshStageCursor();
					}

					break;

				case 56:
				case -2:

					// Down from the bottom row always puts the cursor on cell 0: of the next page
					// when that page's first stage is unlocked, otherwise of this page.
					if (this.pageCol > this.cols * (this.rows - 1) - 1) {

						if (this.pageRow < this.pageCount) {
							this.pageCol = 0;

							// Down from the bottom row turns to the next page only while its
							// first stage is unlocked.
							if (this.pageCol + this.cols * this.rows * (this.pageRow + 1)
									<= this.progress) {
								this.pageRow++;
								this.pageCol = 0;
							}
						}
					} else {
						// Otherwise down moves one row, undone if that stage is locked. With
						// progress 7, cell 3 stays put because cell 8 is locked.
						this.pageCol += this.cols;

						if (this.pageCol + this.cols * this.rows * this.pageRow
								> this.progress) {
							this.pageCol -= this.cols;
						}
					}
					if (this.stageStarted) {
						this.refreshStageCursor();
					}
					break;
			}
		}
	}

	/**
	 * Pixel width of a non-negative number drawn with digit strip mode. Modes 0 and 1 use main
	 * images 124 and 125, modes 2 to 89 text image mode + 52, mode 98 text image 41 and mode 99
	 * text image 29. Strips have 11 equal frames, except mode 98 with 10. Zero counts as one digit
	 * and negatives give 0; 305 with 8 px frames gives 24.
	 */
	public static int numberWidth(int value, int mode) {
		int unitWidth = 0;
		int digitWidth = 0;

		if (mode < 2) {
			Res.main.get(mode + 124);
			digitWidth = Res.main.last.getWidth() / 11;
		}

		if (mode >= 2 && mode < 90) {
			Res.text.get(mode + 54 - 2);
			digitWidth = Res.text.last.getWidth() / 11;
		}

		switch (mode) {
			case 98:
				Res.text.get(41);
				digitWidth = Res.text.last.getWidth() / 10;
				break;
			case 99:
				Res.text.get(29);
				digitWidth = Res.text.last.getWidth() / 11;
				break;
		}

		if (value == 0) {
			unitWidth = digitWidth;
		} else {
			while (value > 0) {
				value /= 10;
				unitWidth += digitWidth;
			}
		}

		return unitWidth;
	}

	/**
	 * Frame height of the same digit strips numberWidth uses; any other mode gives 0.
	 */
	private static int numberHeight(int mode) {
		int digitHeight = 0;

		if (mode < 2) {
			Res.main.get(mode + 124);
			digitHeight = Res.main.last.getHeight();
		}

		if (mode >= 2 && mode < 90) {
			Res.text.get(mode + 54 - 2);
			digitHeight = Res.text.last.getHeight();
		}

		switch (mode) {
			case 98:
				Res.text.get(41);
				digitHeight = Res.text.last.getHeight();
				break;
			case 99:
				Res.text.get(29);
				digitHeight = Res.text.last.getHeight();
				break;
		}

		return digitHeight;
	}

	/**
	 * Draws value right to left: the units digit at x, then each higher digit one frame further
	 * left, so x is the left edge of the last digit. 305 at x = 100 with 8 px digits puts '5' at
	 * 100, '0' at 92 and '3' at 84. Frame d of the strip is digit d.
	 */
	private void drawNumber(Graphics g, int value, int x, int y, int mode) {

		Image img = Res.main.get(124);
		int digitWidth = 0;
		int digitHeight = 0;

		if (mode < 2) {
			img = Res.main.get(mode + 124);
			digitWidth = Res.main.last.getWidth() / 11;
			digitHeight = Res.main.last.getHeight();
		}

		if (mode >= 2 && mode < 90) {
			img = Res.text.get(mode + 54 - 2);
			digitWidth = Res.text.last.getWidth() / 11;
			digitHeight = Res.text.last.getHeight();
		}

		switch (mode) {
			case 98:
				img = Res.text.get(41);
				digitWidth = Res.text.last.getWidth() / 10;
				digitHeight = Res.text.last.getHeight();
				break;

			case 99:
				img = Res.text.get(29);
				digitWidth = Res.text.last.getWidth() / 11;
				digitHeight = Res.text.last.getHeight();
				break;
		}

		// Zero draws frame 0 once; negative values draw nothing.
		if (value == 0) {
			Game.drawRegion(g, img, x, y, 0, 0, digitWidth, digitHeight, 20);
			return;
		}

		while (value > 0) {
			int digit = value % 10;

			Game.drawRegion(
					g,
					img,
					x,
					y,
					digit * digitWidth,
					0,
					digitWidth,
					digitHeight,
					20
			);

			value /= 10;
			x -= digitWidth;
		}
	}

	/**
	 * Draws a nine-slice frame from images 112 to 116: a translucent fill, then the top and bottom
	 * edges, the left and right sides, and finally the corners on top. The right side and right
	 * corners go through drawTransformed with transform 2. The clip is reset to the full 320x240
	 * screen after each stage.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {

		Image corner = Res.main.getShaded(112, (byte) -1, 40);
		Image bottomCorner = Res.main.getShaded(113, (byte) -1, 40);
		Image topEdge = Res.main.getShaded(114, (byte) -1, 40);
		Image side = Res.main.getShaded(115, (byte) -1, 40);
		Image bottomEdge = Res.main.getShaded(116, (byte) -1, 40);

		// Edge tiles round up to cover the gap between the corners. Width 302 with 12 px corners
		// and 16 px tiles leaves 278 px, which needs 18 tiles.
		int repeatX = (width - (corner.getWidth() << 1)) % topEdge.getWidth() == 0
				? (width - (corner.getWidth() << 1)) / topEdge.getWidth()
				: (width - (corner.getWidth() << 1)) / topEdge.getWidth() + 1;

		int repeatY = ((height - (corner.getHeight() << 1)) % side.getHeight() == 0)
				? (height - (corner.getHeight() << 1)) / side.getHeight()
				: (height - (corner.getHeight() << 1)) / side.getHeight() + 1;

		g.setColor(6211327);
		Game.fillAlpha(
				x + corner.getWidth(),
				y + corner.getHeight(),
				width - (corner.getWidth() << 1),
				height - (corner.getHeight() << 1),
				6211327,
				102
		);

		// The clip limits the edges to the gap between the corners, so the last, partial tile does
		// not run over them.
		g.setClip(
				x + corner.getWidth(),
				y,
				width - (corner.getWidth() << 1),
				height
		);

		for (int i6 = 0; i6 < repeatX; i6++) {
			g.drawImage(
					topEdge,
					x + corner.getWidth() + i6 * topEdge.getWidth(),
					y,
					20
			);

			g.drawImage(
					bottomEdge,
					x + corner.getWidth() + i6 * bottomEdge.getWidth(),
					y + height,
					36
			);
		}

		g.setClip(0, 0, 320, 240);

		g.setClip(
				x,
				y + corner.getHeight(),
				width,
				height - (corner.getHeight() << 1)
		);

		for (int i6 = 0; i6 < repeatY; i6++) {
			g.drawImage(
					side,
					x,
					y + corner.getHeight() + i6 * side.getHeight(),
					20
			);

			GameCanvas.drawTransformed(
					side,
					x + width,
					y + corner.getHeight() + i6 * side.getHeight(),
					24,
					2
			);
		}

		g.setClip(0, 0, 320, 240);

		g.drawImage(corner, x, y, 20);

		GameCanvas.drawTransformed(
				corner,
				x + width,
				y,
				24,
				2
		);

		g.drawImage(
				bottomCorner,
				x,
				y + height,
				36
		);

		// The bottom-right corner is clipped to its own box before its transformed draw.
		g.setClip(
				x + width - bottomCorner.getWidth(),
				y + height - bottomCorner.getHeight(),
				bottomCorner.getWidth(),
				bottomCorner.getHeight()
		);

		GameCanvas.drawTransformed(
				bottomCorner,
				x + width,
				y + height,
				40,
				2
		);

		g.setClip(0, 0, 320, 240);
	}

	/**
	 * Nine-slice box like drawFrame, built from images 70 and 71. With background set it uses text
	 * images 9 and 10 instead and fills opaquely rather than at alpha 178. It serves as the
	 * highlight bar behind selected rows.
	 */
	private static void drawSlideBox(Graphics g, int x, int y, int width, int height, boolean background) {

		Image img = Res.main.getShaded(70, (byte) -1, 70);

		Image img2 = Res.main.getShaded(71, (byte) -1, 70);

		if (background) {
			img = Res.text.get(9);
			img2 = Res.text.get(10);
		}

		// Edge tiles: the floor count plus one in the loop, clipped to the gap.
		int repeatX = (width - (img.getWidth() << 1)) / img2.getWidth();

		int repeatY = (height - (img.getHeight() << 1)) % img2.getHeight();
		// Side tiles are counted the same way, but there are none when the box is no taller than
		// two corners, for example a 20 px box with 10 px corners.
		repeatY = (height - (img.getHeight() << 1)) / img2.getHeight() + 1;

		if (height <= img.getHeight() << 1) {
			repeatY = 0;
		}

		g.setColor(16777091);
		if (background) {
			g.fillRect(
					x + img.getWidth(),
					y + img.getHeight(),
					width - (img.getWidth() << 1),
					height - (img.getHeight() << 1)
			);
		} else {
			Game.fillAlpha(
					x + img.getWidth(),
					y + img.getHeight(),
					width - (img.getWidth() << 1),
					height - (img.getHeight() << 1),
					16777091,
					178
			);
		}

		g.setClip(
				x + img.getWidth(),
				y,
				width - (img.getWidth() << 1),
				height
		);

		for (int i5 = 0; i5 < repeatX + 1; i5++) {
			g.drawImage(
					img2,
					x + img.getWidth() + i5 * img2.getWidth(),
					y,
					20
			);

			GameCanvas.drawFlipped(
					img2,
					x + img.getWidth() + i5 * img2.getWidth(),
					y + height,
					36
			);
		}

		g.setClip(0, 0, 320, 240);

		g.setClip(
				x,
				y + img.getHeight(),
				width,
				height - (img.getHeight() << 1)
		);

		// The sides reuse the edge image under two transforms, one for the left side and one for
		// the right.
		for (int i5 = 0; i5 < repeatY; i5++) {
			GameCanvas.drawTransformed(
					img2,
					x,
					y + img.getHeight() + i5 * img2.getHeight(),
					20,
					6
			);

			GameCanvas.drawTransformed(
					img2,
					x + width,
					y + img.getHeight() + i5 * img2.getHeight(),
					24,
					5
			);
		}

		g.setClip(0, 0, 320, 240);

		g.drawImage(img, x, y, 20);
		GameCanvas.drawMirrored(img, x + width, y, 24);
		GameCanvas.drawFlipped(img, x, y + height, 36);
		GameCanvas.drawTransformed(
				img,
				x + width,
				y + height,
				40,
				3
		);
	}

	/**
	 * Draws a bordered panel from images 64 (corners), 65 (top and bottom edges) and 66 (sides)
	 * over an opaque fill inset 2 px. Nothing is clipped, and the corners are drawn last over any
	 * edge tile that runs past.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		Image img1 = Res.main.get(64);

		Image img2 = Res.main.get(65);

		Image img3 = Res.main.get(66);

		int rem1 = (width - (img2.getWidth() << 1)) % img2.getWidth();
		// Edge tiles number (width - two edge widths) / edge width + 1; the side loop runs repeatY
		// + 1 times.
		int repeatX = (width - (img2.getWidth() << 1)) / img2.getWidth() + 1;

		int repeatY = (height - (img3.getHeight() << 1)) / img3.getHeight();

		g.setColor(16777091);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);

		for (int i = 0; i < repeatX; i++) {
			// top edge
			g.drawImage(
					img2,
					x + img1.getWidth() + i * img2.getWidth(),
					y,
					20
			);

			// bottom edge
			GameCanvas.drawFlipped(
					img2,
					x + img1.getWidth() + i * img2.getWidth(),
					y + height,
					36
			);
		}

		for (int i = 0; i < repeatY + 1; i++) {
			// left edge
			g.drawImage(
					img3,
					x,
					y + img1.getHeight() + i * img3.getHeight(),
					20
			);

			// right edge
			GameCanvas.drawMirrored(
					img3,
					x + width,
					y + img1.getHeight() + i * img3.getHeight(),
					24
			);
		}

		g.drawImage(img1, x, y, 20);

		GameCanvas.drawMirrored(img1, x + width, y, 24);

		GameCanvas.drawFlipped(img1, x, y + height, 36);
		GameCanvas.drawTransformed(
				img1,
				x + width,
				y + height,
				40,
				3
		);
	}

	/**
	 * Loads and applies the current stage's pattern; stage.level must be set first. customLayout
	 * is created, all false, on first use.
	 */
	private void buildStage() {

		if (app.controller.customLayout == null) {
			app.controller.customLayout = new boolean[10][10];
			System.out.println("初始化config");

			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 10; j++) {
					app.controller.customLayout[i][j] = false;
				}
			}
		}

		app.controller.stage.loadPattern();
		app.controller.stage.applyPattern();
	}

	/**
	 * Sets up the mode carousel. The neighbours of currentMode wrap among 0 to 3 (0 gives 3 and
	 * 1), records load, the date is checked for the daily reward, and the slide-in starts.
	 */
	public final void enterModeMenu() {
		this.prevMenu = currentMode - 1 >= 0 ? currentMode - 1 : 3;
		this.nextMenu = currentMode + 1 <= 3 ? currentMode + 1 : 0;
		focusCenter = true;
		this.slideOffsets = new int[3];

		for (int i = 0; i < 3; i++) {
			this.slideOffsets[i] = 0;
		}

		slideTicks = 0;
		this.savedMenu = currentMode;
		app.controller.loadRecords();

		// todayDate comes from the device clock; any difference from savedDate arms the reward
		// overlay.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		todayDate = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);

		if (savedDate != todayDate) {
			dateChanged = true;
		}

		if (currentMode == 0) {
			app.controller.mode = 8;
		} else if (currentMode == 1) {
			app.controller.mode = 9;
		}

		app.controller.loadMode();

		// The panel starts 320 px to the left and the items 240 px down.
		panelSlideX = -320;
		for (int i = 0; i < 3; i++) {
			rowOffsets[i] = 240;
		}
		animState = 0;
	}

	/**
	 * Draws the mode carousel with its marquee description and advances the carousel and panel
	 * slides.
	 */
	public final void paintModeMenu(Graphics g) {
		// The first visit shows tip 2. Otherwise, when online with a new date and no tip showing,
		// the reward overlay comes up.
		if (!app.modeTipShown && !bgReady) {
			app.modeTipShown = true;
			bgReady = true;
			app.tipVisible = true;
			this.tipIndex = 2;
			app.openTip();
			app.controller.clearKeys();
		} else if (app.onlineEnabled && dateChanged && !app.tipVisible) {
			rewardOverlay = true;
		}

		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 2, slideStep);

		int selW = Res.main.get(37).getWidth();

		drawSlideBox(g, 0 + this.panelSlideX, 65, 320, 65, false);

		// The centre item rises in by rowOffsets[0], the left item arrives from the left and the
		// right item from the right.
		drawMenuItem(g, 160 + slideOffsets[0], 97 + rowOffsets[0], savedMenu, focusCenter);

		// The arrow pair is shown only while nothing is sliding.
		if (carouselSlide == 0 && this.panelSlideX == 0) {
			drawMenuButton(g, 160 - selW - 5, 97, (selW << 1) + 10, true, pendingFlag, 0, 0);
		}

		drawMenuItem(g, 160 - selW - 5 - 60 + slideOffsets[1] - rowOffsets[1], 97, prevMenu, false);

		drawMenuItem(g, selW + 160 + 5 + 60 + slideOffsets[2] + rowOffsets[2], 97, nextMenu, false);

		int panelY = 220 - GameCanvas.font.getHeight();
		Game.fillAlpha(0, panelY, 320, GameCanvas.font.getHeight(), 4438190, 180);

		// Items past 3 would show description 6.
		drawCenteredText(g, currentMode <= 3 ? menuLabels[currentMode] : menuLabels[6], 320 - this.marqueeX, panelY + 2, 0, 16777215);

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);

		// The pressed arrow lasts one frame.
		if (pendingFlag > 0) {
			pendingFlag = 0;
		}

		String label = currentMode <= 3 ? menuLabels[currentMode] : menuLabels[6];
		// The text moves 7 px per frame starting from x = 320. A 200 px description restarts once
		// marqueeX passes 530, after about 76 frames.
		if (this.marqueeX > 320 + GameCanvas.font.stringWidth(label) + 10) {
			this.marqueeX = 0;
		} else {
			this.marqueeX += 7;
		}

		if (slideTicks == 0) {
			focusCenter = true;
		}

		// Idle: syncs the centre item after a slide and recomputes the wrapped neighbours.
		switch (carouselSlide) {
			case 0:
				if (!menuSynced) {
					this.savedMenu = currentMode;
					menuSynced = true;
				}

				for (int i = 0; i < 3; i++) {
					if (this.slideOffsets[i] != 0) {
						this.slideOffsets[i] = 0;
					}
				}

				this.prevMenu = currentMode - 1 >= 0 ? currentMode - 1 : 3;
				this.nextMenu = currentMode + 1 <= 3 ? currentMode + 1 : 0;
				break;

			// A slide moves all three items 30 px per frame for two frames, unfocusing the centre,
			// then hands back to case 0.
			case 1:
				this.slideOffsets[2] -= 30;
				this.slideOffsets[0] -= 30;
				this.slideOffsets[1] -= 30;
				focusCenter = false;

				slideTicks++;
				if (slideTicks == 2) {
					menuSynced = false;
					slideTicks = 0;
					carouselSlide = 0;
				}
				break;

			case 2:
				this.slideOffsets[1] += 30;
				this.slideOffsets[0] += 30;
				this.slideOffsets[2] += 30;
				focusCenter = false;

				slideTicks++;
				if (slideTicks == 2) {
					menuSynced = false;
					slideTicks = 0;
					carouselSlide = 0;
				}
				break;
		}

		boolean panelArrived = false;

		switch (animState) {

			// Slide-in: the panel moves first at 64 px per frame, then the items.
			case 0:
				this.wobbleTick++;

				if (this.wobbleTick / 3 == 1) {
					this.wobbleDir = -1 * this.wobbleDir;
					this.wobbleTick = 0;
				}

				this.wobble += this.wobbleDir;

				if (this.panelSlideX < 0) {
					this.panelSlideX += 320 / this.slideSpeed;
				} else {
					panelArrived = true;
					this.panelSlideX = 0;
				}

				if (panelArrived) {
					boolean allSlidesComplete = false;

					// The items share one start value, so they fall together, and as soon as the
					// first is at or below 0 all are zeroed. From 240: 176, 112, 48, -16, then 0.
					for (int i = 0; i < 3; i++) {
						if (this.rowOffsets[i] <= 0) {
							this.rowOffsets[i] = 0;
							allSlidesComplete = true;
							break;
						}

						this.rowOffsets[i] -= this.panelWidth / this.slideSpeed;
					}

					if (allSlidesComplete) {
						for (int i = 0; i < 3; i++) {
							this.rowOffsets[i] = 0;
						}
					}
					return;
				}
				break;

			// Slide-out: wobbleDir is forced to 1, so the items jump a whole panelWidth (320) in
			// one frame. On the next frame the panel starts sliding left, and once it is past -320
			// the pending key acts.
			case 1: {
				this.wobbleDir = 1;
				boolean allSlidesComplete = false;

				for (int i = 0; i < 3; i++) {
					if (this.rowOffsets[i] >= this.panelWidth) {
						allSlidesComplete = true;
						this.rowOffsets[i] = this.panelWidth << 1;
						break;
					}

					this.rowOffsets[i] += this.panelWidth / this.wobbleDir;
				}

				if (allSlidesComplete) {
					if (this.panelSlideX > -320) {
						this.panelSlideX -= 320 / this.slideSpeed;
						return;
					}
					this.panelSlideX = -320;

					switch (this.pendingAction) {

						case -7:
							Game.setState(2);
							break;

						case 53:
							this.launchSelectedMode();
							return;
					}
				}
				break;
			}
		}
	}

	/**
	 * Starts what launchMode names once the slide-out has finished: 0 runs mode 8 and 1 runs mode
	 * 9 through state 16, 2 runs mode 10 through state 19, 3 goes to state 13, and 4 runs mode 14
	 * through the loading bar. Locked items show a tip instead: 20 or 25 online, 37 offline.
	 */
	private void launchSelectedMode() {

		switch (this.launchMode) {

			case 0:
				Game.setState(16);
				app.controller.mode = 8;
				app.controller.loadMode();
				return;

			case 1:
				if (!app.mode2Unlocked) {
					if (app.onlineEnabled) {
						this.tipIndex = 20;
					} else {
						this.tipIndex = 37;
					}

					app.tipVisible = true;
					app.openTip();
					return;
				}

				Game.setState(16);
				app.controller.mode = 9;
				app.controller.loadMode();
				return;

			case 2:

				if (!app.mode3Unlocked) {

					if (app.onlineEnabled) {
						this.tipIndex = 25;
					} else {
						this.tipIndex = 37;
					}

					app.tipVisible = true;
					app.openTip();
					return;
				}

				app.controller.loadMode();
				Game.setState(19);
				app.controller.mode = 10;
				return;

			case 3:
				Game.setState(13);
				return;

			case 4:
				app.controller.mode = 14;
				Game.setState(20);

				this.stateAfterLoad = 6;
				break;
		}
	}

	/**
	 * Draws the left image with its right edge at x and a mirrored right image starting at x +
	 * width, both vertically centred on y. mode 1 or 2 swaps that side to image 31; pressed 1 or 2
	 * hides that side.
	 */
	private static void drawMenuButton(Graphics g, int x, int y, int width, boolean visible, int mode, int slotIndex, int pressed) {

		Image imgNormal = Res.main.get(30);
		Image imgPressed = Res.main.get(31);

		Image leftImg = imgNormal;
		Image rightImg = imgNormal;

		switch (mode) {
			case 1:
				leftImg = imgPressed;
				break;
			case 2:
				rightImg = imgPressed;
				break;
		}

		if (pressed != 1) {
			g.drawImage(leftImg, x, y, 10);
		}

		if (pressed != 2) {
			GameCanvas.drawMirrored(rightImg, x + width, y, 6);
		}
	}

	/**
	 * Draws one carousel item: background halves meeting at centerX (image 37 when focused, 38
	 * otherwise), plus the icon and label for slotIndex. The focused item also gets its title row
	 * and, for slots 0 and 1, a progress count.
	 */
	private void drawMenuItem(Graphics g, int centerX, int centerY, int slotIndex, boolean fadeFlag) {

		if (fadeFlag) {
			Res.main.get(37);
			g.drawImage(Res.main.last, centerX, centerY, 10);

			GameCanvas.drawMirrored(Res.main.last, centerX, centerY, 6);
		} else {
			Res.main.get(38);

			g.drawImage(Res.main.last, centerX, centerY, 6);

			GameCanvas.drawMirrored(Res.main.last, centerX, centerY, 10);
		}

		int yOffset = 0;
		Image icon = null;
		Image label = null;

		int locked = 0;
		int showProgress = 0;
		int pulse = 0;

		// Slot 1 is locked until mode2Unlocked is set, slot 2 until mode3Unlocked is set, and
		// slots 4 and 5 whenever the game is offline.
		switch (slotIndex) {

			case 0:
				icon = Res.main.get(80);
				label = Res.main.get(85);
				showProgress = 1;
				break;

			case 1:
				if (!app.mode2Unlocked) {
					locked = 1;
				}

				showProgress = 1;
				icon = Res.main.get(81);
				label = Res.main.get(82);
				break;

			case 2:

				if (!app.mode3Unlocked) {
					locked = 1;
				}

				icon = Res.main.get(83);
				label = Res.main.get(87);
				break;

			case 3:
				icon = Res.main.get(88);
				label = Res.main.get(89);
				break;

			case 4:
				if (!app.onlineEnabled) {
					locked = 1;
				}

				icon = Res.main.get(84);
				label = Res.main.get(85);
				break;

			case 5:
				if (!app.onlineEnabled) {
					locked = 1;
				}

				icon = Res.main.get(86);
				label = Res.main.get(87);
				break;
		}

		if (fadeFlag) {
			yOffset = -10;
			int titleOffset = 3;
			if (Game.state != 14) {
				titleOffset = 10;
			}

			// Title strip 93 holds six rows, one per slot, drawn at x = 160 so it stays put while
			// the item slides. It sits 10 px lower than the icon except in state 14, where the
			// offset is 3 px.
			Res.main.get(93);
			GameCanvas.drawClipped(Res.main.last, 160 - Res.main.last.getWidth() / 2,
					centerY - 10 + icon.getHeight() / 2 + titleOffset,
					0,
					slotIndex * Res.main.last.getHeight() / 6,
					Res.main.last.getWidth(),
					Res.main.last.getHeight() / 6);

			if (showProgress != 0 && locked == 0) {
				numberWidth(pageRow + 1, 98);
				int leftX = 155 - numberWidth(1, 98);
				int rightX = 165 + numberWidth(10, 98);
				int numY = centerY - 10 + icon.getHeight() + Res.main.get(93).getHeight() / 6 + numberHeight(98) + 10;

				// The count is zero-padded to three digits: progress 4 shows "005/100" and
				// progress 41 shows "042/100".
				if (progress + 1 >= 10 && progress + 1 < 100) {
					drawNumber(g, 0, leftX - numberWidth(10, 98), numY - numberHeight(98), 98);
				}

				if (progress + 1 < 10) {
					drawNumber(g, 0, leftX - numberWidth(1, 98), numY - numberHeight(98), 98);
					drawNumber(g, 0, leftX - numberWidth(10, 98), numY - numberHeight(98), 98);
				}

				drawNumber(g, progress + 1, leftX, numY - numberHeight(98), 98);
				Res.main.get(49);

				g.drawImage(Res.main.last, 160, numY - numberHeight(98) + numberHeight(98) / 2, 3);

				drawNumber(g, 100, rightX, numY - numberHeight(98), 98);
			}
		}

		// Only the focused item's icon bobs.
		if (fadeFlag) {
			pulse = this.wobble;
		}

		g.drawImage(label, centerX, centerY + yOffset + icon.getHeight() / 2, 17);

		g.drawImage(icon, centerX, centerY + yOffset + pulse - 5, 3);

		if (slotIndex == 0 && fadeFlag) {
			int offset = this.wobble;
			Res.main.get(57);
			g.drawImage(Res.main.last, centerX + 40, centerY - 40 + offset, 3);
		}

		if (locked != 0) {
			Res.main.get(77);
			g.drawImage(Res.main.last, centerX, centerY, 3);
		}
	}

	/**
	 * Keys for the mode carousel. None act while a tip or the reward overlay is up.
	 */
	public final void handleModeMenuKey() {
		int selectedIndex = -1;

		if (!app.tipVisible && !rewardOverlay) {
			switch (GameCanvas.lastKey) {
				case -7:
					animState = 1;
					pendingAction = -7;
					Game.playSound("menupress1");
					break;

				// Confirm resets the cursor to stage 0 on page 0 and clears stageCleared; the lock
				// checks below decide whether the slide-out begins.
				case -6:
				case -5:
				case 53:
					Game.playSound("menupress1");

					selectedIndex = currentMode;
					pageCol = 0;
					pendingAction = 53;
					app.controller.stageCleared = false;
					pageRow = 0;
					break;

				// Right moves to the next item, wrapping to 0 after menuCount - 1, and reloads the
				// controller's mode for items 0 and 1.
				case 54:
				case -4:
					pendingFlag = 2;
					marqueeX = 0;

					currentMode++;
					if (currentMode > menuCount - 1) {
						currentMode = 0;
					}
					// carouselSlide 1 slides items left for the next mode, and 2 slides them right
					// for the previous one. Only modes 0 and 1 change the controller mode.
					carouselSlide = 1;

					switch (currentMode) {
						case 0:
							app.controller.mode = 8;
							break;
						case 1:
							app.controller.mode = 9;
							break;
					}

					app.controller.loadMode();
					break;

				case 52:
				case -3:
					marqueeX = 0;

					currentMode--;
					if (currentMode < 0) {
						currentMode = menuCount - 1;
					}
					carouselSlide = 2;
					pendingFlag = 1;

					switch (currentMode) {
						case 0:
							app.controller.mode = 8;
							break;
						case 1:
							app.controller.mode = 9;
							break;
					}

					app.controller.loadMode();
					break;
			}

			switch (selectedIndex) {

				case 0:
					launchMode = selectedIndex;
					animState = 1;
					return;

				// The same lock check as launchSelectedMode, so a locked item shows its tip
				// without sliding out.
				case 1:
					if (!app.mode2Unlocked) {
						if (app.onlineEnabled) {
							this.tipIndex = 20;
						} else {
							this.tipIndex = 37;
						}

						app.tipVisible = true;
						app.openTip();
						return;
					}
					launchMode = selectedIndex;
					animState = 1;
					return;

				case 2:
					if (!app.mode3Unlocked) {

						if (app.onlineEnabled) {
							this.tipIndex = 25;
						} else {
							this.tipIndex = 37;
						}

						app.tipVisible = true;
						app.openTip();
						return;
					}
					launchMode = selectedIndex;
					animState = 1;
					return;

				case 3:
					launchMode = selectedIndex;
					animState = 1;
					return;

				case 4:
					launchMode = selectedIndex;
					animState = 1;
					break;
			}
		} else if (!app.dialogMode && !rewardOverlay) {
			app.closeTip();
		}
	}

	/**
	 * Prepares the loading screen: picks one line of text page 20, releases images, and resets the
	 * bar, the popup and the player sprite.
	 */
	public final void enterLoading() {
		loadHelpText(20);
		listTop = 0;
		scrollTick = 0;

		// One line, chosen by GameCanvas.randomInt(0, 16), replaces the whole text.
		int line = GameCanvas.randomInt(0, 16);

		helpText.setText(
				helpText.getLine(line)
		);

		helpText.setBounds(
				300,
				GameCanvas.font.getHeight() * 6
		);

		this.listLength = this.helpText.lineCount;

		// Window of (235 - two line heights) / line height rows.
		this.visibleRows =
				(235 - (GameCanvas.font.getHeight() << 1))
						/ GameCanvas.font.getHeight();

		if (this.textBuf == null) {
			this.textBuf = new StringUtil();
		}

		// Images are released before the popup is created.
		Game.releaseImages();
		this.progressSprite = new Popup(app);
		this.progressSprite.setType(7);
		this.progressSprite.reset();

		this.drawnCount = 0;
		this.stepTimer = 0;

		// The player role is built once, with type 1 and its size taken from frame -20 of
		// Role.roleData. Later calls only reset its state and position.
		if (app.controller.player == null) {
			app.controller.player = new Role(app, 1);

			Role player = app.controller.player;
			player.roleType = 1;

			switch (player.roleType) {

				case 1:
					Role.roleData.selectFrame(-20);
					player.width = Role.roleData.frameWidth();
					player.height = Role.roleData.frameHeight();
					break;

				case 2:
					Role.roleData.selectFrame(-26);
					player.width = Role.roleData.frameWidth();
					player.height = Role.roleData.frameHeight();
					break;
			}
		}

		app.controller.player.setState(1);

		app.controller.player.posX = 140;
		app.controller.player.posY = 120
				+ app.controller.player.height / 2;
	}

	/**
	 * Draws the loading screen and advances the bar; the queued state fires once the bar is full.
	 */
	public final void paintLoading(Graphics g) {

		GameCanvas.fillScreen(0);

		Image barFill = Res.main.get(69);
		Res.text.get(15);

		Image ballSprite = Res.main.get(75);
		Image ballGlow = Res.main.get(76);

		int barLeft = 160 - ballGlow.getWidth();
		int ballFrameW = ballSprite.getWidth() / 5;

		// Draws eight pieces of image 75 in a row. The piece at ballFrame sits 5 px higher, and
		// ballFrame steps every frame, so the bump runs along the row.
		for (int i = 0; i < 8; i++) {

			int ballY;
			if (i == this.ballFrame) {
				ballY = 130;
			} else {
				ballY = 135;
			}

			GameCanvas.drawClipped(
					ballSprite,
					160 - ballSprite.getWidth() / 2 + i * ballFrameW - 20,
					ballY,
					i * ballFrameW,
					0,
					ballFrameW,
					ballSprite.getHeight()
			);

			if (i > 4) {
				g.drawImage(
						ballGlow,
						barLeft + ballGlow.getWidth() * i + 5,
						ballY,
						20
				);
			}
		}

		int textY = 30;
		for (int i2 = listTop; i2 < listTop + visibleRows; i2++) {
			g.setColor(16777215);
			g.drawString(helpText.getLine(i2), 160, textY, 17);
			textY += 20;
		}

		// Bar segments are image 69, drawn transformed at y = 210 side by side from x = 0; the
		// popup rides at the end of the bar.
		for (int i2 = 0; i2 < this.drawnCount; i2++) {
			GameCanvas.drawTransformed(barFill, 0 + i2 * barFill.getWidth(), 210, 6, 5);
		}

		this.progressSprite.setPosition(0 + this.drawnCount * barFill.getWidth()
						+ this.progressSprite.offsetX,
				210
		);

		this.progressSprite.paint();

		// Once the bar is wider than 290 px, stateAfterLoad is passed to Game.setState. Callers
		// that call Game.setState(20) and then set stateAfterLoad = 6 are picking the state that
		// follows this bar. -1 means no state is queued.
		if (this.drawnCount * Res.main.get(69)
				.getWidth() < 290) {
			this.drawnCount++;
		} else if (this.stateAfterLoad >= 0) {
			this.loadedState = this.stateAfterLoad;
			this.stateAfterLoad = -1;

			Game.setState(this.loadedState);
		}

		// While drawnCount is at most 11 the bar grows one more segment per frame, so early frames
		// add two. When the count lands on 10, a stage object is created if missing; on 11, the
		// collector runs.
		if (this.drawnCount <= 11) {
			this.drawnCount++;

			switch (this.drawnCount) {

				case 10:
					if (this.app.controller.stage == null) {
						this.app.controller.stage = new PuzzleBoard(this.app);
					}

					if (this.stateAfterLoad == 6
							&& this.app.controller.mode != 11
							&& this.app.controller.mode != 12
							&& this.app.controller.mode != 13) {
					}
					break;

				case 11:
					System.gc();
					break;
			}
		}

		this.stepTimer = GameCanvas.wrapIncrement(this.stepTimer, 3, true);

		this.ballFrame = GameCanvas.wrapIncrement(this.ballFrame, 8, true);

		if (this.scrollTick > GameCanvas.font.stringWidth(this.helpText.getLine(0)) + 20) {
			this.scrollTick = 0;
		}

		this.scrollTick -= 12;
	}

	/**
	 * Queues the state the loading bar enters when full.
	 */
	public final void setStateAfterLoad(int state) {
		this.stateAfterLoad = state;
	}

	/**
	 * Draws the two option rows, each with a title from half of image 140, a value and arrow
	 * buttons. The highlight bar sits behind optionRow.
	 */
	public final void paintOptions(Graphics g) {

		if (!app.optionsTipShown && !upsellShown) {
			upsellShown = true;
			app.optionsTipShown = true;
			this.tipIndex = 6;

			app.tipVisible = true;
			app.openTip();
			app.controller.clearKeys();
		}

		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 4, slideStep);

		int boxHeight = 220 - (slideStep << 1);
		int boxY = slideStep << 1;
		int boxWidth = 302;

		drawFrame(g, 9, boxY, boxWidth, boxHeight);

		int sectionY = boxY + 45;
		Image panelImg = Res.main.get(140);
		int panelW = panelImg.getWidth() + 10;
		int selectionH;

		if (this.optionRow == 0) {
			selectionH = sectionY + panelImg.getHeight() + 5 - 2;
		} else {
			selectionH = sectionY + (panelImg.getHeight() << 2) + 20 + 4;
		}

		drawSlideBox(g, 20, selectionH, 280, 35, true);

		// The right half of image 140 titles row 0; the left half titles row 1.
		GameCanvas.drawClipped(
				panelImg,
				160 - (panelImg.getWidth()
						/ 4),
				sectionY,
				panelImg.getWidth()
						/ 2,
				0,
				panelImg.getWidth()
						/ 2,
				panelImg.getHeight()
		);

		panelImg.getHeight();

		// Image 54 has three frames, one per optionValue.
		Res.main.get(54);

		GameCanvas.drawClipped(
				Res.main.last,
				160 - (Res.main.last.getWidth()
						/ 3) / 2,
				sectionY + panelImg.getHeight() + 17 - Res.main.last.getHeight() / 2 + 2,
				this.optionValue * Res.main.last.getWidth() / 3,
				0,
				Res.main.last.getWidth() / 3,
				Res.main.last.getHeight()
		);

		drawMenuButton(g, 160 - panelW / 2,
				sectionY + panelImg.getHeight() + 20,
				panelW, true, this.optionPulse, 0, 0);

		int countY = sectionY + panelImg.getHeight() * 3 + 15 + 4;

		GameCanvas.drawClipped(
				panelImg,
				160 - (panelImg.getWidth() / 4),
				countY,
				0,
				0,
				panelImg.getWidth() / 2,
				panelImg.getHeight()
		);

		int labelX;

		// The tile count is centred the same way as in drawStageCell; it is always two digits
		// within 20 to 36.
		if (this.tileTypes > 9) {
			labelX = 160 + numberWidth(this.tileTypes, 3) / 2 - numberWidth(1, 3);
		} else {
			labelX = 160 - numberWidth(this.tileTypes, 3) / 2;
		}

		int valY = countY + (panelImg.getHeight() << 1);
		drawNumber(g, this.tileTypes, labelX, valY, 3);

		valY += 5;
		drawMenuButton(g, 160 - panelW / 2,
				valY,
				panelW, true, this.optionPulse2, 0, 0);

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);

		// Pressed arrows last one frame.
		if (this.optionPulse > 0) {
			this.optionPulse = 0;
		}
		if (this.optionPulse2 > 0) {
			this.optionPulse2 = 0;
		}
	}

	/**
	 * Left and right change the focused row's value, and up and down both toggle between the two
	 * rows. Confirm opens Game state 10, and -7 goes back to state 14.
	 */
	public final void handleOptionsKey() {

		if (app.tipVisible) {
			if (!app.dialogMode) {
				app.closeTip();
				return;
			}
		} else {

			switch (GameCanvas.lastKey) {

				case -7:
					Game.playSound("menupress1");
					Game.setState(14);
					break;

				case -6:
				case -5:
				case 53:
					Game.playSound("menupress1");
					Game.setState(10);
					break;

				case -4:
				case 54:
					switch (this.optionRow) {

						case 0:
							this.optionPulse = 2;
							this.optionValue = GameCanvas.wrapIncrement(this.optionValue, 3, true);
							break;

						case 1:
							this.optionPulse2 = 2;
							// Going up from 36 wraps to 20, and going down from 20 wraps to 36.
							this.tileTypes++;
							if (this.tileTypes > 36) {
								this.tileTypes = 20;
							}
							break;
					}
					break;

				case -3:
				case 52:

					switch (this.optionRow) {

						case 0:
							this.optionValue = GameCanvas.wrapDecrement(
									this.optionValue, 3, true);
							this.optionPulse = 1;
							break;
						case 1:
							this.tileTypes--;
							this.optionPulse2 = 1;

							if (tileTypes < 20) {
								tileTypes = 36;
							}
							break;
					}
					break;

				case -2:
				case 56:
					if (this.optionRow == 0) {
						this.optionRow = 1;
					} else {
						this.optionRow = 0;
					}
					break;

				case 50:
				case -1:
					if (this.optionRow == 0) {
						this.optionRow = 1;
					} else {
						this.optionRow = 0;
					}
					break;
			}
		}
	}

	/**
	 * The creative layout editor (state 10, banner 3): a 10x10 grid of the cells that take tiles.
	 * A filled cell is drawn green, an empty one black, and the cursor is a red outline.
	 */
	public final void paintLayoutEditor(Graphics g) {
		if (app.controller.customLayout == null) {
			app.controller.customLayout = new boolean[10][10];
		}

		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 3, slideStep);

		int boxY = slideStep << 1;
		drawFrame(g, 9, boxY, 302, 220 - boxY);

		// 15 px cells, so the grid is 150 px square and centred on x = 160.
		int left = 160 - 75;
		int top = boxY + 10;

		// Each 13 px fill leaves a 2 px gap within its 15 px pitch.
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				g.setColor(app.controller.customLayout[x][y] ? 4902556 : 0);
				g.fillRect(left + x * 15 + 1, top + y * 15 + 1, 13, 13);
			}
		}

		g.setColor(16711731);
		// The cursor outline covers the whole 15 px pitch.
		g.drawRect(left + this.layoutCol * 15, top + this.layoutRow * 15, 14, 14);

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);
	}

	/**
	 * Fire or '5' toggles the cell under the cursor. The left soft key starts mode 10 through the
	 * loading screen, but only with an even number of cells, since tiles are dealt in pairs. The
	 * right soft key returns to the options.
	 */
	public final void handleLayoutEditorKey() {

		switch (GameCanvas.lastKey) {

			case -7:
				Game.playSound("menupress1");
				Game.setState(19);
				break;

			case -6: {
				// Counts the filled cells. With 0 or an odd count, the start is refused with sound
				// "wrong1".
				int count = 0;
				for (int x = 0; x < 10; x++) {
					for (int y = 0; y < 10; y++) {
						if (app.controller.customLayout[x][y]) {
							count++;
						}
					}
				}

				if (count > 0 && count % 2 == 0) {
					Game.playSound("menupress1");
					Game.setState(20);

					this.stateAfterLoad = 6;
				} else {
					Game.playSound("wrong1");
				}
				break;
			}

			case -5:
			case 53:
				app.controller.customLayout[this.layoutCol][this.layoutRow] = !app.controller.customLayout[this.layoutCol][this.layoutRow];
				break;

			case -3:
			case 52:
				// Cursor moves wrap at both edges of the grid.
				this.layoutCol = GameCanvas.wrapDecrement(this.layoutCol, 10, true);
				break;

			case -4:
			case 54:
				this.layoutCol = GameCanvas.wrapIncrement(this.layoutCol, 10, true);
				break;

			case -1:
			case 50:
				this.layoutRow = GameCanvas.wrapDecrement(this.layoutRow, 10, true);
				break;

			case -2:
			case 56:
				this.layoutRow = GameCanvas.wrapIncrement(this.layoutRow, 10, true);
				break;
		}
	}

	/**
	 * Loads the description of the current mini-game button into helpText. Callers run it before
	 * btnSel moves, so it holds the button being left.
	 */
	private void updateHelpText() {

		switch (this.btnSel) {

			case 0:
				if (this.helpText == null) {
					this.helpText = new StringUtil();
				}
				this.helpText.setText(this.menuLabels[4]);
				break;

			case 1:
				if (this.helpText == null) {
					this.helpText = new StringUtil();
				}
				this.helpText.setText(this.menuLabels[5]);
				break;

			case 2:
				if (this.helpText == null) {
					this.helpText = new StringUtil();
				}

				this.helpText.setText(this.menuLabels[6]);
				break;
		}
	}

	/**
	 * Loads the background pack if Res.bg is empty and sets up the slide-in, with the items
	 * starting a panel width to the right.
	 */
	public final void loadBackground() {

		this.marqueeX = 0;

		if (Res.bg == null) {
			try {

				Res.bg = new ImagePack("bg", 9, 9);
				Res.bg.load();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		panelSlideX = -320;

		for (int i = 0; i < 3; i++) {
			rowOffsets[i] = panelWidth;
		}

		animState = 0;
	}

	/**
	 * Loads text page pageId into helpText with '|' as the delimiter. textRes is closed even when
	 * loading fails, and listScrollStep goes back to 0.
	 */
	private void loadHelpText(int pageId) {

		if (this.helpText == null) {
			this.helpText = new StringUtil();
		}

		try {

			this.helpText.setText(Game.textRes.load(pageId));

		} catch (Exception e) {
			e.printStackTrace();
		}

		this.helpText.setDelimiter('|');

		this.listScrollStep = 0;
		Game.textRes.close();
	}

	/**
	 * Draws three mini-game buttons at x = 80, 160 and 240, y = 120, with the description marquee,
	 * and runs the same slide-in and slide-out as the mode carousel.
	 */
	public final void paintMiniGameMenu(Graphics g) {

		if (!app.miniTipShown && !aboutShown) {
			aboutShown = true;
			app.miniTipShown = true;
			this.tipIndex = 5;

			app.tipVisible = true;
			app.openTip();
			app.controller.clearKeys();
		}

		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 1, slideStep);

		int boxHeight = 240 - (slideStep << 1) - 20;
		int boxY = slideStep << 1;
		int boxWidth = 302;

		drawFrame(g, 9 + this.panelSlideX, boxY, boxWidth, boxHeight);

		int btnH = Res.main.get(46).getHeight();

		int[] btnX = ITEM_X;
		int[] btnY = ITEM_Y;

		btnX[0] = 80;
		btnX[1] = 160;
		btnX[2] = 240;

		for (int i = 0; i < 3; i++) {
			btnY[i] = 120;
		}

		// Offsets accumulate: during slide-in, button i is moved by rowOffsets[0] through
		// rowOffsets[i]. With all three at 64, the buttons sit 64, 128 and 192 px to the right and
		// arrive staggered.
		int panelOffsetX = 0;

		for (int i2 = 0; i2 < btnX.length; i2++) {
			Res.main.get(47);
			int y;
			// The selected button uses image 46 and stays still; the others use image 47 and bob
			// with btnPulse.
			if (i2 == this.btnSel) {
				Res.main.get(46);
				y = btnY[i2];
			} else {
				y = btnY[i2] + this.btnPulse;
			}

			switch (i2) {
				case 0:
					panelOffsetX += this.rowOffsets[0];
					break;
				case 1:
					panelOffsetX += this.rowOffsets[1];
					break;
				case 2:
					panelOffsetX += this.rowOffsets[2];
					break;
			}

			g.drawImage(Res.main.last, btnX[i2] + panelOffsetX, y, 3);

			Res.main.get(i2 + 126);
			g.drawImage(Res.main.last, btnX[i2] + panelOffsetX, btnY[i2] + btnH / 2 + 2, 17);

			// Offline, every button is covered by image 77.
			if (!app.onlineEnabled) {
				Res.main.get(77);
				g.drawImage(Res.main.last, btnX[i2] + panelOffsetX, btnY[i2], 3);
			}
		}

		Res.main.get(53);
		g.drawImage(Res.main.last, btnX[this.btnSel] + 10, btnY[this.btnSel], 6);

		int textH = GameCanvas.font.getHeight();
		int textY = 220 - textH;
		Game.fillAlpha(0, 200, 320, textH, 4438190, 180);

		// Descriptions 4 to 6 belong to buttons 0 to 2.
		int menuIndex = 4 + this.btnSel;

		drawCenteredText(g, menuLabels[menuIndex], 320 - this.marqueeX, textY, 0, 16777215);

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);

		// btnPulse runs from 5 down to -5 and back, one step per frame.
		if (this.btnPulse == 5) {
			this.btnPulseDir = true;
		}

		if (this.btnPulse == -5) {
			this.btnPulseDir = false;
		}

		if (this.btnPulseDir) {
			this.btnPulse--;
		} else {
			this.btnPulse++;
		}

		if (this.marqueeX > 320 + GameCanvas.font.stringWidth(this.menuLabels[this.btnSel + 4]) + 10) {
			this.marqueeX = 0;
		} else {
			this.marqueeX += 5;
		}

		boolean panelArrived = false;

		// Same slide-in as paintModeMenu, without the wobble.
		switch (this.animState) {

			case 0:

				if (this.panelSlideX < 0) {
					this.panelSlideX += 320 / this.slideSpeed;
				} else {
					panelArrived = true;
					this.panelSlideX = 0;
				}

				if (panelArrived) {
					boolean allSlidesComplete = false;

					for (int i3 = 0; i3 < 3; i3++) {

						if (this.rowOffsets[i3] <= 0) {
							allSlidesComplete = true;
							break;
						}

						this.rowOffsets[i3] -= this.panelWidth / this.slideSpeed;
					}

					if (allSlidesComplete) {
						for (int i3 = 0; i3 < 3; i3++) {
							this.rowOffsets[i3] = 0;
						}
					}
					return;
				}
				break;

			// Slide-out as in paintModeMenu, except that wobbleDir is used as it stands rather
			// than being set to 1.
			case 1: {
				boolean allSlidesComplete = false;

				for (int i4 = 0; i4 < 3; i4++) {

					if (this.rowOffsets[i4] >= this.panelWidth) {
						allSlidesComplete = true;
						this.rowOffsets[i4] = this.panelWidth << 1;
						break;
					}

					this.rowOffsets[i4] += this.panelWidth / this.wobbleDir;
				}

				if (allSlidesComplete) {

					if (this.panelSlideX > -320) {
						this.panelSlideX -= 320 / this.slideSpeed;
						return;
					}
					this.panelSlideX = -320;

					switch (this.pendingAction) {

						case -7:
							Game.setState(2);
							break;

						case 53:
							this.launchSelectedMode();
							return;
					}
				}
				break;
			}
		}
	}

	/**
	 * Moves between the three buttons, with all four directions cycling, and starts the chosen
	 * one. A visible tip that is not a dialog closes first.
	 */
	public final void handleMiniGameMenuKey() {
		int selectedIndex = -1;

		if (app.tipVisible) {
			if (!app.dialogMode) {
				app.closeTip();
			}
		} else {

			switch (GameCanvas.lastKey) {

				case -7:
					Game.playSound("menupress1");
					Game.setState(14);
					break;

				case -6:
				case -5:
				case 53:
					Game.playSound("menupress1");
					selectedIndex = this.btnSel;
					break;

				case -4:
				case 54:
					this.updateHelpText();
					this.btnSel = GameCanvas.wrapIncrement(this.btnSel, 3, true);
					this.marqueeX = 0;
					break;

				case -3:
				case 52:
					this.updateHelpText();
					this.btnSel = GameCanvas.wrapDecrement(this.btnSel, 3, true);
					this.marqueeX = 0;
					break;

				case -2:
				case 56:
					this.updateHelpText();
					this.btnSel = GameCanvas.wrapIncrement(this.btnSel, 3, true);
					this.marqueeX = 0;
					break;

				case -1:
				case 50:
					this.updateHelpText();
					this.btnSel = GameCanvas.wrapDecrement(this.btnSel, 3, true);
					this.marqueeX = 0;
					break;
			}
		}

		// Touch codes 28672 to 28674 select a button; tapping the selected button again starts it.
		if (GameCanvas.lastKey >= 28672 && GameCanvas.lastKey < 28675) {

			int prevSel = this.btnSel;
			this.btnSel = GameCanvas.lastKey - 28672;

			if (prevSel == this.btnSel) {
				Game.playSound("menupress1");
				selectedIndex = this.btnSel;
			} else {
				this.marqueeX = 0;
				this.updateHelpText();
				Game.playSound("menupress1");
			}
		}

		// Offline, tip 21 is shown. Online, button 0 runs mode 11, button 1 mode 13 and button 2
		// mode 12, each through the loading bar into state 6.
		switch (selectedIndex) {

			case 0:
				if (!app.onlineEnabled) {
					this.tipIndex = 21;
					app.tipVisible = true;
					app.openTip();
					return;
				}

				app.controller.mode = 11;
				Game.setState(20);

				this.stateAfterLoad = 6;
				break;

			case 1:
				if (!app.onlineEnabled) {
					this.tipIndex = 21;
					app.tipVisible = true;
					app.openTip();
					return;
				}

				app.controller.mode = 13;
				Game.setState(20);

				this.stateAfterLoad = 6;
				break;

			case 2:
				if (!app.onlineEnabled) {
					this.tipIndex = 21;
					app.tipVisible = true;
					app.openTip();
					return;
				}
				app.controller.mode = 12;
				Game.setState(20);

				this.stateAfterLoad = 6;
				break;
		}
	}

	/**
	 * Draws the result screen for the current mode and advances its animation with
	 * updateResultAnim. Labels come from notice strip 146, which is twelve rows tall with one row
	 * per label.
	 */
	public final void paintResult(Graphics g) {

		Image noticeImg = Res.main.get(146);

		drawPanel(g, 45, 5 + this.bannerOffset, 230, 50);

		int lineH = noticeImg.getHeight() / 12;
		GameCanvas.font.getHeight();

		if (this.bannerOffset == 0) {

			// Banner row by mode: 8 → 5, 9 → 4, 10 → 3, 11 → 6, 12 and 16 → 0, 13 → 1, 14 → 2.
			switch (app.controller.mode) {

				case 8:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, lineH * 5, noticeImg.getWidth(), lineH);
					break;

				case 9:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, lineH * 4, noticeImg.getWidth(), lineH);
					break;

				case 10:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, lineH * 3, noticeImg.getWidth(), lineH);
					break;

				case 11:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, lineH * 6, noticeImg.getWidth(), lineH);
					break;

				case 12:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, 0, noticeImg.getWidth(), lineH);
					break;

				case 13:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, lineH, noticeImg.getWidth(), lineH);
					break;

				case 14:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, lineH * 2, noticeImg.getWidth(), lineH);
					break;

				case 16:
					GameCanvas.drawClipped(noticeImg, 160 - noticeImg.getWidth() / 2, 30 - lineH / 2,
							0, 0, noticeImg.getWidth(), lineH);
					break;
			}
		}

		// Ribbons link the banner and panel once the panel has arrived.
		if (this.resultOffsetY == 0) {
			drawRibbon(g, 130, 55 + this.bannerOffset, 15, true);

			drawRibbon(g, 190, 55 + this.bannerOffset, 15, true);
		}

		int panelY = 70 + this.resultOffsetY;
		drawPanel(g, 45, panelY, 230, 170);

		int lineY = panelY + 10;

		Image actorImg = Res.main.get(52);

		switch (app.controller.mode) {

			case 8:
			case 9: {
				// Modes 8 and 9: image 52 bobs with bobY, followed by the time-left bar, the score
				// and the stars.
				g.drawImage(actorImg, 160, lineY + bobY, 17);

				int statusY = lineY + (actorImg.getHeight() + 5);

				GameCanvas.drawClipped(noticeImg, 35 + this.resultIconX, statusY,
						0, lineH * 10, noticeImg.getWidth(), lineH);

				// Values appear only once the labels have slid in.
				if (this.resultIconX == 0) {
					drawProgressBar(g, 35 + noticeImg.getWidth() + 15 + this.resultIconOffX,
							statusY + 3, this.bonusTimer, this.bonusTimer / 10 * this.comboLevel);
				}

				GameCanvas.drawClipped(noticeImg, 35 + this.resultIconX, statusY + 30,
						0, lineH * 8, noticeImg.getWidth(), lineH);

				// The clip's left edge starts resultScoreX pixels right of the digits' left edge
				// (drawNumber's x less all digits but the last) and shrinks by one digit width per
				// frame, so the score appears one digit at a time. For example, 1234 with 8 px
				// digits takes 4 frames.
				g.setClip(
						this.resultScoreX + 45 - 10 + 15 + noticeImg.getWidth() + numberWidth(this.currentScore, 0) / 2
								+ numberWidth(1, 0) - numberWidth(this.currentScore, 0) + numberWidth(1, 0),
						statusY + 30 + lineH / 2 + 2 - numberHeight(0) / 2, numberWidth(this.currentScore, 0), numberHeight(0)
				);

				if (this.resultIconX == 0) {
					drawNumber(g, this.currentScore,
							50 + noticeImg.getWidth() + numberWidth(this.currentScore, 0) / 2 + numberWidth(1, 0),
							statusY + 30 + lineH / 2 + 2 - numberHeight(0) / 2, 0);
				}

				g.setClip(0, 0, 320, 240);

				GameCanvas.drawClipped(noticeImg, 35 + this.resultIconX, statusY + 60,
						0, lineH * 9, noticeImg.getWidth(), lineH);

				// Only earned stars are drawn. Frame -1 draws nothing, frames 0 to 2 draw images
				// 105 to 107, and frames 3 and 4 draw third idx of images 130 and 131.
				for (int idx = 0; idx < this.rewardLevel; idx++) {
					int iconX = 50 + idx * 20 + noticeImg.getWidth();
					int type = this.rewardIcons[idx];
					int iconY = statusY + 60 + 6;

					Image icon = Res.main.get(type + 105);

					switch (type) {
						case 3:
							icon = Res.main.get(130);
							break;
						case 4:
							icon = Res.main.get(131);
							break;
					}

					if (type >= 0 && type < 3) {
						g.drawImage(icon, iconX, iconY, 17);
					}
					if (type >= 3) {
						GameCanvas.drawClipped(icon, iconX, iconY,
								idx * icon.getWidth() / 3, 0,
								icon.getWidth() / 3, icon.getHeight());
					}
				}

				// resultPanel carries the result sprite that slides in during reward phase 2.
				this.resultPanel.paint();
				this.updateResultAnim();
				break;
			}

			// Mode 10 shows the time bar and the score, with no stars.
			case 10: {
				g.drawImage(actorImg, 160 + this.resultIconX, lineY, 17);

				int y2 = lineY + (actorImg.getHeight() + 5);

				GameCanvas.drawClipped(noticeImg, 35, y2 + 30,
						0, lineH * 10, noticeImg.getWidth(), lineH);

				if (this.resultIconX == 0) {
					drawProgressBar(g, 35 + noticeImg.getWidth() + 15 + this.resultIconOffX,
							y2 + 30 + 3, this.bonusTimer, this.bonusTimer / 10 * this.comboLevel);
				}

				GameCanvas.drawClipped(noticeImg, 35 + this.resultIconX, y2 + 60,
						0, lineH * 8, noticeImg.getWidth(), lineH);

				g.setClip(
						this.resultScoreX + 45 - 10 + 15 + noticeImg.getWidth()
								+ numberWidth(this.currentScore, 0) / 2
								+ numberWidth(1, 0) - numberWidth(this.currentScore, 0) + numberWidth(1, 0),
						y2 + 60 + lineH / 2 + 2 - numberHeight(0) / 2,
						numberWidth(this.currentScore, 0),
						numberHeight(0)
				);

				if (this.resultIconX == 0) {
					drawNumber(g, this.currentScore,
							50 + noticeImg.getWidth()
									+ numberWidth(this.currentScore, 0) / 2 + numberWidth(1, 0),
							y2 + 60 + lineH / 2 + 2 - numberHeight(0) / 2, 0);
				}

				g.setClip(0, 0, 320, 240);

				this.updateResultAnim();
				break;
			}

			// Modes 11 to 13 show time, level and score, plus the coin counter. Mode 11 takes its
			// clock and level from miniGame.
			case 11:
			case 12:
			case 13: {

				GameCanvas.drawClipped(noticeImg, 35, lineY + 3,
						0, lineH * 10, noticeImg.getWidth(), lineH);

				long start = app.controller.stage.startTime;
				long end = app.controller.stage.lastTime;

				if (app.controller.mode == 11) {
					start = app.controller.miniGame.startTime;
					end = app.controller.miniGame.endTime;
				}

				if (this.resultIconX == 0) {
					// scoreParts always takes the stage clock, which the tip 13 upload uses.
					this.scoreParts = Game.formatTime(app.controller.stage.lastTime,
							app.controller.stage.startTime);
					drawTime(
							g,
							Game.formatTime(end, start)[0],
							Game.formatTime(end, start)[1],
							Game.formatTime(end, start)[2],
							35 + noticeImg.getWidth() + 15 - 20 + this.resultIconOffX,
							lineY + 8
					);
				}

				GameCanvas.drawClipped(noticeImg, 35 + this.resultIconX, lineY + 60,
						0, lineH * 8, noticeImg.getWidth(), lineH);

				// Score and level share one column, with their last digit at the notice width + 42
				// + half the score width.
				int scoreX = numberWidth(this.currentScore, 0) / 2;

				g.setClip(
						this.resultScoreX + 20 + noticeImg.getWidth() + 8 + scoreX + 14
								- numberWidth(this.currentScore, 0) + numberWidth(1, 0),
						lineY + 60 + 5,
						numberWidth(this.currentScore, 0),
						numberHeight(0)
				);

				if (this.resultIconX == 0) {
					drawNumber(g, this.currentScore,
							20 + noticeImg.getWidth() + 8 + scoreX + 14,
							lineY + 60 + 5, 0);
				}

				g.setClip(0, 0, 320, 240);

				GameCanvas.drawClipped(noticeImg, 35 + this.resultIconX, lineY + 30,
						0, lineH * 7, noticeImg.getWidth(), lineH);

				int levelVal;

				if (app.controller.mode == 11) {
					levelVal = app.controller.miniGame.level + 1;
				} else {
					levelVal = app.controller.stage.round + 1;
				}

				if (this.resultIconX == 0) {
					drawNumber(g, levelVal,
							20 + noticeImg.getWidth() + 8 + scoreX + 14,
							lineY + 30 + 5, 0);
				}

				if (this.resultIconX == 0) {
					drawTimerBar(g, this.bonusCount, 0, true);
				}

				this.resultPanel.paint();
				this.updateResultAnim();
				break;
			}

			// Mode 14 shows time, a score shifted 10 px further left, and the best combo.
			case 14: {
				Res.main.get(52);

				GameCanvas.drawClipped(noticeImg, 35, lineY,
						0, lineH * 10, noticeImg.getWidth(), lineH);

				if (this.resultIconX == 0) {
					this.scoreParts = Game.formatTime(app.controller.stage.lastTime,
							app.controller.stage.startTime);
					drawTime(
							g,
							Game.formatTime(app.controller.stage.lastTime, app.controller.stage.startTime)[0],
							Game.formatTime(app.controller.stage.lastTime, app.controller.stage.startTime)[1],
							Game.formatTime(app.controller.stage.lastTime, app.controller.stage.startTime)[2],
							35 + noticeImg.getWidth() + 15 - 20 + this.resultIconOffX,
							lineY + 7
					);
				}

				GameCanvas.drawClipped(noticeImg, 35 + this.resultIconX, lineY + 60,
						0, lineH * 8, noticeImg.getWidth(), lineH);

				g.setClip(this.resultScoreX + 45 - 10 + 15 + noticeImg.getWidth()
								+ numberWidth(this.currentScore, 0) / 2 + numberWidth(1, 0) - 10
								- numberWidth(this.currentScore, 0) + numberWidth(1, 0),
						lineY + 60 + lineH / 2 + 2 - numberHeight(0) / 2, numberWidth(this.currentScore, 0), numberHeight(0)
				);

				if (this.resultIconX == 0) {
					drawNumber(g, this.currentScore,
							50 + noticeImg.getWidth() + numberWidth(this.currentScore, 0) / 2
									+ numberWidth(1, 0) - 10,
							lineY + 60 + lineH / 2 - numberHeight(0) / 2 + 2, 0);
				}

				g.setClip(0, 0, 320, 240);

				GameCanvas.drawClipped(noticeImg, 50 + this.resultIconX, lineY + 120,
						0, lineH * 11, noticeImg.getWidth(), lineH);

				drawNumber(g, app.controller.stage.maxCombo,
						50 + noticeImg.getWidth() + numberWidth(1, 0) + 15,
						lineY + 120 + lineH / 2 - numberHeight(0) / 2 + 2, 0);

				this.updateResultAnim();
				break;
			}
		}

		// Mode 10 draws both soft keys with level 3; the other modes draw only the left one.
		if (app.controller.mode == 10) {
			drawLeftSoftKey(g, 3);
			drawRightSoftKey(g, 3);
			return;
		}

		drawLeftSoftKey(g, 1);
	}

	/**
	 * Draws three two-digit fields separated by image 44. drawNumber anchors the last digit, so
	 * values under 10 get a leading '0' at the field start and their digit one width further on;
	 * with 8 px digits, 5 minutes fills startX to startX + 16. Two-digit values instead put their
	 * units digit at the field start.
	 */
	private void drawTime(Graphics g, int minutes, int seconds, int milliseconds, int startX, int startY) {

		int zeroPad = 0;

		Image sepImg = Res.main.get(44);

		if (minutes < 10) {
			drawNumber(g, 0, startX, startY, 0);
			zeroPad = numberWidth(0, 0);
		}

		drawNumber(g, minutes, startX + zeroPad, startY, 0);

		// The separator is centred 1 px right of the two-digit minutes field.
		g.drawImage(sepImg, startX + numberWidth(10, 0) + 1, startY + sepImg.getHeight() / 2, 3);

		if (seconds < 10) {
			drawNumber(g, 0, startX + numberWidth(10, 0) + sepImg.getWidth(), startY, 0);
			numberWidth(0, 0);
		}

		int digitW = numberWidth(0, 0);
		drawNumber(g, seconds, startX + numberWidth(10, 0) + digitW + sepImg.getWidth(), startY, 0);

		g.drawImage(sepImg, startX + (numberWidth(10, 0) << 1) + sepImg.getWidth() + 1, startY + sepImg.getHeight() / 2, 3);

		if (milliseconds < 10) {
			drawNumber(g, 0, startX + (numberWidth(10, 0) << 1) + (sepImg.getWidth() << 1), startY, 0);
		}

		int finalW = numberWidth(0, 0);
		drawNumber(g, milliseconds, startX + (numberWidth(10, 0) << 1) + (sepImg.getWidth() << 1) + finalW, startY, 0);
	}

	/**
	 * Computes the star thresholds, the time-left band and the starting score for the result
	 * screen. resetResultAnim needs the currentScore set here, so it must run afterwards.
	 */
	public final void prepareResult() {
		this.bonusCount = 0;
		this.canLeave = false;

		// Star thresholds use the pair count b: one star at 10b, two at 10b + (b-1)^2 / 2, three
		// at 10b + (b-1)^2. A 10x10 board gives b = 50 and thresholds of 500, 1700 and 2901.
		if (app.controller.mode != 11) {
			if (app.controller.mode == 9) {
				// In mode 9 boardHalf is not rebuilt from the board: it holds the tile count that
				// the stage's pattern stored when it loaded, halved here into its pair count.
				boardHalf /= 2;
			} else {
				boardHalf = app.controller.stage.rows * app.controller.stage.cols / 2;
			}

			this.rewardScore = boardHalf * this.rewardMax;

			this.rewardLevel = 0;
			if (app.controller.stage.score >= this.rewardScore) {
				this.rewardLevel = 1;
			}
			if (app.controller.stage.score >= this.rewardScore + (boardHalf - 1)
					* (boardHalf - 1) / 2) {
				this.rewardLevel = 2;
			}
			if (app.controller.stage.score >= this.rewardScore + (boardHalf - 1)
					* (boardHalf - 1)) {
				this.rewardLevel = 3;
			}
			// All star slots start hidden.
			this.rewardIcons = null;
			this.rewardIcons = new int[3];
			for (int i = 0; i < 3; i++) {
				this.rewardIcons[i] = -1;
			}

		} else {
			boardHalf = 0;
		}

		this.rewardStage = 0;
		if (this.resultPanel == null) {
			this.resultPanel = new AnimScene(app);
		}

		this.resultPanel.visible = true;

		this.resultPanel.state = 6;

		// The result sprite waits just off the right edge, at y = 220.
		this.resultPanel.x = 320 + app.controller.resultActor.width / 2;

		this.rewardY = 240;
		this.rewardY -= 20;
		this.resultPanel.y = this.rewardY;
		// Timed modes stop the clock and find which tenth of the limit was left. timeLimit 300
		// gives bands of 30, so timeLeft 95 falls in band 3. If no band matches, comboLevel keeps
		// its previous value.
		switch (app.controller.mode) {
			case 8:
			case 9:
			case 10:
			case 14:
			case 15:
				app.controller.stage.lastTime = System.currentTimeMillis();

				this.rewardGiven = false;

				this.comboBase = app.controller.stage.timeLimit / 10;
				System.out.println(new StringBuffer().append(this.comboBase).append("=times1").toString());

				for (int i2 = 0; i2 < 11; i2++) {
					if (app.controller.stage.timeLeft >= this.comboBase
							* i2
							&& app.controller.stage.timeLeft < this.comboBase
							* (i2 + 1)) {

						this.comboLevel = i2;
					}
				}

				this.currentScore = app.controller.stage.score;
				break;
			// Modes 11 to 13 hide the coin counter behind the popup at (150, 210).
			case 11:
			case 12:
			case 13:
				this.bonusHit = 0;

				if (app.controller.stage.fxPopup == null) {
					app.controller.stage.fxPopup =
							new Popup(app);
				}

				app.controller.stage.fxPopup.setType(14);
				app.controller.stage.fxPopup.setPosition(150, 210);
				app.controller.stage.fxPopup.loop = true;

				if (app.controller.miniGame == null) {
					app.controller.miniGame = new MiniGame(app);
				}

				// Modes 12 and 13 use whatever comboBase the last timed result left, because this
				// branch does not set it.
				if (app.controller.mode != 11) {
					System.out.println(new StringBuffer().append("剩余=").append(app.controller.stage.timeLeft).toString());

					for (int i2 = 0; i2 < 10; i2++) {
						if (app.controller.stage.timeLeft >= this.comboBase
								* i2
								&& app.controller.stage.timeLeft < this.comboBase
								* (i2 + 1)) {

							this.comboLevel = i2;
						}
					}

					System.out.println(new StringBuffer().append("剩余11=").append(this.comboLevel).toString());

					this.currentScore = app.controller.stage.score;
				}

				// Mode 11 takes the mini game's score and pays no time bonus.
				if (app.controller.mode == 11) {
					this.currentScore = app.controller.miniGame.score;
					this.comboLevel = 0;
					return;
				}
				break;
		}
	}

	/**
	 * Moves every result piece off screen: the banner and labels to the left, the panel and bob
	 * above, the values to the right, and the score fully clipped. currentScore must already be
	 * set.
	 */
	public final void resetResultAnim() {
		this.bannerOffset = -320;
		this.resultOffsetY = -240;
		this.resultIconX = -320;
		this.resultScoreX = numberWidth(this.currentScore, 0);
		this.resultIconOffX = 320;
		this.resultBlink = 0;
		this.animState = 0;
		this.bobY = -240;
		this.bobTick = 0;
	}

	/**
	 * Runs one step of the result sequence per call. resultBlink moves on only when its piece
	 * reaches 0.
	 */
	private void updateResultAnim() {

		switch (this.animState) {

			case 0:
				switch (this.resultBlink) {

					// The banner drops 64 px per frame.
					case 0:
						if (this.bannerOffset < 0) {
							this.bannerOffset += 320
									/ this.slideSpeed;
							return;
						}
						this.bannerOffset = 0;
						this.resultBlink = 1;
						return;

					// The panel drops 240 / 10 = 24 px per frame, and the image bob follows it.
					case 1:
						if (this.resultOffsetY < 0) {
							this.resultOffsetY += 240
									/ (this.slideSpeed + 5);
							this.bobY = this.resultOffsetY;
							return;
						}
						this.resultOffsetY = 0;
						this.resultBlink = 2;
						return;

					// The labels slide in from the left while the image bob swings, reversing
					// every third frame.
					case 2:
						if (this.resultIconX < 0) {
							this.resultIconX += 320
									/ this.slideSpeed;
							this.bobTick++;
							if (this.bobTick / 3 == 1) {
								this.bobDir = -this.bobDir;
								this.bobTick = 0;
							}

							this.bobY += bobDir;
							return;
						}
						this.resultIconX = 0;
						this.resultBlink++;
						return;

					// The values slide in from the right; bobY is then reset to 0.
					case 3:
						if (this.resultIconOffX > 0) {
							this.resultIconOffX -= 320 / this.slideSpeed;
							if (this.bobTick / 3 == 1) {
								this.bobDir = -this.bobDir;
								this.bobTick = 0;
							}
							this.bobY += bobDir;
							return;
						}
						this.bobY = 0;
						this.resultIconOffX = 0;
						this.resultBlink++;
						return;
					// The score is revealed one digit per frame; see the clip in paintResult.
					case 4:
						if (this.resultScoreX > 0) {
							this.resultScoreX -= numberWidth(0, 0);
							return;
						}
						this.resultScoreX = 0;
						this.resultBlink++;
						return;
					case 5:
						// Stars fill one at a time, each counting its frame up to 4, and phase 2
						// starts when the last earned star is full. With no stars earned, all
						// three still run, unseen.
						if (this.rewardStage == 1) {
							if (this.rewardIcons[0] < 4) {
								this.rewardIcons[0]++;
							} else {
								if (this.rewardLevel == 1) {
									this.rewardStage = 2;
								}

								if (this.rewardIcons[1] < 4) {
									this.rewardIcons[1]++;
								} else {
									if (this.rewardLevel == 2) {
										this.rewardStage = 2;
									}
									if (this.rewardIcons[2] < 4) {
										this.rewardIcons[2]++;
									} else {
										this.rewardStage = 2;
									}
								}
							}
						}

						if (this.rewardStage == 2) {
							// The result sprite moves in 30 px per frame from just off the right
							// edge until it reaches x = 160. resultActor state 5 is set exactly once,
							// guarded by rewardGiven.
							this.rewardX = this.bonusOffsetX + 320 + app.controller.resultActor.width / 2;

							if (this.rewardX > 160) {
								this.bonusOffsetX -= 30;
							} else {
								this.rewardX = 160;
								if (!this.rewardGiven) {
									this.rewardGiven = true;
									this.canLeave = true;

									app.controller.resultActor.state = 5;
								}
							}

							// resultPanel follows the sprite only on a new best for the cursor's
							// stage.
							if (this.rewardLevel > this.stageStars[this.pageCol + this.rows
									* this.cols * this.pageRow]) {
								this.resultPanel.x = this.rewardX;
							}
						}

						// Mode 14 can be left straight away.
						if (app.controller.mode == 14) {
							this.canLeave = true;
						}

						switch (app.controller.mode) {
							case 8:
							case 9:
							case 10:
							case 15:

								// Each frame pays one band: comboLevel drops by 1 and the score
								// gains 100, so three bands raise 1700 to 2000 over three frames.
								// Stars are rechecked against stage.score, which the bonus does
								// not change, with (b-1)^2 / 3 as the two-star step. Once the
								// bands run out, the stars start.
								if (this.comboLevel > 0) {
									this.comboLevel--;
									this.currentScore += 100;
									this.rewardLevel = 0;

									if (app.controller.stage.score >= this.rewardScore) {
										this.rewardLevel = 1;
									}
									if (app.controller.stage.score >= this.rewardScore + (boardHalf - 1)
											* (boardHalf - 1)
											/ 3) {
										this.rewardLevel = 2;
									}
									if (app.controller.stage.score >= this.rewardScore + (boardHalf - 1)
											* (boardHalf - 1)) {
										this.rewardLevel = 3;
										return;
									}
									break;
								}
								this.rewardStage = 1;
								break;
							case 11:
							case 12:
							case 13:
							case 14:

								// Coins are counted only after the labels have arrived and while
								// bonusHit is nonzero.
								if (this.resultIconX == 0 && this.bonusHit != 0) {
									if (app.controller.mode != 14) {

										int coinsDue = 0;
										// Modes 12 and 13 add one coin every second frame, up to
										// score / 1000, so scores under 1000 give none. A score of
										// 3500 gives 3 coins over 6 frames, and the counter shakes
										// meanwhile.
										if (app.controller.mode != 11 && app.controller.mode != 14) {

											this.rewardCount++;
											if (this.rewardCount == 2) {
												this.rewardCount = 0;

												coinsDue = app.controller.stage.score / 1000;
												if (this.bonusCount < coinsDue && app.controller.stage.score >= 1000) {
													this.bonusCount++;
												} else {
													this.canLeave = true;
												}
											}

											this.rowShake += this.shakeDir;
											if (this.shakeDir > 0) {
												this.shakeDir = -2;
											} else {
												this.shakeDir = 2;
											}

											if (this.bonusCount >= coinsDue) {
												this.rowShake = 0;
												break;
											}
										} else {
											// Mode 11 counts against miniGame.score for as long as
											// bonusCount * 1000 is below it, so 3500 gives 4
											// coins.
											this.rewardCount++;
											if (this.rewardCount == 2) {
												this.rewardCount = 0;

												if (this.bonusCount * 1000 < app.controller.miniGame.score && app.controller.miniGame.score >= 1000) {
													this.bonusCount++;
												} else {
													this.canLeave = true;
												}
											}

											this.rowShake += this.shakeDir;
											if (this.shakeDir > 0) {
												this.shakeDir = -2;
											} else {
												this.shakeDir = 2;
											}

											if (this.bonusCount * 1000 >= app.controller.miniGame.score) {
												this.rowShake = 0;
											}
										}
										return;
									}
									// Mode 14 allows leaving after two frames.
									this.rewardCount++;
									if (this.rewardCount == 2) {
										this.rewardCount = 0;
										this.canLeave = true;
										return;
									}
								}
								break;
						}
						break;
				}
				break;
		}
	}

	/**
	 * Draws image 42, frame 10 of digit strip 124 at x = 160, and then value, shaking by rowShake.
	 * While bonusHit is 0, only the fxPopup is drawn. alignRight fixes y near the bottom of the
	 * screen; otherwise y comes from the caller.
	 */
	private void drawTimerBar(Graphics g, int value, int y, boolean alignRight) {

		if (this.bonusHit == 0) {
			app.controller.stage.fxPopup.paint();
			return;
		}

		if (alignRight) {
			y = 210;
		}

		Image barImg = Res.main.get(42);
		g.drawImage(barImg, 160 - Res.main.last.getWidth() - 5, y, 3);

		Image numBase = Res.main.get(124);

		if (alignRight) {
			y = 200 + barImg.getHeight() / 2 - numBase.getHeight() / 2;
		}

		GameCanvas.drawClipped(
				numBase,
				160 - numBase.getWidth() / 11 / 2,
				y,
				numBase.getWidth() / 11 * 10,
				0,
				numBase.getWidth() / 11,
				numBase.getHeight()
		);

		drawNumber(g, value, 160 + numBase.getWidth() / 11 / 2 + 5, y + rowShake, 0);
	}

	/**
	 * Confirm leaves the result screen once that is allowed; -7 in mode 10 goes to state 19.
	 */
	public final void handleResultKey() {

		switch (GameCanvas.lastKey) {

			case -7:
				System.out.println(new StringBuffer().append(app.controller.dialogOpen).append("=++++++++++++++++++++++++++++++").toString());
				switch (app.controller.mode) {
					case 10:
						Game.setState(19);
						break;
				}
				break;

			case -6:
			case -5:
			case 53:
				// Before the tally ends, the first confirm only allows leaving.
				if (!this.canLeave) {
					this.canLeave = true;
					return;
				}

				switch (app.controller.mode) {

					case 8:
					case 9:
						// Stars are saved only when they beat the stage's best.
						if (this.rewardLevel > this.stageStars[this.pageCol + this.cols
								* this.rows * this.pageRow]) {
							this.stageStars[this.pageCol + this.cols
									* this.rows * this.pageRow] = this.rewardLevel;
							app.controller.saveProgress();
						}
						Game.setState(16);

						System.out.println(new StringBuffer().append(app.controller.dialogOpen).append("=****************************").toString());
						break;

					case 10:
						Game.setState(20);

						this.stateAfterLoad = 6;
						break;

					case 11:
					case 12:
					case 13:
						app.controller.saveProgress();

						// Coins are added to the item stock, capped at 99.
						this.itemCount += this.bonusCount;
						if (this.itemCount > 99) {
							this.itemCount = 99;
						}
						app.controller.saveItems();

						Game.setState(13);
						break;

					// Mode 14 shows tip 13 through controller state 29.
					case 14:
						this.tipIndex = 13;
						app.controller.setState(29);
						break;
				}
				break;
		}
	}

	/**
	 * Draws a bar filled to fillWidth px by stamping image 62 once per pixel column, inside a clip
	 * one pixel narrower than width. It then tiles image 61 over it and caps both ends with image
	 * 60, the right cap mirrored. bonusTimer 60 with 4 bands left fills 24 px.
	 */
	private static void drawProgressBar(Graphics g, int x, int y, int width, int fillWidth) {
		Image img1 = Res.main.get(60);

		Image img2 = Res.main.get(61);

		Image img3 = Res.main.get(62);

		img3.getWidth();

		g.setClip(x, y, width - 1, img2.getHeight());

		for (int i = 0; i < fillWidth; i++) {
			g.drawImage(img3, x + i, y + img1.getHeight() / 2 - img3.getHeight() / 2, 20);
		}

		g.setClip(0, 0, 320, 240);
		int repeatX = (width - (img1.getWidth() << 1)) / img2.getWidth();

		g.setClip(x, y, width, img2.getHeight());
		for (int i = 0; i < repeatX + 1; i++) {
			g.drawImage(img2, x + img1.getWidth() + i * img2.getWidth(), y, 20);
		}

		g.setClip(0, 0, 320, 240);
		g.drawImage(img1, x, y, 20);

		GameCanvas.drawMirrored(img1, x + width, y, 24);
	}

	/**
	 * Stacks 15 / h + 1 copies of image 122 downward from (x, y). height and flag are not read, so
	 * the 15 px run is fixed.
	 */
	private static void drawRibbon(Graphics g, int x, int y, int height, boolean flag) {
		Image ribbonImg = Res.main.get(122);
		int segments = 15 / ribbonImg.getHeight();

		for (int i = 0; i < segments + 1; i++) {
			g.drawImage(Res.main.last, x, y + i * ribbonImg.getHeight(), 17);
		}
	}

	/**
	 * Draws the bottom-left soft key: image 1 and its mirror side by side, then a label centred on
	 * the seam between them. level 0 to 2 picks a third of image 78; level 3 shows image 26 and
	 * level 4 image 39.
	 */
	public static void drawLeftSoftKey(Graphics g, int level) {
		Res.main.get(1);
		int iconW = Res.main.last.getWidth();
		int iconH = Res.main.last.getHeight();

		g.drawImage(Res.main.last, 0, 240, 36);

		GameCanvas.drawMirrored(Res.main.last, iconW + 0, 240, 36);

		Res.main.get(78);
		int iconSubW = Res.main.last.getWidth() / 3;

		if (level < 3) {

			int labelX = iconW - iconSubW / 2;
			int labelY = 240 - iconH / 2;
			labelY -= Res.main.last.getHeight() / 2;

			GameCanvas.drawClipped(Res.main.last, labelX, labelY, iconSubW * level, 0,
					iconSubW, Res.main.last.getHeight());

		} else if (level == 3) {
			Res.main.get(26);
			g.drawImage(Res.main.last, iconW, 240 - iconH / 2, 3);
		} else if (level == 4) {
			Res.main.get(39);
			g.drawImage(Res.main.last, iconW, 240 - iconH / 2, 3);
		}
	}

	/**
	 * Bottom-right counterpart of drawLeftSoftKey. Level 2 is drawn as level 3 (image 35), and
	 * nothing is drawn while the daily prize is on screen.
	 */
	public final void drawRightSoftKey(Graphics g, int level) {

		if (rewardOverlay && this.overlayMode == 1) {
			return;
		}

		Res.main.get(1);
		int iconW = Res.main.last.getWidth();
		int iconH = Res.main.last.getHeight();

		g.drawImage(Res.main.last, 320 - iconW, 240, 40);

		GameCanvas.drawMirrored(Res.main.last, 320, 240, 40);

		int clampLevel = level;
		if (level == 2) {
			clampLevel = 3;
		}
		if (clampLevel < 3) {
			Res.main.get(78);
			int subW = Res.main.last.getWidth() / 3;

			GameCanvas.drawClipped(Res.main.last, 320 - iconW - subW / 2, 240 - iconH / 2 - Res.main.last.getHeight() / 2,
					subW * clampLevel, 0, subW, Res.main.last.getHeight());
		} else if (clampLevel == 3) {
			Res.main.get(35);
			g.drawImage(Res.main.last, 320 - iconW, 240 - iconH / 2, 3);
		}
	}

	/**
	 * Draws the help text from listTop onward with a pager. Rows are counted as 18 px but drawn 20
	 * px apart: a 170 px box gives (170 - 36) / 18 = 7 rows.
	 */
	public final void paintHelp(Graphics g) {
		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 7, slideStep);

		int boxHeight = 220 - (slideStep << 1);
		int boxY = slideStep << 1;
		int boxWidth = 302;

		drawFrame(g, 9, boxY, boxWidth, boxHeight);

		this.listIndent = 14;
		this.listY = boxY + 7 + this.listScrollStep;

		int lineY = this.listY;

		this.listLength = app.tipText.lineCount;
		this.visibleRows = (boxHeight - 36) / 18;

		for (int i = this.listTop; i < this.listTop + this.visibleRows; i++) {
			g.setColor(0);
			g.drawString(app.tipText.getLine(i), 14, lineY, 20);
			lineY += 20;
		}

		drawPagerBar(g, boxY + boxHeight, this.listTop / this.visibleRows,
				this.listLength % this.visibleRows == 0 ? this.listLength / this.visibleRows : this.listLength / this.visibleRows + 1,
				false, true, 1);

		drawRightSoftKey(g, 2);

		if (this.scrollDir > 0) {
			this.scrollDir = 0;
		}
	}

	public final void handleHelpKey() {

		switch (GameCanvas.currentKey) {

			case 50:
			case -1:
				this.scrollDir = 1;
				break;

			case -2:
			case 56:
				this.scrollDir = 2;
				break;
		}

		switch (GameCanvas.lastKey) {

			case -6:
			case -5:
			case 53:
				break;

			case -7:
				Game.playSound("menupress1");
				if (Game.state == 6) {
					app.controller.setState(28);
					return;
				}

				Game.setState(2);
				break;

			case -4:
			case 54:
				this.pendingDown = true;
				if (this.listTop + this.visibleRows < this.listLength) {
					this.listTop += this.visibleRows;
				}
				break;

			case -3:
			case 52:
				this.pendingUp = true;
				this.listScrollStep = 2;
				if (this.listTop > 0) {
					this.listTop -= this.visibleRows;
				}
				break;

			default:
				break;
		}
	}

	public final void paintAbout(Graphics g) {
		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 8, slideStep);

		int boxHeight = 220 - (slideStep << 1) - 2;
		int boxY = slideStep << 1;
		int boxWidth = 302;
		drawFrame(g, 9, boxY, boxWidth, boxHeight);

		this.listIndent = 14;
		this.listY = boxY + 7 + this.listScrollStep;

		int lineY = this.listY;
		this.listLength = app.tipText.lineCount;
		this.visibleRows = (boxHeight - 18) / 18;

		for (int i = this.listTop; i < this.listTop + this.visibleRows; i++) {
			g.setColor(0);
			g.drawString(app.tipText.getLine(i), this.listIndent, lineY, 20);
			lineY += 20;
		}

		drawPagerBar(g, boxY + boxHeight, this.listTop / this.visibleRows,
				this.listLength % this.visibleRows == 0 ? this.listLength / this.visibleRows : this.listLength / this.visibleRows + 1,
				false, true, 1);

		drawRightSoftKey(g, 2);

		if (this.scrollDir > 0) {
			this.scrollDir = 0;
		}
	}

	public final void handleAboutKey() {
		switch (GameCanvas.currentKey) {

			case 50:
			case -1:
				scrollDir = 1;
				break;

			case -2:
			case 56:
				scrollDir = 2;
				break;
		}

		switch (GameCanvas.lastKey) {

			case -6:
			case -5:
			case 53:
				break;

			case -7:
				Game.playSound("menupress1");

				Game.setState(2);
				break;

			case -4:
			case 54:
				pendingDown = true;

				if (listTop + visibleRows < listLength) {
					listTop += visibleRows;
				}
				break;

			case -3:
			case 52:
				pendingUp = true;

				if (this.listTop <= 0) {
					this.listTop = 0;
				} else {
					this.listTop -= this.visibleRows;
				}
				break;
		}
	}

	public final void clearDialog() {
		app.controller.dialogOpen = false;
		this.tipIndex = -1;
	}

	public final void paintSoundSettings(Graphics g) {

		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 9, slideStep);

		int boxHeight = 220 - (slideStep << 1);
		int boxY = slideStep << 1;
		int boxWidth = 302;

		drawFrame(g, 9, boxY, boxWidth, boxHeight);

		int lineY = boxY + 10;

		Image line1 = Res.main.get(144);

		g.drawImage(line1, 160, lineY, 17);

		lineY += line1.getHeight() + 5;

		if (this.subSel == 0) {
			drawSlideBox(g, 9, lineY, 302, 30, true);
		}

		lineY += 10;

		// volumeLevel runs 0 to 4, shown as up to four marks. Volume is
		// level*volumeStep, so 0 to 120 in steps of 30. Marks past the third reuse frame 0.
		for (int i = 1; i < 5; i++) {
			Res.main.get(107);

			g.drawImage(Res.main.last,
					120 + (i - 1) * 20,
					lineY,
					20);
			if (i <= this.volumeLevel) {
				Res.main.get(131);
				int spriteIndex = i - 1;

				if (i > 3) {
					spriteIndex = 0;
				}

				GameCanvas.drawClipped(
						Res.main.last,
						120 + (i - 1) * 20,
						lineY,
						spriteIndex * Res.main.last.getWidth() / 3,
						0,
						Res.main.last.getWidth() / 3,
						Res.main.last.getHeight());
			}
		}

		lineY += line1.getHeight() + 10;

		g.drawImage(Res.main.get(145), 160, lineY, 17);

		lineY += line1.getHeight() + 5;

		if (this.subSel == 1) {
			drawSlideBox(g, 9, lineY, 302, 60, true);
		}

		lineY += 10;

		Image baseIcon = Res.misc.get(17);
		Res.main.get(98);

		for (int i = 0; i < 4; i++) {

			int xPos = 64 + i * 64;

			g.drawImage(baseIcon, xPos, lineY, 17);

			g.drawImage(Res.main.get(i + 98),
					xPos, lineY + baseIcon.getHeight() / 2, 3);

			Res.main.get(53);

			g.drawImage(Res.main.last,
					64 + 64 * this.skinSel + baseIcon.getWidth() / 2,
					lineY + baseIcon.getHeight() / 2,
					17);
		}

		drawLeftSoftKey(g, 1);

		if (GameCanvas.lastKey >= 32768 && GameCanvas.lastKey < 32772) {
			this.skinSel = GameCanvas.lastKey - 32768;
		}

		if (this.scrollDir != 0) {
			this.scrollDir = 0;
		}
	}

	public final void handleSoundSettingsKey() {

		switch (GameCanvas.lastKey) {

			case -6:
			case -5:
			case 53:
				Game.playSound("menupress1");

				if (this.confirmExit) {
					this.confirmExit = false;

					if (app.controller.mode != 11) {
						app.controller.stage.loadImages();
					}

					GameCanvas.volume = this.volumeLevel * volumeStep;
					Game.applyVolume();

					System.out.println(new StringBuffer().append(this.tipIndex).append("=").append(app.controller.dialogOpen).toString());

					app.controller.setState(28);
				} else {
					GameCanvas.volume = this.volumeLevel * volumeStep;

					Game.applyVolume();
					Game.setState(2);
				}

				app.controller.saveSettings();
				break;

			case -4:
			case 54:
				if (this.subSel == 0) {
					this.scrollDir = 2;
					this.volumeLevel = GameCanvas.wrapIncrement(
							this.volumeLevel, 5, false);
					GameCanvas.volume = this.volumeLevel * volumeStep;
					Game.applyVolume();

					if (this.volumeLevel != 0) {
						app.playTestSound();
						return;
					}
					break;
				}
				this.skinSel = GameCanvas.wrapIncrement(this.skinSel,
						4, true);
				return;

			case -3:
			case 52:
				if (this.subSel == 0) {
					this.scrollDir = 1;

					this.volumeLevel = GameCanvas.wrapDecrement(this.volumeLevel, 5, false);

					GameCanvas.volume = this.volumeLevel * volumeStep;

					if (this.volumeLevel == 0) {
						GameCanvas.volume = 0;
					}

					Game.applyVolume();

					if (this.volumeLevel != 0) {
						app.playTestSound();
						return;
					}
					break;
				}
				this.skinSel = GameCanvas.wrapDecrement(
						this.skinSel, 4, true);
				return;

			case -2:
			case 56:
				this.subSel = GameCanvas.wrapIncrement(this.subSel, 2, false);
				return;

			case -1:
			case 50:
				this.subSel = GameCanvas.wrapDecrement(this.subSel, 2, false);
				return;
		}
	}

	public final void paintPauseMenu(Graphics g) {
		int rowH;
		Image panel;
		int startY;

		if (app.onlineEnabled) {

			Game.fillAlpha(0, 0, 320, 240, 0, 100);

			panel = Res.main.get(40);
			rowH = panel.getHeight() / this.rowDivisor;

			startY = 110 - 30 * this.gameMenuVisible / 2;

			startY -= 10;
			startY += 10;

			drawSlideBox(g, 5,
					startY + 2 + 30
							* this.gameMenuSel, 310, 27, true);

			Res.main.get(53);
			GameCanvas.drawMirrored(Res.main.last, 160 - panel.getWidth() / 2 - 5,
					startY + 30 * this.gameMenuSel + panel.getHeight() / 6, 10);

			for (int idx = this.menuTop; idx < this.gameMenuVisible + this.menuTop; idx++) {

				Image rowImg;
				if (idx == this.gameMenuSel + this.menuTop) {
					rowImg = Res.main.get(41);
				} else {
					rowImg = Res.main.get(40);
				}

				if (idx == 2 && this.app.infiniteItems) {
					rowImg = Res.main.getFaded(40, (byte) 100);
				}

				if (idx == 3 && this.app.freeTickets) {
					rowImg = Res.main.getFaded(40, (byte) 100);
				}

				int row = idx;

				if (idx == this.gameMenuMax - 1) {
					Res.main.get(73);
					GameCanvas.drawClipped(Res.main.last, 160 - Res.main.last.getWidth() / 2, startY + 5 + 30 * (idx - this.menuTop),
							0, 4 * Res.main.last.getHeight() / 10,
							Res.main.last.getWidth(), Res.main.last.getHeight() / 10);
				} else {
					GameCanvas.drawClipped(rowImg, 160 - rowImg.getWidth() / 2, startY + 5 + 30 * (idx - this.menuTop),
							0, row * rowH, rowImg.getWidth(), rowH);
				}
			}

			int lastRow = this.gameMenuMax - 1;

			drawDualButtons(g, 160, startY + 5 - 20, 30 * this.gameMenuVisible + 20, this.menuSel,
					this.gameMenuSel == 0 && this.menuTop == 0 ? 1 : (this.gameMenuSel + this.menuTop == lastRow ? 2 : 0));

			if (!this.app.controller.dialogOpen) {
				drawLeftSoftKey(g, 1);
				drawRightSoftKey(g, 2);
			}
			return;
		}

		Game.fillAlpha(0, 0, 320, 240, 0, 100);

		panel = Res.main.get(40);
		rowH = panel.getHeight() / this.rowDivisor;

		startY = 110 - 30 * this.gameMenuCount / 2;

		drawSlideBox(g, 5,
				startY + 2 + 30
						* this.gameMenuSel, 310, 32, true);

		for (int i4 = 0; i4 < this.gameMenuCount; i4++) {

			int row = i4;
			Image rowImg;

			if (i4 == this.gameMenuSel) {
				rowImg = Res.main.get(41);
			} else {
				rowImg = Res.main.get(40);
			}

			if (i4 >= 2 && !this.app.onlineEnabled) {
				row += 2;
			}

			if (i4 == this.gameMenuCount - 1) {
				Res.main.get(73);

				GameCanvas.drawClipped(Res.main.last, 160 - Res.main.last.getWidth() / 2, startY + 5 + i4 * 30,
						0, 4 * Res.main.last.getHeight() / 10,
						Res.main.last.getWidth(), Res.main.last.getHeight() / 10);
			} else {
				GameCanvas.drawClipped(rowImg, 160 - rowImg.getWidth() / 2, startY + 5 + i4 * 30,
						0, row * rowH, rowImg.getWidth(), rowH);
			}
		}

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);
	}

	public final void handlePauseMenuKey() {
		int chosenLocal = -1; // 玩家最终确认选择的索引（-1 = 无确认）

		if (app.controller.dialogOpen) {
			app.controller.closeDialog();
			return;
		}

		switch (GameCanvas.lastKey) {

			case -7:
				System.out.println("返回");
				Game.playSound("menupress1");
				app.controller.setState(1);
				break;

			case -6:
			case -5:
			case 53:
				chosenLocal = this.gameMenuSel + this.menuTop;
				break;

			case 56:
			case -2: {
				if (app.onlineEnabled && this.gameMenuSel == this.gameMenuVisible - 1
						&& this.gameMenuSel + this.menuTop < this.gameMenuMax - 1) {
					this.menuTop++;
				}

				this.gameMenuSel = GameCanvas.wrapIncrement(this.gameMenuSel, app.onlineEnabled ? this.gameMenuVisible : this.gameMenuCount, false);

				System.out.println(new StringBuffer().append(this.menuTop).append("=startgmenu").toString());
				break;
			}

			case 50:
			case -1: {
				if (app.onlineEnabled && this.gameMenuSel == 0 && this.menuTop > 0) {
					this.menuTop--;
				}

				this.gameMenuSel = GameCanvas.wrapDecrement(this.gameMenuSel, app.onlineEnabled ? this.gameMenuVisible : this.gameMenuCount, false);

				System.out.println(new StringBuffer().append(this.menuTop).append("=startgmenu").toString());
				break;
			}
		}

		// Touch codes from 8192 are entry numbers, counted like the chosen entry: online 0 to 8,
		// offline 0 to 6. Tapping the highlighted entry selects it.
		int maxCode = app.onlineEnabled ? 8200 : 8198;

		if (GameCanvas.lastKey >= 8192 && GameCanvas.lastKey <= maxCode) {

			int highlightLocal = this.gameMenuSel;

			this.gameMenuSel = GameCanvas.lastKey - 8192 - this.menuTop;

			if (this.gameMenuSel == highlightLocal) {
				chosenLocal = this.gameMenuSel + this.menuTop;
			}
		}

		if (app.onlineEnabled) {
			switch (chosenLocal) {

				case 0:
					app.controller.setState(1);
					return;

				case 1:
					app.profile.tipIndex = 16;
					app.controller.setState(29);
					app.controller.stage.idleFrames = 0;
					app.controller.stage.blinkTicks = 0;
					app.controller.stage.hammersUsed = 0;
					return;

				case 2:
					if (!app.infiniteItems) {
						app.controller.dialogOpen = true;
						this.tipIndex = 30;
						app.controller.openDialog();
					} else {
						app.controller.dialogOpen = true;
						this.tipIndex = 32;
						app.controller.openDialog();
					}
					return;

				case 3:
					if (!app.freeTickets) {
						app.controller.dialogOpen = true;
						this.tipIndex = 31;
						app.controller.openDialog();
					} else {
						app.controller.dialogOpen = true;
						this.tipIndex = 32;
						app.controller.openDialog();
					}
					return;

				case 4:
					app.controller.setState(30);
					return;

				case 5:
					app.controller.setState(35);
					return;

				case 6:
					app.profile.tipIndex = 18;
					app.controller.setState(29);
					return;

				case 7:
					app.profile.tipIndex = 15;
					app.controller.setState(29);
					return;

				case 8:
					System.out.println("qq社区");

					GameCanvas.clearTask();

					GameCanvas.setStarted(true);

					STA.canvas.hideNotify();

					app.network.showRanking(1);
					break;
			}
			return;
		}

		switch (chosenLocal) {

			case 0:

				app.controller.setState(1);
				return;

			case 1:

				app.profile.tipIndex = 16;
				app.controller.setState(29);

				app.controller.stage.idleFrames = 0;
				app.controller.stage.blinkTicks = 0;
				app.controller.stage.hammersUsed = 0;
				return;

			case 2:
				app.controller.setState(30);
				return;

			case 3:
				app.controller.setState(35);
				return;

			case 4:
				app.profile.tipIndex = 18;
				app.controller.setState(29);
				return;

			case 5:
				app.profile.tipIndex = 15;
				app.controller.setState(29);
				return;

			case 6:
				System.out.println("qq社区");
				GameCanvas.clearTask();
				GameCanvas.setStarted(true);
				app.network.showRanking(1);
				break;
		}
	}

	public final void paintRanking(Graphics g) {

		drawBackground(GameCanvas.graphics);

		for (int i = 0; i < 4; i++) {

			Res.main.get(51);

			if (this.tabIndex == i) {
				Res.main.get(50);
			}

			g.drawImage(Res.main.last,
					64 + i * 320 / 5,
					slideStep,
					3);
			Res.main.get(i + 94);
			g.drawImage(Res.main.last, 64 + i * 320 / 5, slideStep, 3);
		}

		int boxHeight = 240 - (slideStep << 1) - 20;
		int boxY = slideStep << 1;

		drawSlideBox(g, 0, boxY, 320, boxHeight, true);

		this.app.network.scroller.setBounds(30, boxY, 260, 240 - (slideStep << 1) - 20 - 18 - 10);

		if (this.scrollDir > 0) {
			this.scrollDir = 0;
		}

		drawLeftSoftKey(g, 4);
		drawRightSoftKey(g, 2);
	}

	public final void enterChallengeMenu() {
		this.prevMenu = this.modeSel == 0 ? -1 : 4;
		this.nextMenu = this.modeSel == 0 ? 5 : -1;
		focusCenter = true;
		menuSynced = true;
		this.slideOffsets = new int[3];

		for (int i = 0; i < 3; i++) {
			this.slideOffsets[i] = 0;
		}

		slideTicks = 0;
		this.lastMode = this.modeSel;
		this.modeIndex = this.modeSel == 0 ? 1 : 2;
		app.controller.loadRecords();

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		todayDate = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);

		if (savedDate != todayDate) {
			dateChanged = true;
		}

		panelSlideX = -320;

		for (int i = 0; i < 3; i++) {
			rowOffsets[i] = panelWidth;
		}

		animState = 0;
	}

	public final void paintChallengeMenu(Graphics g) {

		if (app.onlineEnabled && dateChanged) {
			rewardOverlay = true;
		}

		drawBackground(GameCanvas.graphics);

		drawTitleBanner(g, 2, slideStep);

		int selW = Res.main.get(37).getWidth();

		drawSlideBox(g, 0, 65, 320, 65, false);

		drawMenuItem(g,
				160 + slideOffsets[0],
				97,
				this.lastMode == 0 ? 4 : 5,
				focusCenter);

		if (carouselSlide == 0) {
			drawMenuButton(g,
					160 - selW - 5,
					97,
					(selW << 1) + 10,
					true, this.pendingFlag, 0, this.modeIndex);
		}

		if (this.prevMenu != -1) {
			drawMenuItem(g,
					160 - selW - 5 - 60 + this.slideOffsets[1],
					97,
					this.prevMenu, false);
		}

		if (this.nextMenu != -1) {
			drawMenuItem(g,
					selW + 160 + 5 + 60 + this.slideOffsets[2],
					97,
					this.nextMenu, false);
		}

		int panelY = 240 - Res.main.get(1).getHeight() - 2 - GameCanvas.font.getHeight();
		Game.fillAlpha(0, panelY, 320, GameCanvas.font.getHeight(), 4438190, 180);

		int modeId = this.lastMode == 0 ? 7 : 8;

		drawCenteredText(g, menuLabels[modeId], 320 - this.marqueeX, panelY + 2, 0, 16777215);

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);

		if (this.pendingFlag > 0) {
			this.pendingFlag = 0;
		}

		if (this.slideTicks == 0) {
			focusCenter = true;
		}

		modeId = this.lastMode == 0 ? 7 : 8;
		if (this.marqueeX > 320 + GameCanvas.font.stringWidth(this.menuLabels[modeId]) + 10) {
			this.marqueeX = 0;
		} else {
			this.marqueeX += 10;
		}

		switch (this.carouselSlide) {

			case 0:
				if (!menuSynced) {
					menuSynced = true;
					this.lastMode = this.modeSel;
				}

				for (int i = 0; i < 3; i++) {
					if (this.slideOffsets[i] != 0) {
						this.slideOffsets[i] = 0;
					}
				}

				this.prevMenu = this.modeSel == 0 ? -1 : 4;
				this.nextMenu = this.modeSel == 0 ? 5 : -1;
				break;

			case 1:
				this.slideOffsets[2] -= 30;
				this.slideOffsets[0] -= 30;
				this.slideOffsets[1] -= 30;
				focusCenter = false;

				slideTicks++;
				if (slideTicks == 2) {
					menuSynced = false;
					slideTicks = 0;
					this.carouselSlide = 0;
				}
				break;

			case 2:
				this.slideOffsets[1] += 30;
				this.slideOffsets[0] += 30;
				this.slideOffsets[2] += 30;
				focusCenter = false;

				slideTicks++;
				if (slideTicks == 2) {
					menuSynced = false;
					slideTicks = 0;
					this.carouselSlide = 0;
				}
				break;
		}

		boolean panelArrived = false;

		switch (animState) {

			case 0:
				this.wobbleTick++;

				if (this.wobbleTick / 3 == 1) {
					this.wobbleDir = -1 * this.wobbleDir;
					this.wobbleTick = 0;
				}

				this.wobble += this.wobbleDir;

				if (this.panelSlideX < 0) {
					this.panelSlideX += 320 / this.slideSpeed;
				} else {
					panelArrived = true;
					this.panelSlideX = 0;
				}

				if (panelArrived) {
					boolean allSlidesComplete = false;

					for (int i = 0; i < 3; i++) {
						if (this.rowOffsets[i] <= 0) {
							allSlidesComplete = true;
							break;
						}

						this.rowOffsets[i] -= this.panelWidth / this.slideSpeed;
					}

					if (allSlidesComplete) {
						for (int i = 0; i < 3; i++) {
							this.rowOffsets[i] = 0;
						}
					}
				}
				break;

			case 1: {
				boolean allSlidesComplete = false;

				for (int i = 0; i < 3; i++) {
					if (this.rowOffsets[i] >= this.panelWidth) {
						allSlidesComplete = true;
						this.rowOffsets[i] = this.panelWidth << 1;
						break;
					}

					this.rowOffsets[i] += this.panelWidth / this.wobbleDir;
				}

				if (allSlidesComplete) {
					if (this.panelSlideX > -320) {
						this.panelSlideX -= 320 / this.slideSpeed;
						break;
					}
					this.panelSlideX = -320;

					switch (this.pendingAction) {

						case -7:
							Game.setState(2);
							break;

						case 53:
							this.launchSelectedMode();
							break;
					}
				}
				break;
			}
		}

		if (!app.tipVisible && !rewardOverlay) {

			switch (GameCanvas.lastKey) {

				case 52:
				case -3:

					this.carouselSlide = 2;
					this.pendingFlag = 1;
					this.marqueeX = 0;

					this.modeSel = GameCanvas.wrapDecrement(this.modeSel, 2, false);

					this.modeIndex = 1;
					return;

				case 54:
				case -4:

					this.carouselSlide = 1;
					this.modeIndex = 2;
					this.marqueeX = 0;
					this.pendingFlag = 2;

					this.modeSel = GameCanvas.wrapIncrement(this.modeSel, 2, false);
					return;

				case -7:
					Game.playSound("menupress1");

					Game.setState(2);
					break;

				case -6:
				case -5:
				case 53:
					Game.playSound("menupress1");

					if (app.onlineEnabled) {

						switch (this.modeSel) {

							case 0:
								app.controller.mode = 14;
								Game.setState(20);

								this.stateAfterLoad = 6;
								app.network.online = false;
								break;

							case 1:
								ConnectionManager.requestFlag = 1;
								app.network.checkLogin();
								app.network.online = true;
								break;
						}
						return;
					}

					app.tipVisible = true;
					this.tipIndex = 21;
					app.openTip();
					return;
			}
		} else if (!app.dialogMode && !rewardOverlay && GameCanvas.lastKey != 268435455) {
			// Painting runs every frame, so only a pressed key closes the tip (21 offline).
			app.closeTip();
			return;
		}
	}

	public final void paintExitConfirm(Graphics g) {

		int boxH = GameCanvas.font.getHeight() * 3;

		drawPanel(g, 5, 110, 310, boxH);

		g.setColor(0);
		g.drawString("确定退出吗？",
				160 - GameCanvas.font.stringWidth("确定退出吗？") / 2,
				110 + boxH / 2 - GameCanvas.font.getHeight() / 2, 20);

		drawLeftSoftKey(g, 1);
		drawRightSoftKey(g, 2);
	}

	public final void handleExitConfirmKey() {

		switch (GameCanvas.lastKey) {

			case -6:
				GameCanvas.stop();
				break;

			case -7:
				Game.setState(2);
				break;
		}
	}

	public final Image loadBackgroundImage(int index) {

		bgKind = index;

		try {

			Res.bg = new ImagePack("bg", 9, 9);
			Res.bg.load();

		} catch (Exception e) {
			e.printStackTrace();
		}

		bgImage = Res.bg.get(index + 0);

		Res.bg.release();
		Res.bg = null;

		return bgImage;
	}

	public final void drawBackground(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);

		if (bgKind == 1) {
			Game.fillAlpha(0, 0, 320, 240, 0, 70);
		}
	}

	public static String buildRecordKey(int maxCombo, int hammersUsed, String time) {
		return new StringBuffer().append(maxCombo).append("|").append(hammersUsed).append("|").append(time).append("|").toString();
	}

	public final void paintTutorial(Graphics g) {

		switch (Tutorial.step) {
			case 1: {
				drawPanel(g, 50, 10, 227, 220);
				Res.text.get(85);
				g.drawImage(Res.text.last, 160, 15, 17);
				int startX = (320 - Res.text.get(48).getWidth() * 5) / 2;
				int startY = 10 + Res.text.get(85).getHeight() + 10 + 13 + 5;
				int xGap = Res.text.get(48).getWidth();
				int yGap = Res.text.get(48).getHeight();

				for (int i = 0; i < 9; i++) {
					drawKeyHint(g, startX + (xGap << 1) * (i % 3), startY + (yGap << 1) * (i / 3), i + 1, true);
				}

				Res.main.get(24);
				g.drawImage(Res.main.last, 160, 230 - Res.main.last.getHeight() - 7, 17);
				Res.main.get(23);
				g.drawImage(Res.main.last, 160, 230 - Res.main.last.getHeight() - 7 - 15 + wipeBob, 17);
				break;
			}
			case 2: {
				drawPanel(g, 50, 10, 227, 220);
				Res.text.get(85);
				g.drawImage(Res.text.last, 160, 15, 17);
				int startX2 = (320 - Res.text.get(48).getWidth() * 5) / 2;
				int startY2 = 10 + Res.text.get(85).getHeight() + 10 + 13 + 5;
				int xGap2 = Res.text.get(48).getWidth();
				int yGap2 = Res.text.get(48).getHeight();

				for (int i = 0; i < 9; i++) {
					drawKeyHint(g, startX2 + (xGap2 << 1) * (i % 3), startY2 + (yGap2 << 1) * (i / 3), i + 1, false);
				}

				Res.main.get(24);
				g.drawImage(Res.main.last, 160, 230 - Res.main.last.getHeight() - 10, 17);
				Res.main.get(23);
				g.drawImage(Res.main.last, 160, 230 - Res.main.last.getHeight() - 10 - 15 + wipeBob, 17);
				break;
			}
			case 3:
				drawPanel(g, 50, 10, 227, 220);
				Res.text.get(81);
				g.drawImage(Res.text.last, 160, 30, 17);
				Res.main.get(24);
				g.drawImage(Res.main.last, 160, 230 - Res.main.last.getHeight() - 10, 17);
				Res.main.get(23);
				g.drawImage(Res.main.last, 160, 230 - Res.main.last.getHeight() - 10 - 15 + wipeBob, 17);
				Res.main.get(30);
				GameCanvas.drawTransformed(Res.main.last, 0, 49 + wipeBob, 20, 5);
				break;
			case 4: {
				Res.text.get(80);
				g.drawImage(Res.text.last, 160, 120, 17);
				Res.main.get(24);
				g.drawImage(Res.main.last, 160, 120 + Res.text.get(80).getHeight() + 10, 17);
				Res.main.get(23);
				g.drawImage(Res.main.last, 160, 120 + Res.text.get(80).getHeight() + 10 - 10 + wipeBob, 17);
				int pointX = app.controller.miniGame.pointerX + Res.text.get(2).getWidth() / 2;
				int pointY = app.controller.miniGame.pointerY + Res.text.get(2).getHeight() + wipeBob;
				Res.main.get(30);
				GameCanvas.drawTransformed(Res.main.last, pointX, pointY, 17, 5);
				break;
			}
			case 5:
				switch (subMode) {
					case 0: {
						drawPanel(g, 50 + wipeX, 10, 220, 110);
						Res.text.get(84);
						Res.text.last.getHeight();
						g.drawImage(Res.text.last, 160 - wipeX2, 65, 3);
						Res.main.get(30);
						int pointX = 271 + wipeBob;
						GameCanvas.drawTransformed(Res.main.last, pointX, 159, 10, 3);
						updateWipe();
						updateWipe();
						return;
					}
					case 1: {
						drawPanel(g, 50, 10, 227, 200);
						Res.text.get(71);
						int listTopY = Res.text.last.getHeight() + 20;
						g.drawImage(Res.text.last, 160, 20, 17);

						for (int i2 = 0; i2 < 3; i2++) {
							Res.items.get(i2 == 0 ? 4 : (i2 == 1 ? 3 : 1));
							g.drawImage(Res.items.last, 65, listTopY + 10 + i2 * 40, 20);
							Res.text.get(i2 + 72);
							g.drawImage(Res.text.last, 65 + Res.items.get(1).getWidth() + 10, listTopY + 10 + i2 * 40, 20);
						}

						Res.main.get(24);
						g.drawImage(Res.main.last, 277 - btnOffsetX, 210 - btnOffsetY, 40);
						Res.main.get(23);
						g.drawImage(Res.main.last, 277 - btnOffsetX - Res.main.get(24).getWidth() / 2, 210 - btnOffsetY - 10 + wipeBob, 33);
						Res.main.get(30);
						GameCanvas.drawTransformed(Res.main.last, app.controller.stage.popupX - 30 + wipeBob, app.controller.stage.popupY[1], 33, 3);
						updateWipe();
						return;
					}
					default:
						updateWipe();
						return;
				}
			case 6:
				Game.fillAlpha(49, 0, 271, 240, 0, 100);
				Res.main.get(30);
				GameCanvas.drawTransformed(Res.main.last, 51 + wipeBob, 120, 6, 0);
				Res.text.get(70);
				g.drawImage(Res.text.last, 160, 51 + Res.main.last.getHeight() + 5, 17);
				Res.main.get(24);
				g.drawImage(Res.main.last, 160, 51 + Res.main.last.getHeight() + 5 + Res.text.get(70).getHeight() + 15, 17);
				Res.main.get(23);
				g.drawImage(Res.main.last, 160, 51 + Res.main.last.getHeight() + 5 + Res.text.get(70).getHeight() - 10 + 15 + wipeBob, 17);
				break;
			case 7:
				drawPanel(g, 50, 10, 220, 200);
				Res.text.get(83);
				g.drawImage(Res.text.last, 160, 30, 17);
				Res.main.get(24);
				g.drawImage(Res.main.last, 270 - btnOffsetX, 210 - btnOffsetY, 40);
				Res.main.get(23);
				g.drawImage(Res.main.last, 270 - btnOffsetX - Res.main.get(24).getWidth() / 2, 210 - btnOffsetY - 10 + wipeBob, 33);
				break;
		}

		updateWipe();
	}

	public final void handleTutorialKey() {

		switch (GameCanvas.lastKey) {
			case -5:
			case -6:
			case 53:
				switch (Tutorial.step) {
					case 1:
						app.controller.tutorialActive = false;
						break;
					case 3:
						app.controller.tutorialActive = false;
						break;
					case 4:
						app.controller.tutorialActive = false;
						app.controller.setState(22);
						break;
					case 5:

						if (this.subMode != 0) {
							app.controller.tutorialActive = false;
							app.controller.tutorialShown[5] = true;
							app.controller.nextTutorial();
						}
						break;

					case 6:

						app.controller.tutorialActive = false;
						break;

					case 7:
						app.controller.tutorialActive = false;
						app.controller.finishTutorial();
						break;
				}
				app.controller.nextTutorial();
				if (app.controller.dialogOpen) {
					app.controller.dialogOpen = false;
					return;
				}
				break;
			case 42:

				if (this.subMode == 0) {
					app.controller.stage.keyArmed = true;
					if (app.controller.stage.keyArmed) {
						this.tutorialSkipped = true;
						app.controller.stage.pendingItem = -1;
						app.controller.stage.keyArmed = false;
					}

					app.controller.tutorialActive = false;
					if (app.controller.dialogOpen) {
						app.controller.dialogOpen = false;
					}
				}
				break;
		}
	}

	private static void drawKeyHint(Graphics g, int x, int y, int num, boolean flag) {
		int w = 0;
		int h = 0;
		if (num == 1 || num == 3 || num == 7 || num == 9) {
			if (!flag) {
				return;
			}
		}
		Res.text.get(48);
		w = Res.text.last.getWidth();
		h = Res.text.last.getHeight();
		g.drawImage(Res.text.last, x, y, 20);
		Res.text.get(41);
		int nw = Res.text.last.getWidth() / 10;
		int nh = Res.text.last.getHeight();
		GameCanvas.drawClipped(Res.text.last, x + w / 2 - nw / 2, y + h / 2 - nh / 2, num * nw, 0, nw, nh);

		switch (num) {
			case 1:
				Res.text.get(23);
				g.drawImage(Res.text.last, x - (Res.text.last.getWidth() << 1) - 2, y, 36);
				Res.text.get(21);
				g.drawImage(Res.text.last, x - 2, y, 40);
				break;
			case 2:
				if (flag) {
					Res.text.get(21);
				} else {
					Res.text.get(75);
				}
				g.drawImage(Res.text.last, x + w / 2, y - 2, 33);
				break;
			case 3:
				Res.text.get(24);
				g.drawImage(Res.text.last, x + w + 2, y, 36);
				Res.text.get(21);
				g.drawImage(Res.text.last, x + w + 2 + Res.text.last.getWidth(), y, 36);
				break;
			case 4:
				if (flag) {
					Res.text.get(23);
					g.drawImage(Res.text.last, x - 2, y + h / 2, 10);
				} else {
					Res.text.get(76);
					g.drawImage(Res.text.last, x - 2, y + h / 2, 10);
				}
				break;
			case 5:
				if (flag) {
					Res.text.get(82);
					g.drawImage(Res.text.last, x + w / 2, y + h + 2, 17);
				} else {
					Res.text.get(78);
					g.drawImage(Res.text.last, x + w / 2, y + h + 2, 17);
				}
				break;
			case 6:
				if (flag) {
					Res.text.get(24);
					g.drawImage(Res.text.last, x + w + 2, y + h / 2, 6);
				} else {
					Res.text.get(77);
					g.drawImage(Res.text.last, x + w + 2, y + h / 2, 6);
				}
				break;
			case 7:
				Res.text.get(23);
				g.drawImage(Res.text.last, x - Res.text.last.getWidth() - 2, y + h, 24);
				Res.text.get(22);
				g.drawImage(Res.text.last, x - 2, y + h, 24);
				break;
			case 8:
				if (flag) {
					Res.text.get(22);
					g.drawImage(Res.text.last, x + w / 2, y + h + 2, 17);
				} else {
					Res.text.get(79);
					g.drawImage(Res.text.last, x + w / 2, y + h + 2, 17);
				}
				break;
			case 9:
				Res.text.get(24);
				g.drawImage(Res.text.last, x + w + 2, y + h, 20);
				Res.text.get(22);
				g.drawImage(Res.text.last, x + w + 2 + Res.text.last.getWidth(), y + h, 20);
				break;
		}
	}

	public final void resetWipe() {
		this.wipeX = -320;
		this.wipeX2 = -320;
	}

	private void updateWipe() {
		this.wipeTick++;
		if (this.wipeTick / 3 == 1) {
			this.wipeTick = 0;
			if (this.wipeBob == 2) {
				this.wipeBob = -2;
			} else {
				this.wipeBob = 2;
			}
		}

		if (this.wipeX < 0) {
			this.wipeX += 320 / this.slideSpeed;
			this.wipeX2 += 320 / this.slideSpeed;
		} else {
			this.wipeX = 0;
			this.wipeX2 = 0;
		}
	}

	public final void checkHint() {

		if (!app.onlineEnabled) {

			if (chosenStage == 2 && app.controller.mode == 8) {
				this.showHint = true;
			} else if (chosenStage == 2 && app.controller.mode == 9) {
				this.showHint = true;
			} else {
				this.showHint = false;
			}
		}

		if (chosenStage == 1 && app.controller.mode == 8 && !app.controller.tutorialShown[5]) {
			app.controller.stage.hits[0] = 1;
		}
	}

	public final void paintDailyReward(Graphics g) {

		switch (overlayMode) {

			case 0: {
				int panelH = GameCanvas.font.getHeight() * 9 + 20;
				int panelY = 120 - panelH / 2;

				drawPanel(g, 0, panelY + overlayY, 320, panelH);

				Res.text.get(44);
				g.drawImage(Res.text.last, 160 + overlayX, panelY + panelH / 2 + 5, 17);

				Res.text.get(43);
				g.drawImage(Res.text.last, 160 - overlayX, panelY + panelH / 2 - 5, 33);

				drawLeftSoftKey(g, 1);
				drawRightSoftKey(g, 2);
				return;
			}

			case 1: {
				int panelH = GameCanvas.font.getHeight() * 9 + 20;
				int panelY = 120 - panelH / 2;

				drawPanel(g, 0, panelY, 320, panelH);

				g.setColor(0);

				g.drawString("恭喜您获得", 160, panelY + 15, 17);

				drawTimerBar(g, prizeAmount, panelY + GameCanvas.font.getHeight() + 5 + 30, false);

				int lineY = panelY + 15 + 70;

				for (int i = listTop; i < listTop + visibleRows; i++) {
					g.setColor(0);
					g.drawString(app.tipText.getLine(i), 160, lineY, 17);
					lineY += 20;
				}

				drawLeftSoftKey(g, 1);
				break;
			}
		}
	}

	public final void handleDailyRewardKey() {

		switch (GameCanvas.lastKey) {

			case -6:
			case -5:
			case 53:
				switch (overlayMode) {

					case 0:
						prizeAmount = GameCanvas.randomInt(1, 5);

						app.controller.markRewardTaken();

						this.bonusHit = 4;
						this.itemCount += prizeAmount;

						app.controller.saveItems();

						overlayY = 240;
						overlayX = -320;
						overlayMode = 1;

						if (app.tipText == null) {
							app.tipText = new StringUtil();
						}

						app.tipText.setText("您可以在“达人模式”中使用该道具");

						app.tipText.wrap(305, '\n');

						this.listTop = 0;

						this.listLength = app.tipText.lineCount;

						System.out.println(new StringBuffer().append(this.listLength).append("=iLineAll").toString());

						this.visibleRows = (GameCanvas.font.getHeight() * 9 + 20 - GameCanvas.font.getHeight() - 30) / GameCanvas.font.getHeight();

						return;
					case 1:
						rewardOverlay = false;
						dateChanged = false;
						overlayMode = 0;

						bonusHit = 0;
						break;
				}

				return;
			case -7:
				rewardOverlay = false;

				dateChanged = false;
				if (overlayMode == 1) {
					bonusHit = 0;
				}
				overlayMode = 0;
				break;

			default:
				break;
		}
	}

	public final void resetSplash() {
		fadeState = 0;
		fadeAlpha = 0;
		fadeTicks = 0;
		splashDone = false;
	}

	public final void paintSplash(Graphics g) {

		switch (fadeState) {

			case 0:
				if (fadeAlpha < 255) {
					fadeAlpha += 10;
				}

				if (fadeAlpha > 255) {
					fadeAlpha = 255;

					fadeState++;
				}
				break;

			case 1:
				if (fadeAlpha > 0) {
					fadeAlpha -= 10;
				}

				if (fadeAlpha <= 0) {
					fadeAlpha = 0;
					fadeTicks++;

					if (fadeTicks >= 20) {
						splashDone = true;
						app.controller.dialogOpen = true;
					}
				}

				Res.text.get(4);
				g.drawImage(Res.text.last, 160, 120, 3);

				if (flashOn) {
					Res.text.get(5);
					g.drawImage(Res.text.last, hintX, hintY, 20);
				}

				Res.text.get(7);
				g.drawImage(Res.text.last, 0 + flashOffset, 5, 20);

				Res.text.get(8);
				g.drawImage(Res.text.last, 0 + flashOffset, 5 + Res.text.get(7)
						.getHeight() + 5 + flashOffset, 20);

				Res.text.get(6);
				g.drawImage(Res.text.last, 320 + flashOffset, 5 + flashOffset, 24);

				this.flashTick++;
				if (this.flashTick / 5 == 1) {
					this.flashOn = !this.flashOn;
					this.flashDir = -1 * this.flashDir;
					this.flashTick = 0;
				}

				this.flashOffset += this.flashDir;

				break;
		}
		Game.fillAlpha(0, 0, 320, 240, 16777215, fadeAlpha);
	}
}
