// Stands in for the host platform's sprite stage: callback told when an animation step of a sprite ends.
package ani;

public interface AnimationStepStopObserver {
	/** Called on the stage's timer thread (the EDT) when the step this observer sits on has ended. */
	void animationStoped(Sprite sprite);
}
