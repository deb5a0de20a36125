// Stands in for the host platform's sprite stage: one queued step of a sprite's animation.
package ani;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.function.DoubleBinaryOperator;

/**
 * Moves a sprite from where it stands to (x, y) over {@code duration} ms (relative to its group),
 * optionally changing scale, rotation (in full turns), opacity and clip on the way. A coordinate of
 * {@link Integer#MAX_VALUE} keeps that coordinate. Alpha is a byte: 0..255, or -128..-1 for 128..255
 * (-1 is fully opaque); a step made without an alpha shows the sprite fully opaque. The target position
 * and alpha are public fields. A step with {@code remove} set takes the sprite off the stage when it ends.
 * The position is the sprite's centre; the clip is in the sprite's own coordinates, origin at its centre.
 */
public class AnimationStep {
	/** Marks a coordinate or value this step leaves as it is. */
	static final int KEEP = Integer.MAX_VALUE;

	int duration;
	/** Target position (centre), {@link Integer#MAX_VALUE} = keep. */
	public int x = KEEP, y = KEEP;
	/** Target alpha, a byte (-1: fully opaque), {@link Integer#MAX_VALUE} = keep. */
	public int opacity = KEEP;
	float scaleX = Float.NaN, scaleY = Float.NaN;
	/** Relative bulge of the scale in the middle of the step (0: none). */
	float pulseX, pulseY;
	float rotation = Float.NaN;
	Shape clip;
	boolean remove;
	AnimationStepStopObserver stopObserver;
	DoubleBinaryOperator timeTransformer;

	/** Only for subclasses that set the fields themselves. */
	protected AnimationStep() {
	}

	/** Puts the sprite at (x, y) at once. */
	public AnimationStep(int x, int y) {
		this(0, x, y);
	}

	/** Moves the sprite to (x, y) over duration ms and shows it. */
	public AnimationStep(int duration, int x, int y) {
		setDuration(duration);
		setTarget(x, y);
		setAlpha(-1);
	}

	/** Moves to (x, y) over duration ms while fading to alpha (a byte, -1 = opaque). */
	public AnimationStep(int duration, int x, int y, int alpha) {
		this(duration, x, y);
		setAlpha(alpha);
	}

	/** Moves to (x, y) over duration ms while fading to alpha, then removes the sprite if {@code remove}. */
	public AnimationStep(int duration, int x, int y, int alpha, boolean remove) {
		this(duration, x, y, alpha);
		this.remove = remove;
	}

	/** Moves to (x, y) while fading to opacity (0..1). */
	public AnimationStep(int duration, int x, int y, float opacity) {
		this(duration, x, y);
		setOpacity(opacity);
	}

	/** Puts the sprite at (x, y) at once with the given clip. */
	public AnimationStep(int x, int y, Shape clip) {
		this(0, x, y, clip);
	}

	/** Moves to (x, y) over duration ms while the clip changes to the given one. */
	public AnimationStep(int duration, int x, int y, Shape clip) {
		this(duration, x, y);
		this.clip = clip;
	}

	/** Moves to (x, y) over duration ms, scaling to scale, turning to rotation (full turns) and fading to alpha. */
	public AnimationStep(int duration, int x, int y, float scale, float rotation, int alpha, boolean remove) {
		this(duration, x, y);
		this.scaleX = scale;
		this.scaleY = scale;
		this.rotation = rotation;
		setAlpha(alpha);
		this.remove = remove;
	}

	/** The same with a clip the sprite ends with. */
	public AnimationStep(int duration, int x, int y, float scale, float rotation, int alpha, boolean remove, Rectangle clip) {
		this(duration, x, y, scale, rotation, alpha, remove);
		this.clip = clip;
	}

	// ---- for subclasses that set up other kinds of steps

	protected final void setDuration(int duration) {
		this.duration = Math.max(0, duration);
	}

	/** Target position; {@link Integer#MAX_VALUE} keeps a coordinate. */
	protected final void setTarget(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Target opacity as alpha, a byte: 0..255, or -128..-1 for 128..255. */
	protected final void setAlpha(int alpha) {
		this.opacity = alpha;
	}

	/** Target opacity 0..1. */
	protected final void setOpacity(float opacity) {
		this.opacity = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
	}

	/** The target opacity 0..1, NaN if the step keeps it. */
	final float targetOpacity() {
		if (opacity == KEEP)
			return Float.NaN;
		return (opacity & 0xFF) / 255f;
	}

	protected final void setScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	/**
	 * Lets the scale bulge during the step: in its middle the scale is (1 + pulseX, 1 + pulseY) times
	 * what it would be; at start and end the pulse is 0.
	 */
	protected final void setScalePulse(float pulseX, float pulseY) {
		this.pulseX = pulseX;
		this.pulseY = pulseY;
	}

	/** Target rotation in full turns. */
	protected final void setRotation(float turns) {
		this.rotation = turns;
	}

	protected final void setClip(Shape clip) {
		this.clip = clip;
	}

	/** Takes the sprite off the stage when the step ends. */
	protected final void setRemove(boolean remove) {
		this.remove = remove;
	}

	/** Sets the observer told when this step ends; returns this step. */
	public AnimationStep setStopObserver(AnimationStepStopObserver observer) {
		this.stopObserver = observer;
		return this;
	}

	/**
	 * Sets the easing: maps (elapsed fraction of the step 0..1, duration in ms) to the fraction of
	 * the change applied (may overshoot). Returns this step.
	 */
	public AnimationStep setTimeTransformer(DoubleBinaryOperator transformer) {
		this.timeTransformer = transformer;
		return this;
	}

	/** A copy of this step with another duration and clip (the observer is not copied). */
	public AnimationStep deriveStep(int duration, Rectangle clip) {
		AnimationStep step = new AnimationStep();
		step.setDuration(duration);
		step.x = x;
		step.y = y;
		step.scaleX = scaleX;
		step.scaleY = scaleY;
		step.pulseX = pulseX;
		step.pulseY = pulseY;
		step.rotation = rotation;
		step.opacity = opacity;
		step.clip = clip;
		step.remove = remove;
		step.timeTransformer = timeTransformer;
		return step;
	}

	/** Fraction of the change applied after {@code elapsed} ms. */
	final double progress(long elapsed) {
		double t = duration <= 0 ? 1.0 : Math.min(1.0, elapsed / (double) duration);
		if (timeTransformer != null)
			t = timeTransformer.applyAsDouble(t, duration);
		return t;
	}
}
