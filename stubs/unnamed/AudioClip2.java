// Stands in for the host platform's sound clip: sounds are silent, play, loop and stop only change
// whether the clip counts as playing.
package unnamed;

import base.module.Server;

import java.applet.AudioClip;

public class AudioClip2 implements AudioClip {
	private final String file;
	private final int volume;
	private volatile boolean playing;

	public AudioClip2(String file, int volume, Server server) {
		this.file = file;
		this.volume = volume;
	}

	public void play() {
		playing = true;
	}

	public void loop() {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}
}
