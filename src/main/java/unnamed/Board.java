package unnamed;

/**
 * The link-pairs grid. cells has a one-cell empty ring around the board, so board cells are
 * indexed 1..width and 1..height and links may run through the ring. Cell values: 0 empty, > 0
 * tile id, -1..-3 item pairs, -4 money bag, -5 golden egg.
 */
public final class Board {
   public static int hintX1 = -1;
   public static int hintY1 = -1;
   public static int hintX2 = -1;
   public static int hintY2 = -1;
   public int[][] cells;
   public int[][] mask;
   public int width = 0;
   public int height = 0;
   public int tileCount = 0;

   public Board(int w, int h) {
      this.width = w;
      this.height = h;
      this.cells = new int[w + 2][h + 2];
      this.mask = new int[w][h];
   }

   /**
    * Puts pairs of ids 1..kinds into the cells whose mask is 1, so every id has an even count.
    * With an odd number of masked cells one random masked cell stays empty.
    */
   public final void fill(int kinds) {
      int count = 0;
      for(int x = 1; x <= this.width; ++x) {
         for(int y = 1; y <= this.height; ++y) {
            this.cells[x][y] = 0;
            if(this.mask[x - 1][y - 1] == 1) {
               ++count;
            }
         }
      }

      int skip = count % 2 == 1 ? GameCanvas.randomInt(0, count - 1) : -1;
      int index = 0;
      int id = 0;
      for(int x = 1; x <= this.width; ++x) {
         for(int y = 1; y <= this.height; ++y) {
            if(this.mask[x - 1][y - 1] == 1 && index++ != skip) {
               // a new id starts every second cell, so the cell after it takes the same id
               if(id == 0) {
                  id = GameCanvas.randomInt(1, kinds < 1 ? 1 : kinds);
                  this.cells[x][y] = id;
               } else {
                  this.cells[x][y] = id;
                  id = 0;
               }
            }
         }
      }
   }

   /**
    * Permutes the values of the non-empty board cells among themselves; empty cells stay empty.
    */
   public final void shuffle() {
      int n = 0;
      int[] xs = new int[this.width * this.height];
      int[] ys = new int[this.width * this.height];
      for(int x = 1; x <= this.width; ++x) {
         for(int y = 1; y <= this.height; ++y) {
            if(this.cells[x][y] != 0) {
               xs[n] = x;
               ys[n] = y;
               ++n;
            }
         }
      }

      for(int i = n - 1; i > 0; --i) {
         int j = GameCanvas.randomInt(0, i);
         int value = this.cells[xs[i]][ys[i]];
         this.cells[xs[i]][ys[i]] = this.cells[xs[j]][ys[j]];
         this.cells[xs[j]][ys[j]] = value;
      }
   }

   /**
    * Links may cross empty cells, the ring, golden eggs (-5) and money bags (-4).
    */
   private boolean passable(int x, int y) {
      if(x < 0 || y < 0 || x > this.width + 1 || y > this.height + 1) {
         return false;
      }

      int value = this.cells[x][y];
      return value == 0 || value == -4 || value == -5;
   }

   /**
    * True when every cell strictly between the two ends of a row or column segment is passable.
    */
   private boolean lineFree(int x1, int y1, int x2, int y2) {
      int dx = x2 > x1 ? 1 : (x2 < x1 ? -1 : 0);
      int dy = y2 > y1 ? 1 : (y2 < y1 ? -1 : 0);
      int x = x1 + dx;
      int y = y1 + dy;
      while(x != x2 || y != y2) {
         if(!this.passable(x, y)) {
            return false;
         }

         x += dx;
         y += dy;
      }

      return true;
   }

   /**
    * Returns -1 unless both cells hold the same tile or item pair and a path with at most two
    * turns joins them. Otherwise 0 is a straight segment, 1 | tx << 2 | ty << 12 one turn at
    * (tx, ty), 2 | x << 2 two turns via a vertical leg at column x, 3 | y << 2 two turns via a
    * horizontal leg at row y. Of several two-turn paths the shortest is taken.
    */
   public final int findPath(int x1, int y1, int x2, int y2) {
      if(x1 == x2 && y1 == y2) {
         return -1;
      }

      int value = this.cells[x1][y1];
      if(value == 0 || value == -4 || value == -5 || value != this.cells[x2][y2]) {
         return -1;
      }

      if((x1 == x2 || y1 == y2) && this.lineFree(x1, y1, x2, y2)) {
         return 0;
      }

      if(this.passable(x1, y2) && this.lineFree(x1, y1, x1, y2) && this.lineFree(x1, y2, x2, y2)) {
         return 1 | x1 << 2 | y2 << 12;
      }

      if(this.passable(x2, y1) && this.lineFree(x1, y1, x2, y1) && this.lineFree(x2, y1, x2, y2)) {
         return 1 | x2 << 2 | y1 << 12;
      }

      int best = -1;
      int bestLength = 10000;
      for(int c = 0; c <= this.width + 1; ++c) {
         int length = Math.abs(x1 - c) + Math.abs(x2 - c);
         if(c != x1 && c != x2 && y1 != y2 && length < bestLength && this.passable(c, y1) && this.passable(c, y2) && this.lineFree(x1, y1, c, y1) && this.lineFree(c, y1, c, y2) && this.lineFree(c, y2, x2, y2)) {
            best = 2 | c << 2;
            bestLength = length;
         }
      }

      for(int r = 0; r <= this.height + 1; ++r) {
         int length = Math.abs(y1 - r) + Math.abs(y2 - r);
         if(r != y1 && r != y2 && x1 != x2 && length < bestLength && this.passable(x1, r) && this.passable(x2, r) && this.lineFree(x1, y1, x1, r) && this.lineFree(x1, r, x2, r) && this.lineFree(x2, r, x2, y2)) {
            best = 3 | r << 2;
            bestLength = length;
         }
      }

      return best;
   }

   /**
    * Stores the first linkable pair (tiles or items -1..-3) in hintX1..hintY2 and returns 0, or
    * clears them and returns -1 when no pair can be linked.
    */
   public final int findHint() {
      for(int x1 = 1; x1 <= this.width; ++x1) {
         for(int y1 = 1; y1 <= this.height; ++y1) {
            int value = this.cells[x1][y1];
            if(value == 0 || value == -4 || value == -5) {
               continue;
            }

            for(int x2 = x1; x2 <= this.width; ++x2) {
               for(int y2 = x2 == x1 ? y1 + 1 : 1; y2 <= this.height; ++y2) {
                  if(this.cells[x2][y2] == value && this.findPath(x1, y1, x2, y2) != -1) {
                     hintX1 = x1;
                     hintY1 = y1;
                     hintX2 = x2;
                     hintY2 = y2;
                     return 0;
                  }
               }
            }
         }
      }

      hintX1 = -1;
      hintY1 = -1;
      hintX2 = -1;
      hintY2 = -1;
      return -1;
   }

   public final void release() {
      this.cells = null;
      this.mask = null;
   }
}
