/*
 * Runs one falling-blocks game on a fixed well. start clears the well, resets the counters and
 * spawns the first piece. update is called once a frame: it reads GameCanvas.lastKey, tries a move
 * through shift, which only moves when fits allows it, and then applies gravity. When a piece can
 * no longer fall, lock stamps it into well, clears full rows, updates score and level, and spawns
 * the next piece. paint draws the well, the falling piece, the preview and the counters from that
 * same shared state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The falling-blocks mini game of mode 11. Pieces fall into a 10 by 20 well, slide and turn
 * only into free cells, and every full row clears.
 */
public final class MiniGame {
   // Four turns of each piece in a 4 by 4 box, read row by row with bit 15 the top-left cell.
   private static final int[][] SHAPES = {
      {0x0F00, 0x2222, 0x00F0, 0x4444},
      {0x44C0, 0x8E00, 0x6440, 0x0E20},
      {0x4460, 0x0E80, 0xC440, 0x2E00},
      {0xCC00, 0xCC00, 0xCC00, 0xCC00},
      {0x06C0, 0x8C40, 0x6C00, 0x4620},
      {0x0E40, 0x4C40, 0x4E00, 0x4640},
      {0x0C60, 0x4C80, 0xC600, 0x2640}};
   /**
    * Indexed by piece kind 0..6, in the same order as SHAPES.
    */
   private static final int[] COLORS = {0x30C8E8, 0x3858E0, 0xF09020, 0xE8D020, 0x40C040, 0xA848D8, 0xE04040};
   // points for 1, 2, 3 or 4 rows cleared at once, times level + 1
   private static final int[] ROW_SCORES = {0, 100, 300, 500, 800};
   private static final int COLS = 10;
   private static final int ROWS = 20;
   /**
    * Each cell is 11 px, so the 10 by 20 well spans x 105..214 and y 10..229 on the 320 by 240
    * screen.
    */
   private static final int CELL = 11;
   private static final int LEFT = 105;
   private static final int TOP = 10;
   public long startTime = 0L;
   /**
    * Equals startTime until spawn ends the game, so endTime - startTime gives the length of a
    * finished game.
    */
   public long endTime = 0L;
   public int level = 0;
   public int score = 0;
   /**
    * Set only by spawn, to the screen position of the new piece's box; column 3 gives 105 + 3 * 11
    * = 138.
    */
   public int pointerX = 0;
   public int pointerY = 0;
   public boolean over = false;
   /**
    * Indexed [x][y] with y = 0 at the top; 0 means empty, otherwise the cell holds kind + 1.
    */
   private int[][] well = new int[COLS][ROWS];
   private int piece = 0;
   private int next = 0;
   private int turn = 0;
   private int pieceX = 0;
   private int pieceY = 0;
   private int lines = 0;
   private int ticks = 0;

   public MiniGame(Game game) {
   }

   public final void start() {
      this.well = new int[COLS][ROWS];
      this.level = 0;
      this.score = 0;
      this.lines = 0;
      this.over = false;
      this.startTime = System.currentTimeMillis();
      this.endTime = this.startTime;
      // next is drawn before spawn runs, because spawn moves next into piece and then draws a
      // fresh preview.
      this.next = GameCanvas.randomInt(0, 6);
      this.spawn();
   }

   /**
    * One frame: the key pressed this frame, then gravity. A piece falls one row every 12 - level
    * frames (at least 2) and locks when it cannot fall; the level rises every 10 rows.
    */
   public final void update() {
      if(this.over) {
         return;
      }

      // Each action accepts a negative game-key code or a digit key code: 52 is '4', 54 '6', 50
      // '2', 56 '8' and 53 '5'.
      switch(GameCanvas.lastKey) {
      case -3:
      case 52:
         this.shift(-1, 0, this.turn);
         break;
      case -4:
      case 54:
         this.shift(1, 0, this.turn);
         break;
      case -1:
      case 50:
         // no wall kick: a turn into a wall or the pile does nothing
         this.shift(0, 0, (this.turn + 1) % 4);
         break;
      case -2:
      case 56:
         if(!this.shift(0, 1, this.turn)) {
            this.lock();
            return;
         }

         // The reset stops gravity from moving the piece again this frame, because ticks becomes 1
         // and the threshold is at least 2.
         this.ticks = 0;
         break;
      case -5:
      case 53:
         while(this.shift(0, 1, this.turn)) {
         }

         this.lock();
         return;
      default:
         break;
      }

      // At level 0 the piece falls every 12 frames; from level 10 onward it falls every 2 frames.
      if(++this.ticks >= Math.max(2, 12 - this.level)) {
         this.ticks = 0;
         if(!this.shift(0, 1, this.turn)) {
            this.lock();
         }
      }
   }

