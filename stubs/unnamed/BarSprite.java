// Stands in for the host platform's sprite stage (widget BarSprite): a horizontal bar of three slices.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;
import java.util.Set;

/**
 * A bar of the given width: the left image at the left end, the right image at the right end, the
 * centre image stretched between them; as high as the highest of them. Callers animate its clip to
 * show a part of it.
 */
public class BarSprite extends Sprite {
	private final KImage left, center, right;

	/** @param images left, centre and right image */
	public BarSprite(int layer, String id, KImage[] images, int width) {
		this(layer, id, part(images, 0), part(images, 1), part(images, 2), width);
	}

	public BarSprite(int layer, String id, KImage left, KImage center, KImage right, int width) {
		super(layer, id);
		this.left = left;
		this.center = center;
		this.right = right;
		this.width = width;
	}

	private static KImage part(KImage[] images, int i) {
		return images != null && images.length > i ? images[i] : null;
	}

	static int w(KImage img) {
		return img == null ? 0 : Math.max(0, img.getWidth(null));
	}

	static int h(KImage img) {
		return img == null ? 0 : Math.max(0, img.getHeight(null));
	}

	@Override
	public int getHeight() {
		return Math.max(h(left), Math.max(h(center), h(right)));
	}

	@Override
	public void doPaint(PaintContext context) {
		paintSlices(context, left, center, right, getWidth(), getHeight());
	}

	/** Paints left, stretched centre and right image over the width. */
	static void paintSlices(PaintContext context, KImage left, KImage center, KImage right, int width, int height) {
		Graphics2D g = context.getGraphics();
		int lw = Math.min(w(left), width / 2), rw = Math.min(w(right), width - lw);
		if (left != null && left.getImage() != null && lw > 0)
			g.drawImage(left.getImage(), 0, 0, lw, h(left), context.getImageObserver(left));
		if (center != null && center.getImage() != null && width - lw - rw > 0)
			g.drawImage(center.getImage(), lw, 0, width - lw - rw, h(center) > 0 ? h(center) : height,
					context.getImageObserver(center));
		if (right != null && right.getImage() != null && rw > 0)
			g.drawImage(right.getImage(), width - rw, 0, rw, h(right), context.getImageObserver(right));
	}

	@Override
	public void getAllImagesInUse(Set images) {
		addAllImagesInUse(images, left);
		addAllImagesInUse(images, center);
		addAllImagesInUse(images, right);
	}
}
