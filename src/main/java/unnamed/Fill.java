package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text with a one-pixel outline: outline in the first colour, body in the second.
 */
public final class Fill {
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int outline, int color) {
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
