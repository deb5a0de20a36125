// Stands in for the host platform's sprite stage (widget TimerSprite): a countdown shown as text.
package unnamed;

import ani.PaintContext;

import java.awt.Color;

/**
 * Counts down from the given number of seconds to the end value, showing the time left as m:ss
 * (outlined text, see TextSprite).
 */
public class TimerSprite extends TextSprite {
	private final long startMillis = System.currentTimeMillis();
	private final int seconds;
	private final int end;

	public TimerSprite(int layer, int seconds, int end, int size, int style, Color color) {
		this(layer, seconds, end, size, style, color, null);
	}

	public TimerSprite(int layer, int seconds, int end, int size, int style, Color color, Color outline) {
		super(null, layer, format(Math.max(seconds, end)), null, size, style, color, outline, -1, -1);
		this.seconds = seconds;
		this.end = end;
	}

	static String format(int seconds) {
		int s = Math.max(0, seconds);
		int m = s / 60;
		s %= 60;
		return m + ":" + (s < 10 ? "0" : "") + s;
	}

	@Override
	public void doPaint(PaintContext context) {
		int elapsed = (int) ((System.currentTimeMillis() - startMillis) / 1000L);
		int left = Math.max(end, seconds - elapsed);
		setText(format(left));
		if (left > end)
			context.requestRepaint();
		super.doPaint(context);
	}
}
