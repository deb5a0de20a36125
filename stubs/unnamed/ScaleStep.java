// Stands in for the host platform's sprite stage: an animation step that moves a sprite while its scale bulges.
package unnamed;

import ani.AnimationStep;

/**
 * Moves the sprite to (x, y) over the duration while its scale swells by (pulseX, pulseY) of itself
 * in the middle of the step and comes back at the end (0, 0: a plain move).
 */
public class ScaleStep extends AnimationStep {
	public ScaleStep(int duration, int x, int y, float pulseX, float pulseY) {
		super(duration, x, y);
		setScalePulse(pulseX, pulseY);
	}

	/** The same, also scaling to {@code scale}, turning to {@code turns} and fading to {@code alpha}; {@code remove} as AnimationStep. */
	public ScaleStep(int duration, int x, int y, float pulseX, float pulseY, float scale, float turns, int alpha, boolean remove) {
		super(duration, x, y, scale, turns, alpha, remove);
		setScalePulse(pulseX, pulseY);
	}
}
