// Stands in for the host platform's sound clip: sounds are silent, play, loop and stop do nothing.
package unnamed;

import base.module.Server;

import java.applet.AudioClip;

public class AudioClip2 implements AudioClip {
	public AudioClip2(String file, int volume, Server server) {
	}

	public void play() {
	}

	public void loop() {
	}

	public void stop() {
	}
}
