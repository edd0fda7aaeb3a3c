package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short effect animation: one image of Res.main centred on the position set by setPosition,
 * moved by a per-frame vertical offset. Types: 5 combo, 7 runner (loading bar; the effect at the
 * player), 11 bonus, 12 stage unlock, 14 coin or item gained.
 *
 * setType and reset rewind to frame 0 and make the popup active. At the last frame it restarts
 * when loop is set; otherwise it stops and paint draws nothing until the next setType or reset.
 * The runner (type 7) always loops, since it follows the loading bar for as long as that runs.
 */
public class Popup {

	public boolean loop;
	public boolean active;
	/** Horizontal anchor offset: for the runner half its width, so it sits just past the bar end. */
	public int offsetX;

	/** Res.main image per type; 11 combo, 13 runner, 14 bonus, 15 unlock, 16 coin or item. */
	private static final int[] IMAGE = {
			-1, -1, -1, -1, -1, 11, -1, 13, -1, -1, -1, 14, 15, -1, 16
	};

	/** Paints per frame. */
	private static final int[] TICKS = {
			1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 2, 2, 1, 2
	};

	/** Vertical offset per frame; the length is the frame count. null = nothing to draw. */
	private static final int[][] OFFSET_Y = {
			null, null, null, null, null,
			{0, -2, -4, -6, -8, -10, -12, -14},
			null,
			{0, -2, -3, -2},
			null, null, null,
			{0, -4, -6, -4, 0, -2, 0, 0, 0, 0},
			{0, -2, -4, -2},
			null,
			{0, -3, -6, -8, -9, -10}
	};

	private int type;
	private int frame;
	private int timer;
	private int posX;
	private int posY;

	public Popup(Game g) {
		this.type = -1;
	}

	public void setType(int t) {
		this.type = t;
		if (t == 7) {
			this.loop = true;
		}
		this.offsetX = 0;
		if (t == 7) {
			Image img = image(t);
			if (img != null) {
				this.offsetX = img.getWidth() / 2;
			}
		}
		this.reset();
	}

	public void reset() {
		this.frame = 0;
		this.timer = 0;
		this.active = true;
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public void paint() {
		if (!this.active) {
			return;
		}
		if (this.type < 0 || this.type >= OFFSET_Y.length || OFFSET_Y[this.type] == null) {
			this.active = false;
			return;
		}

		int[] offsets = OFFSET_Y[this.type];
		if (this.frame >= offsets.length) {
			this.frame = 0;
		}

		Image img = image(this.type);
		if (img != null && this.type == 7) {
			this.offsetX = img.getWidth() / 2;
		}
		Graphics g = GameCanvas.graphics;
		if (img != null && g != null) {
			g.drawImage(img, this.posX, this.posY + offsets[this.frame], Graphics.HCENTER | Graphics.VCENTER);
		}

		this.timer++;
		if (this.timer < TICKS[this.type]) {
			return;
		}
		this.timer = 0;
		this.frame++;
		if (this.frame >= offsets.length) {
			if (this.loop) {
				this.frame = 0;
			} else {
				this.frame = offsets.length - 1;
				this.active = false;
			}
		}
	}

	/**
	 * The image of type t, or null. Res.main.last is put back afterwards, because callers read it
	 * after their own get.
	 */
	private static Image image(int t) {
		ImagePack pack = Res.main;
		if (t < 0 || t >= IMAGE.length || IMAGE[t] < 0 || pack == null) {
			return null;
		}
		Image saved = pack.last;
		try {
			return pack.get(IMAGE[t]);
		} catch (Exception e) {
			return null;
		} finally {
			pack.last = saved;
		}
	}
}
