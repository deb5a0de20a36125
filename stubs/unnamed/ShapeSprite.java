// Stands in for the host platform's sprite stage (widget ShapeSprite): outlines drawn from a set of lines or shapes.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Strokes its lines (any shapes) in its colour. The sprite has no size: the lines are in the
 * coordinates around its position, so a shape sprite at (0, 0) of a group draws them in the group's
 * coordinates. It takes no clicks.
 */
public class ShapeSprite extends Sprite {
	private final Color color;
	private volatile List<Shape> lines = new ArrayList<Shape>();

	public ShapeSprite(String id, int layer, Color color) {
		super(layer, id);
		this.color = color;
	}

	/** Replaces the lines drawn. */
	public void setLines(Set<? extends Shape> lines) {
		this.lines = lines == null ? new ArrayList<Shape>() : new ArrayList<Shape>(lines);
		repaint();
	}

	@Override
	public void doPaint(PaintContext context) {
		Graphics2D g = context.getGraphics();
		g.setColor(color);
		g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (Shape s : lines)
			g.draw(s);
	}
}
