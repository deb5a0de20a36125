// Stands in for the host platform's sprite stage: the paint state handed to Sprite.doPaint.
package ani;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;

import base.KImage;

/**
 * Per-sprite paint state: a Graphics2D translated (and scaled, turned, clipped) so that (0, 0) is the
 * sprite's top left corner, the sprite's opacity, and the mouse position in stage coordinates.
 */
public class PaintContext {
	private final Stage stage;
	private final Graphics2D graphics;
	private final Sprite sprite;
	private float opacity;
	private final double mouseX, mouseY;

	PaintContext(Stage stage, Sprite sprite, Graphics2D graphics, float opacity, double mouseX, double mouseY) {
		this.stage = stage;
		this.sprite = sprite;
		this.graphics = graphics;
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		this.opacity = opacity;
		applyState();
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	public float getOpacity() {
		return opacity;
	}

	/** Sets the opacity (0..1) used from now on by this context's graphics. */
	public void setOpacity(float opacity) {
		this.opacity = Math.max(0f, Math.min(1f, opacity));
		applyState();
	}

	/** Applies the context's opacity to its graphics again (after a sprite changed the composite). */
	public void applyState() {
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
	}

	/** The observer to draw the given image with: the stage, which repaints when more of the image arrives. */
	public ImageObserver getImageObserver(KImage image) {
		return stage;
	}

	/** An observer for images that are not KImages (the stage). */
	public ImageObserver getImageObserverMonitor() {
		return stage;
	}

	/** Asks the stage to paint again soon (for sprites that animate themselves). */
	public void requestRepaint() {
		stage.requestRepaint();
	}

	/** Shows the cursor while the mouse stays over the painted sprite. */
	public void setMouseCursor(Cursor cursor) {
		stage.setHoverCursor(sprite, cursor);
	}

	/** Mouse position in stage (default size) coordinates; NaN while the mouse is outside the stage. */
	public double getMouseXPos() {
		return mouseX;
	}

	public double getMouseYPos() {
		return mouseY;
	}
}
