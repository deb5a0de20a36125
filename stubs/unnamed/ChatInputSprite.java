// Stands in for the host platform's sprite stage (widget ChatInputSprite): the background row of the chat input.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Set;

/**
 * A row of the given width and height built from three images (left, stretched centre, right): the
 * normal set, the hover set while the mouse is over it, the disabled set while it is disabled. The
 * text (if any) is painted at the padding from the left edge.
 */
public class ChatInputSprite extends Sprite {
	private final String text;
	private final int padding;
	private final boolean bold;
	private final Color color, outline;
	private final KImage[] images, hoverImages, disabledImages;
	private boolean enabled = true;

	/**
	 * @param images left, centre and right image
	 * @param hoverImages the same while the mouse is over the row
	 * @param disabledImages the same while the row is disabled
	 * @param clickFunction the command a click sends (null: none)
	 */
	public ChatInputSprite(int layer, String id, String text, int height, int padding, boolean bold, int width, Color color,
			Color outline, KImage[] images, KImage[] hoverImages, KImage[] disabledImages, String clickFunction) {
		super(layer, id);
		this.text = text == null ? "" : text;
		this.height = height;
		this.padding = padding;
		this.bold = bold;
		this.width = width;
		this.color = color;
		this.outline = outline;
		this.images = images;
		this.hoverImages = hoverImages;
		this.disabledImages = disabledImages;
		setClickFunction(clickFunction);
	}

	/** A disabled row shows the disabled images and sends no click. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (getStage() != null)
			getStage().repaint();
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void doPaint(PaintContext context) {
		KImage[] set = images;
		if (!isEnabled() && disabledImages != null)
			set = disabledImages;
		else if (hoverImages != null && isMouseInside(context) && isCursorChangeNeeded(context))
			set = hoverImages;
		if (set != null && set.length >= 3)
			BarSprite.paintSlices(context, set[0], set[1], set[2], getWidth(), getHeight());
		if (text.length() > 0) {
			Graphics2D g = context.getGraphics();
			g.setFont(TextRenderer.font(null, bold ? Font.BOLD : Font.PLAIN, 12));
			FontMetrics fm = g.getFontMetrics();
			TextRenderer.drawLine(g, text, padding + 4, (getHeight() - fm.getHeight()) / 2 + fm.getAscent(),
					outline == null ? 0 : 1, color, outline);
		}
	}

	@Override
	public void getAllImagesInUse(Set set) {
		addAllImagesInUse(set, images);
		addAllImagesInUse(set, hoverImages);
		addAllImagesInUse(set, disabledImages);
	}
}
