/*
 * Fills a hexagon with one colour. The polygon is built around the origin, its bounds set the
 * sprite's width and height, and doPaint shifts it into the sprite's box.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Set;

import telvotia.graphic.sprites.ColorHexTileSprite$NullPointerException;

public class HexSprite extends Sprite {

	private final Color color;
	private final Shape shape;

	private HexSprite(int zIndex, String id, Color color, Shape shape) {
		super(zIndex, id);
		this.color = color;
		this.shape = shape;
		Rectangle r = this.shape.getBounds();
		// Width and height come from the shape's bounds; for the default hexagon this gives 74 by
		// 52.
		width = r.width;
		height = r.height;
	}

	/**
	 * @param zIndex the Z-Index to render this sprite at
	 * @param id
	 * @param color the fill color of the hex
	 */
	public HexSprite(int zIndex, String id, Color color) {
		super(zIndex, id);
		this.color=color;
		shape = createHexShape();
		Rectangle r = shape.getBounds();
		width = r.width;
		height = r.height;
	}

	/**
	 * @return a hexagon centred on the origin
	 */
	private static Shape createHexShape() {
		try {
			// Pointed top and bottom: vertices lie 37 pixels left and right and 26 pixels up and
			// down from the origin.
			int[] x = { 0, 37, 37, 0, -37, -37 };
			int[] y = { -26, -13, 13, 26, 13, -13 };
			return new Polygon(x, y, 6);
		} catch (ColorHexTileSprite$NullPointerException e) {
			return null;
		}
	}

	@Override
	public void doPaint(PaintContext p) {
		try {
			Graphics2D g = p.getGraphics();
			// Shifts by 36,25 so the hexagon's left and top edges land at -1. The translation is
			// undone after filling so later drawing on the same Graphics is not offset.
			g.translate(37-1, 26-1);
			g.setColor(color);
			g.fill(shape);
			g.translate(-37+1, -26+1);
		} catch (ColorHexTileSprite$NullPointerException e) {
		}
	}

	@Override
	public void getAllImagesInUse(Set set) {
		//nichts
	}

}
