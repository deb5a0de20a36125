// Stands in for the host platform's sprite stage (widget RectangleSprite): a filled (rounded) rectangle that
// may carry a click command.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * The shape (a Rectangle or a RoundRectangle2D) filled with the colour; its size is the shape's size
 * (its position is the sprite's centre). A transparent or invisible one is not painted but still takes
 * clicks; one that is not interactive takes none.
 */
public class RectangleSprite extends Sprite {
	private final Color color;
	private final Shape shape;
	private boolean transparent;
	private boolean invisible;
	private boolean interactive = true;

	public RectangleSprite(int layer, String id, Color color, Shape shape) {
		this(layer, id, color, shape, false, null);
	}

	public RectangleSprite(int layer, String id, Color color, Shape shape, boolean transparent) {
		this(layer, id, color, shape, transparent, null);
	}

	/** @param transparent the shape is not painted */
	public RectangleSprite(int layer, String id, Color color, Shape shape, boolean transparent, String clickFunction) {
		super(layer, id);
		this.color = color;
		Rectangle b = shape.getBounds();
		// the shape is kept with its top left corner at (0, 0)
		this.shape = AffineTransform.getTranslateInstance(-shape.getBounds2D().getX(), -shape.getBounds2D().getY())
				.createTransformedShape(shape);
		this.width = b.width;
		this.height = b.height;
		this.transparent = transparent;
		setClickFunction(clickFunction);
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
		repaint();
	}

	/** Whether the rectangle takes clicks (it does by default). */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	@Override
	public Object getClickFunction() {
		return interactive ? super.getClickFunction() : null;
	}

	@Override
	public void doPaint(PaintContext context) {
		if (invisible || transparent || color == null)
			return;
		Graphics2D g = context.getGraphics();
		g.setColor(color);
		g.fill(shape);
	}
}
