/*
 * Runs a tile-matching board whose rules follow game.controller.mode: modes 8, 9, 10 and 14 remove
 * equal pairs that Board.findPath links, mode 12 swaps neighbours into runs of three, and mode 13
 * turns card pairs face up. startLevel builds a bordered Board and places items; each frame update
 * runs clock, items and end checks, while paint draws and turns taps into onTileTap. Picks live in
 * firstCol/firstRow and secondCol/secondRow, and public steps such as storeMatch, drawLink and
 * updateSwap act on them. After removals collectEmptyCells compares cells with the tileState
 * snapshot, applyGravity shifts tiles by freeMode, and snapshotCells refreshes that copy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleBoard {
   private Game game;
   /**
    * Horizontal cell count: the first index of board.cells runs over 1..rows, with 0 and rows + 1
    * as border cells.
    */
   public int rows = 0;
   /**
    * Vertical cell count, the second index of board.cells, so cells[x][y] uses 1..cols for
    * playable cells.
    */
   public int cols = 0;
   /**
    * Hidden layer used in mode 14, sized like board.cells with its border; it holds -5 or -4 under
    * a tile until removePair brings the value up into the emptied cell. It stays null unless
    * placeHiddenTiles ran, and each shift method tests for null before moving it along with the
    * tiles.
    */
   private int[][] extraGrid;
   /**
    * Number of distinct tile values handed to board.fill; setupDifficulty caps it at 35.
    */
   public int tileTypes = 0;
   /**
    * Per-cell pixel nudges indexed [x][y] from 0; snapshotCells replaces them with fresh zeroed
    * arrays and updateSwap moves them during a swap. Byte storage limits each nudge to -128..127.
    */
   private byte[][] offsetX;
   public byte[][] offsetY;
   /**
    * Size of one frame in sheetImage, which loadImages splits into 9 columns and 4 rows; tile
    * value v is drawn from column v % 9 and row v / 9.
    */
   private int cellW = 0;
   private int cellH = 0;
   /**
    * Cell pitch taken from tileImage in loadImages; layout and tap positions multiply by tileWidth
    * + gap and tileHeight + gap.
    */
   public int tileWidth = 0;
   public int tileHeight = 0;
   /**
    * Pixel position of the first cell: its horizontal centre is originX + tileWidth / 2 and its
    * vertical centre is originY, because startLevel already adds half a tile to originY.
    */
   public int originX = 0;
   public int originY = 0;
   /**
    * Pattern source for mode 9, rebuilt by loadPattern and read by applyPattern.
    */
   private Solver solver;
   public int level = 0;
   public Board board;
   /**
    * Stage number for the modes whose difficulty depends on it; in modes 12 to 14 it also counts
    * rounds completed since startLevel set it to 0.
    */
   public int round = 0;
   private Image sheetImage;
   private Image tileImage;
   private Image tileImageAlt;
   private int bgIndex = 0;
   private Image hintImage;
   private Image pressImage;
   private Image lockImage;
   private Image hintImageB;
   private Image hintImageC;
   private boolean flashing = false;
   private int bgOffset = 0;
   /**
    * Popup created once and reused by startFlash for the hammer effect.
    */
   private Popup cursorPopup;
   /**
    * Zero-based cell of the hammer (-5) tile chosen in onTileTap; startFlash aims the effect at it
    * and collectBonusTile clears it.
    */
   private int selCol = 0;
   private int selRow = 0;
   /**
    * Pixel target of the hammer effect, computed by startFlash and used by drawFlash.
    */
   public int drawX = 0;
   public int drawY = 0;
   public int hammersUsed = 0;
   /**
    * Stage of drawFlash: 0 fades the first image in, 1 shows two more flash frames, 2 finishes and
    * hands control back.
    */
   private int animState = 0;
   private boolean pendingReset = false;
   private int shakeFrames = 5;
   /**
    * Offset from the popup position to the hammer target, set by startFlash.
    */
   private int focusX = 0;
   private int focusY = 0;
   /**
    * Frame counter for the corner cursor; paint cycles it 0, 1, 2 to choose hintImage, hintImageB
    * or hintImageC.
    */
   private int animStep = 0;
   /**
    * Alpha of the dark layer paint lays over the background: 100 while playing, set to 0 by
    * checkEnd when the board is cleared in modes 8 to 10.
    */
   private int bgAlpha = 100;
   /**
    * Drives the score pop that follows tapping a -4 tile: popFrames counts five frames per popSub
    * step, and after two steps the pop ends.
    */
   private boolean showPop = false;
   private int popFrames = 0;
   private int popSub = 0;
   private int popX = 0;
   private int popY = 0;
   /**
    * Pixel centres of tiles just removed, one slot per cell; clearPositions sets every slot to -1,
    * meaning empty.
    */
   public int[] posX;
   public int[] posY;
   /**
    * Extra pixels between cells; 0 except in mode 13, where startLevel sets 7.
    */
   private int gap = 0;
   /**
    * Scratch lists for fixLastTiles: board coordinates of at most four remaining tiles.
    */
   private int[] pairRows;
   private int[] pairCols;
   private int pairCount = 0;
   /**
    * Per-pick flip stage in mode 13: update raises each toward 4, where the face shows, and lowers
    * both back to 0 after a mismatch; paint draws card frame 10 plus this value.
    */
   private int[] pickedFlags = new int[2];
   /**
    * Keypad cursor, zero-based: cursorRow is the x index (0..rows - 1) and cursorCol the y index
    * (0..cols - 1).
    */
   private int cursorRow = 0;
   private int cursorCol = 0;
   private boolean picked = false;
   /**
    * When false, updateMusic stops the music instead of starting a track.
    */
   public boolean active = true;
   /**
    * Copy of board.cells including the border, taken by snapshotCells; collectEmptyCells treats a
    * cell as newly emptied only where the two differ.
    */
   public int[][] tileState;
   /**
    * Top limit of the timer bar; the level times out once the clock's y minus 30 falls below it.
    */
   private int boardTop = 0;
   public Role timerBar;
   /**
    * startTime is taken once the board is built; lastTime is stamped when the clock runs out in
    * updateClock or checkEnd.
    */
   public long startTime = 0L;
   public long lastTime = 0L;
   /**
    * Item counts: index 0 for item -1, 1 for -2 and 2 for -3, matching popupY and the keys in
    * handleKeys.
    */
   public int[] hits = new int[3];
   private boolean flagA = false;
   /**
    * Set by removePair when a -5 tile surfaces in mode 14 before tutorial 7 was shown; update then
    * starts that tutorial.
    */
   private boolean flagB = false;
   /**
    * Number of entries in freeCols/freeRows and freeCols2/freeRows2; collectEmptyCells adds to
    * them and clearSelection sets them back to 0.
    */
   private int freeCount = 0;
   private int freeCount2 = 0;
   /**
    * Gravity direction 0..9 used by collectEmptyCells and applyGravity: round % 10 in mode 8, and
    * a new random value after each 500 points in mode 14.
    */
   private int freeMode = 0;
   /**
    * Hidden -4 or -5 tiles that surfaced since the last snapshot in mode 14, counted into the
    * score by removePair.
    */
   private int blockCount = 0;
   /**
    * Points per freed cell in removePair: 5, or 1 in mode 12.
    */
   private int comboMult = 5;
   /**
    * Emptied cells found by collectEmptyCells: freeCols holds x and freeRows holds y; the arrays
    * ending in 2 hold the second half of a split board.
    */
   private int[] freeRows;
   private int[] freeCols;
   private int[] freeRows2;
   private int[] freeCols2;
   /**
    * Copy of the last matched pair kept for drawLink after storeMatch clears the live picks:
    * prevSelCol and prevRow are the first cell, prevSelRow and prevRow2 the second, prevTile and
    * prevMove2 their packed codes and prevMove the path.
    */
   private int prevSelCol;
   private int prevSelRow;
   private int prevRow;
   private int prevRow2;
   private int prevTile;
   private int prevMove;
   private int prevMove2;
   private boolean parity = false;
   /**
    * Item gained most recently, -1 to -3; showItemPopup uses it to place the popup next to that
    * item's count.
    */
   private int lastHit = 0;
   /**
    * Current picks in board.cells coordinates (1-based inside the border): Col is x and Row is y,
    * with -1 meaning no pick.
    */
   public int firstCol = -1;
   public int firstRow = -1;
   public int secondCol = -1;
   public int secondRow = -1;
   /**
    * Packed pick positions x | y << 7 and the path returned by board.findPath, -1 when none;
    * pathCode 0 means a straight link, otherwise its low two bits give the shape read by drawLink.
    */
   private int firstCode = -1;
   private int secondCode = -1;
   private int pathCode = -1;
   /**
    * Highest combo reached, updated in drawCombo.
    */
   public int maxCombo = 0;
   /**
    * Number of pairs linked while comboTimer was running; updateCombo sets it back to 0 once the
    * timer reaches 0.
    */
   public int combo = 0;
   public boolean comboShow = false;
   /**
    * Starts at 60 together with comboTimer on each link and counts down beside it.
    */
   public int bonusTimer = 0;
   private int comboTicks = 0;
   private int comboX = 0;
   private int comboY = 0;
   private Popup comboPop;
   /**
    * Set to 60 on each link; updateCombo lowers it by one every two frames, so a combo window
    * lasts 120 frames, and paint draws one bar column per unit.
    */
   public int comboTimer = 0;
   /**
    * hintOn toggles every three frames while hintBlink is set, making the hinted tiles alternate
    * between tileImage and tileImageAlt.
    */
   public boolean hintOn = false;
   public boolean hintBlink = false;
   private int comboFrames = 0;
   private int scoreFlashFrames = 0;
   /**
    * Frames spent idle in state 1 with no combo running, in modes 8 and 9; at 120 updateCombo
    * starts the blinking hint.
    */
   public int idleFrames = 0;
   public int blinkTicks = 0;
   /**
    * Mode 13 mismatch in progress: new picks are refused until update has turned both cards back.
    */
   private boolean blockHint = false;
   /**
    * blinkCount counts the frames a matched mode 13 pair stays visible; blinkStep counts the wait,
    * up to 6, before mismatched cards turn back.
    */
   private int blinkCount = 0;
   private int blinkStep = 0;
   /**
    * Mode 13 match waiting for update to remove it after the cards have shown for a while.
    */
   private boolean clearPending = false;
   /**
    * Whether each mode 13 pick shows its face; true only while its pickedFlags entry is 4.
    */
   private boolean[] pickedTiles = new boolean[2];
   private Popup bonusPop;
   /**
    * Frame count of the mode 12 swap animation; swapReverting marks the return trip after a swap
    * that made no run.
    */
   private int swapFrames = 0;
   private boolean swapReverting = false;
   /**
    * Next free slot in posX/posY while clearMatches records removed tiles.
    */
   public int matchCount = 0;
   private boolean anyMatch = false;
   /**
    * Set when points are added; drawCombo clears it after 10 frames.
    */
   private boolean scoreFlash = false;
   public int score = 0;
   public int scoreGain = 0;
   /**
    * Score at the last round bonus; in modes 12 and 14 each 500 points beyond it earn the next
    * round.
    */
   public int lastBonusScore = 0;
   /**
    * The clock moves up clockStep pixels once every clockPeriod frames of state 1; setupDifficulty
    * keeps clockStep within 1..10.
    */
   private int clockStep = 1;
   private int clockFrames = 0;
   private int clockPeriod = 30;
   /**
    * Height of the whole timer span, barEnd minus boardTop at level start; updateClock compares
    * the bar against its quarters.
    */
   public int timeLimit = 0;
   private boolean warnOn = false;
   private boolean warnTwo = false;
   /**
    * Remaining span barEnd minus boardTop, refreshed by every updateClock.
    */
   public int timeLeft = 0;
   /**
    * Hint cells in board.cells coordinates: Row holds x and Col holds y, copied from Board.hintX1
    * and its siblings by updateHint; -1 means no hint.
    */
   public int hintRow1 = -1;
   public int hintCol1 = -1;
   public int hintRow2 = -1;
   public int hintCol2 = -1;
   /**
    * Frame counter that wraps every pulsePeriod frames in mode 14.
    */
   private int pulseFrames = 0;
   private int pulsePeriod = 600;
   /**
    * Timer geometry captured by startLevel: barStart is the player's y, pathStep the player's
    * height, barEnd the clock's y and barCur the clock's height.
    */
   private int barStart = 0;
   private int pathStep = 0;
   private int barEnd = 0;
   private int barCur = 0;
   /**
    * Item requested by a key, -1 to -3, or 0 for none; useItem acts on it in the next update and
    * resets it.
    */
   public int pendingItem = 0;
   private boolean finalWarn = false;
   /**
    * Set by items -3 and -1 in useItem and cleared whenever a tap is handled.
    */
   public boolean swapFail = false;
   /**
    * When true, paint draws markers on both picks; set by the -1 item through updateHint and
    * cleared by each tap.
    */
   public boolean pathShown = false;
   /**
    * Starts the short rising notice shown when an item is used with none left.
    */
   private boolean noItemShow = false;
   /**
    * True only during the update in which item -2 is used; useItem clears it at its start.
    */
   public boolean shootFlag = false;
   /**
    * Two empty cells chosen by pickEmptyCells (Row is x, Col is y); fillValue is what
    * fillEmptyCells writes into both.
    */
   public int emptyRow1 = -1;
   public int emptyCol1 = -1;
   public int emptyRow2 = -1;
   public int emptyCol2 = -1;
   private int fillValue = 0;
   /**
    * HUD column for the item counts; popupY[k] is the row for hits[k].
    */
   public int popupX = 304;
   public int[] popupY = new int[]{164, 225, 195};
   /**
    * When set, the next key press only chooses an item; handleKeys clears it once used.
    */
   public boolean keyArmed = false;
   private Popup scorePop;
   public Popup fxPopup;
   /**
    * Animation state of the no-item notice: the offset goes 0, -1 ... -7 over its 8 frames.
    */
   private int noItemOffset = 0;
   private int noItemFrames = 0;
   public int tickX = 0;
   /**
    * tickY picks the marker image drawMarker draws, Res.text 34 + tickY.
    */
   public int tickY = 0;
   /**
    * State of the round-bonus banner drawn by drawBonus: bonusPhase picks the image pair,
    * bonusStep the stage, bonusSub the frame within stage 2, fadeAlpha the shade and
    * bonusTransform the transform used when drawing.
    */
   private int bonusFrame = 0;
   public int bonusPhase = 0;
   private int bonusStep = 0;
   private int bonusSub = 0;
   private int fadeAlpha = 0;
   private int bonusTransform = 0;
   /**
    * Hides the bonus image when false; startBonus sets it.
    */
   public boolean bonusVisible = true;
   private Image bonusImageA;
   private Image bonusImageB;
   private Image flashImg;
   private Image flashImg2;
   /**
    * Particle arrays of count * particleFrames entries; entry i + count * j is column i in layer
    * j.
    */
   private int[] particleX;
   private int[] particleY;
   private int[] particleFrame;
   private int[] particleDX;
   private int[] particleBaseX;
   /**
    * Animation frames per particle; initParticles sets 6 and uses the same number as the layer
    * count.
    */
   private int particleFrames = 4;
   private int partIndex = 0;
   /**
    * Frame sizes packed as width | height << 16; partIndex chooses the entry.
    */
   private int[] particleSizes = new int[]{983055, 1048593, 1048593, 327685};
   /**
    * Calls of drawParticles since initParticles; layer j starts moving once it reaches j, and
    * after it passes 10 the controller goes back to state 1.
    */
   private int partTicks = 0;
   private int fxStep = 0;

   static {
      int[] startValues = {80, 80, 46, 116, 81};
      int[] endValues = {115, 86, 117, 116, 144};
   }

   /**
    * Maps level to a pattern index for the solver: levels below 97 use level + 3, levels 97, 98
    * and 99 use 0, 1 and 2, and any other level leaves index at 0. For example level 5 loads
    * pattern 8. A new Solver is built on every call.
    */
   public final void loadPattern() {
      this.solver = new Solver(this.game);
      int index = 0;
      if(this.level < 97) {
         index = this.level + 3;
      } else {
         switch(this.level) {
         case 97:
            index = 0;
            break;
         case 98:
            index = 1;
            break;
         case 99:
            index = 2;
            break;
         default:
            break;
         }
      }

      this.solver.load(index);
   }

   public PuzzleBoard(Game game) {
      String[] directionNames = {"向下", "向上", "向左", "向右", "上下分离", "上下集中", "上左下右", "左右集中", "左右分离", "左上右下"};
      this.game = game;
   }

   /**
    * Drops the board image references; loadImages must run again before paint, which draws from
    * them.
    */
   public final void releaseImages() {
      this.sheetImage = null;
      this.tileImage = null;
      this.tileImageAlt = null;
      this.hintImage = null;
      this.pressImage = null;
      this.lockImage = null;
      this.hintImageB = null;
      this.hintImageC = null;
   }

   /**
    * Chooses the background and tile images for the current mode and derives cell and tile sizes
    * from them. In mode 8 bgOffset is chosenStage % 5 and in mode 9 it runs backwards as 4 -
    * chosenStage % 5: stage 6 gives 1 in mode 8 and 3 in mode 9.
    */
   public final void loadImages() {
      this.flashing = false;
      if(this.game.controller.mode == 8) {
         this.bgOffset = this.game.profile.chosenStage % 5;
      }

      if(this.game.controller.mode == 9) {
         this.bgOffset = 4 - this.game.profile.chosenStage % 5;
      }

      // skinSel picks one of the tile sheets starting at Res.tiles 23.
      this.bgIndex = this.game.profile.skinSel;
      this.sheetImage = Res.tiles.get(23 + this.bgIndex);
      // Modes 8, 9, 10, 12 and 14 share the else branch, mode 13 loads card images, and any other
      // mode loads only the sheet here.
      if(this.game.controller.mode != 9 && this.game.controller.mode != 8 && this.game.controller.mode != 10 && this.game.controller.mode != 14 && this.game.controller.mode != 12) {
         if(this.game.controller.mode == 13) {
            Res.main.get(127);
            this.game.profile.loadBackgroundImage(4 + this.bgOffset);
            Res.tiles.get(14);
            this.tileImage = Res.tiles.last;
            this.hintImage = Res.tiles.get(15);
            this.pressImage = Res.tiles.get(16);
            this.lockImage = Res.tiles.get(32);
            Res.tiles.get(10);
         }
      } else {
         if(this.game.controller.mode == 12) {
            Res.main.get(128);
         }

         System.out.println(new StringBuffer().append(this.bgOffset).append("=背景索引").toString());
         this.game.profile.loadBackgroundImage(4 + this.bgOffset);
         this.tileImageAlt = Res.tiles.get(1);
         Res.tiles.get(0);
         this.tileImage = Res.tiles.last;
         this.hintImage = Res.tiles.get(28);
         this.hintImageB = Res.tiles.get(29);
         this.hintImageC = Res.tiles.get(30);
         this.pressImage = Res.tiles.get(31);
         this.lockImage = Res.tiles.get(32);
      }

      this.animStep = 0;
      // The sheet is a 9 by 4 grid of frames, so a 288 by 128 sheet gives 32 by 32 cells.
      this.cellW = this.sheetImage.getWidth() / 9;
      this.cellH = this.sheetImage.getHeight() / 4;
      this.tileWidth = this.tileImage.getWidth();
      this.tileHeight = this.tileImage.getHeight();
   }

   /**
    * Sets up the hammer effect on the cell at selCol, selRow: the popup starts beside the player,
    * drawX/drawY hold the cell's horizontal centre and its y including the offsetY nudge, and
    * focusX/focusY the vector between them. Resetting animState, fxStep and fadeAlpha makes
    * drawFlash start from its fade-in.
    */
   public final void startFlash() {
      if(this.cursorPopup == null) {
         this.cursorPopup = new Popup(this.game);
      }

      this.cursorPopup.setType(7);
      this.cursorPopup.reset();
      this.cursorPopup.setPosition(this.game.controller.player.posX + 5, this.game.controller.player.posY - 10);
      this.drawX = this.originX + this.tileWidth * this.selCol + this.tileWidth / 2;
      this.drawY = this.originY + this.tileHeight * this.selRow + this.offsetY[this.selCol][this.selRow];
      this.game.controller.player.setState(5);
      this.focusX = this.drawX - (this.game.controller.player.posX + 5);
      this.focusY = this.drawY - (this.game.controller.player.posY - 10);
      this.fxStep = 0;
      this.animState = 0;
      this.bonusTransform = 0;
      this.fadeAlpha = 0;
   }

   /**
    * Draws one frame of the hammer effect and, when it ends, clears both picks and moves the
    * controller to state 19. Both images are reshaded from fadeAlpha on every call.
    */
   public final void drawFlash() {
      Graphics graphics = GameCanvas.graphics;
      int x = this.drawX - 8;
      int y = this.drawY;
      this.flashImg = Res.text.getShaded(15, (byte)-1, this.fadeAlpha);
      this.flashImg2 = Res.text.getShaded(16, (byte)-1, this.fadeAlpha);
      switch(this.animState) {
      case 0:
         this.bonusTransform = 0;
         // The fade gains 30 a frame: 30, 60, 90, then 120 clamps to 100 and the next stage
         // begins, so it takes four frames.
         this.fadeAlpha += 30;
         if(this.fadeAlpha > 100) {
            this.fadeAlpha = 100;
            ++this.animState;
         }

         // Anchor 40 is BOTTOM | RIGHT, so the image ends at the target point; x sits 8 pixels
         // left of the cell centre.
         graphics.drawImage(this.flashImg, x, y, 40);
         break;
      case 1:
         // Stage 1 shows the second image for one frame, then the first image mirrored for one
         // frame before moving on.
         switch(this.fxStep) {
         case 0:
            graphics.drawImage(this.flashImg2, x, y, 33);
            ++this.fxStep;
            break;
         case 1:
            GameCanvas.drawMirrored(this.flashImg, x, y, 36);
            ++this.animState;
            break;
         default:
            break;
         }
         break;
      case 2:
         // Stage 2 draws nothing; the reset below runs in the same call.
         this.pendingReset = true;
         break;
      default:
         break;
      }

      if(this.pendingReset) {
         this.pendingReset = false;
         this.clearSelection();
         this.firstRow = -1;
         this.secondRow = -1;
         this.firstCol = -1;
         this.secondCol = -1;
         this.game.controller.setState(19);
      }
   }

   /**
    * Finishes a hammer hit: if the chosen cell still holds -5 it is emptied in both board.cells
    * and extraGrid, and one random item count from -3 to -1 rises with a popup. Gravity then runs
    * whether or not a -5 was there. The +1 converts selCol and selRow to board coordinates.
    */
   public final void collectBonusTile() {
      if(this.board.cells[this.selCol + 1][this.selRow + 1] == -5) {
         this.board.cells[this.selCol + 1][this.selRow + 1] = 0;
         this.extraGrid[this.selCol + 1][this.selRow + 1] = 0;
         // Only -3, -2 and -1 award an item; any other value from randomInt falls to the default
         // and changes nothing.
         switch(GameCanvas.randomInt(-3, -1)) {
         case -3:
            ++this.hits[2];
            this.lastHit = -3;
            this.showItemPopup();
            break;
         case -2:
            ++this.hits[1];
            this.lastHit = -2;
            this.showItemPopup();
            break;
         case -1:
            ++this.hits[0];
            this.lastHit = -1;
            this.showItemPopup();
            break;
         default:
            break;
         }
      }

      this.collectEmptyCells();
      this.applyGravity();
   }

   /**
    * Draws the whole play screen each frame and also handles pointer taps, which arrive as lastKey
    * codes. Background, dim layer, tiles, pick and hint marks and cursor come first, then the HUD
    * layers, so later items cover the board.
    */
   public final void paint(Graphics graphics) {
      this.game.profile.drawBackground(graphics);
      // Dims the 320 by 240 screen by bgAlpha; checkEnd sets it to 0 when the board is cleared.
      Game.fillAlpha(0, 0, 320, 240, 0, this.bgAlpha);
      // State 0 shows no tiles, cursor or taps, only the HUD.
      if(this.game.controller.state != 0) {
         int pick = 0;
         // cx walks x and cy walks y from 0; board.cells is read at +1 because index 0 is the
         // border.
         for(int cx = 0; cx < this.rows; ++cx) {
            for(int cy = 0; cy < this.cols; ++cy) {
               // Centre of the cell, including any swap nudge: with originX 74, tileWidth 30, gap
               // 0 and cx 2, x is 74 + 60 + 15 = 149.
               int x = this.originX + (this.tileWidth + this.gap) * cx + this.tileWidth / 2 + this.offsetX[cx][cy];
               int y = this.originY + (this.tileHeight + this.gap) * cy + this.offsetY[cx][cy];
               if(this.board.cells[cx + 1][cy + 1] != 0) {
                  boolean selected;
                  // A cell is selected when it equals either pick; pick records which one, so mode
                  // 13 reads that pick's flip stage.
                  if(this.firstCol - 1 == cx && this.firstRow - 1 == cy || this.secondCol - 1 == cx && this.secondRow - 1 == cy) {
                     selected = true;
                     if(this.firstCol - 1 == cx && this.firstRow - 1 == cy) {
                        pick = 0;
                     }

                     if(this.secondCol - 1 == cx && this.secondRow - 1 == cy) {
                        pick = 1;
                     }
                  } else {
                     selected = false;
                  }

                  boolean hinted = this.hintRow1 - 1 == cx && this.hintCol1 - 1 == cy || this.hintRow2 - 1 == cx && this.hintCol2 - 1 == cy;
                  int tile = this.board.cells[cx + 1][cy + 1];
                  // Mode 12 moves the values into a later band of the sheet each round and starts
                  // over at round 5: with tileTypes 4, round 2 and cell value 3 the frame is 11,
                  // drawn from column 2, row 1.
                  if(this.game.controller.mode == 12) {
                     if(this.round < 5) {
                        tile += this.round * this.tileTypes;
                     } else {
                        tile += (this.round - 5) * this.tileTypes;
                     }
                  }

                  // Mode 13 draws every card back (frame 10); a picked card shows frame 10 plus
                  // its flip stage, and its face only once pickedTiles says it is fully turned.
                  if(this.game.controller.mode == 13) {
                     if(!selected) {
                        graphics.drawImage(Res.tiles.get(10), x, y, 3);
                     } else {
                        graphics.drawImage(Res.tiles.get(10 + this.pickedFlags[pick]), x, y, 3);
                        if(this.pickedTiles[pick]) {
                           GameCanvas.drawClipped(this.sheetImage, x - this.cellW / 2, y - this.cellH / 2, tile % 9 * this.cellW, tile / 9 * this.cellH, this.cellW, this.cellH);
                        }
                     }
                  } else {
                     // Other modes draw a tile base under each cell except in mode 12 and for -4
                     // and -5 cells; a hinted cell swaps to tileImageAlt while hintOn is set,
                     // which makes it blink.
                     if(this.game.controller.mode != 12 && tile != -4 && tile != -5) {
                        if(this.hintOn && hinted) {
                           graphics.drawImage(this.tileImageAlt, x, y, 3);
                        } else {
                           graphics.drawImage(this.tileImage, x, y, 3);
                        }
                     }

                     // Positive values come from the sheet at frame value % 9, value / 9, so value
                     // 20 is column 2, row 2; values -1 to -5 have their own item images, and 0
                     // never reaches here.
                     if(tile > 0) {
                        GameCanvas.drawClipped(this.sheetImage, x - this.cellW / 2, y - this.cellH / 2, tile % 9 * this.cellW, tile / 9 * this.cellH, this.cellW, this.cellH);
                     } else {
                        switch(tile) {
                        case -5:
                           graphics.drawImage(Res.items.get(0), x, y, 3);
                           break;
                        case -4:
                           graphics.drawImage(Res.items.get(2), x, y, 3);
                           break;
                        case -3:
                           graphics.drawImage(Res.items.get(1), x, y, 3);
                           break;
                        case -2:
                           graphics.drawImage(Res.items.get(3), x, y, 3);
                           break;
                        case -1:
                           graphics.drawImage(Res.items.get(4), x, y, 3);
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }
            }
         }

         // Marks the first pick in every mode but 13: a 40-alpha shade normally, an outline in
         // state 13. The rectangle's top is the cell centre minus half a tile.
         if(this.firstCol - 1 >= 0 && this.firstRow - 1 >= 0) {
            if(this.game.controller.mode != 13) {
               if(this.game.controller.state != 13) {
                  Game.fillAlpha(this.originX + this.tileWidth * (this.firstCol - 1), this.originY + this.tileHeight * (this.firstRow - 1) + this.offsetY[this.firstCol - 1][this.firstRow - 1] - this.tileHeight / 2, this.tileWidth, this.tileHeight, 0, 40);
               } else {
                  graphics.setColor(16711731);
                  graphics.drawRect(this.originX + this.tileWidth * (this.firstCol - 1), this.originY + this.tileHeight * (this.firstRow - 1) + this.offsetY[this.firstCol - 1][this.firstRow - 1] - this.tileHeight / 2, this.tileWidth, this.tileHeight);
               }
            }

            // Puts a marker on each pick; pathShown is set by the -1 item and cleared by every
            // tap.
            if(this.pathShown) {
               if(this.firstCol - 1 >= 0 && this.firstRow - 1 >= 0) {
                  this.drawMarker(graphics, this.originX + this.tileWidth * (this.firstCol - 1) + this.tileWidth / 2 - 3, this.originY + this.tileHeight * (this.firstRow - 1) + this.offsetY[this.firstCol - 1][this.firstRow - 1] + 3);
               }

               if(this.secondCol - 1 >= 0 && this.secondRow - 1 >= 0) {
                  this.drawMarker(graphics, this.originX + this.tileWidth * (this.secondCol - 1) + this.tileWidth / 2 - 3, this.originY + this.tileHeight * (this.secondRow - 1) + this.offsetY[this.secondCol - 1][this.secondRow - 1] + 3);
               }
            }
         }

         // Cursor centre in pixels; cursorRow is x and cursorCol is y.
         int cursorX = this.originX + (this.tileWidth + this.gap) * this.cursorRow + this.tileWidth / 2;
         int cursorY = this.originY + (this.tileHeight + this.gap) * this.cursorCol;
         // The cursor appears only in modes 8, 9, 10, 12, 13 and 14 and is hidden in states 5, 6,
         // 26 and 27.
         if((this.game.controller.mode == 8 || this.game.controller.mode == 9 || this.game.controller.mode == 10 || this.game.controller.mode == 12 || this.game.controller.mode == 13 || this.game.controller.mode == 14) && this.game.controller.state != 5 && this.game.controller.state != 6 && this.game.controller.state != 26 && this.game.controller.state != 27) {
            if(this.animStep == 3) {
               this.animStep = 0;
            }

            Image cursor = this.hintImage;
            if(this.animStep == 1) {
               cursor = this.hintImageB;
            } else if(this.animStep == 2) {
               cursor = this.hintImageC;
            }

            // Mode 13 draws one centred image and never advances animStep, so its cursor stays on
            // hintImage.
            if(this.game.controller.mode == 13) {
               graphics.drawImage(cursor, cursorX, cursorY, 3);
            } else {
               // four corners built from one image by mirroring
               graphics.drawImage(cursor, cursorX - this.tileWidth / 2, cursorY - this.tileHeight / 2, 20);
               // Anchors 20 and 24 are TOP | LEFT and TOP | RIGHT, so these images hug the cell's
               // top corners; the lower two use 36, BOTTOM | LEFT, and 40, BOTTOM | RIGHT.
               GameCanvas.drawMirrored(cursor, cursorX + this.tileWidth / 2, cursorY - this.tileHeight / 2, 24);
               GameCanvas.drawFlipped(cursor, cursorX - this.tileWidth / 2, cursorY + this.tileHeight / 2, 36);
               GameCanvas.drawTransformed(cursor, cursorX + this.tileWidth / 2, cursorY + this.tileHeight / 2, 40, 3);
            }

            // animStep advances once per painted frame, so each of the three cursor images shows
            // for one frame.
            if(this.game.controller.mode != 13) {
               ++this.animStep;
            }
         }

         // pointer taps arrive as key codes starting at 20480
         if(GameCanvas.lastKey >= 20480 && GameCanvas.lastKey <= 20480 + this.rows * this.cols) {
            // The offset is x * cols + y: with cols 5, code 20480 + 13 gives index 13, so x 2 and
            // y 3, passed to onTileTap as 3, 4 in board coordinates.
            int index = GameCanvas.lastKey - 20480;
            int tapCol = index / this.cols;
            int tapRow = index % this.cols;
            // In the limited build taps count only while profile.pageCol is below 5; both paths
            // clear swapFail and pathShown first and move the keypad cursor onto the tapped cell.
            if(this.game.fullVersion) {
               this.swapFail = false;
               this.pathShown = false;
               this.onTileTap(tapCol + 1, tapRow + 1);
               this.cursorRow = tapCol;
               this.cursorCol = tapRow;
            } else if(this.game.profile.pageCol < 5) {
               this.swapFail = false;
               this.pathShown = false;
               this.onTileTap(tapCol + 1, tapRow + 1);
               this.cursorRow = tapCol;
               this.cursorCol = tapRow;
            }
         }
      }

      // HUD layers are drawn after the board so they cover it.
      Res.text.get(63);
      graphics.drawImage(Res.text.last, 0, 0, 20);
      Res.text.get(26);
      graphics.drawImage(Res.text.last, 18, 32, 20);
      Res.text.get(27);
      graphics.drawImage(Res.text.last, 0, 27, 20);
      Res.text.get(28);
      graphics.drawImage(Res.text.last, 0, 240, 36);
      this.game.controller.player.update();
      if(this.game.controller.mode == 14) {
         Res.text.get(15);
         graphics.drawImage(Res.text.last, this.game.controller.player.posX + 10, 3, 20);
         if(!this.game.freeTickets) {
            this.drawNumber(graphics, this.game.profile.itemCount, this.game.controller.player.posX + 10 + numberWidth(this.game.profile.itemCount, 1), 3 + Res.text.last.getHeight() + 7, 1);
         }
      }

      this.game.controller.clock.update();
      Res.text.get(47);
      graphics.drawImage(Res.text.last, 5, 240, 36);
      Res.text.get(1);
      Image cap = Res.text.last;
      Res.text.get(0);
      int segment = Res.text.last.getWidth();
      Res.text.last.getHeight();
      // Number of whole segments between the two caps: 240 minus both cap widths, divided by one
      // segment's width. With caps 10 wide and segments 20 wide that is 11, and the loop draws 12
      // so the last one reaches the bottom cap.
      int segmentCount = (240 - (cap.getWidth() << 1)) / segment;

      for(int k = 0; k < segmentCount + 1; ++k) {
         GameCanvas.drawTransformed(Res.text.last, 280, 0 + segment * k + cap.getWidth(), 20, 6);
      }

      GameCanvas.drawTransformed(cap, 280, 0, 20, 4);
      GameCanvas.drawTransformed(cap, 280, 240, 20, 6);
      // The combo bar is rebuilt every frame in a fresh 70 by 17 image, then drawn at 300, 0 with
      // transform 6.
      Image bar = Image.createImage(70, 17);
      Graphics barGraphics = bar.getGraphics();
      barGraphics.setColor(10413743);
      barGraphics.fillRect(0, 0, 70, 17);
      int fill = this.comboTimer;
      Image barLeft = Res.main.get(60);
      Image barMiddle = Res.main.get(61);
      Image barFill = Res.main.get(62);
      barFill.getWidth();
      barGraphics.setClip(0, 0, 69, barMiddle.getHeight());

      // One fill column per comboTimer unit: a fresh link fills 60 pixels and the fill shrinks as
      // updateCombo counts down; the clip stops it at 69.
      for(int k = 0; k < fill; ++k) {
         barGraphics.drawImage(barFill, 0 + k, 0 + barLeft.getHeight() / 2 - barFill.getHeight() / 2, 20);
      }

      barGraphics.setClip(0, 0, 320, 240);
      // Middle pieces fill the width between the two end pieces; one extra is drawn and clipped at
      // 70.
      int middleCount = (70 - (barLeft.getWidth() << 1)) / barMiddle.getWidth();
      barGraphics.setClip(0, 0, 70, barMiddle.getHeight());

      for(int k = 0; k < middleCount + 1; ++k) {
         barGraphics.drawImage(barMiddle, 0 + barLeft.getWidth() + k * barMiddle.getWidth(), 0, 20);
      }

      barGraphics.setClip(0, 0, 320, 240);
      barGraphics.drawImage(barLeft, 0, 0, 20);
      // drawMirrored paints through GameCanvas.graphics, so it is pointed at the bar image for
      // that one call and restored right after; left switched, later static drawing would land in
      // the bar.
      Graphics saved = GameCanvas.graphics;
      GameCanvas.graphics = barGraphics;
      GameCanvas.drawMirrored(barLeft, 70, 0, 24);
      GameCanvas.graphics = saved;
      GameCanvas.drawTransformed(bar, 300, 0, 20, 6);
      // Modes 12, 13 and 14 show the round, counted from 1.
      switch(this.game.controller.mode) {
      case 12:
      case 13:
      case 14:
         Res.text.get(46);
         graphics.drawImage(Res.text.last, 282, 72, 20);
         this.drawNumber(graphics, this.round + 1, 282 + Res.text.last.getWidth() + numberWidth(1, 1), 74, 1);
         break;
      default:
         break;
      }

      // drawDigits puts the ones digit at x and works leftwards, so adding half the number's width
      // moves it right as it grows: 1234 in 8-pixel digits puts the 4 at x 313 and the 1 at 289.
      this.drawDigits(graphics, this.score, 297 + numberWidth(this.score, 1) / 2, 240 - Res.text.get(62).getHeight() - 10 - digitHeight(1), 0, false);
      if(this.game.controller.mode == 9 || this.game.controller.mode == 8 || this.game.controller.mode == 10 || this.game.controller.mode == 14) {
         Res.text.get(62);
         graphics.drawImage(Res.text.last, 300, 240 - Res.text.last.getHeight() - 5, 17);
         // Item counts are hidden when infiniteItems is set, except in mode 14 where they always
         // show.
         if(!this.game.infiniteItems || this.game.controller.mode == 14) {
            for(int k = 0; k < 3; ++k) {
               int itemY;
               switch(k) {
               case 0:
                  itemY = this.popupY[0];
                  break;
               case 1:
                  itemY = this.popupY[1];
                  break;
               default:
                  itemY = this.popupY[2];
                  break;
               }

               this.drawDigits(graphics, this.hits[k], this.popupX, itemY, -2, false);
            }
         }
      }

      if(this.noItemShow) {
         // The notice fades and rises over 8 frames: offset 0 to -7 gives alpha 100 down to 30 and
         // y 230 up to 209.
         Res.main.getShaded(139, (byte)-1, 100 + this.noItemOffset * 10);
         graphics.drawImage(Res.main.last, 160, 230 + this.noItemOffset * 3, 33);
         --this.noItemOffset;
         ++this.noItemFrames;
         if(this.noItemFrames == 8) {
            this.noItemFrames = 0;
            this.noItemOffset = 0;
            this.noItemShow = false;
         }
      }

      this.drawCombo(graphics);
      // The pop lasts two steps of five frames; at its end it also clears the picks and parks
      // popX/popY at -1, which stops the second step drawing.
      if(this.showPop) {
         ++this.popFrames;
         if(this.popFrames == 5) {
            this.popFrames = 0;
            ++this.popSub;
            if(this.popSub == 2) {
               this.popSub = 0;
               this.showPop = false;
               this.clearSelection();
               this.popX = -1;
               this.popY = -1;
            }
         }

         // Slides in from the right 20 pixels a frame until popX is at most 300.
         if(this.popX > 300) {
            this.popX -= 20;
         }

         // The first step draws 60 with the prefix glyph; the second draws the single image
         // Res.text 11.
         if(this.popSub == 0) {
            Res.text.get(56);
            this.drawDigits(graphics, 60, this.popX - Res.text.get(11).getWidth() / 2, this.popY - 13, 2, true);
         } else {
            Res.text.get(11 + this.popSub - 1);
            if(this.popX != -1 && this.popY != -1) {
               graphics.drawImage(Res.text.last, this.popX, this.popY, 3);
            }
         }
      }

      // The controller overlay is drawn on top only in state 1.
      if(this.game.controller.state == 1) {
         this.game.controller.drawOverlay();
      }

      // The item popup from showItemPopup is painted last, over everything.
      if(this.scorePop != null) {
         this.scorePop.paint();
      }
   }

   /**
    * Rewrites the last tiles into two pairs, but only when exactly four ordinary tiles remain
    * (cells other than 0, -4 and -5). The first two found get one value and the last two another,
    * from bounds that do not overlap: with tileTypes 30 they are 1..14 and 15..30. Any other count
    * returns false and changes nothing.
    */
   public final boolean fixLastTiles() {
      this.pairRows = null;
      this.pairCols = null;
      this.pairRows = new int[4];
      this.pairCols = new int[4];
      this.pairCount = 0;
      int slot = 0;

      for(int x = 0; x < this.rows; ++x) {
         for(int y = 0; y < this.cols; ++y) {
            if(this.board.cells[x + 1][y + 1] != 0 && this.board.cells[x + 1][y + 1] != -4 && this.board.cells[x + 1][y + 1] != -5) {
               this.pairRows[slot] = x + 1;
               this.pairCols[slot] = y + 1;
               ++slot;
               // slot stops at 3 so more than four tiles cannot overflow the arrays; pairCount
               // keeps counting and rules that case out below.
               if(slot > 3) {
                  slot = 3;
               }

               ++this.pairCount;
            }
         }
      }

      if(this.pairCount == 4) {
         this.board.cells[this.pairRows[0]][this.pairCols[0]] = this.board.cells[this.pairRows[1]][this.pairCols[1]] = GameCanvas.randomInt(1, this.tileTypes / 2 - 1);
         this.board.cells[this.pairRows[3]][this.pairCols[3]] = this.board.cells[this.pairRows[2]][this.pairCols[2]] = GameCanvas.randomInt(this.tileTypes / 2, this.tileTypes);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Handles keypad input for one frame. While keyArmed is set the next key is read only as an
    * item choice, '#' for -3, '*' for -1 and '0' for -2, and every key ends the call.
    */
   public final void handleKeys() {
      if(this.keyArmed) {
         switch(GameCanvas.lastKey) {
         case 35:
            if(this.keyArmed) {
               this.pendingItem = -3;
               this.keyArmed = false;
               return;
            }
            break;
         case 42:
            if(this.keyArmed) {
               this.pendingItem = -1;
               this.keyArmed = false;
               return;
            }
            break;
         case 48:
            if(this.keyArmed) {
               this.pendingItem = -2;
               this.keyArmed = false;
            }
            break;
         default:
            break;
         }

         return;
      }

      if(!this.game.controller.dialogOpen) {
         // With the hint screen open only key -6 acts, switching to state 28; every other key is
         // swallowed.
         if(this.game.profile.showHint) {
            switch(GameCanvas.lastKey) {
            case -6:
               this.game.controller.setState(28);
               break;
            default:
               break;
            }

            return;
         }

         // Action keys work only in states 1, 16, 4, 9 and 15, and -6 leaves for state 28 only
         // from state 1.
         if(this.game.controller.state == 1 || this.game.controller.state == 16 || this.game.controller.state == 4 || this.game.controller.state == 9 || this.game.controller.state == 15) {
            switch(GameCanvas.lastKey) {
            case -6:
               if(this.game.controller.state == 1) {
                  this.game.controller.setState(28);
               }
               break;
            // Fire or '5' acts as a tap on the cursor cell, converted to board coordinates with
            // +1.
            case -5:
            case 53:
               this.swapFail = false;
               this.pathShown = false;
               this.onTileTap(this.cursorRow + 1, this.cursorCol + 1);
               break;
            // keyArmed is set and cleared at once here, so these keys choose the item directly.
            case 35:
               this.keyArmed = true;
               if(this.keyArmed) {
                  this.pendingItem = -3;
                  this.keyArmed = false;
               }
               break;
            case 42:
               this.keyArmed = true;
               if(this.keyArmed) {
                  this.pendingItem = -1;
                  this.keyArmed = false;
               }
               break;
            case 48:
               this.keyArmed = true;
               if(this.keyArmed) {
                  this.pendingItem = -2;
                  this.keyArmed = false;
               }
               break;
            default:
               break;
            }
         }

         // After a key has been held more than 5 ticks the held key repeats; otherwise only the
         // new press counts. Movement is read even when an action key was handled above.
         switch(GameCanvas.keyHoldTicks > 5 ? GameCanvas.currentKey : GameCanvas.lastKey) {
         // Keys 4 and 6 move x, 2 and 8 move y, and 1, 3, 7 and 9 move diagonally, each bounded by
         // rows or cols through wrapIncrement and wrapDecrement.
         case -4:
         case 54:
            this.cursorRow = GameCanvas.wrapIncrement(this.cursorRow, this.rows, true);
            return;
         case -3:
         case 52:
            this.cursorRow = GameCanvas.wrapDecrement(this.cursorRow, this.rows, true);
            return;
         case -2:
         case 56:
            this.cursorCol = GameCanvas.wrapIncrement(this.cursorCol, this.cols, true);
            return;
         case -1:
         case 50:
            this.cursorCol = GameCanvas.wrapDecrement(this.cursorCol, this.cols, true);
            return;
         case 49:
            this.cursorCol = GameCanvas.wrapDecrement(this.cursorCol, this.cols, true);
            this.cursorRow = GameCanvas.wrapDecrement(this.cursorRow, this.rows, true);
            return;
         case 51:
            this.cursorRow = GameCanvas.wrapIncrement(this.cursorRow, this.rows, true);
            this.cursorCol = GameCanvas.wrapDecrement(this.cursorCol, this.cols, true);
            return;
         case 55:
            this.cursorRow = GameCanvas.wrapDecrement(this.cursorRow, this.rows, true);
            this.cursorCol = GameCanvas.wrapIncrement(this.cursorCol, this.cols, true);
            return;
         case 57:
            this.cursorCol = GameCanvas.wrapIncrement(this.cursorCol, this.cols, true);
            this.cursorRow = GameCanvas.wrapIncrement(this.cursorRow, this.rows, true);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Asks the board for a linkable pair. With select true (the -1 item) the pair becomes both
    * picks and its path is looked up; if no path exists every pick and Board hint value is reset.
    * With select false it only fills the blinking hint cells, and only when none are set, so a
    * shown hint stays put until cleared.
    */
   public final void updateHint(boolean select) {
      // No pair found: the controller goes to state 1 and nothing else changes.
      if(this.board.findHint() == -1) {
         this.game.controller.setState(1);
         return;
      }

      if(select) {
         this.firstCol = Board.hintX1;
         this.firstRow = Board.hintY1;
         this.secondCol = Board.hintX2;
         this.secondRow = Board.hintY2;
         // packed as x | y << 7
         this.firstCode = this.firstCol | this.firstRow << 7;
         // For example x 3, y 2 packs to 3 | 256 = 259 and unpacks with & 127 and >> 7 & 127.
         // Whenever x is -1 the code is -1, since -1 | anything is -1, so the check below sees -1.
         this.secondCode = this.secondCol | this.secondRow << 7;
         if(this.firstCode != -1 && this.secondCode != -1) {
            this.pathCode = this.board.findPath(this.firstCode & 127, this.firstCode >> 7 & 127, this.secondCode & 127, this.secondCode >> 7 & 127);
            if(this.pathCode == -1) {
               Board.hintX1 = -1;
               Board.hintY1 = -1;
               Board.hintX2 = -1;
               Board.hintY2 = -1;
               this.firstCol = -1;
               this.firstRow = -1;
               this.secondCol = -1;
               this.secondRow = -1;
               this.firstCode = -1;
               this.secondCode = -1;
               return;
            }

            // Success leaves the pair picked and turns on the markers.
            this.pathShown = true;
            return;
         }
      } else if(this.hintCol1 == -1 && this.hintCol2 == -1) {
         this.hintCol1 = Board.hintY1;
         this.hintCol2 = Board.hintY2;
         this.hintRow1 = Board.hintX1;
         this.hintRow2 = Board.hintX2;
      }
   }

   /**
    * Sets clock speed, tile variety and, in mode 8, board size from the stage. The defaults are a
    * 2-pixel move every 25 frames; the end keeps clockStep within 1..10 and tileTypes at most 35.
    */
   public final void setupDifficulty() {
      this.clockPeriod = 25;
      this.clockStep = 2;
      switch(this.game.controller.mode) {
      case 8:
         // Stage index from the profile's page position: pageCol 4, pageRow 1 on a 5 by 5 page
         // gives 29.
         this.round = this.game.profile.pageCol + this.game.profile.pageRow * this.game.profile.rows * this.game.profile.cols;
         // For round 34: clockStep 34 / 25 + 2 = 3, tileTypes 59 (capped to 35 at the end),
         // clockPeriod 25 - 2 = 23, freeMode 4, and the 30..39 band below makes the board 6 by 8
         // and sets clockStep 3.
         this.clockStep = this.round / 25 + 2;
         this.tileTypes = this.round + 25;
         this.clockPeriod -= this.round / 25 + 1;
         if(this.clockStep < 1) {
            this.clockStep = 1;
         }

         if(this.clockStep > 10) {
            this.clockStep = 10;
         }

         if(this.clockPeriod <= 10) {
            this.clockPeriod = 10;
         }

         this.freeMode = this.round % 10;
         // Board size grows every ten stages; a round above 100 matches no band and keeps the
         // previous rows and cols.
         if(this.round >= 0 && this.round <= 9) {
            this.rows = 6;
            this.cols = 5;
         }

         if(this.round >= 10 && this.round <= 19) {
            this.rows = 6;
            this.cols = 6;
         }

         if(this.round >= 20 && this.round <= 29) {
            this.rows = 6;
            this.cols = 7;
         }

         if(this.round >= 30 && this.round <= 39) {
            this.rows = 6;
            this.cols = 8;
            this.clockStep = 3;
         }

         if(this.round >= 40 && this.round <= 49) {
            this.rows = 7;
            this.cols = 8;
         }

         if(this.round >= 50 && this.round <= 59) {
            this.rows = 8;
            this.cols = 8;
         }

         if(this.round >= 60 && this.round <= 69) {
            this.rows = 8;
            this.cols = 9;
            this.clockStep = 6;
         }

         if(this.round >= 70 && this.round <= 79) {
            this.rows = 8;
            this.cols = 10;
         }

         if(this.round >= 80 && this.round <= 100) {
            this.rows = 10;
            this.cols = 10;
         }
         break;
      case 9:
         this.round = this.game.profile.pageCol + this.game.profile.pageRow * this.game.profile.rows * this.game.profile.cols;
         this.clockFrames = 0;
         // Mode 9 takes its stage from chosenStage.
         this.round = this.game.profile.chosenStage;
         this.tileTypes = this.round + 25;
         break;
      case 10:
         // Mode 10 takes speed and variety from the player's options.
         this.clockStep = this.game.profile.optionValue + 1;
         this.tileTypes = this.game.profile.tileTypes;
         break;
      case 12:
         // Modes 12 and 13 speed up each round: round 0 gives one pixel every 24 frames, and a
         // period that falls to 0 or below becomes 5.
         this.tileTypes = 4;
         this.clockStep = this.round + 1;
         this.clockPeriod -= this.round + 1;
         if(this.clockStep < 1) {
            this.clockStep = 1;
         }

         if(this.clockStep > 10) {
            this.clockStep = 10;
         }

         if(this.clockPeriod <= 0) {
            this.clockPeriod = 5;
         }

         this.game.controller.effectId = 4;
         break;
      case 13:
         this.tileTypes = this.round + 25;
         this.clockStep = this.round + 1;
         this.clockPeriod -= this.round + 1;
         if(this.clockStep < 1) {
            this.clockStep = 1;
         }

         if(this.clockStep > 10) {
            this.clockStep = 10;
         }

         if(this.clockPeriod <= 0) {
            this.clockPeriod = 5;
         }

         this.game.controller.effectId = 4;
         break;
      case 14:
         // Mode 14 starts from 30 frames and speeds up with the round: round 0 gives step 1
         // (raised from 0) and period 30, and the period stops at 10.
         this.clockStep = 1;
         this.clockPeriod = 30;
         this.clockPeriod -= this.round;
         this.clockStep = this.round;
         if(this.clockStep < 1) {
            this.clockStep = 1;
         }

         this.tileTypes = this.round + 25;
         if(this.clockPeriod < 10) {
            this.clockPeriod = 10;
         }
         break;
      default:
         break;
      }

      if(this.clockStep < 1) {
         this.clockStep = 1;
      }

      if(this.clockStep > 10) {
         this.clockStep = 10;
      }

      if(this.tileTypes > 35) {
         this.tileTypes = 35;
      }
   }

   /**
    * Starts the track for the mode while active is set, and stops music otherwise; mode 16 and
    * modes not listed start nothing.
    */
   public final void updateMusic() {
      if(this.active) {
         switch(this.game.controller.mode) {
         case 8:
            Game.playMusic("gravity");
            return;
         case 9:
            Game.playMusic("pattern");
            return;
         case 10:
            Game.playMusic("creative");
            break;
         case 11:
            Game.playMusic("111");
            return;
         case 12:
            Game.playMusic("111");
            return;
         case 13:
            Game.playMusic("111");
            return;
         case 14:
            Game.playMusic("chall");
            return;
         case 15:
            Game.playMusic("chall");
            return;
         case 16:
            return;
         default:
            break;
         }

         return;
      }

      Game.stopMusic();
   }

   /**
    * Builds a fresh level: resets score, picks, hints and timers, sizes the board, fills and
    * shuffles it, places item tiles and lays out the screen. Any exception thrown during setup is
    * caught here and not rethrown.
    */
   public final void startLevel() {
      try {
         this.game.controller.reset();
         this.firstRow = -1;
         this.secondRow = -1;
         this.firstCol = -1;
         this.secondCol = -1;
         this.lastHit = 0;
         this.lastBonusScore = 0;
         this.score = 0;
         this.hintBlink = false;
         this.comboTimer = 0;
         this.bonusTimer = 0;
         this.blinkTicks = 0;
         this.idleFrames = 0;
         this.hintCol1 = -1;
         this.hintCol2 = -1;
         this.hintRow1 = -1;
         this.hintRow2 = -1;
         this.hintOn = false;
         this.round = 0;
         this.round = 0;
         this.comboMult = 5;
         // Each item starts at 1 in the full version and at 0 otherwise.
         this.hits = null;
         this.hits = new int[3];

         for(int i = 0; i < this.hits.length; ++i) {
            if(this.game.fullVersion) {
               this.hits[i] = 1;
            } else {
               this.hits[i] = 0;
            }
         }

         this.freeCount2 = 0;
         this.blockCount = 0;
         this.freeCount = 0;
         this.pickedTiles = null;
         if(this.game.controller.overlay != null) {
            this.game.controller.overlay.visible = false;
         }

         this.cursorRow = 0;
         this.cursorCol = 0;
         this.bgAlpha = 100;
         this.round = 0;
         this.hammersUsed = 0;
         this.combo = 0;
         this.maxCombo = 0;
         // setupDifficulty runs after round has been set to 0, so modes 12, 13 and 14 start at
         // their slowest clock; modes 9, 10, 12, 13 and 14 then override rows and cols below.
         this.updateMusic();
         this.setupDifficulty();
         this.score = 0;
         this.warnOn = false;
         this.warnTwo = false;
         if(this.timerBar == null) {
            this.timerBar = new Role(this.game, 3);
         }

         this.timerBar.setState(1);
         this.timerBar.posX = this.timerBar.width;
         this.timerBar.posY = 44;
         this.boardTop = this.timerBar.width + 10;
         this.game.controller.player.setState(1);
         this.game.controller.clock.setState(1);
         this.game.controller.player.posX = 320 - this.game.controller.player.width;
         this.game.controller.player.posY = 44;
         this.game.controller.player.posX = 10;
         this.game.controller.player.posY = 27;
         this.game.controller.clock.posX = 20;
         this.game.controller.clock.posY = 240;
         // The player ends at 10, 27 and the clock at 20, 240, so boardTop is 27 - 5 = 22, barEnd
         // 240 and timeLimit 218 pixels.
         this.barStart = this.game.controller.player.posY;
         this.pathStep = this.game.controller.player.height;
         this.barEnd = this.game.controller.clock.posY;
         this.barCur = this.game.controller.clock.height;
         this.boardTop = this.game.controller.player.posY - 5;
         this.timeLimit = this.barEnd - this.boardTop;
         // Mode 9 sizes the board from its loaded pattern, mode 10 from the custom layout and mode
         // 14 from the challenge; modes 12 and 13 use a fixed 8 by 8 and 6 by 4.
         if(this.game.controller.mode == 9) {
            this.loadPattern();
            this.rows = this.solver.pattern.width;
            this.cols = this.solver.pattern.height;
         }

         if(this.game.controller.mode == 10) {
            this.rows = this.game.controller.customLayout.length;
            this.cols = this.game.controller.customLayout[0].length;
         }

         if(this.game.controller.mode == 14) {
            this.game.controller.prepareChallenge();
            this.rows = this.game.challengeCols;
            this.cols = this.game.challengeRows;
         }

         if(this.game.controller.mode == 12) {
            this.rows = 8;
            this.cols = 8;
            this.comboMult = 1;
         }

         if(this.game.controller.mode == 13) {
            this.rows = 6;
            this.cols = 4;
         }

         // The previous Board is released before its replacement is built.
         if(this.board != null) {
            this.board.release();
            this.board = null;
         }

         this.tileState = null;
         this.freeRows = null;
         this.freeCols = null;
         this.board = new Board(this.rows, this.cols);
         // tileState matches board.cells in size, border included.
         this.tileState = new int[this.board.width + 2][this.board.height + 2];
         this.freeRows = new int[this.rows * this.cols];
         this.freeCols = new int[this.rows * this.cols];
         // mask marks playable cells with 1: modes 8, 12, 13 and 14 use every cell, mode 10 copies
         // customLayout and mode 9 the solver pattern. Any other mode leaves the new mask all 0.
         this.board.mask = new int[this.rows][this.cols];
         if(this.game.controller.mode == 12 || this.game.controller.mode == 13) {
            for(int x = 0; x < this.rows; ++x) {
               for(int y = 0; y < this.cols; ++y) {
                  this.board.mask[x][y] = 1;
               }
            }
         }

         if(this.game.controller.mode != 8 && this.game.controller.mode != 14) {
            if(this.game.controller.mode == 10) {
               for(int x = 0; x < this.rows; ++x) {
                  for(int y = 0; y < this.cols; ++y) {
                     if(this.game.controller.customLayout[x][y]) {
                        this.board.mask[x][y] = 1;
                     } else {
                        this.board.mask[x][y] = 0;
                     }
                  }
               }
            } else if(this.game.controller.mode == 9) {
               this.applyPattern();
            }
         } else {
            for(int x = 0; x < this.rows; ++x) {
               for(int y = 0; y < this.cols; ++y) {
                  this.board.mask[x][y] = 1;
               }
            }
         }

         // tileCount is set before fill and counts every cell of the board.
         this.board.tileCount = this.board.width * this.board.height;
         System.out.println(new StringBuffer().append(this.tileTypes).append("=种类1111").toString());
         this.board.fill(this.tileTypes);
         this.board.shuffle();
         this.gap = 0;
         // Mode 13 spaces cards 7 pixels apart and restarts both picks' flip states.
         if(this.game.controller.mode == 13) {
            this.gap = 7;
            this.picked = false;
            this.pickedTiles = null;
            this.pickedTiles = new boolean[2];
            this.pickedFlags = null;
            this.pickedFlags = new int[2];
         }

         this.startTime = System.currentTimeMillis();
         // Images must load before the origin is computed, since it uses tileWidth and tileHeight.
         this.loadImages();
         // Centres the board in the 231-pixel area that starts at x 49: tileWidth 30, gap 0 and
         // rows 6 make it 180 wide, so originX is 49 + 25 = 74. originY centres vertically, adds
         // half a tile because tiles are drawn centred, plus 5: tileHeight 22 and cols 8 give 32 +
         // 11 + 5 = 48; a 10-row board is raised 8 pixels.
         this.originX = 49 + (231 - (this.tileWidth + this.gap) * this.rows + this.gap) / 2;
         this.originY = (240 - (this.tileHeight + this.gap) * this.cols) / 2 + this.tileHeight / 2 + 5;
         if(this.cols == 10) {
            this.originY -= 8;
         }

         this.posX = new int[this.rows * this.cols];
         this.posY = new int[this.rows * this.cols];
         this.clearPositions();
         // Items and hidden tiles go in after the shuffle, and snapshotCells runs last so
         // tileState and the offset arrays match the starting board.
         this.placeItems();
         switch(this.game.controller.mode) {
         case 14:
            this.placeHiddenTiles();
            break;
         default:
            break;
         }

         this.snapshotCells();
         this.markInitialMatches();
      } catch (Exception e) {
         e.toString();
      }
   }

   /**
    * In mode 12, breaks up runs of three left by the shuffle by giving a cell in each run the
    * value tileTypes + 1. The scan changes cells as it goes, so in a row A A A only the first cell
    * changes: once it holds tileTypes + 1 the other two form a run of only two.
    */
   private void markInitialMatches() {
      if(this.game.controller.mode == 12) {
         for(int x = 1; x < this.rows + 1; ++x) {
            for(int y = 1; y < this.cols + 1; ++y) {
               if(this.hasMatch(x, y, this.rows + 1, this.cols + 1)) {
                  this.board.cells[x][y] = this.tileTypes + 1;
               }
            }
         }
      }
   }

   /**
    * Copies the solver pattern into mask: 1 where the pattern cell is 1, otherwise 0.
    */
   public final void applyPattern() {
      for(int x = 0; x < this.solver.pattern.width; ++x) {
         for(int y = 0; y < this.solver.pattern.height; ++y) {
            if(this.solver.cellAt(x, y) == 1) {
               this.board.mask[x][y] = 1;
            } else {
               this.board.mask[x][y] = 0;
            }
         }
      }
   }

   private void clearPositions() {
      for(int i = 0; i < this.posX.length; ++i) {
         this.posX[i] = -1;
         this.posY[i] = -1;
      }
   }

   /**
    * Starts fresh zeroed offset arrays, dropping any swap nudges, and copies every cell including
    * the border into tileState.
    */
   public final void snapshotCells() {
      this.offsetX = null;
      this.offsetY = null;
      this.offsetX = new byte[this.rows][this.cols];
      this.offsetY = new byte[this.rows][this.cols];

      for(int x = 0; x < this.board.width + 2; ++x) {
         for(int y = 0; y < this.board.height + 2; ++y) {
            this.tileState[x][y] = this.board.cells[x][y];
         }
      }
   }

   /**
    * Modes 8, 9 and 10 get the three item kinds; other modes get none.
    */
   public final void placeItems() {
      switch(this.game.controller.mode) {
      case 8:
      case 9:
      case 10:
         this.placeItem(-1);
         this.placeItem(-2);
         this.placeItem(-3);
         break;
      default:
         break;
      }
   }

   /**
    * Turns up to two cells holding a random tile value into the item, scanning from the highest x
    * and y down. The break ends only the inner loop, but every later match meets the same test, so
    * at most two change; if the chosen value is absent nothing is placed.
    */
   private void placeItem(int item) {
      int target = GameCanvas.randomInt(1, this.tileTypes - 1);
      int placed = 0;
      GameCanvas.randomInt(0, 1);

      for(int x = this.rows; x > 0; --x) {
         for(int y = this.cols; y > 0; --y) {
            if(this.board.cells[x][y] == target) {
               if(placed >= 2) {
                  break;
               }

               this.board.cells[x][y] = item;
               ++placed;
            }
         }
      }
   }

   /**
    * Scatters hidden -5 and -4 tiles for mode 14: for each x from 1 to rows - 1 one random draw
    * may place a -5 and another may place a -4 at a random y. A -4 landing on the same cell
    * replaces the -5, and the last column, x = rows, never gets one.
    */
   public final void placeHiddenTiles() {
      this.extraGrid = new int[this.rows + 2][this.cols + 2];
      GameCanvas.randomInt(1, this.cols + 1);
      GameCanvas.randomInt(1, this.cols + 1);

      for(int x = 0; x < this.rows - 1; ++x) {
         if(GameCanvas.randomInt(0, 2) == 0) {
            int y = GameCanvas.randomInt(1, this.cols + 1);
            this.extraGrid[x + 1][y] = -5;
         }

         if(GameCanvas.randomInt(0, 2) == 1) {
            int y = GameCanvas.randomInt(1, this.cols + 1);
            this.extraGrid[x + 1][y] = -4;
         }
      }
   }

   /**
    * Lists the cells that are empty now but were not at the last snapshot, the ones just cleared,
    * split between two lists by freeMode. freeCount and freeCount2 are not reset here;
    * clearSelection does that.
    */
   private void collectEmptyCells() {
      this.freeCols = null;
      this.freeRows = null;
      this.freeCols2 = null;
      this.freeRows2 = null;
      this.freeCols = new int[(this.rows + 2) * (this.cols + 2)];
      this.freeRows = new int[(this.rows + 2) * (this.cols + 2)];
      this.freeCols2 = new int[(this.rows + 2) * (this.cols + 2)];
      this.freeRows2 = new int[(this.rows + 2) * (this.cols + 2)];

      // The loops run one past the board so index + 1 reaches the far border; because x is the
      // outer loop, each list comes out in column order, top to bottom, which the shift methods
      // depend on.
      for(int x = 0; x < this.board.width + 1; ++x) {
         for(int y = 0; y < this.board.height + 1; ++y) {
            // In mode 14 a -4 or -5 absent from the snapshot is a hidden tile that just surfaced,
            // counted for scoring.
            if(this.game.controller.mode == 14 && (this.board.cells[x + 1][y + 1] == -4 || this.board.cells[x + 1][y + 1] == -5) && this.board.cells[x + 1][y + 1] != this.tileState[x + 1][y + 1]) {
               ++this.blockCount;
            }

            if(this.board.cells[x + 1][y + 1] == 0 && this.board.cells[x + 1][y + 1] != this.tileState[x + 1][y + 1]) {
               // freeMode 0 to 3 keeps one list; 4 to 6 send the top half (y below height / 2) to
               // the first list and the rest to the second; 7 to 9 split the same way by x.
               if(this.freeMode <= 3) {
                  this.freeCols[this.freeCount] = x + 1;
                  this.freeRows[this.freeCount] = y + 1;
                  // Counters stop at the last slot so a full list cannot overflow.
                  if(this.freeCount < this.freeCols2.length - 1) {
                     ++this.freeCount;
                  }
               } else if(this.freeMode > 3 && this.freeMode <= 6) {
                  if(y < this.board.height / 2) {
                     this.freeCols[this.freeCount] = x + 1;
                     this.freeRows[this.freeCount] = y + 1;
                     if(this.freeCount < this.freeCols2.length - 1) {
                        ++this.freeCount;
                     }
                  }

                  if(this.freeMode != 4) {
                     if(y >= this.board.height / 2) {
                        this.freeCols2[this.freeCount2] = x + 1;
                        this.freeRows2[this.freeCount2] = y + 1;
                        if(this.freeCount2 < this.freeCols2.length - 1) {
                           ++this.freeCount2;
                        }
                     }
                  } else if(y >= this.board.height / 2) {
                     this.freeCols2[this.freeCount2] = x + 1;
                     this.freeRows2[this.freeCount2] = y + 1;
                     if(this.freeCount2 < this.freeCols2.length - 1) {
                        ++this.freeCount2;
                     }
                  }
               } else if(this.freeMode > 6 && this.freeMode <= 9) {
                  if(x < this.board.width / 2) {
                     this.freeCols[this.freeCount] = x + 1;
                     this.freeRows[this.freeCount] = y + 1;
                     ++this.freeCount;
                  }

                  if(x >= this.board.width / 2) {
                     this.freeCols2[this.freeCount2] = x + 1;
                     this.freeRows2[this.freeCount2] = y + 1;
                     if(this.freeCount2 < this.freeCols2.length - 1) {
                        ++this.freeCount2;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Closes gaps after a removal. In modes 8 and 14 each recorded gap is pushed out in the
    * freeMode direction, then the snapshot is retaken, picks cleared and play resumes in state 1.
    * Mode 12 drops tiles, refills and chains further matches; modes 9 and 10 only retake the
    * snapshot.
    */
   public final void applyGravity() {
      if(this.game.controller.mode == 8 || this.game.controller.mode == 14) {
         // The limit is where gaps come to rest. Case 0 shifts tiles down so gaps end in border
         // row 0. Case 4 with cols 6 moves the top half up with gaps resting at y 3 and the bottom
         // half down with gaps at y 4, opening the middle.
         switch(this.freeMode) {
         case 0:
            this.shiftDown(this.freeCols, this.freeRows, 0, this.freeCount);
            break;
         case 1:
            this.shiftUp(this.freeCols, this.freeRows, this.cols + 1, this.freeCount);
            break;
         case 2:
            this.shiftLeft(this.freeCols, this.freeRows, this.rows + 1, this.freeCount);
            break;
         case 3:
            this.shiftRight(this.freeCols, this.freeRows, 0, this.freeCount);
            break;
         case 4:
            this.shiftUp(this.freeCols, this.freeRows, this.cols / 2, this.freeCount);
            this.shiftDown(this.freeCols2, this.freeRows2, this.cols / 2 + 1, this.freeCount2);
            break;
         case 5:
            this.shiftDown(this.freeCols, this.freeRows, 0, this.freeCount);
            this.shiftUp(this.freeCols2, this.freeRows2, this.cols + 1, this.freeCount2);
            break;
         case 6:
            this.shiftLeft(this.freeCols, this.freeRows, this.rows + 1, this.freeCount);
            this.shiftRight(this.freeCols2, this.freeRows2, 0, this.freeCount2);
            break;
         case 7:
            this.shiftLeft(this.freeCols2, this.freeRows2, this.rows + 1, this.freeCount2);
            this.shiftRight(this.freeCols, this.freeRows, 0, this.freeCount);
            break;
         case 8:
            this.shiftLeft(this.freeCols, this.freeRows, this.rows / 2, this.freeCount);
            this.shiftRight(this.freeCols2, this.freeRows2, this.rows / 2 + 1, this.freeCount2);
            break;
         case 9:
            this.shiftDown(this.freeCols2, this.freeRows2, 0, this.freeCount2);
            this.shiftUp(this.freeCols, this.freeRows, this.cols + 1, this.freeCount);
            break;
         default:
            break;
         }

         this.snapshotCells();
         this.clearSelection();
         this.game.controller.setState(1);
         // If profile.tutorialSkipped is set it is cleared here and the tutorial starts at step 5.
         if(this.game.profile.tutorialSkipped) {
            this.game.profile.tutorialSkipped = false;
            this.game.controller.tutorialActive = true;
            Tutorial.step = 5;
            this.game.profile.subMode = 1;
         }
      }

      if(this.game.controller.mode == 12) {
         // Mode 12 drop: from the bottom row up, each empty cell swaps with the nearest filled
         // cell above it, so tiles settle at the bottom and gaps rise to the top.
         for(int y = this.cols; y >= 1; --y) {
            for(int x = 1; x < this.rows + 1; ++x) {
               if(this.board.cells[x][y] == 0) {
                  for(int above = y - 1; above >= 0; --above) {
                     if(this.board.cells[x][above] != 0) {
                        int tile = this.board.cells[x][above];
                        this.board.cells[x][above] = this.board.cells[x][y];
                        this.board.cells[x][y] = tile;
                        break;
                     }
                  }
               }
            }
         }

         for(int x = 0; x < this.rows; ++x) {
            for(int y = 0; y < this.cols; ++y) {
               if(this.board.cells[x + 1][y + 1] == 0) {
                  // Gaps left at the top get new random values with bounds 1 and tileTypes + 1.
                  this.board.cells[x + 1][y + 1] = GameCanvas.randomInt(1, this.tileTypes + 1);
               }
            }
         }

         this.clearSelection();
         System.out.println("动物下降");
         this.game.controller.setState(1);
         this.snapshotCells();
         this.anyMatch = false;
         this.matchCount = 0;

         // Chained matches: any run of three after the refill is cleared and state 4 runs the
         // removal again. With none, play resumes, and 500 points since the last bonus earn a
         // round: score 1230 after a bonus at 700 moves to state 25.
         for(int x = 1; x < this.rows + 1; ++x) {
            for(int y = 1; y < this.cols + 1; ++y) {
               if(this.hasMatch(x, y, this.rows + 1, this.cols + 1)) {
                  this.clearMatches(x, y);
                  this.anyMatch = true;
               }
            }
         }

         if(!this.anyMatch) {
            this.clearSelection();
            this.game.controller.setState(1);
            if(this.score - this.lastBonusScore >= 500) {
               ++this.round;
               this.game.controller.setState(25);
               this.lastBonusScore = this.score;
            }
         } else {
            this.clearSelection();
            this.game.controller.setState(4);
         }
      }

      // Modes 9 and 10 have no gravity: the snapshot is retaken and play resumes.
      if(this.game.controller.mode == 9 || this.game.controller.mode == 10) {
         this.snapshotCells();
         this.clearSelection();
         this.game.controller.setState(1);
      }
   }

   /**
    * Forgets the gap lists, their counts and both flip stages. Picks are cleared only in modes 12
    * and 13; in the link modes storeMatch and onTileTap clear them. The lists are null afterwards,
    * so collectEmptyCells must run before any shift.
    */
   public final void clearSelection() {
      this.freeCount = 0;
      this.blockCount = 0;
      this.freeCount2 = 0;
      this.pickedFlags[0] = 0;
      this.pickedFlags[1] = 0;
      this.freeCols = null;
      this.freeRows = null;
      this.freeCols2 = null;
      this.freeRows2 = null;
      if(this.game.controller.mode == 12) {
         this.firstRow = -1;
         this.secondRow = -1;
         this.firstCol = -1;
         this.secondCol = -1;
      }

      if(this.game.controller.mode == 13) {
         this.firstRow = -1;
         this.secondRow = -1;
         this.firstCol = -1;
         this.secondCol = -1;
      }
   }

   /**
    * Moves tiles down into each recorded gap: cells from the gap to limit + 1 copy the cell above,
    * and the cell at limit is emptied. Gaps go in list order, top first, so shifting the cells
    * above one gap leaves lower gaps where they were recorded. A first pick in that column follows
    * its tile: the tile reaches firstRow + 1 one step before y reaches firstRow, and firstRow is
    * then raised, capped at cols + 1.
    */
   private void shiftDown(int[] xs, int[] ys, int limit, int count) {
      for(int i = 0; i < count; ++i) {
         for(int y = ys[i]; y > limit; --y) {
            this.board.cells[xs[i]][y] = this.board.cells[xs[i]][y - 1];
            if(this.extraGrid != null) {
               this.extraGrid[xs[i]][y] = this.extraGrid[xs[i]][y - 1];
            }

            if(xs[i] == this.firstCol && y == this.firstRow) {
               ++this.firstRow;
               if(this.firstRow > this.cols + 1) {
                  this.firstRow = this.cols + 1;
               }
            }

            if(y == limit + 1) {
               this.board.cells[xs[i]][y - 1] = 0;
            }
         }
      }
   }

   /**
    * Moves tiles up toward each gap, handling the list from its end so lower gaps go first; the
    * cell at limit is emptied. Each step also empties extraGrid's bottom border cell in that
    * column, and a first pick moves up with its tile, floored at 1.
    */
   private void shiftUp(int[] xs, int[] ys, int limit, int count) {
      for(int i = count; i > 0; --i) {
         for(int y = ys[i - 1]; y < limit; ++y) {
            this.board.cells[xs[i - 1]][y] = this.board.cells[xs[i - 1]][y + 1];
            if(this.extraGrid != null) {
               this.extraGrid[xs[i - 1]][y] = this.extraGrid[xs[i - 1]][y + 1];
               this.extraGrid[xs[i - 1]][this.cols + 1] = 0;
            }

            if(xs[i - 1] == this.firstCol && y == this.firstRow) {
               --this.firstRow;
               if(this.firstRow < 1) {
                  this.firstRow = 1;
               }
            }

            if(y == limit - 1) {
               this.board.cells[xs[i - 1]][y + 1] = 0;
            }
         }
      }
   }

   /**
    * Moves tiles left into each gap up to limit, processing gaps from the largest x first so
    * earlier entries stay valid; the vacated cell at limit is emptied. A first pick in that row
    * moves left with its tile while firstCol is above 1.
    */
   private void shiftLeft(int[] xs, int[] ys, int limit, int count) {
      for(int i = count; i > 0; --i) {
         for(int x = xs[i - 1]; x < limit; ++x) {
            this.board.cells[x][ys[i - 1]] = this.board.cells[x + 1][ys[i - 1]];
            if(this.extraGrid != null) {
               this.extraGrid[x][ys[i - 1]] = this.extraGrid[x + 1][ys[i - 1]];
            }

            if(ys[i - 1] == this.firstRow && x == this.firstCol && this.firstCol > 1) {
               --this.firstCol;
            }

            if(x == limit - 1) {
               this.board.cells[x + 1][ys[i - 1]] = 0;
            }
         }
      }
   }

   /**
    * Moves tiles right into each gap down to limit, smallest x first; the cell at limit is
    * emptied, and a first pick moves right with its tile while firstCol is below rows + 1.
    */
   private void shiftRight(int[] xs, int[] ys, int limit, int count) {
      for(int i = 0; i < count; ++i) {
         for(int x = xs[i]; x > limit; --x) {
            this.board.cells[x][ys[i]] = this.board.cells[x - 1][ys[i]];
            if(this.extraGrid != null) {
               this.extraGrid[x][ys[i]] = this.extraGrid[x - 1][ys[i]];
            }

            if(ys[i] == this.firstRow && x == this.firstCol && this.firstCol < this.rows + 1) {
               ++this.firstCol;
            }

            if(x == limit + 1) {
               this.board.cells[x - 1][ys[i]] = 0;
            }
         }
      }
   }

   /**
    * Draws the link for the pair saved by storeMatch and removes that pair in the same call; both
    * saved x values must be other than -1. Line ends sit at cell centres, left + (x - 1) * w + w /
    * 2 and top + (y - 1) * h.
    */
   public final void drawLink(Graphics graphics) {
      int fromCol = this.prevSelCol;
      int fromRow = this.prevRow;
      int toCol = this.prevSelRow;
      int toRow = this.prevRow2;
      int fromCode = this.prevTile;
      int path = this.prevMove;
      int toCode = this.prevMove2;
      if(fromCol != -1 && toCol != -1) {
         int left = this.originX;
         int top = this.originY;
         int w = this.tileWidth;
         int h = this.tileHeight;
         // Path 0 is a straight line between the two cells.
         if(path == 0) {
            drawDashedLine(graphics, left + (fromCol - 1) * w + w / 2, top + (fromRow - 1) * h, left + (toCol - 1) * w + w / 2, top + (toRow - 1) * h);
            this.removePair(fromCol, fromRow, toCol, toRow);
            return;
         }

         // low two bits give the path shape, the rest the turning coordinates
         if((path & 3) == 1) {
            System.out.println(new StringBuffer().append((path >> 2 & 1023) - 1).append("=拐点").toString());
            // Shape 1 has one corner at x (path >> 2) & 1023 and y (path >> 12) & 1023, with a
            // line from each pick to it; path 1 | 4 << 2 | 2 << 12 puts the corner at x 4, y 2.
            drawDashedLine(graphics, left + ((fromCode & 127) - 1) * w + w / 2, top + ((fromCode >> 7 & 127) - 1) * h, left + ((path >> 2 & 1023) - 1) * w + w / 2, top + ((path >> 12 & 1023) - 1) * h);
            drawDashedLine(graphics, left + ((toCode & 127) - 1) * w + w / 2, top + ((toCode >> 7 & 127) - 1) * h, left + ((path >> 2 & 1023) - 1) * w + w / 2, top + ((path >> 12 & 1023) - 1) * h);
            this.removePair(fromCol, fromRow, toCol, toRow);
            return;
         }

         // Shape 2 runs both picks horizontally to column path >> 2 and joins them with a vertical
         // line there; path 18 is shape 2 with column 4.
         if((path & 3) == 2) {
            drawDashedLine(graphics, left + (fromCol - 1) * w + w / 2, top + (fromRow - 1) * h, left + ((path >> 2) - 1) * w + w / 2, top + (fromRow - 1) * h);
            drawDashedLine(graphics, left + (toCol - 1) * w + w / 2, top + (toRow - 1) * h, left + ((path >> 2) - 1) * w + w / 2, top + (toRow - 1) * h);
            drawDashedLine(graphics, left + ((path >> 2) - 1) * w + w / 2, top + (fromRow - 1) * h, left + ((path >> 2) - 1) * w + w / 2, top + (toRow - 1) * h);
            this.removePair(fromCol, fromRow, toCol, toRow);
            return;
         }

         // Shape 3 is the same turned: vertical lines to row path >> 2, joined by a horizontal
         // line.
         if((path & 3) == 3) {
            drawDashedLine(graphics, left + (fromCol - 1) * w + w / 2, top + (fromRow - 1) * h, left + (fromCol - 1) * w + w / 2, top + ((path >> 2) - 1) * h);
            drawDashedLine(graphics, left + (toCol - 1) * w + w / 2, top + (toRow - 1) * h, left + (toCol - 1) * w + w / 2, top + ((path >> 2) - 1) * h);
            drawDashedLine(graphics, left + (fromCol - 1) * w + w / 2, top + ((path >> 2) - 1) * h, left + (toCol - 1) * w + w / 2, top + ((path >> 2) - 1) * h);
            this.removePair(fromCol, fromRow, toCol, toRow);
         }
      }
   }

   /**
    * Saves a matched pair before the picks are reset: pixel centres go to posX/posY slots 0 and 1,
    * and coordinates and codes to the prev fields read by drawLink. In mode 13 the picks stay set
    * because update still needs them to remove the cards.
    */
   public final void storeMatch() {
      this.posX[0] = this.originX + (this.tileWidth + this.gap) * (this.firstCol - 1) + this.tileWidth / 2;
      this.posY[0] = this.originY + (this.tileHeight + this.gap) * (this.firstRow - 1);
      this.posX[1] = this.originX + (this.tileWidth + this.gap) * (this.secondCol - 1) + this.tileWidth / 2;
      this.posY[1] = this.originY + (this.tileHeight + this.gap) * (this.secondRow - 1);
      this.prevSelCol = this.firstCol;
      this.prevSelRow = this.secondCol;
      this.prevRow = this.firstRow;
      this.prevRow2 = this.secondRow;
      this.prevTile = this.firstCode;
      this.prevMove = this.pathCode;
      this.prevMove2 = this.secondCode;
      if(this.game.controller.mode != 13) {
         this.firstCol = -1;
         this.firstRow = -1;
         this.secondCol = -1;
         this.secondRow = -1;
         this.firstCode = -1;
         this.pathCode = -1;
         this.secondCode = -1;
      }
   }

   /**
    * Removes a linked pair and scores it. Two matching item tiles add one of that item. In mode 14
    * each empty cell with a hidden value brings it up, and collectEmptyCells then counts freed
    * cells and surfaced hidden tiles. The gap lists and counts are left for the gravity step.
    */
   private void removePair(int x1, int y1, int x2, int y2) {
      if(this.board.cells[x1][y1] == -1 && this.board.cells[x2][y2] == -1) {
         ++this.hits[0];
         this.lastHit = -1;
         this.showItemPopup();
      }

      if(this.board.cells[x1][y1] == -2 && this.board.cells[x2][y2] == -2) {
         ++this.hits[1];
         this.lastHit = -2;
         this.showItemPopup();
      }

      if(this.board.cells[x1][y1] == -3 && this.board.cells[x2][y2] == -3) {
         ++this.hits[2];
         this.lastHit = -3;
         this.showItemPopup();
      }

      this.board.cells[x1][y1] = 0;
      this.board.cells[x2][y2] = 0;
      if(this.game.controller.mode == 14) {
         for(int x = 0; x < this.rows; ++x) {
            for(int y = 0; y < this.cols; ++y) {
               // Only negative hidden values surface, and the hidden layer is cleared as they do.
               if(this.board.cells[x + 1][y + 1] == 0 && this.extraGrid[x + 1][y + 1] < 0) {
                  this.board.cells[x + 1][y + 1] = this.extraGrid[x + 1][y + 1];
                  if(!this.game.controller.tutorialShown[7] && this.extraGrid[x + 1][y + 1] == -5) {
                     this.flagB = true;
                  }

                  this.extraGrid[x + 1][y + 1] = 0;
               }
            }
         }
      }

      this.collectEmptyCells();
      this.scoreGain = 0;
      // Score is freed and surfaced cells times comboMult, plus 2 for each combo step above the
      // first, with combo capped at 50. Two cells, comboMult 5 and combo 3 give 10 + (3 - 1) * 2 =
      // 14; with no combo the extra part is 0.
      int base = (this.freeCount + this.blockCount + this.freeCount2) * this.comboMult;
      int bonus;
      if(this.combo > 0) {
         if(this.combo > 50) {
            bonus = 50;
            this.combo = 50;
         } else {
            bonus = this.combo;
         }
      } else {
         bonus = 1;
      }

      this.scoreGain = base + (bonus - 1 << 1);
      this.score += this.scoreGain;
      this.scoreFlash = true;
      this.blockCount = 0;
      this.parity = !this.parity;
      this.game.controller.setState(4);
   }

   /**
    * Draws a band of four 1-pixel stripes between two points: vertical when x1 equals x2,
    * otherwise horizontal along the smaller y. The stripes run from the smaller coordinate to 3
    * pixels past the larger one; with equal endpoints the loop does not run and nothing is drawn.
    */
   private static void drawDashedLine(Graphics graphics, int x1, int y1, int x2, int y2) {
      int minX = x1 > x2 ? x2 : x1;
      int minY = y1 > y2 ? y2 : y1;
      int maxX = minX == x2 ? x1 : x2;
      int maxY = minY == y2 ? y1 : y2;
      if(x1 == x2) {
         for(int i = minY; i < maxY; i += 7) {
            graphics.setColor(1747199);
            graphics.fillRect(minX, minY, 1, maxY - minY + 3);
            graphics.setColor(13697023);
            graphics.fillRect(minX + 1, minY, 1, maxY - minY + 3);
            graphics.setColor(5234431);
            graphics.fillRect(minX + 2, minY, 1, maxY - minY + 3);
            graphics.setColor(1747199);
            graphics.fillRect(minX + 3, minY, 1, maxY - minY + 3);
         }

         return;
      }

      for(int i = minX; i < maxX; i += 7) {
         graphics.setColor(1747199);
         graphics.fillRect(minX, minY, maxX - minX + 3, 1);
         graphics.setColor(13697023);
         graphics.fillRect(minX, minY + 1, maxX - minX + 3, 1);
         graphics.setColor(5234431);
         graphics.fillRect(minX, minY + 2, maxX - minX + 3, 1);
         graphics.setColor(1747199);
         graphics.fillRect(minX, minY + 3, maxX - minX + 3, 1);
      }
   }

   /**
    * Handles a tap or fire on board cell col, row. With no first pick the tap is taken in any
    * state; while one exists it is ignored in states 13, 20, 24, 14, 25, 4 and 9. Mode 13 takes
    * taps only in state 1.
    */
   private void onTileTap(int col, int row) {
      if(this.game.controller.state != 13 && this.game.controller.state != 20 && this.game.controller.state != 24 && this.game.controller.state != 14 && this.game.controller.state != 25 && this.game.controller.state != 4 && this.game.controller.state != 9 || this.firstCol == -1 || this.firstRow == -1) {
         if(this.game.controller.mode == 13 && this.game.controller.state != 1) {
            return;
         }

         if(this.firstCol == -1 && this.firstRow == -1) {
            if(this.game.controller.mode == 13 && this.blockHint) {
               return;
            }

            this.firstCol = col;
            this.firstRow = row;
            // Tapping an empty cell picks nothing.
            if(this.board.cells[this.firstCol][this.firstRow] == 0) {
               this.firstCol = -1;
               this.firstRow = -1;
            } else {
               Game.playSound("menupress1");
               switch(this.board.cells[col][row]) {
               // A hammer tile needs an item from the profile unless freeTickets is set: without
               // one the tip dialog opens and the pick is dropped; with one it is spent and saved,
               // and state 10 starts the hammer while the pick stays set.
               case -5:
                  this.selCol = this.firstCol - 1;
                  this.selRow = this.firstRow - 1;
                  this.extraGrid[this.firstCol][this.firstRow] = 0;
                  if(this.game.profile.itemCount <= 0 && !this.game.freeTickets) {
                     this.game.profile.tipIndex = 14;
                     this.game.controller.dialogOpen = true;
                     this.game.controller.openDialog();
                     this.firstCol = -1;
                     this.firstRow = -1;
                     return;
                  }

                  ++this.hammersUsed;
                  --this.game.profile.itemCount;
                  this.game.controller.saveItems();
                  this.game.controller.setState(10);
                  return;
               case -4:
                  // A -4 tile is cleared on the spot for 60 points, except in states 4 and 9, and
                  // gravity closes the gap; the pop animation starts at that cell.
                  if(this.game.controller.state != 4 && this.game.controller.state != 9) {
                     this.showPop = true;
                     this.popX = this.originX + (this.tileWidth + this.gap) * (this.firstCol - 1) + this.tileWidth / 2;
                     this.popY = this.originY + (this.tileHeight + this.gap) * (this.firstRow - 1);
                     this.board.cells[this.firstCol][this.firstRow] = 0;
                     this.extraGrid[this.firstCol][this.firstRow] = 0;
                     this.collectEmptyCells();
                     this.applyGravity();
                     this.firstCol = -1;
                     this.firstRow = -1;
                     this.scoreGain = 0;
                     this.scoreGain = 60;
                     this.score += this.scoreGain;
                     this.scoreFlash = true;
                     return;
                  }

                  this.firstCol = -1;
                  this.firstRow = -1;
                  return;
               default:
                  break;
               }
            }
         } else if(this.firstCol != -1 && this.firstRow != -1 && this.secondCol == -1 && this.secondRow == -1) {
            // A second tap on an empty cell is ignored and the first pick stays.
            if(this.board.cells[col][row] == 0) {
               this.secondCol = -1;
               this.secondRow = -1;
               return;
            }

            // Tapping the first pick again drops it, except in mode 13, which keeps it.
            if(col == this.firstCol && row == this.firstRow) {
               if(this.game.controller.mode == 13) {
                  this.secondCol = -1;
                  this.secondRow = -1;
               } else {
                  this.firstCol = -1;
                  this.firstRow = -1;
                  this.secondCol = -1;
                  this.secondRow = -1;
               }

               Game.playSound("menupress1");
               return;
            }

            // Special tiles act as they do for a first pick; any other tile becomes the second
            // pick.
            switch(this.board.cells[col][row]) {
            case -5:
               this.selCol = col - 1;
               this.selRow = row - 1;
               this.extraGrid[col][row] = 0;
               if(this.game.profile.itemCount <= 0 && !this.game.freeTickets) {
                  this.game.profile.tipIndex = 14;
                  this.game.controller.dialogOpen = true;
                  this.game.controller.openDialog();
                  this.firstCol = -1;
                  this.firstRow = -1;
                  return;
               }

               ++this.hammersUsed;
               --this.game.profile.itemCount;
               this.game.controller.saveItems();
               this.game.controller.setState(10);
               return;
            case -4:
               this.showPop = true;
               this.popX = this.originX + (this.tileWidth + this.gap) * (col - 1) + this.tileWidth / 2;
               this.popY = this.originY + (this.tileHeight + this.gap) * (row - 1);
               this.board.cells[col][row] = 0;
               this.extraGrid[col][row] = 0;
               this.collectEmptyCells();
               this.applyGravity();
               this.secondCol = -1;
               this.secondRow = -1;
               this.scoreGain = 0;
               this.scoreGain = 60;
               this.score += this.scoreGain;
               this.scoreFlash = true;
               return;
            default:
               this.secondCol = col;
               this.secondRow = row;
               break;
            }
         }

         if(this.firstCol != -1 && this.firstRow != -1 && this.secondCol != -1 && this.secondRow != -1) {
            switch(this.game.controller.mode) {
            case 8:
            case 9:
            case 10:
            case 14:
               if(this.firstCol == this.secondCol && this.firstRow == this.secondRow && this.secondCol != -1 && this.secondRow != -1) {
                  this.firstCol = -1;
                  this.firstRow = -1;
                  this.secondCol = -1;
                  this.secondRow = -1;
                  Game.playSound("menupress1");
                  break;
               }

               // Codes are packed afresh whenever one was reset to -1, as after a failed link.
               if(this.firstCode == -1 && this.firstCol != -1 && this.firstRow != -1 || this.secondCode == -1 && this.secondCol != -1 && this.secondRow != -1) {
                  this.firstCode = this.firstCol | this.firstRow << 7;
                  this.secondCode = this.secondCol | this.secondRow << 7;
               }

               if(this.firstCode != -1 && this.secondCode != -1) {
                  this.pathCode = this.board.findPath(this.firstCode & 127, this.firstCode >> 7 & 127, this.secondCode & 127, this.secondCode >> 7 & 127);
                  // No path: equal tiles play the 'wrong1' sound, different ones the click, and
                  // the second pick becomes the new first so play continues from it.
                  if(this.pathCode == -1) {
                     if(this.board.cells[this.firstCol][this.firstRow] != this.board.cells[this.secondCol][this.secondRow]) {
                        Game.playSound("menupress1");
                     } else {
                        Game.playSound("wrong1");
                     }

                     this.firstCol = this.secondCol;
                     this.firstRow = this.secondRow;
                     this.secondCol = -1;
                     this.secondRow = -1;
                     this.secondCode = -1;
                     this.firstCode = -1;
                     break;
                  }

                  // A link starts state 3, bumps the combo and opens a 60-unit combo window with
                  // its popup over the second pick.
                  Game.playSound("clear1");
                  this.game.controller.effectId = 4;
                  this.game.controller.setState(3);
                  ++this.combo;
                  if(this.combo != 0) {
                     this.comboShow = true;
                     this.comboX = this.originX + this.tileWidth * (this.secondCol - 1) + this.tileWidth / 2;
                     this.comboY = this.originY + this.tileHeight * (this.secondRow - 1);
                     if(this.comboPop == null) {
                        this.comboPop = new Popup(this.game);
                     }

                     this.comboPop.setType(5);
                     this.comboPop.setPosition(this.comboX, this.comboY);
                     this.comboPop.active = true;
                     this.bonusTimer = 60;
                     this.comboTimer = this.bonusTimer;
                  }
               }

               return;
            case 12:
               // Mode 12 swaps only orthogonal neighbours one step apart, by entering state 20;
               // any other tap moves the first pick there.
               if(this.firstCol == this.secondCol && Math.abs(this.firstRow - this.secondRow) == 1 || this.firstRow == this.secondRow && Math.abs(this.firstCol - this.secondCol) == 1) {
                  this.game.controller.setState(20);
                  break;
               }

               this.firstCol = this.secondCol;
               this.firstRow = this.secondRow;
               this.secondCol = -1;
               this.secondRow = -1;
               return;
            case 13:
               // Mode 13: a mismatch starts the turn-back in update through blockHint, while a
               // match is saved with storeMatch and removed by update after a short show.
               if(this.firstCol == this.secondCol && this.firstRow == this.secondRow || this.board.cells[this.firstCol][this.firstRow] != this.board.cells[this.secondCol][this.secondRow]) {
                  this.blinkCount = 0;
                  this.game.controller.setState(1);
                  this.blockHint = true;
                  break;
               }

               this.storeMatch();
               this.blinkCount = 0;
               this.clearPending = true;
               this.game.controller.setState(1);
               return;
            default:
               break;
            }
         }
      }
   }

   /**
    * Runs the combo timer and idle hint each frame. comboTimer falls by one every second frame,
    * since comboTicks resets on reaching 2, so 60 lasts 120 frames; while it runs the hint is
    * cleared and idle time does not count.
    */
   private void updateCombo() {
      if(this.comboTimer > 0) {
         this.hintCol1 = -1;
         this.hintCol2 = -1;
         this.hintRow1 = -1;
         this.hintRow2 = -1;
         this.idleFrames = 0;
         this.hintBlink = false;
         this.hintOn = false;
         ++this.comboTicks;
         if(this.comboTicks / 2 == 1) {
            --this.comboTimer;
            this.comboTicks = 0;
            --this.bonusTimer;
         }
      }

      // At 0 the combo ends; in modes 8 and 9 idle frames add up only in state 1 outside the
      // tutorial.
      if(this.comboTimer == 0) {
         this.combo = 0;
         if(this.game.controller.state == 1 && !this.game.controller.tutorialActive && (this.game.controller.mode == 9 || this.game.controller.mode == 8)) {
            ++this.idleFrames;
         }
      }

      if(this.game.controller.mode == 9 || this.game.controller.mode == 8) {
         // After 120 idle frames one hint pair is fetched and starts to blink, hintOn flipping
         // every third frame.
         if(this.idleFrames >= 120 && !this.hintBlink) {
            this.hintBlink = true;
            this.blinkTicks = 0;
            this.updateHint(false);
         }

         if(this.hintBlink) {
            ++this.blinkTicks;
            if(this.blinkTicks / 3 == 1) {
               this.blinkTicks = 0;
               this.hintOn = !this.hintOn;
            }
         }
      }
   }

   /**
    * Counts down the score flash and draws the combo counter at the right edge, showing combo - 1
    * for six frames after each link once combo passes 1. maxCombo is updated here, so it rises
    * only while paint runs.
    */
   public final void drawCombo(Graphics graphics) {
      if(this.scoreFlash) {
         ++this.scoreFlashFrames;
         if(this.scoreFlashFrames == 10) {
            this.scoreFlashFrames = 0;
            this.scoreFlash = false;
         }
      }

      if(this.comboShow && this.combo > 1) {
         if(this.comboPop != null) {
            ++this.comboFrames;
         }

         if(this.comboFrames == 6) {
            this.comboFrames = 0;
            this.comboShow = false;
         }

         int shown = this.combo - 1;
         if(320 - this.combo > 100) {
            numberWidth(0, 2);
         }

         Res.text.get(17).getWidth();
         Res.text.last.getHeight();
         // The ones digit sits one digit width from the right edge and the label, anchored TOP |
         // RIGHT, ends 5 pixels left of the digits: showing 12 with 10-pixel digits puts them at
         // 310 and 300 and the label's right edge at 295.
         this.drawNumber(graphics, shown, 320 - numberWidth(0, 2), 190, 2);
         graphics.drawImage(Res.text.get(17), 320 - numberWidth(shown, 2) - 5, 190, 24);
      }

      if(this.maxCombo < this.combo) {
         this.maxCombo = this.combo;
      }
   }

   /**
    * Starts tutorial step 5 when stage 1 is in play in state 1, that tutorial is not marked shown
    * and no tutorial is running; it also resets the profile's wipe.
    */
   public final void checkTutorial() {
      if(!this.game.controller.tutorialShown[5] && !this.game.controller.tutorialActive && this.game.controller.state == 1 && this.game.profile.chosenStage == 1) {
         this.game.controller.tutorialActive = true;
         Tutorial.step = 5;
         this.game.profile.resetWipe();
      }
   }

   /**
    * Per-frame logic chosen by mode. Modes 8, 9, 10 and 14 run the clock, items and end check only
    * in state 1 but tick the combo every frame; modes 12 and 13 run the clock in every state.
    */
   public final void update() {
      switch(this.game.controller.mode) {
      case 8:
         switch(this.game.controller.state) {
         case 1:
            this.updateClock();
            this.useItem();
            this.checkEnd();
            break;
         default:
            break;
         }

         this.updateCombo();
         return;
      case 9:
         switch(this.game.controller.state) {
         case 1:
            this.updateClock();
            this.useItem();
            this.checkEnd();
            break;
         default:
            break;
         }

         this.updateCombo();
         return;
      case 10:
         switch(this.game.controller.state) {
         case 1:
            this.updateClock();
            this.useItem();
            this.checkEnd();
            break;
         default:
            break;
         }

         this.updateCombo();
         return;
      case 11:
         return;
      case 12:
         this.updateClock();
         return;
      case 13:
         this.updateClock();
         boolean unflip = false;
         // After a mismatch the cards wait 6 frames, then both flip stages drop by one a frame; at
         // 3 the faces hide and at 0 the picks reset. Stages 4 and 4 hide after one frame and
         // reset after four.
         if(this.blockHint) {
            if(this.blinkStep == 6) {
               unflip = true;
               this.blinkCount = 0;
            } else {
               ++this.blinkStep;
            }
         } else if(this.clearPending) {
            ++this.blinkCount;
            if(this.blinkCount > 6) {
               this.blinkCount = 0;
               this.board.cells[this.firstCol][this.firstRow] = 0;
               this.board.cells[this.secondCol][this.secondRow] = 0;
               this.clearPending = false;
               this.clearSelection();
               Game.playSound("clear1");
               this.game.controller.setState(4);
            }
         }

         if(unflip) {
            --this.pickedFlags[0];
            --this.pickedFlags[1];
            if(this.pickedFlags[0] == 3) {
               this.pickedTiles[0] = false;
            }

            if(this.pickedFlags[1] == 3) {
               this.pickedTiles[1] = false;
            }

            if(this.pickedFlags[0] == 0 && this.pickedFlags[1] == 0) {
               this.firstRow = -1;
               this.secondRow = -1;
               this.firstCol = -1;
               this.secondCol = -1;
               this.blockHint = false;
               this.blinkStep = 0;
               this.clearSelection();
               this.game.controller.setState(1);
            }
         } else {
            // Otherwise each pick turns one stage a frame up to 4, where its face shows.
            if(this.firstCol != -1 && this.firstRow != -1) {
               if(this.pickedFlags[0] < 4) {
                  ++this.pickedFlags[0];
               }

               if(this.pickedFlags[0] == 4) {
                  this.pickedTiles[0] = true;
               } else {
                  this.pickedTiles[0] = false;
               }
            }

            if(this.secondCol != -1 && this.secondRow != -1) {
               if(this.pickedFlags[1] < 4) {
                  ++this.pickedFlags[1];
               }

               if(this.pickedFlags[1] == 4) {
                  this.pickedTiles[1] = true;
               } else {
                  this.pickedTiles[1] = false;
               }
            }
         }

         this.checkEnd();
         break;
      case 14:
         switch(this.game.controller.state) {
         case 1:
            this.updateClock();
            this.useItem();
            this.checkEnd();
            if(this.game.controller.mode == 14) {
               ++this.pulseFrames;
               // pulseFrames wraps to 0 each time it reaches pulsePeriod, 600 frames.
               if(this.pulseFrames / this.pulsePeriod == 1) {
                  this.pulseFrames = 0;
               }
            }

            // Mode 14 grants a round for every 500 points since the last: gravity direction
            // changes at random, from round 10 the clock period shortens by a frame each time, and
            // past round 10 the step is 10.
            if(this.game.controller.mode == 14 && this.score - this.lastBonusScore >= 500) {
               ++this.round;
               this.freeMode = GameCanvas.randomInt(0, 9);
               this.lastBonusScore = this.score;
               if(this.round > 10) {
                  this.clockStep = 10;
               }

               if(this.round >= 10) {
                  --this.clockPeriod;
               }

               if(this.game.controller.banner != null) {
                  this.game.controller.banner.frame = 0;
               }

               this.game.controller.setState(25);
            }

            // The first surfaced -5 in mode 14 shows tutorial 7, marking it shown so it appears
            // only once.
            if(!this.game.controller.tutorialShown[7] && this.flagB) {
               this.game.controller.tutorialActive = true;
               Tutorial.step = 3;
               this.game.controller.tutorialShown[7] = true;
               this.game.controller.nextTutorial();
            }
            break;
         default:
            break;
         }

         this.updateCombo();
         return;
      default:
         break;
      }
   }

   /**
    * Prepares the round-bonus banner: hints are cleared, the popup is reset and given the position
    * 160, 120 last, the banner restarts at phase -3, stage 1, and the particles are seeded.
    */
   public final void startBonus() {
      this.hintRow1 = -1;
      this.hintCol1 = -1;
      this.hintCol2 = -1;
      this.hintRow2 = -1;
      this.hintOn = false;
      if(this.bonusPop == null) {
         this.bonusPop = new Popup(this.game);
      }

      this.bonusPop.setType(11);
      this.bonusPop.reset();
      this.bonusPop.setPosition(this.game.controller.player.posX + 5, this.game.controller.player.posY - 10);
      this.bonusPop.setPosition(160, 120);
      this.resetBonus();
      this.bonusPhase = -3;
      this.bonusStep = 1;
      this.bonusVisible = true;
      this.initParticles(20, 0);
   }

   /**
    * Draws one frame of the bonus banner at screen centre. Stage 1 fades in by 20 a frame, and on
    * the sixth frame 120 clamps to 100 and stage 2 begins with fresh particles. Stage 3 paints the
    * bonus popup; stage 0 draws the image and stops.
    */
   public final void drawBonus() {
      Graphics graphics = GameCanvas.graphics;
      Image image = null;
      switch(this.bonusPhase) {
      case -3:
         // Phase -3 uses images 49 and 50 and phase -2 images 51 and 52, chosen by bonusFrame and
         // shaded by fadeAlpha.
         this.bonusImageA = Res.text.getShaded(49 + this.bonusFrame, (byte)-1, this.fadeAlpha);
         image = this.bonusImageA;
         break;
      case -2:
         this.bonusImageB = Res.text.getShaded(51 + this.bonusFrame, (byte)-1, this.fadeAlpha);
         image = this.bonusImageB;
         break;
      default:
         break;
      }

      if(image != null && this.bonusVisible) {
         GameCanvas.drawTransformed(image, 160, 120, 3, this.bonusTransform);
      }

      switch(this.bonusStep) {
      case 0:
         return;
      case 1:
         this.bonusTransform = 0;
         this.fadeAlpha += 20;
         if(this.fadeAlpha > 100) {
            this.fadeAlpha = 100;
            ++this.bonusStep;
            this.initParticles(20, 0);
            return;
         }
         break;
      // Step 2 alternates the two images over four frames with transforms 0, 5, 5 and 3.
      case 2:
         switch(this.bonusSub) {
         case 0:
            this.bonusTransform = 0;
            this.bonusFrame = 1;
            ++this.bonusSub;
            break;
         case 1:
            this.bonusFrame = 0;
            this.bonusTransform = 5;
            ++this.bonusSub;
            break;
         case 2:
            this.bonusFrame = 1;
            this.bonusTransform = 5;
            ++this.bonusSub;
            break;
         case 3:
            this.bonusFrame = 0;
            this.bonusTransform = 3;
            ++this.bonusStep;
            break;
         default:
            break;
         }

         this.drawParticles(graphics);
         return;
      case 3:
         if(this.bonusPop != null) {
            this.bonusPop.paint();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Animates and performs a mode 12 swap over three calls. Calls 1 and 2 slide both tiles a
    * quarter tile toward each other, so with tileWidth 32 they meet 16 pixels along; call 3 swaps
    * the values and resets offsets. A swap making no run goes back through state 20 and this path
    * again with swapReverting set, then play resumes without checking for matches.
    */
   public final void updateSwap() {
      ++this.swapFrames;
      int fromX = this.firstCol - 1;
      int toX = this.secondCol - 1;
      int fromY = this.firstRow - 1;
      int toY = this.secondRow - 1;
      if(this.swapFrames >= 3) {
         this.swapFrames = 0;
         int tile = this.board.cells[this.firstCol][this.firstRow];
         this.board.cells[this.firstCol][this.firstRow] = this.board.cells[this.secondCol][this.secondRow];
         this.board.cells[this.secondCol][this.secondRow] = tile;

         for(int x = 0; x < this.rows; ++x) {
            for(int y = 0; y < this.cols; ++y) {
               this.offsetX[x][y] = 0;
               this.offsetY[x][y] = 0;
            }
         }

         this.clearPositions();
         if(this.swapReverting) {
            this.swapReverting = false;
            this.clearSelection();
            this.game.controller.setState(1);
            return;
         }

         if(!this.hasMatch(this.secondCol, this.secondRow, this.rows + 1, this.cols + 1) && !this.hasMatch(this.firstCol, this.firstRow, this.rows + 1, this.cols + 1)) {
            // no match: swap back
            this.swapFrames = 0;
            this.swapReverting = true;
            this.game.controller.setState(20);
            return;
         }

         // Runs at both cells are cleared, every removed tile recorded in posX/posY, and state 4
         // takes over.
         this.matchCount = 0;
         this.clearMatches(this.secondCol, this.secondRow);
         this.clearMatches(this.firstCol, this.firstRow);
         this.clearSelection();
         Game.playSound("clear1");
         this.game.controller.setState(4);
         return;
      }

      // Offsets move toward the partner: a first pick right of the second moves left while the
      // second moves right, and vertical pairs work the same way.
      if(this.firstCol > this.secondCol && this.firstRow == this.secondRow) {
         this.offsetX[fromX][fromY] -= this.tileWidth / 4;
         this.offsetX[toX][toY] += this.tileWidth / 4;
      }

      if(this.firstCol < this.secondCol && this.firstRow == this.secondRow) {
         this.offsetX[fromX][fromY] += this.tileWidth / 4;
         this.offsetX[toX][toY] -= this.tileWidth / 4;
      }

      if(this.firstRow > this.secondRow && this.firstCol == this.secondCol) {
         this.offsetY[fromX][fromY] -= this.tileHeight / 4;
         this.offsetY[toX][toY] += this.tileHeight / 4;
      }

      if(this.firstRow < this.secondRow && this.firstCol == this.secondCol) {
         this.offsetY[fromX][fromY] += this.tileHeight / 4;
         this.offsetY[toX][toY] -= this.tileHeight / 4;
      }
   }

   /**
    * Empties the horizontal and vertical runs of three or more through x, y, recording each
    * removed tile's pixel centre in posX/posY at matchCount. The cell itself is emptied last
    * because every comparison uses its value; zeroing it first would make the vertical check
    * compare against 0.
    */
   private void clearMatches(int x, int y) {
      int countX = 1;
      if(x + 1 < this.rows) {
         for(int i = x + 1; i < this.rows && this.board.cells[x][y] == this.board.cells[i][y]; ++i) {
            ++countX;
         }
      }

      if(x - 1 > 0) {
         for(int i = x - 1; i >= 1 && this.board.cells[x][y] == this.board.cells[i][y]; --i) {
            ++countX;
         }
      }

      // Equal values at x 2, 3 and 4 with x 3 given make countX 3, so x 4 and then x 2 are emptied
      // and recorded.
      if(countX >= 3) {
         for(int i = x + 1; i < this.rows && this.board.cells[i][y] == this.board.cells[x][y]; ++i) {
            this.posX[this.matchCount] = this.originX + this.tileWidth * (i - 1) + this.tileWidth / 2;
            this.posY[this.matchCount] = this.originY + this.tileHeight * (y - 1);
            ++this.matchCount;
            this.board.cells[i][y] = 0;
         }

         for(int i = x - 1; i >= 1 && this.board.cells[i][y] == this.board.cells[x][y]; --i) {
            this.posX[this.matchCount] = this.originX + this.tileWidth * (i - 1) + this.tileWidth / 2;
            this.posY[this.matchCount] = this.originY + this.tileHeight * (y - 1);
            ++this.matchCount;
            this.board.cells[i][y] = 0;
         }

         this.posX[this.matchCount] = this.originX + this.tileWidth * (x - 1) + this.tileWidth / 2;
         this.posY[this.matchCount] = this.originY + this.tileHeight * (y - 1);
      }

      int countY = 1;
      if(y + 1 < this.cols) {
         for(int i = y + 1; i < this.cols && this.board.cells[x][y] == this.board.cells[x][i]; ++i) {
            ++countY;
         }
      }

      if(y - 1 > 0) {
         for(int i = y - 1; i >= 1 && this.board.cells[x][y] == this.board.cells[x][i]; --i) {
            ++countY;
         }
      }

      if(countY >= 3) {
         for(int i = y + 1; i < this.cols && this.board.cells[x][y] == this.board.cells[x][i]; ++i) {
            this.board.cells[x][i] = 0;
            this.posX[this.matchCount] = this.originX + this.tileWidth * (x - 1) + this.tileWidth / 2;
            this.posY[this.matchCount] = this.originY + this.tileHeight * (i - 1);
            ++this.matchCount;
         }

         for(int i = y - 1; i >= 1 && this.board.cells[x][y] == this.board.cells[x][i]; --i) {
            this.board.cells[x][i] = 0;
            this.posX[this.matchCount] = this.originX + this.tileWidth * (x - 1) + this.tileWidth / 2;
            this.posY[this.matchCount] = this.originY + this.tileHeight * (i - 1);
            ++this.matchCount;
         }

         this.posX[this.matchCount] = this.originX + this.tileWidth * (x - 1) + this.tileWidth / 2;
         this.posY[this.matchCount] = this.originY + this.tileHeight * (y - 1);
      }

      if(countX >= 3 || countY >= 3) {
         this.board.cells[x][y] = 0;
      }
   }

   /**
    * Tells whether x, y sits in a run of three or more equal values along x or along y, scanning
    * from index 0 up to but not including the limits. Values 7 at x 2, 3 and 4 give countX 3 for x
    * 3. Empty cells compare equal too, so an empty cell with two empty neighbours in line also
    * counts.
    */
   private boolean hasMatch(int x, int y, int limitX, int limitY) {
      boolean found = false;
      int countX = 1;
      if(x + 1 < limitX) {
         for(int i = x + 1; i < limitX && this.board.cells[x][y] == this.board.cells[i][y]; ++i) {
            ++countX;
         }
      }

      if(x - 1 >= 0) {
         for(int i = x - 1; i >= 0 && this.board.cells[x][y] == this.board.cells[i][y]; --i) {
            ++countX;
         }
      }

      if(countX >= 3) {
         found = true;
      }

      int countY = 1;
      if(y + 1 < limitY) {
         for(int i = y + 1; i < limitY && this.board.cells[x][y] == this.board.cells[x][i]; ++i) {
            ++countY;
         }
      }

      if(y - 1 >= 0) {
         for(int i = y - 1; i >= 0 && this.board.cells[x][y] == this.board.cells[x][i]; --i) {
            ++countY;
         }
      }

      if(countY >= 3) {
         found = true;
      }

      return found;
   }

   /**
    * Advances the countdown: in state 1 the clock moves up clockStep pixels each time clockFrames
    * reaches clockPeriod, and once barEnd - 30 falls below boardTop the level ends in state 6
    * (modes 8 to 10) or 26. With boardTop 22, step 3 and period 23 the clock needs 63 moves from
    * 240 to reach 51, about 1449 frames.
    */
   private void updateClock() {
      // The clock's x stays at least the player's width plus 10 pixels from the right edge.
      if(this.game.controller.clock.posX > 320 - this.game.controller.player.width - 10) {
         this.game.controller.clock.posX = 320 - this.game.controller.player.width - 10;
      }

      if(this.game.controller.state == 1) {
         ++this.clockFrames;
         if(this.clockFrames / this.clockPeriod == 1) {
            this.clockFrames = 0;
            if(this.barEnd - 30 < this.boardTop) {
               switch(this.game.controller.mode) {
               case 8:
               case 9:
               case 10:
                  this.lastTime = System.currentTimeMillis();
                  this.game.controller.setState(6);
                  break;
               case 11:
               case 12:
               case 13:
                  this.lastTime = System.currentTimeMillis();
                  this.game.controller.setState(26);
                  break;
               case 14:
                  this.lastTime = System.currentTimeMillis();
                  this.game.controller.setState(26);
                  break;
               default:
                  break;
               }
            } else {
               this.game.controller.clock.posY -= this.clockStep;
            }
         }
      }

      this.barEnd = this.game.controller.clock.posY;
      this.timeLeft = this.barEnd - this.boardTop;
      // The bar measure is barEnd - clock height - 27 + player height; at three quarters, half and
      // one quarter of timeLimit the player steps through states 3, 4 and 2, and the half and
      // quarter marks each raise state 16 once. With timeLimit 218 the marks are 162, 109 and 54,
      // since each division happens first.
      if(this.barEnd - this.barCur - this.barStart + this.pathStep <= this.timeLimit / 4 * 3 && this.game.controller.player.state == 1) {
         this.game.controller.player.setState(3);
      }

      if(this.barEnd - this.barCur - this.barStart + this.pathStep <= this.timeLimit / 2) {
         if(this.game.controller.player.state == 3) {
            this.game.controller.player.setState(4);
         }

         if(!this.warnOn && this.game.controller.clock.state == 1) {
            this.game.controller.setState(16);
            this.warnOn = true;
         }
      }

      if(this.barEnd - this.barCur - this.barStart + this.pathStep <= this.timeLimit / 4) {
         if(this.game.controller.player.state == 4) {
            this.game.controller.player.setState(2);
         }

         if(!this.warnTwo && this.game.controller.clock.state == 1) {
            this.game.controller.setState(16);
            this.warnTwo = true;
         }
      }
   }

   /**
    * True when no cell holds an ordinary tile: empty, -5 and -4 cells do not stop a clear.
    */
   public final boolean isCleared() {
      for(int y = 0; y < this.cols; ++y) {
         for(int x = 0; x < this.rows; ++x) {
            if(this.board.cells[x + 1][y + 1] != 0 && this.board.cells[x + 1][y + 1] != -5 && this.board.cells[x + 1][y + 1] != -4) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Checks for a cleared board and for time running out on every call. A clear moves mode 13 to
    * the next round (state 25), mode 14 to a faster round (state 14) and modes 8 to 10 to state 5
    * with the dim layer removed.
    */
   private void checkEnd() {
      if(this.isCleared()) {
         if(this.game.controller.mode == 13) {
            ++this.round;
            this.game.controller.setState(25);
         } else if(this.game.controller.mode == 14) {
            ++this.round;
            this.lastBonusScore = this.score;
            if(this.round > 10) {
               this.clockStep = 10;
            }

            if(this.round >= 10) {
               --this.clockPeriod;
            }

            this.game.controller.setState(14);
         } else {
            switch(this.game.controller.mode) {
            case 8:
            case 9:
            case 10:
               this.bgAlpha = 0;
               this.game.controller.setState(5);
               break;
            default:
               break;
            }
         }
      }

      // A timeout in modes 8 to 10 also counts a failure and saves records.
      if(this.barEnd - 30 < this.boardTop) {
         switch(this.game.controller.mode) {
         case 8:
         case 9:
         case 10:
            this.lastTime = System.currentTimeMillis();
            System.out.println(new StringBuffer().append("当前状态=").append(this.game.controller.state).toString());
            this.game.controller.setState(6);
            ++this.game.controller.failCount;
            this.game.controller.saveRecords();
            break;
         case 11:
         case 12:
         case 13:
            this.lastTime = System.currentTimeMillis();
            this.game.controller.setState(26);
            break;
         case 14:
            this.lastTime = System.currentTimeMillis();
            this.game.controller.setState(26);
            break;
         default:
            break;
         }

         // Mode 8 tracks failures while playCount is under 3: the first records the stage with
         // streak 1; failing the recorded stage again sets 2 only if it is stage 1, else 1;
         // failing another stage sets 1 and keeps the recorded stage.
         if(this.game.controller.mode == 8 && this.game.playCount < 3) {
            if(this.game.profile.failedStage == -1) {
               this.game.profile.failedStage = this.game.profile.chosenStage;
               this.game.profile.failStreak = 1;
            } else if(this.game.profile.failedStage == this.game.profile.chosenStage) {
               if(this.game.profile.failedStage == 1) {
                  this.game.profile.failStreak = 2;
               } else {
                  this.game.profile.failStreak = 1;
               }
            } else {
               this.game.profile.failStreak = 1;
            }
         }

         System.out.println(new StringBuffer().append(this.game.profile.failStreak).append("=死亡次数").toString());
      }
   }

   /**
    * Carries out the item in pendingItem. Each item needs a count above 0 unless infiniteItems or
    * itemTrial is set, and in mode 14 it always needs one; a refused use shows the no-item notice.
    * Counts are floored at 0 because the exempt cases can use an item at 0.
    */
   private void useItem() {
      this.shootFlag = false;
      switch(this.pendingItem) {
      case -3:
         if(!this.game.infiniteItems && this.hits[2] == 0 && !this.game.itemTrial) {
            this.pendingItem = 0;
            this.noItemShow = true;
            return;
         }

         if(this.game.controller.mode == 14 && this.hits[2] == 0) {
            this.pendingItem = 0;
            this.noItemShow = true;
            return;
         }

         // Item -3 clears the hint state, sets the player to state 5 and enters state 12.
         this.noItemShow = false;
         --this.hits[2];
         if(this.hits[2] < 0) {
            this.hits[2] = 0;
         }

         this.idleFrames = 0;
         this.blinkTicks = 0;
         this.hintBlink = false;
         this.hintOn = false;
         this.game.controller.player.setState(5);
         this.game.controller.setState(12);
         this.swapFail = true;
         this.pendingItem = 0;
         break;
      case -2:
         if(!this.game.infiniteItems && this.hits[1] == 0 && !this.game.itemTrial) {
            this.pendingItem = 0;
            this.noItemShow = true;
            return;
         }

         if(this.game.controller.mode == 14 && this.hits[1] == 0) {
            this.pendingItem = 0;
            this.noItemShow = true;
            return;
         }

         // Item -2 sets shootFlag for this frame and enters state 11 with effect 10.
         this.noItemShow = false;
         --this.hits[1];
         if(this.hits[1] < 0) {
            this.hits[1] = 0;
         }

         this.shootFlag = true;
         this.swapFail = false;
         this.game.controller.setState(11);
         this.game.controller.effectId = 10;
         this.pendingItem = 0;
         return;
      case -1:
         if(!this.game.infiniteItems && this.hits[0] == 0 && !this.game.itemTrial) {
            this.pendingItem = 0;
            this.noItemShow = true;
            return;
         }

         if(this.game.controller.mode == 14 && this.hits[0] == 0) {
            this.pendingItem = 0;
            this.noItemShow = true;
            return;
         }

         // Item -1 picks a linkable pair through updateHint(true), shows markers and enters state
         // 13.
         this.noItemShow = false;
         this.hintBlink = false;
         --this.hits[0];
         if(this.hits[0] < 0) {
            this.hits[0] = 0;
         }

         this.hintRow1 = -1;
         this.hintRow2 = -1;
         this.hintCol1 = -1;
         this.hintCol2 = -1;
         this.idleFrames = 0;
         this.pathShown = true;
         this.swapFail = true;
         this.updateHint(true);
         this.game.controller.setState(13);
         this.pendingItem = 0;
         return;
      default:
         break;
      }
   }

   /**
    * Picks two empty cells for fillEmptyCells. With fewer than two empty cells the state returns to
    * 1 and the previous picks are kept.
    */
   public final void pickEmptyCells() {
      // Gathers all empty playable cells in column order; xs holds x and ys holds y.
      int[] xs = new int[this.rows * this.cols];
      int[] ys = new int[this.cols * this.rows];
      int count = 0;

      for(int x = 0; x < this.rows; ++x) {
         for(int y = 0; y < this.cols; ++y) {
            if(this.board.cells[x + 1][y + 1] == 0) {
               xs[count] = x + 1;
               ys[count] = y + 1;
               ++count;
            }
         }
      }

      if(count < 2) {
         System.out.println("增加方块");
         this.game.controller.setState(1);
         return;
      }

      // The first cell comes from the first half of the list and the second from the rest, so the
      // bounds never overlap: with 7 empty cells they are 0..2 and 3..6.
      int first = GameCanvas.randomInt(0, count / 2 - 1);
      int second = GameCanvas.randomInt(count / 2, count - 1);
      this.emptyRow1 = xs[first];
      this.emptyCol1 = ys[first];
      this.emptyRow2 = xs[second];
      this.emptyCol2 = ys[second];
      // The value is either a tile from 1 to tileTypes or an item from -4 to -1, as the bounds are
      // passed.
      switch(GameCanvas.randomInt(0, 1)) {
      case 0:
         this.fillValue = GameCanvas.randomInt(1, this.tileTypes);
         return;
      case 1:
         this.fillValue = GameCanvas.randomInt(-4, -1);
         break;
      default:
         break;
      }
   }

   /**
    * Writes the chosen value into both cells picked by pickEmptyCells, which must have set them,
    * and retakes the snapshot so the new tiles join the baseline that collectEmptyCells compares
    * against.
    */
   public final void fillEmptyCells() {
      this.board.cells[this.emptyRow1][this.emptyCol1] = this.fillValue;
      this.board.cells[this.emptyRow2][this.emptyCol2] = this.fillValue;
      this.snapshotCells();
   }

   /**
    * Resets the item popup and moves it onto the count of the item in lastHit: -1 uses popupY[0],
    * -2 popupY[1], -3 popupY[2]; any other value leaves it at x 0 near the bottom edge.
    */
   private void showItemPopup() {
      if(this.scorePop == null) {
         this.scorePop = new Popup(this.game);
      }

      this.scorePop.setType(14);
      this.scorePop.reset();
      int x = 0;
      int y = 240 - digitHeight(-2) - 3;
      switch(this.lastHit) {
      case -3:
         Res.text.last.getWidth();
         x = this.popupX;
         y = this.popupY[2];
         break;
      case -2:
         Res.text.get(62).getWidth();
         x = this.popupX;
         y = this.popupY[1];
         break;
      case -1:
         Res.text.last.getWidth();
         x = this.popupX;
         y = this.popupY[0];
         break;
      default:
         break;
      }

      this.scorePop.setPosition(x, y);
   }

   /**
    * Draws a non-negative number from the strip Res.text font + 54, which holds 11 glyphs with
    * digit d at d * width. x is the left edge of the ones digit: 305 with 8-pixel digits at x 100
    * puts 5 at 100, 0 at 92 and 3 at 84. A negative value draws nothing.
    */
   private void drawNumber(Graphics graphics, int value, int x, int y, int font) {
      Res.text.get(font + 54);
      int digitWidth = Res.text.last.getWidth() / 11;
      int digitHeight = Res.text.last.getHeight();
      if(value == 0) {
         Game.drawRegion(graphics, Res.text.last, x, y, 0, 0, digitWidth, digitHeight, 20);
         return;
      }

      // digits are drawn right to left
      while(value > 0) {
         Game.drawRegion(graphics, Res.text.last, x, y, value % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
         value /= 10;
         x -= digitWidth;
      }
   }

   /**
    * Like drawNumber with two extras: font -1 draws the value as text, and font -2 uses the strip
    * Res.text 29.
    */
   private void drawDigits(Graphics graphics, int value, int x, int y, int font, boolean withPrefix) {
      if(font == -1) {
         // Text mode draws white copies one pixel up-left and down-right, then black on top, then
         // a dashed rule at y.
         String text = new StringBuffer().append(value).append("").toString();
         int textY = y - GameCanvas.font.getHeight();
         graphics.setColor(16777215);
         graphics.drawString(text, x - 1, textY - 1, 20);
         graphics.drawString(text, x + 1, textY + 1, 20);
         graphics.setColor(0);
         graphics.drawString(text, x, textY, 20);
         graphics.drawString("---------------------------------------", x, y, 20);
         return;
      }

      if(font == -2) {
         Res.text.get(29);
      } else {
         Res.text.get(font + 54);
      }

      int digitWidth = Res.text.last.getWidth() / 11;
      int digitHeight = Res.text.last.getHeight();
      // The prefix glyph is drawn first at x, and the digits, drawn from the last, follow it.
      if(withPrefix) {
         Game.drawRegion(graphics, Res.text.last, x, y, digitWidth * 10, 0, digitWidth, digitHeight, 20);
         // For 60 with 8-pixel glyphs at x 200 the prefix goes at 200, x moves to 208 and then
         // 216, so 0 lands at 216 and 6 at 208.
         x += digitWidth;
         for(int rest = value / 10; rest > 0; rest /= 10) {
            x += digitWidth;
         }
      }

      if(value == 0) {
         Game.drawRegion(graphics, Res.text.last, x, y, 0, 0, digitWidth, digitHeight, 20);
         return;
      }

      while(value > 0) {
         Game.drawRegion(graphics, Res.text.last, x, y, value % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
         value /= 10;
         x -= digitWidth;
      }
   }

   /**
    * Width of value in a strip's glyphs, one per digit and one for 0: 1234 in 8-pixel digits is
    * 32, and a negative value gives 0.
    */
   private static int numberWidth(int value, int font) {
      int width = 0;
      Res.text.get(font + 54);
      int digitWidth = Res.text.last.getWidth() / 11;
      Res.text.last.getHeight();
      if(value == 0) {
         width = digitWidth;
      } else {
         while(value > 0) {
            value /= 10;
            width += digitWidth;
         }
      }

      return width;
   }

   /**
    * Height of the digit strip for font, with -2 meaning Res.text 29 as in drawDigits.
    */
   private static int digitHeight(int font) {
      if(font == -2) {
         Res.text.get(29);
      } else {
         Res.text.get(font + 54);
      }

      Res.text.last.getWidth();
      return Res.text.last.getHeight();
   }

   /**
    * Draws marker image Res.text 34 + tickY centred on x, y.
    */
   private void drawMarker(Graphics graphics, int x, int y) {
      Res.text.get(34 + this.tickY);
      graphics.drawImage(Res.text.last, x, y, 3);
   }

   /**
    * Puts the bonus banner back at its start: stage 0, frame 0, no fade or transform, phase 0.
    */
   public final void resetBonus() {
      this.bonusFrame = 0;
      this.bonusStep = 0;
      this.bonusSub = 0;
      this.fadeAlpha = 0;
      this.bonusTransform = 0;
      this.bonusPhase = 0;
   }

   /**
    * Seeds count * 6 particles for the bonus burst. Column i starts at x i * 320 / count and
    * jitters around 10 + i * 240 / count: count 20 and i 5 give x 80 around 70. Even indexes move
    * down and odd ones up, all starting at y 120.
    */
   public final void initParticles(int count, int unused) {
      this.partIndex = 0;
      this.particleFrames = 6;
      this.particleX = new int[count * this.particleFrames];
      this.particleY = new int[count * this.particleFrames];
      this.particleFrame = new int[count * this.particleFrames];
      this.particleDX = new int[count * this.particleFrames];
      this.particleBaseX = new int[count * this.particleFrames];
      this.partTicks = 0;
      if(this.bonusPhase == -3) {
         Res.text.get(49).getWidth();
      } else {
         Res.text.get(51).getWidth();
      }

      if(this.bonusPhase == -3) {
         Res.text.get(49).getHeight();
      } else {
         Res.text.get(51).getHeight();
      }

      for(int i = 0; i < count; ++i) {
         for(int j = 0; j < this.particleFrames; ++j) {
            this.particleFrame[i + count * j] = GameCanvas.randomInt(0, this.particleFrames - 1);
            this.particleX[i + count * j] = i * 320 / count;
            this.particleBaseX[i + count * j] = 10 + i * 240 / count;
            this.particleDX[i + count * j] = (i + count * j) % 2 == 0 ? 1 : -1;
            this.particleY[i + count * j] = 120;
         }
      }
   }

   public final void drawParticles(Graphics graphics) {
      if(this.bonusPhase == -3) {
         Res.text.get(49).getWidth();
      } else {
         Res.text.get(51).getWidth();
      }

      if(this.bonusPhase == -3) {
         Res.text.get(49).getHeight();
      } else {
         Res.text.get(51).getHeight();
      }

      // A particle still at y 120 has not moved yet and is not drawn.
      for(int i = 0; i < this.particleX.length; ++i) {
         if(this.particleY[i] != 120) {
            // frame size packed as width | height << 16
            Game.drawRegion(graphics, null, this.particleX[i], this.particleY[i], (this.particleSizes[this.partIndex] & 65535) * this.particleFrame[i], 0, this.particleSizes[this.partIndex] & 65535, this.particleSizes[this.partIndex] >> 16, 3);
         }

         ++this.particleFrame[i];
         this.particleFrame[i] %= this.particleFrames;
         this.particleX[i] = this.particleBaseX[i] + (GameCanvas.randomInt(0, 1) == 0 ? -10 : 10);
         // Entry i + count * j belongs to layer j, since the index divided by count is j; layer j
         // starts moving once partTicks reaches j, so the layers set off one frame apart.
         if(this.partTicks >= i / (this.particleX.length / this.particleFrames)) {
            this.particleY[i] += this.particleDX[i] * GameCanvas.randomInt(10, 15);
         }
      }

      // After eleven calls the controller returns to state 1.
      ++this.partTicks;
      if(this.partTicks > 10) {
         System.out.println("粒子效果");
         this.game.controller.setState(1);
      }
   }
}
