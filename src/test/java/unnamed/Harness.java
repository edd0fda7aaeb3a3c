package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import st.STA;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode with an in-memory record store,
 * then steps frames by hand: the canvas is taken off the display, so its own thread no longer
 * paints, and each frame is the canvas's paint on an off-screen image.
 */
public final class Harness {
	public static final int NONE = 268435455;
	private static Graphics graphics;

	/** Starts the MIDlet (once per test JVM) and runs frames until the main menu shows. */
	public static synchronized void start() throws Exception {
		if (graphics == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "320", "240", "st.STA"});
			while (STA.canvas == null) {
				Thread.sleep(10);
			}
			Display.getDisplay(STA.instance).setCurrent(new Form(""));
			while (STA.canvas.isShown()) {
				Thread.sleep(10);
			}
			Thread.sleep(200);
			graphics = Image.createImage(320, 240).getGraphics();
			// Hidden, the canvas shows its paused screen until the left soft key resumes it. The
			// pause may come late, so the key is pressed until loading moves on.
			int phase = Loader.phase;
			for (int i = 0; i < 100 && Loader.phase == phase; i++) {
				press(-6);
			}
		}
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			STA.canvas.paint(graphics);
		}
	}

	/** Paints a frame and counts the screen pixels in the colour of the image's top-left pixel. */
	public static int shown(Image img) {
		Image screen = Image.createImage(320, 240);
		STA.canvas.paint(screen.getGraphics());
		int[] rgb = new int[320 * 240];
		screen.getRGB(rgb, 0, 320, 0, 0, 320, 240);
		int[] colour = new int[1];
		img.getRGB(colour, 0, 1, 0, 0, 1, 1);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			n += rgb[i] == colour[0] ? 1 : 0;
		}
		return n;
	}

	/** Presses and releases a key, then runs two frames so the press is seen once. */
	public static void press(int key) {
		STA.canvas.keyPressed(key);
		STA.canvas.keyReleased(key);
		frames(2);
	}

	/** Runs frames until the outer state is s, failing after max frames. */
	public static void until(int s, int max) {
		for (int i = 0; i < max && Game.state != s; i++) {
			frames(1);
		}
		if (Game.state != s) {
			throw new AssertionError("state " + Game.state + " instead of " + s);
		}
	}

	/** From any screen back to a fresh main menu: splash and intro, or the menu itself. */
	public static void toMainMenu() throws Exception {
		start();
		until(1, 400);
		while (Game.state == 1) {
			press(-5);
			frames(10);
		}
		until(2, 100);
		while (Game.instance.tipVisible) {
			press(-5);
		}
	}

	private static boolean started;

	/**
	 * The main menu of a new phone: the MIDlet starts the first time; later the record store is
	 * deleted and the game starts again.
	 */
	public static void fresh() throws Exception {
		start();
		if (started) {
			RecordStore.deleteRecordStore("AMlink_v1");
			restart();
		}
		started = true;
		toMainMenu();
	}

	/** The game starts again over the same record store: the canvas is built and loaded anew. */
	public static void restart() {
		STA.canvas = new GameCanvas();
		Loader.phase = 0;
	}

	/** From the main menu to the row'th entry, confirmed, until the outer state shows. */
	public static void open(int row, int state) {
		while (Game.instance.mainMenuIndex < row) {
			press(-2);
		}
		while (Game.instance.mainMenuIndex > row) {
			press(-1);
		}
		press(-5);
		until(state, 40);
		frames(1);
	}

	/** Presses a key and runs frames until the outer state is s. */
	public static void pressUntil(int key, int s) {
		press(key);
		until(s, 80);
		frames(1);
	}
}