   private boolean fits(int rotation, int x, int y) {
      int shape = SHAPES[this.piece][rotation];
      for(int i = 0; i < 16; ++i) {
         // Shifting happens before masking, so i = 0 reads bit 15, the top-left cell; 0x0F00 fills
         // cells 4..7, which is row 1.
         if((shape >> 15 - i & 1) == 1) {
            int cx = x + i % 4;
            int cy = y + i / 4;
            if(cx < 0 || cx >= COLS || cy < 0 || cy >= ROWS || this.well[cx][cy] != 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * On failure the position and turn stay unchanged, so callers can simply try a move.
    */
   private boolean shift(int dx, int dy, int rotation) {
      if(!this.fits(rotation, this.pieceX + dx, this.pieceY + dy)) {
         return false;
      }

      this.pieceX += dx;
      this.pieceY += dy;
      this.turn = rotation;
      return true;
   }

   /**
    * A new piece that does not fit at the top ends the game.
    */
   private void spawn() {
      this.piece = this.next;
      this.next = GameCanvas.randomInt(0, 6);
      this.turn = 0;
      // Column 3 centres the 4-wide box, which covers columns 3..6 of the 10.
      this.pieceX = 3;
      this.pieceY = 0;
      this.ticks = 0;
      this.pointerX = LEFT + this.pieceX * CELL;
      this.pointerY = TOP + this.pieceY * CELL;
      if(!this.fits(0, this.pieceX, this.pieceY)) {
         this.over = true;
         this.endTime = System.currentTimeMillis();
      }
   }

   private void lock() {
      int shape = SHAPES[this.piece][this.turn];
      for(int i = 0; i < 16; ++i) {
         if((shape >> 15 - i & 1) == 1) {
            // No bounds check is needed here, because the piece only ever reaches positions that
            // fits accepted.
            this.well[this.pieceX + i % 4][this.pieceY + i / 4] = this.piece + 1;
         }
      }

      int cleared = 0;
      int y = ROWS - 1;
      while(y >= 0) {
         int filled = 0;
         for(int x = 0; x < COLS; ++x) {
            if(this.well[x][y] != 0) {
               ++filled;
            }
         }

         if(filled < COLS) {
            --y;
            continue;
         }

         // the rows above drop by one and the same row is checked again
         for(int r = y; r > 0; --r) {
            for(int x = 0; x < COLS; ++x) {
               this.well[x][r] = this.well[x][r - 1];
            }
         }

         for(int x = 0; x < COLS; ++x) {
            this.well[x][0] = 0;
         }

         ++cleared;
      }

      // Every lock clears every full row, and a piece spans at most 4 rows, so cleared stays
      // within 0..4; two rows at level 1 give 300 * 2 = 600.
      this.score += ROW_SCORES[cleared] * (this.level + 1);
      this.lines += cleared;
      // With 23 lines the level is 2, which paint shows as 3.
      this.level = this.lines / 10;
      this.spawn();
   }

   public final void paint(Graphics g) {
      g.setColor(0x182038);
      g.fillRect(0, 0, 320, 240);
      g.setColor(0);
      g.fillRect(LEFT, TOP, COLS * CELL, ROWS * CELL);
      g.setColor(0x8898C0);
      g.drawRect(LEFT - 1, TOP - 1, COLS * CELL + 1, ROWS * CELL + 1);
      // This frame surrounds the 44 px preview box drawn at 233, 33.
      g.drawRect(229, 29, 4 * CELL + 7, 4 * CELL + 7);
      for(int x = 0; x < COLS; ++x) {
         for(int y = 0; y < ROWS; ++y) {
            if(this.well[x][y] != 0) {
               this.drawCell(g, LEFT + x * CELL, TOP + y * CELL, this.well[x][y] - 1);
            }
         }
      }

      // Once the game is over, only the locked cells and the preview stay visible.
      if(!this.over) {
         this.drawPiece(g, this.piece, this.turn, LEFT + this.pieceX * CELL, TOP + this.pieceY * CELL);
      }

      this.drawPiece(g, this.next, 0, 233, 33);
      g.setFont(GameCanvas.font);
      g.setColor(0xFFFFFF);
      g.drawString("下一个", 230, 10, 20);
      g.drawString("得分", 15, 30, 20);
      g.drawString(String.valueOf(this.score), 15, 30 + GameCanvas.fontHeight, 20);
      g.drawString("等级", 15, 90, 20);
      g.drawString(String.valueOf(this.level + 1), 15, 90 + GameCanvas.fontHeight, 20);
      g.drawString("行数", 15, 150, 20);
      g.drawString(String.valueOf(this.lines), 15, 150 + GameCanvas.fontHeight, 20);
   }

   private void drawPiece(Graphics g, int kind, int rotation, int left, int top) {
      int shape = SHAPES[kind][rotation];
      for(int i = 0; i < 16; ++i) {
         if((shape >> 15 - i & 1) == 1) {
            this.drawCell(g, left + i % 4 * CELL, top + i / 4 * CELL, kind);
         }
      }
   }

   private void drawCell(Graphics g, int x, int y, int kind) {
      g.setColor(COLORS[kind]);
      // Filling CELL - 1 pixels leaves a 1 px gap between cells, and the white line marks the top
      // edge.
      g.fillRect(x, y, CELL - 1, CELL - 1);
      g.setColor(0xFFFFFF);
      g.drawLine(x, y, x + CELL - 3, y);
   }
}
