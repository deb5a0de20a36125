// Stands in for the host platform's sprite stage: makes the step that moves one sprite to its place in Stage.alignSprites.
package unnamed;

import ani.AnimationStep;
import ani.Sprite;

public class DefaultAlignmentCallback {
	/** A plain move of the sprite to (x, y) over {@code duration} ms. */
	public AnimationStep createStep(Sprite sprite, int duration, int x, int y) {
		return new AnimationStep(duration, x, y);
	}
}
