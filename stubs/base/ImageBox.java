// Stands in for the host platform's images: a box skin (nine slices) that paints a box of any size.
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A box skin looked up by name in a folder under "pics/" on the classpath: either nine slices
 * NAME_tl, _tc, _tr, _cl, _cc, _cr, _bl, _bc, _br (.png; corners at their size, edges and centre
 * stretched), or with the suffix ".repeat" one image NAME.png tiled over the box. Other ".xxx"
 * suffixes of the name (image effects) are not applied. A skin without images paints a plain box: a
 * light fill with a dark border.
 */
public class ImageBox {
	private static final String[] SLICES = { "tl", "tc", "tr", "cl", "cc", "cr", "bl", "bc", "br" };
	private static final Map<String, ImageBox> CACHE = new HashMap<String, ImageBox>();

	/** The nine slices, row by row (entries may be null), or null. */
	private final Image[] slices;
	/** The tiled image of a ".repeat" skin, or null. */
	private final Image pattern;

	private ImageBox(Image[] slices, Image pattern) {
		this.slices = slices;
		this.pattern = pattern;
	}

	/** The skin {@code name} from "pics/layout". */
	public static ImageBox getInstance(String name) {
		return getInstance(name, -1, "layout");
	}

	/**
	 * The skin {@code name} from "pics/FOLDER".
	 *
	 * @param variant accepted for the callers' sake (they pass -1), not used by this stand-in
	 */
	public static ImageBox getInstance(String name, int variant, String folder) {
		String key = folder + "/" + name;
		synchronized (CACHE) {
			ImageBox box = CACHE.get(key);
			if (box == null) {
				box = load(name, folder);
				CACHE.put(key, box);
			}
			return box;
		}
	}

	private static ImageBox load(String name, String folder) {
		int dot = name.indexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String dir = "pics/" + (folder == null || folder.isEmpty() ? "" : folder + "/");
		if (dot >= 0 && name.substring(dot).contains(".repeat"))
			return new ImageBox(null, read(dir + base + ".png"));
		Image[] slices = new Image[9];
		boolean any = false;
		for (int i = 0; i < 9; i++) {
			slices[i] = read(dir + base + "_" + SLICES[i] + ".png");
			any |= slices[i] != null;
		}
		return new ImageBox(any ? slices : null, null);
	}

	private static Image read(String path) {
		InputStream in = ImageBox.class.getClassLoader().getResourceAsStream(path);
		if (in == null)
			return null;
		try {
			return ImageIO.read(in);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Paints the box at (x, y) with the size (w, h). */
	public void paint(Graphics2D g, int x, int y, int w, int h, ImageObserver observer, Component repaintComponent) {
		if (w <= 0 || h <= 0)
			return;
		if (pattern != null) {
			int pw = pattern.getWidth(observer), ph = pattern.getHeight(observer);
			if (pw > 0 && ph > 0) {
				Graphics2D c = (Graphics2D) g.create();
				c.clipRect(x, y, w, h);
				for (int ty = y; ty < y + h; ty += ph)
					for (int tx = x; tx < x + w; tx += pw)
						c.drawImage(pattern, tx, ty, observer);
				c.dispose();
				return;
			}
		}
		if (slices != null) {
			int left = width(slices[0], slices[3], slices[6], observer);
			int right = width(slices[2], slices[5], slices[8], observer);
			int top = height(slices[0], slices[1], slices[2], observer);
			int bottom = height(slices[6], slices[7], slices[8], observer);
			int[] xs = { x, x + left, x + w - right };
			int[] ws = { left, Math.max(0, w - left - right), right };
			int[] ys = { y, y + top, y + h - bottom };
			int[] hs = { top, Math.max(0, h - top - bottom), bottom };
			for (int r = 0; r < 3; r++)
				for (int c = 0; c < 3; c++) {
					Image img = slices[r * 3 + c];
					if (img != null && ws[c] > 0 && hs[r] > 0)
						g.drawImage(img, xs[c], ys[r], ws[c], hs[r], observer);
				}
			return;
		}
		Color old = g.getColor();
		g.setColor(new Color(245, 240, 220, 190));
		g.fillRoundRect(x, y, w, h, 12, 12);
		g.setColor(new Color(90, 80, 70));
		g.drawRoundRect(x, y, w - 1, h - 1, 12, 12);
		g.setColor(old);
	}

	private static int width(Image a, Image b, Image c, ImageObserver o) {
		return Math.max(0, Math.max(a == null ? 0 : a.getWidth(o), Math.max(b == null ? 0 : b.getWidth(o), c == null ? 0 : c.getWidth(o))));
	}

	private static int height(Image a, Image b, Image c, ImageObserver o) {
		return Math.max(0, Math.max(a == null ? 0 : a.getHeight(o), Math.max(b == null ? 0 : b.getHeight(o), c == null ? 0 : c.getHeight(o))));
	}
}
