// Stands in for the host platform's sprite stage: an easing for animation steps that lets the sprite bounce at the end.
package unnamed;

import java.util.function.DoubleBinaryOperator;

/**
 * The sprite moves towards the target, speeding up, in the first part of the step and then bounces
 * back from it {@code bounces} times during the last {@code bounceMillis} ms (at most half the step),
 * each bounce going back {@code height} of the distance, halved from bounce to bounce if
 * {@code damped}.
 */
public class BounceTransformer implements DoubleBinaryOperator {
	private final int bounces;
	private final long bounceMillis;
	private final float height;
	private final boolean damped;

	public BounceTransformer(int bounces, long bounceMillis, float height, boolean damped) {
		this.bounces = Math.max(0, bounces);
		this.bounceMillis = Math.max(0L, bounceMillis);
		this.height = height;
		this.damped = damped;
	}

	/** @param t elapsed fraction of the step, 0..1; @param duration length of the step in ms */
	public double applyAsDouble(double t, double duration) {
		if (t >= 1.0 || duration <= 0)
			return 1.0;
		double bounceShare = bounces == 0 ? 0.0 : Math.min(0.5, bounceMillis / duration);
		double moveShare = 1.0 - bounceShare;
		if (t < moveShare) {
			double u = t / moveShare;
			return u * u;
		}
		double u = (t - moveShare) / bounceShare * bounces;
		int i = Math.min(bounces - 1, (int) u);
		double amplitude = damped ? height / Math.pow(2, i) : height;
		return 1.0 - amplitude * Math.sin(Math.PI * (u - i));
	}
}
