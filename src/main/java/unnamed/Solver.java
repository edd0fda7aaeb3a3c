package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Loads the mode-9 board patterns from the text resource /patterns. Each pattern is a block of
 * lines of '0' and '1', one line per row (y) and one character per column (x), and blocks are
 * separated by a blank line. Pattern n is the n-th block.
 */
public final class Solver {
   Pattern pattern;

   public Solver(Game game) {
   }

   /**
    * Leaves pattern null when the resource cannot be read or has no block number index.
    */
   public final void load(int index) {
      this.pattern = null;
      Vector lines = new Vector();
      try {
         InputStream in = this.getClass().getResourceAsStream("/patterns");
         StringBuffer line = new StringBuffer();
         boolean inBlock = false;
         int block = 0;
         int c = 0;
         while(c != -1) {
            c = in.read();
            if(c == '\r') {
               continue;
            }

            if(c != '\n' && c != -1) {
               line.append((char)c);
            } else if(line.length() > 0) {
               if(block == index) {
                  lines.addElement(line.toString());
               }

               line.setLength(0);
               inBlock = true;
            } else if(inBlock) {
               // a blank line closes a block; further blank lines count for nothing
               if(block == index) {
                  break;
               }

               ++block;
               inBlock = false;
            }
         }

         in.close();
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      if(lines.size() > 0) {
         this.pattern = new Pattern(lines);
         // A mode-9 result halves this tile count into the pair count behind its star thresholds.
         GameScreen.boardHalf = this.pattern.tiles;
      }
   }

   /**
    * 1 when cell (x, y) of the loaded pattern takes a tile, else 0.
    */
   public final int cellAt(int x, int y) {
      return this.pattern.cells[x][y];
   }
}

final class Pattern {
   int width;
   int height;
   int[][] cells;
   int tiles;

   Pattern(Vector lines) {
      this.height = lines.size();
      for(int y = 0; y < this.height; ++y) {
         this.width = Math.max(this.width, ((String)lines.elementAt(y)).length());
      }

      this.cells = new int[this.width][this.height];
      for(int y = 0; y < this.height; ++y) {
         String row = (String)lines.elementAt(y);
         for(int x = 0; x < row.length(); ++x) {
            this.cells[x][y] = row.charAt(x) == '1' ? 1 : 0;
            this.tiles += this.cells[x][y];
         }
      }
   }
}
