package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A state-scripted actor. Each state shows one image of Res.main, centred on (x, y) and moved by a
 * per-frame vertical offset; frame counts up every TICKS[state] paints, and when the frames of a
 * state run out the state ends as its script says:
 *   1 intro start -> 2 -> 3 by itself (the title is revealed at state 2 frame 2),
 *   3 logo at rest (loops), 4 exit (then visible = false), 5 reward pose and 6 entry pose or menu
 *   cursor (both loop), 7 title entry -> nextState when nextState != 0 (else it rests),
 *   14 title at rest.
 * Setting state from outside restarts the new state at frame 0. Other states draw nothing.
 */
public class AnimScene {

	public int x;
	public int y;
	public int state;
	public int nextState;
	public int frame;
	public int timer;
	/** Width of the image last drawn (at first, of the actor image). */
	public int width;
	public boolean visible;

	/** What happens after the last frame: restart, stay on it, hide, or go to nextState. */
	private static final int LOOP = 0;
	private static final int HOLD = -1;
	private static final int HIDE = -2;
	private static final int NEXT = -3;

	/** Res.main image per state; 7 logo, 8 title, 9 actor entry pose, 10 actor reward pose. */
	private static final int[] IMAGE = {
			-1, 7, 7, 7, 7, 10, 9, 8, -1, -1, -1, -1, -1, -1, 8
	};

	/** Paints per frame. */
	private static final int[] TICKS = {
			1, 2, 2, 8, 1, 3, 4, 2, 1, 1, 1, 1, 1, 1, 8
	};

	/** End of each state: a state to go to (> 0) or LOOP, HOLD, HIDE, NEXT. */
	private static final int[] END = {
			HOLD, 2, 3, LOOP, HIDE, LOOP, LOOP, NEXT, HOLD, HOLD, HOLD, HOLD, HOLD, HOLD, LOOP
	};

	/** Vertical offset per frame; the length is the frame count. null = nothing to draw. */
	private static final int[][] OFFSET_Y = {
			null,
			{-90, -60, -30, 0},
			{6, 0, -3, 0},
			{0, -1},
			{0, -30, -80, -160},
			{0, -4, -6, -4},
			{0, -2},
			{-40, -20, -8, 0},
			null, null, null, null, null, null,
			{0}
	};

	private int shownState;

	public AnimScene(Game g) {
		this.shownState = -1;
		Image actor = image(9);
		if (actor != null) {
			this.width = actor.getWidth();
		}
	}

	public void paint() {
		if (!this.visible) {
			return;
		}

		if (this.state != this.shownState) {
			this.shownState = this.state;
			this.frame = 0;
			this.timer = 0;
		}

		if (this.state < 0 || this.state >= OFFSET_Y.length || OFFSET_Y[this.state] == null) {
			return;
		}

		int[] offsets = OFFSET_Y[this.state];
		if (this.frame < 0 || this.frame >= offsets.length) {
			this.frame = 0;
		}

		Image img = image(IMAGE[this.state]);
		if (img != null) {
			this.width = img.getWidth();
			Graphics g = GameCanvas.graphics;
			if (g != null) {
				g.drawImage(img, this.x, this.y + offsets[this.frame], Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		this.timer++;
		if (this.timer < TICKS[this.state]) {
			return;
		}
		this.timer = 0;
		this.frame++;
		if (this.frame < offsets.length) {
			return;
		}

		int end = END[this.state];
		switch (end) {
			case LOOP:
				this.frame = 0;
				break;
			case HOLD:
				this.frame = offsets.length - 1;
				break;
			case HIDE:
				this.frame = offsets.length - 1;
				this.visible = false;
				break;
			case NEXT:
				if (this.nextState != 0) {
					this.go(this.nextState);
				} else {
					this.frame = offsets.length - 1;
				}
				break;
			default:
				this.go(end);
				break;
		}
	}

	private void go(int s) {
		this.state = s;
		this.shownState = s;
		this.frame = 0;
		this.timer = 0;
	}

	/**
	 * Image id of Res.main, or null. Res.main.last is put back afterwards, because callers read it
	 * after their own get.
	 */
	private static Image image(int id) {
		ImagePack pack = Res.main;
		if (id < 0 || pack == null) {
			return null;
		}
		Image saved = pack.last;
		try {
			return pack.get(id);
		} catch (Exception e) {
			return null;
		} finally {
			pack.last = saved;
		}
	}
}
