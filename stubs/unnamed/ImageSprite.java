// Stands in for the host platform's sprite stage (widget ImageSprite): an image with a hover image, a pressed
// image and a click command.
package unnamed;

import ani.PaintContext;
import ani.Sprite;
import ani.Stage;

import base.KImage;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Paints its image; while the mouse is over it the hover image (if any), while the mouse button is
 * held on it the pressed image (if any). Its size is the image's size. A click command makes the stage
 * send it to the action listener when the sprite is clicked. A tooltip sprite is put on the stage
 * (in this sprite's group) while the mouse is over the image.
 */
public class ImageSprite extends Sprite {
	private KImage image;
	private KImage hoverImage;
	private KImage pressedImage;
	private TipBubbleSprite tooltip;
	private boolean tooltipShown;

	private final SelectBox.MouseHook mouse = new SelectBox.MouseHook(this) {
		void pressed(MouseEvent e, double x, double y) {
			repaint();
		}

		void released(MouseEvent e) {
			repaint();
		}
	};

	public ImageSprite(int layer, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		this(layer, null, image, hoverImage, pressedImage, clickFunction);
	}

	public ImageSprite(int layer, String id, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		super(layer, id);
		this.image = image;
		this.hoverImage = hoverImage;
		this.pressedImage = pressedImage;
		setClickFunction(clickFunction);
	}

	/** Sets the image shown when the mouse is not over the sprite. */
	public void setImage(KImage image) {
		this.image = image;
		repaint();
	}

	public void setHoverImage(KImage hoverImage) {
		this.hoverImage = hoverImage;
		repaint();
	}

	/** The bubble shown next to the image while the mouse is over it. */
	public void setTooltipSprite(TipBubbleSprite tooltip) {
		hideTooltip();
		this.tooltip = tooltip;
	}

	@Override
	public int getWidth() {
		return image == null ? 0 : Math.max(0, image.getWidth(null));
	}

	@Override
	public int getHeight() {
		return image == null ? 0 : Math.max(0, image.getHeight(null));
	}

	@Override
	public void setStage(Stage stage) {
		if (stage == null)
			hideTooltip();
		// only a sprite with a pressed image needs to see the mouse button
		mouse.setStage(pressedImage != null ? stage : null);
		super.setStage(stage);
	}

	@Override
	public void doPaint(PaintContext context) {
		mouse.painted(context);
		boolean over = (hoverImage != null || pressedImage != null || tooltip != null) && isMouseInside(context)
				&& isCursorChangeNeeded(context);
		KImage shown = image;
		if (over && pressedImage != null && mouse.isHeld())
			shown = pressedImage;
		else if (over && hoverImage != null)
			shown = hoverImage;
		if (!drawImage(context, shown) && shown != image)
			drawImage(context, image);
		if (tooltip != null) {
			if (over && !tooltipShown)
				showTooltip();
			else if (!over && tooltipShown)
				hideTooltip();
		}
	}

	/** Draws the image with its top left corner at (0, 0); false if there is none or it is not complete yet. */
	public boolean drawImage(PaintContext context, KImage image) {
		if (image == null || image.getImage() == null)
			return false;
		Graphics2D g = context.getGraphics();
		return g.drawImage(image.getImage(), 0, 0, context.getImageObserver(image));
	}

	@Override
	public void getAllImagesInUse(Set images) {
		addAllImagesInUse(images, image);
		addAllImagesInUse(images, hoverImage);
		addAllImagesInUse(images, pressedImage);
	}

	private void showTooltip() {
		final Stage stage = getStage();
		final TipBubbleSprite tip = tooltip;
		if (stage == null || tip == null)
			return;
		tooltipShown = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (tooltipShown && tooltip == tip && getStage() == stage) {
					tip.setGroupID(getID());
					stage.addSprite(tip);
				}
			}
		});
	}

	private void hideTooltip() {
		final Stage stage = getStage();
		final TipBubbleSprite tip = tooltip;
		if (!tooltipShown || tip == null)
			return;
		tooltipShown = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (stage != null && stage.getSprite(tip.getID()) == tip)
					stage.removeSprite(tip.getID());
			}
		});
	}
}
