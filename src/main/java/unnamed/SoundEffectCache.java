/*
 * Caches AudioClip2 objects by filename, creating each one on first request with the volume and
 * server given at construction. While muted, getClip still creates and caches clips but returns
 * null, so callers must handle null. Turning mute on stops every cached clip. clear drops the
 * cached references without stopping them.
 */
package unnamed;

import base.module.Server;

import java.util.HashMap;
import java.util.Map;

public class SoundEffectCache {
	private Server server;
	private int volume;
	private Map<String, AudioClip2> clips;
	private boolean muted;

	public SoundEffectCache(Server server, int volume) {
		this.server = server;
		this.volume = volume;
		clips = new HashMap<String, AudioClip2>();
		muted = false;
	}
	public AudioClip2 getClip(String filename) {
		AudioClip2 result = clips.get(filename);
		if (result == null) {
			result = new AudioClip2(filename, volume, server);
			clips.put(filename, result);
		}
		return muted ? null : result;
	}
	public void stopAll() {
		for (AudioClip2 clip : clips.values()) {
			clip.stop();
		}
	}
	public void clear() {
		clips.clear();
	}
	public void setMuted(boolean muted) {
		this.muted = muted;
		if (this.muted) {
			stopAll();
		}
	}
}
