// Stands in for the host platform's sprite stage: an easing for animation steps that starts fast and slows down.
package unnamed;

import java.util.function.DoubleBinaryOperator;

public class EaseOutTransformer implements DoubleBinaryOperator {

	/** @param t elapsed fraction of the step, 0..1; @param duration length of the step in ms */
	public double applyAsDouble(double t, double duration) {
		return t >= 1.0 ? 1.0 : 1.0 - (1.0 - t) * (1.0 - t);
	}
}
