// Stands in for the host platform's images: a named handle on a java.awt.Image.
package base;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;

public class KImage {
	private Image image;
	/** The image as loaded, before checkEffects changed it. */
	private Image original;
	private final String name;
	/** Per-image effect properties ("gray", "freeze", "mirror", ...), applied by checkEffects. */
	private final Map<String, Integer> properties = new HashMap<String, Integer>();

	protected KImage(Image image, String name) {
		this.image = image;
		this.original = image;
		this.name = name;
	}

	/** Wraps an image under a name. */
	public static KImage create(Image image, String name) {
		return new KImage(image, name);
	}

	public Image getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	/** Width in pixels, -1 while not known yet (the observer is told later). */
	public int getWidth(ImageObserver observer) {
		return image == null ? -1 : image.getWidth(observer);
	}

	public int getHeight(ImageObserver observer) {
		return image == null ? -1 : image.getHeight(observer);
	}

	/** Draws the image with its top left corner at (x, y). */
	public void paint(Graphics2D g, int x, int y, ImageObserver observer) {
		if (image != null)
			g.drawImage(image, x, y, observer);
	}

	/**
	 * A new handle on this image with its own properties. With {@code copyPixels} the pixels are
	 * drawn into a new image (needs the size to be known), with {@code copyProperties} the
	 * properties set so far are taken over.
	 */
	public KImage copy(boolean copyPixels, boolean copyProperties) {
		Image img = image;
		if (copyPixels && image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
			BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = b.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			img = b;
		}
		KImage k = new KImage(img, name);
		if (copyProperties)
			k.properties.putAll(properties);
		return k;
	}

	public void setInt(String property, int value) {
		properties.put(property, value);
	}

	/** True if the property is set to a value other than 0. */
	public boolean getBoolean(String property) {
		Integer v = properties.get(property);
		return v != null && v.intValue() != 0;
	}

	/**
	 * Applies the effect properties to the image: "gray" (not 0) turns it grey, "freeze" (set)
	 * keeps the frame showing now as a still image. Does nothing while the size is not known.
	 */
	public void checkEffects(ImageObserver observer) {
		if (original == null)
			return;
		int w = original.getWidth(observer), h = original.getHeight(observer);
		if (w <= 0 || h <= 0)
			return;
		boolean gray = getBoolean("gray");
		boolean freeze = properties.containsKey("freeze");
		if (!gray && !freeze) {
			image = original;
			return;
		}
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(original, 0, 0, null);
		g.dispose();
		if (gray) {
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int argb = b.getRGB(x, y);
					int l = (((argb >> 16) & 0xff) * 30 + ((argb >> 8) & 0xff) * 59 + (argb & 0xff) * 11) / 100;
					b.setRGB(x, y, (argb & 0xff000000) | (l << 16) | (l << 8) | l);
				}
		}
		image = b;
	}

	/** True while the handle holds an image with a known size. */
	public boolean isValid() {
		return image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0;
	}

	public String toString() {
		return "KImage[" + name + "]";
	}
}
