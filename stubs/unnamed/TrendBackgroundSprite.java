// Stands in for the host platform's sprite stage (widget TrendBackgroundSprite): a colour gradient area.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

/** A box of the given size filled with a vertical gradient running through the colours from top to bottom. */
public class TrendBackgroundSprite extends Sprite {
	private final Color[] colors;

	public TrendBackgroundSprite(int layer, String id, Color[] colors, int width, int height) {
		super(layer, id);
		this.colors = colors == null ? new Color[0] : colors.clone();
		this.width = width;
		this.height = height;
	}

	@Override
	public void doPaint(PaintContext context) {
		Graphics2D g = context.getGraphics();
		int w = getWidth(), h = getHeight();
		if (colors.length == 0)
			return;
		if (colors.length == 1) {
			g.setColor(colors[0]);
			g.fillRect(0, 0, w, h);
			return;
		}
		float band = h / (float) (colors.length - 1);
		for (int i = 0; i < colors.length - 1; i++) {
			int y0 = Math.round(i * band), y1 = Math.round((i + 1) * band);
			g.setPaint(new GradientPaint(0, y0, colors[i], 0, y1, colors[i + 1]));
			g.fillRect(0, y0, w, y1 - y0);
		}
	}
}
