package unnamed;

/**
 * List widget: a window of visibleCount rows, from top, over count rows. Each row is cut into
 * columns whose widths are percentages of the list width, and the row painter draws every cell.
 */
public final class ScrollBar {

    public int count;
    public int top;
    public int visibleCount;
    public int selected;
    public int spacing;
    private int style;
    private int columns;
    private int[] widths;
    private KeyListener rowPainter;
    private int x, y, width, height;

    public ScrollBar(int style, int cols, int visible, KeyListener rowPainter) {
        this.style = style;
        this.rowPainter = rowPainter;
        init(0, cols);
        this.visibleCount = visible;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /** Sets the row count and splits the width evenly over cols columns. */
    public void init(int count, int cols) {
        this.count = count;
        this.columns = cols < 1 ? 1 : cols;
        this.widths = new int[this.columns];
        for (int i = 0; i < this.columns; i++) {
            this.widths[i] = 100 / this.columns;
        }
        reset(0);
    }

    public void setColumnWidth(int col, int percent) {
        if (col >= 0 && col < this.columns) {
            this.widths[col] = percent;
        }
    }

    public void reset(int s) {
        this.selected = s;
        this.top = s;
        adjust();
    }

    /**
     * Keeps selected in 0..count-1 (-1 on an empty list) and moves the window so that the
     * selection sits in its lower half and the window does not run past the end.
     */
    public void adjust() {
        if (this.selected >= this.count) {
            this.selected = this.count - 1;
        }
        if (this.selected < 0) {
            this.selected = this.count > 0 ? 0 : -1;
        }
        this.top = this.selected;
        while (this.top > 0 && (this.selected - this.top < this.visibleCount / 2
                || this.top + this.visibleCount > this.count)) {
            this.top--;
        }
        if (this.top < 0) {
            this.top = 0;
        }
    }

    /** Rows share the height less the spacing between them: 142 px, 2 rows, spacing 15 give 63. */
    public void paint() {
        if (this.visibleCount <= 0) {
            return;
        }
        int cellH = (this.height - this.spacing * (this.visibleCount - 1)) / this.visibleCount;
        int rowY = this.y;
        for (int index = this.top; index < this.top + this.visibleCount && index < this.count; index++) {
            int cellX = this.x;
            for (int col = 0; col < this.columns; col++) {
                int cellW = this.width * this.widths[col] / 100;
                this.rowPainter.drawRow(cellX, rowY, cellW, cellH, index, col, index == this.selected, this.style);
                cellX += cellW;
            }
            rowY += cellH + this.spacing;
        }
    }
}
