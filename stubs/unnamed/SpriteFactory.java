// Stands in for the host platform's sprite stage (widget SpriteFactory): creates sprites, places them in a
// group and adds them to its stage; shows a tooltip.
package unnamed;

import ani.AnimationStep;
import ani.PaintContext;
import ani.Sprite;
import ani.Stage;

import base.KImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Every add method creates the sprite on the layer, puts it into the group (null: none) at (x, y)
 * (its centre, relative to the group's centre), adds it to the stage and returns it. The click
 * command (null: none) is sent through the stage when the sprite is clicked.
 */
public class SpriteFactory {
	private static final int TOOLTIP_LAYER = 200000000;

	private final Stage stage;
	private final TooltipSprite tooltip;

	public SpriteFactory(Stage stage) {
		this.stage = stage;
		// one tooltip per stage: the factories of a stage share its id
		this.tooltip = new TooltipSprite("tooltip#" + Integer.toHexString(System.identityHashCode(stage)));
	}

	private <S extends Sprite> S place(S sprite, String group, int x, int y) {
		sprite.setGroupID(group);
		sprite.addAnimationStep(new AnimationStep(x, y));
		stage.addSprite(sprite);
		return sprite;
	}

	/** An image with an optional hover image. */
	public ImageSprite addImage(int layer, KImage image, KImage hoverImage, String group, int x, int y, String clickFunction) {
		return place(new ImageSprite(layer, image, hoverImage, null, clickFunction), group, x, y);
	}

	/** An image without hover image and click command. */
	public ImageSprite addImage(int layer, KImage image, String group, int x, int y) {
		return addImage(layer, image, null, group, x, y, null);
	}

	/** An image with an optional hover image under the id. */
	public ImageSprite addNamedImage(int layer, String id, KImage image, KImage hoverImage, String group, int x, int y,
			String clickFunction) {
		return place(new ImageSprite(layer, id, image, hoverImage, null, clickFunction), group, x, y);
	}

	/** Outlined text in the font size and style ('#' breaks lines). */
	public TextSprite addText(int layer, String text, String group, int size, int style, Color color, Color outline, int x,
			int y) {
		return place(new TextSprite(layer, text, size, style, color, outline), group, x, y);
	}

	/** Outlined text under the id. */
	public TextSprite addNamedText(int layer, String id, String text, String group, int size, int style, Color color,
			Color outline, int x, int y) {
		return place(new TextSprite(id, layer, text, size, style, color, outline, -1), group, x, y);
	}

	/** A filled rectangle (not painted if transparent, but still clickable). */
	public RectangleSprite addRectangle(int layer, String group, boolean transparent, Color color, Rectangle rectangle,
			int x, int y, String clickFunction) {
		return place(new RectangleSprite(layer, null, color, rectangle, transparent, clickFunction), group, x, y);
	}

	/** A filled rectangle under the id. */
	public RectangleSprite addNamedRectangle(int layer, String id, String group, boolean transparent, Color color,
			Rectangle rectangle, int x, int y, String clickFunction) {
		return place(new RectangleSprite(layer, id, color, rectangle, transparent, clickFunction), group, x, y);
	}

	/** A box under the id (see BoxSprite). */
	public BoxSprite addBox(int layer, String id, String group, boolean transparent, Color color, Rectangle rectangle, int x,
			int y, String clickFunction) {
		return place(new BoxSprite(layer, id, color, rectangle, transparent, clickFunction), group, x, y);
	}

	/** A filled shape, e.g. a rounded rectangle, to flash over something. */
	public RectangleSprite addHighlight(int layer, String group, boolean transparent, Color color, Shape shape, int x, int y,
			String clickFunction) {
		return place(new RectangleSprite(layer, null, color, shape, transparent, clickFunction), group, x, y);
	}

	/**
	 * Shows the text ('#' breaks lines) in a box next to the point (a mouse position on the stage
	 * component), above every other sprite, until hideTooltip; a new call replaces the text.
	 */
	public void showTooltip(Point point, String text) {
		if (text == null || text.length() == 0 || point == null) {
			hideTooltip();
			return;
		}
		tooltip.show(new Point(point), text);
		if (stage.getSprite(tooltip.getID()) != tooltip)
			stage.addSprite(tooltip);
		stage.repaint();
	}

	public void hideTooltip() {
		stage.removeSprite(tooltip.getID());
	}

	/**
	 * Paints the tooltip box. It has no size (so it takes no clicks and is never clipped away) and
	 * finds the point in its own coordinates through the transform it is painted with.
	 */
	private final class TooltipSprite extends Sprite {
		private volatile Point point;
		private volatile String text;
		private final Font font = TextRenderer.font(null, Font.BOLD, 12);

		TooltipSprite(String id) {
			super(TOOLTIP_LAYER, id);
		}

		void show(Point point, String text) {
			this.point = point;
			this.text = text;
		}

		@Override
		public void doPaint(PaintContext context) {
			Point p = point;
			String t = text;
			if (p == null || t == null)
				return;
			Graphics2D g = context.getGraphics();
			Point2D local;
			try {
				AffineTransform inverse = g.getTransform().createInverse();
				local = inverse.transform(new Point2D.Double(p.x, p.y), null);
			} catch (NoninvertibleTransformException e) {
				return;
			}
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			String[] lines = TextRenderer.splitLines(t);
			int w = 0;
			for (String line : lines)
				w = Math.max(w, fm.stringWidth(line));
			w += 12;
			int h = lines.length * fm.getHeight() + 8;
			int x = (int) local.getX() + 12, y = (int) local.getY() + 18;
			// keep the box on the stage
			if (x + w > stage.getDefaultWidth())
				x = Math.max(0, (int) local.getX() - 6 - w);
			if (y + h > stage.getDefaultHeight())
				y = Math.max(0, (int) local.getY() - 6 - h);
			g.setColor(new Color(20, 15, 25, 220));
			g.fillRoundRect(x, y, w, h, 8, 8);
			g.setColor(new Color(200, 190, 210));
			g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
			for (int i = 0; i < lines.length; i++)
				TextRenderer.drawLine(g, lines[i], x + 6, y + 4 + fm.getAscent() + i * fm.getHeight(), 1, Color.WHITE,
						Color.BLACK);
		}
	}
}
