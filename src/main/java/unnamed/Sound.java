/*
 * Loads a WAV resource named after the sound, realizes an MMAPI player with the loop count and the
 * current game volume, then starts or closes it on request. canStart must run before start or
 * cancel, because only it creates the player. Until then, setVolume does nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound resource played through MMAPI; loops -1 repeats it until cancelled.
 */
public final class Sound implements Task {
	public final String name;
	public final int loops;
	private Player player;

	public Sound(String name, int loops) {
		this.name = name;
		this.loops = loops;
	}

	public boolean canStart() throws Exception {
		InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".wav").toString());
		if (in == null) {
			return false;
		}
		player = Manager.createPlayer(in, "audio/x-wav");
		player.realize();
		player.setLoopCount(loops);
		setVolume(GameCanvas.volume);
		return true;
	}

	public void start() throws Exception {
		player.start();
	}

	public void cancel() throws Exception {
		player.close();
	}

	public void setVolume(int volume) {
		if (player == null) {
			return;
		}
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			// Levels above 100 are capped, so a game volume of 120 sets level 100.
			control.setLevel(volume > 100 ? 100 : volume);
		}
	}
}
