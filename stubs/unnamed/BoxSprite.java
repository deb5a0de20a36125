// Stands in for the host platform's sprite stage (widget BoxSprite): a filled and/or outlined box that may
// carry a click command.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A box of the rectangle's size (its position is the sprite's centre, as for every sprite), filled
 * with the colour if filled and not transparent, outlined in the colour if outlined, not painted at
 * all while invisible. Transparent and invisible boxes still take clicks.
 */
public class BoxSprite extends Sprite {
	private Color color;
	private boolean transparent;
	private boolean invisible;
	private boolean outlined;
	private boolean filled = true;

	public BoxSprite(int layer, String id, Color color, Rectangle bounds) {
		this(layer, id, color, bounds, false, null);
	}

	public BoxSprite(int layer, String id, Color color, Rectangle bounds, boolean transparent) {
		this(layer, id, color, bounds, transparent, null);
	}

	/** @param transparent the box is not filled */
	public BoxSprite(int layer, String id, Color color, Rectangle bounds, boolean transparent, String clickFunction) {
		super(layer, id);
		this.color = color;
		this.transparent = transparent;
		this.width = bounds.width;
		this.height = bounds.height;
		setClickFunction(clickFunction);
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
		repaint();
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
		repaint();
	}

	/** Whether the box's area is filled (it is by default); the fill shows only while the box is neither transparent nor invisible. */
	public void setFilled(boolean filled) {
		this.filled = filled;
		repaint();
	}

	public void setOutlined(boolean outlined) {
		this.outlined = outlined;
		repaint();
	}

	public void setFillColor(Color color) {
		this.color = color;
		repaint();
	}

	@Override
	public void doPaint(PaintContext context) {
		if (invisible || color == null)
			return;
		Graphics2D g = context.getGraphics();
		g.setColor(color);
		if (!transparent && filled)
			g.fillRect(0, 0, getWidth(), getHeight());
		if (outlined)
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}
}
