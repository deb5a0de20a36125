// Stands in for the host platform's sprite stage (widget ShadingSprite): a shading strip along an edge.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;
import java.util.Set;

/**
 * A strip of the given size made of three images (start, middle, end): horizontal strips put the start
 * image at the left end, the end image at the right end and tile the middle image between them,
 * vertical strips do the same from top to bottom.
 */
public class ShadingSprite extends Sprite {
	private final KImage[] images;
	private final boolean vertical;

	public ShadingSprite(int layer, String id, KImage[] images, int width, int height) {
		this(layer, id, images, width, height, false);
	}

	public ShadingSprite(int layer, String id, KImage[] images, int width, int height, boolean vertical) {
		super(layer, id);
		// callers refill their array for the next strip
		this.images = images == null ? new KImage[0] : images.clone();
		this.width = width;
		this.height = height;
		this.vertical = vertical;
	}

	@Override
	public void doPaint(PaintContext context) {
		if (images.length == 0)
			return;
		Graphics2D g = context.getGraphics();
		KImage start = images[0];
		KImage middle = images[images.length > 1 ? 1 : 0];
		KImage end = images[images.length - 1];
		int length = vertical ? getHeight() : getWidth();
		int startLen = len(start), endLen = len(end), midLen = len(middle);
		int pos = 0;
		if (images.length > 1) {
			draw(g, context, start, 0);
			pos = startLen;
		}
		int stop = images.length > 1 ? length - endLen : length;
		if (midLen > 0) {
			java.awt.Shape oldClip = g.getClip();
			if (vertical)
				g.clipRect(0, pos, getWidth(), Math.max(0, stop - pos));
			else
				g.clipRect(pos, 0, Math.max(0, stop - pos), getHeight());
			for (int p = pos; p < stop; p += midLen)
				draw(g, context, middle, p);
			g.setClip(oldClip);
		}
		if (images.length > 1)
			draw(g, context, end, length - endLen);
	}

	private int len(KImage img) {
		if (img == null)
			return 0;
		return Math.max(0, vertical ? img.getHeight(null) : img.getWidth(null));
	}

	private void draw(Graphics2D g, PaintContext context, KImage img, int pos) {
		if (img == null || img.getImage() == null)
			return;
		if (vertical)
			g.drawImage(img.getImage(), 0, pos, context.getImageObserver(img));
		else
			g.drawImage(img.getImage(), pos, 0, context.getImageObserver(img));
	}

	@Override
	public void getAllImagesInUse(Set set) {
		addAllImagesInUse(set, images);
	}
}
