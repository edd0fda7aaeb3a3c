package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Start-up: one loading step per frame while phase >= 0, drawing its progress, then the splash.
 */
public final class Loader {
	public static int phase = 0;
	private static final int STEPS = 9;

	public static void step() throws Exception {
		Graphics g = GameCanvas.graphics;
		GameCanvas.fillScreen(0);
		g.setColor(0xffffff);
		g.drawString("Loading...", 160, 110, 17);
		g.drawRect(60, 140, 200, 8);
		g.fillRect(60, 140, 200 * phase / STEPS, 8);
		// The phase moves on before the work, so a failing step is not retried forever.
		int current = phase++;
		switch (current) {
			case 0:
				GameCanvas.loadFile();
				break;
			case 1:
				Res.main = load("main", 147);
				break;
			case 2:
				Res.text = load("text", 89);
				break;
			case 3:
				Res.items = load("items", 5);
				break;
			case 4:
				Res.misc = load("misc", 18);
				break;
			case 5:
				Res.tiles = load("tiles", 33);
				break;
			case 6:
				Game.textRes = new TextPack();
				break;
			case 7:
				Game.instance.init();
				break;
			case 8:
				Game.instance.profile.resetSplash();
				Game.setState(0);
				phase = -1;
				break;
		}
	}

	private static ImagePack load(String name, int count) throws Exception {
		ImagePack pack = new ImagePack(name, count, count);
		pack.load();
		return pack;
	}

	public static void drawPaused() {
		Graphics g = GameCanvas.graphics;
		GameCanvas.fillScreen(0);
		g.setColor(0xffffff);
		g.drawString("游戏暂停", 160, 110, 17);
		g.drawString("继续", 2, 238, 36);
	}
}
