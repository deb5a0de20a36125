// Stands in for the host platform's sprite stage (widget TrendBackgroundSprite): a colour gradient area.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;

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
		paintTrend(context.getGraphics(), colors, getWidth(), getHeight());
	}
}
