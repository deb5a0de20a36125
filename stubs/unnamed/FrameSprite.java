// Stands in for the host platform's sprite stage (widget FrameSprite): a box painted with a box skin.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.ImageBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Set;

/** The skin painted at the sprite's size, with an optional title at the top centre. */
public class FrameSprite extends Sprite {
	private final ImageBox box;
	private String title;

	public FrameSprite(int layer, String id, int width, int height, ImageBox box) {
		super(layer, id);
		this.width = width;
		this.height = height;
		this.box = box;
	}

	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	@Override
	public void doPaint(PaintContext context) {
		Graphics2D g = context.getGraphics();
		if (box != null)
			box.paint(g, 0, 0, getWidth(), getHeight(), context.getImageObserverMonitor(),
					getStage() != null ? getStage().getRepaintComponent() : null);
		if (title != null && title.length() > 0) {
			g.setFont(TextRenderer.font(null, Font.BOLD, 12));
			FontMetrics fm = g.getFontMetrics();
			TextRenderer.drawLine(g, title, (getWidth() - fm.stringWidth(title)) / 2, 4 + fm.getAscent(), 1, Color.WHITE,
					Color.BLACK);
		}
	}

	@Override
	public void getAllImagesInUse(Set images) {
		addAllImagesInUse(images, box);
	}
}
