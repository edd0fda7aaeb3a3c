package unnamed;

/**
 * Draws one cell of a ScrollBar row: the row index, its column and whether it is selected.
 */
public interface KeyListener {

    void drawRow(int x, int y, int width, int cellHeight, int index, int column, boolean sel, int style);
}
