/*
 * Shows an integer that moves linearly from one value to another over a set time, measured from
 * construction, and recomputes the text on every paint.
 */
package unnamed;

import ani.PaintContext;

import java.awt.Color;

/*
 * Text sprite that counts from one value to another within the given time.
 */
public class CountingSprite extends TextSprite {
	
	private final int from;
	private final int to;
	private boolean ascending;

	
	private final long durationMillis;
	private long startNanos;

	public CountingSprite(String id, int zIndex, int from, int to,
			long durationMillis, int x, int y, Color color,
			Color color2, int z) {
		super(id, zIndex, from+"", x, y, color, color2, z);
		this.from = from;
		this.to = to;
		if (from < to) {
			ascending = true;
		} else {
			ascending = false;
		}
		this.durationMillis = durationMillis;
		this.startNanos = System.nanoTime();
	}
	
	@Override
	public void doPaint(PaintContext p) {
		float percentToGo;
		// Elapsed milliseconds since construction. For example, counting from 0 to 100 over 2000
		// ms gives a fraction of 0.25 after 500 ms, and the text 25.
		long passed = (System.nanoTime() - startNanos)/1000000L;
		percentToGo= passed / (float) durationMillis;
		// Once the time is up, the value stays at the target and no further repaint is requested.
		if(percentToGo > 1.0f) {
			// Darstellung wird beendet
			percentToGo = 1.0f;
		} else {
			p.requestRepaint();
		}
		
		float stepWidth;
		if(ascending)
			stepWidth = from+((to-from)*percentToGo);
		else
			stepWidth = (1.0f*from-((from-to)*percentToGo));
		
		// The int cast truncates toward zero before the text is set.
		setText(""+((int) stepWidth));
		super.doPaint(p);
	}
}
