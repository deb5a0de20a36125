// Stands in for the host platform's sprite stage: an animation step that changes a sprite in place (opacity, scale, turn, clip) or waits.
package unnamed;

import java.awt.Rectangle;

import ani.AnimationStep;

/**
 * A step over a duration that leaves the position as it is unless given one ({@link Integer#MAX_VALUE}
 * keeps a coordinate), and the opacity unless given an alpha (a byte, -1 meaning fully opaque);
 * {@code remove} takes the sprite off the stage when the step ends.
 */
public class TimedAnimationStep extends AnimationStep {
	/** Waits {@code duration} ms. */
	public TimedAnimationStep(int duration) {
		setDuration(duration);
	}

	/** Waits {@code duration} ms, then removes the sprite if {@code remove}. */
	public TimedAnimationStep(int duration, boolean remove) {
		this(duration);
		setRemove(remove);
	}

	/** Fades to {@code alpha} over {@code duration} ms, then removes the sprite if {@code remove}. */
	public TimedAnimationStep(int duration, int alpha, boolean remove) {
		this(duration, remove);
		setAlpha(alpha);
	}

	/** Scales the sprite to {@code scale} over {@code duration} ms. */
	public TimedAnimationStep(int duration, float scale) {
		this(duration);
		setScale(scale, scale);
	}

	/** Turns the sprite to {@code turns} full turns over {@code duration} ms, then removes it if {@code remove}. */
	public TimedAnimationStep(int duration, float turns, boolean remove) {
		this(duration, remove);
		setRotation(turns);
	}

	/** Sets the clip at once (sprite coordinates, origin at its centre). */
	public TimedAnimationStep(Rectangle clip) {
		this(0);
		setClip(clip);
	}

	/** Puts the sprite at (x, y) at once. */
	public TimedAnimationStep(int x, int y) {
		this(0, x, y);
	}

	/** Moves the sprite to (x, y) over {@code duration} ms. */
	public TimedAnimationStep(int duration, int x, int y) {
		this(duration);
		setTarget(x, y);
	}

	/** Moves to (x, y) while the clip changes to {@code clip}. */
	public TimedAnimationStep(int duration, int x, int y, Rectangle clip) {
		this(duration, x, y);
		setClip(clip);
	}

	/** Moves to (x, y) while scaling to (scaleX, scaleY). */
	public TimedAnimationStep(int duration, int x, int y, float scaleX, float scaleY) {
		this(duration, x, y);
		setScale(scaleX, scaleY);
	}
}
