// Stands in for the host platform's sprite stage (widget ButtonSprite): a labelled button whose images are
// given by path.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.Set;

/**
 * A button {@code height} pixels high and as wide as its label plus {@code padding} pixels on each
 * side. Its image (path without the ".png" ending, fetched through the server given to loadImages)
 * is stretched over it, the hover image while the mouse is over it; the label is painted centred on
 * it, moved down by the text offset. It sends its click command through the stage while it is
 * enabled and not inactive.
 */
public class ButtonSprite extends Sprite {
	private static Server server;

	private String imagePath;
	private String hoverPath;
	private KImage image, hoverImage;
	private String label;
	private final int padding;
	private int fontSize;
	private int textStyle;
	private Color color, outline;
	private boolean hoverEffect;
	private boolean inactive;
	private boolean enabled = true;
	private int textOffset;

	/** Gives the buttons the server their images come from. */
	public static void loadImages(Server server) {
		ButtonSprite.server = server;
	}

	public ButtonSprite(int layer, String id, String imagePath, String hoverPath, int height, int padding, String label,
			int fontSize, Color color, Color outline, String clickFunction) {
		this(layer, id, imagePath, hoverPath, height, padding, label, fontSize, color, outline, clickFunction, false, true);
	}

	/** @param bold paints the label in bold */
	public ButtonSprite(int layer, String id, String imagePath, String hoverPath, int height, int padding, String label,
			int fontSize, Color color, Color outline, String clickFunction, boolean bold) {
		this(layer, id, imagePath, hoverPath, height, padding, label, fontSize, color, outline, clickFunction, bold, true);
	}

	/**
	 * @param bold paints the label in bold
	 * @param hoverEffect shows the hover image while the mouse is over the button
	 */
	public ButtonSprite(int layer, String id, String imagePath, String hoverPath, int height, int padding, String label,
			int fontSize, Color color, Color outline, String clickFunction, boolean bold, boolean hoverEffect) {
		super(layer, id);
		this.imagePath = imagePath;
		this.hoverPath = hoverPath;
		this.height = height;
		this.padding = padding;
		this.label = label == null ? "" : label;
		this.fontSize = fontSize;
		this.textStyle = bold ? Font.BOLD : Font.PLAIN;
		this.color = color;
		this.outline = outline;
		this.hoverEffect = hoverEffect;
		setClickFunction(clickFunction);
		measure();
	}

	/** Sets the label. */
	public void setText(String label) {
		this.label = label == null ? "" : label;
		measure();
		repaint();
	}

	/** Moves the label down by offset pixels (up if negative). */
	public void setTextOffset(int offset) {
		this.textOffset = offset;
		repaint();
	}

	/** Sets the label's font style (Font.PLAIN, Font.BOLD, ...). */
	public void setTextStyle(int style) {
		this.textStyle = style;
		measure();
		repaint();
	}

	/** Sets the image path (without ".png"); the hover image stays. */
	public void setImagePath(String path) {
		this.imagePath = path;
		this.image = null;
		repaint();
	}

	/** An inactive button sends no click and shows no hover image; it looks as usual. Made active again it is also enabled again. */
	public void setInactive(boolean inactive) {
		this.inactive = inactive;
		this.enabled |= !inactive;
		repaint();
	}

	/** Whether the hover image is shown while the mouse is over the button. */
	public void setHoverEnabled(boolean hoverEffect) {
		this.hoverEffect = hoverEffect;
		repaint();
	}

	/** A disabled button sends no click, shows no hover image and paints its label grey. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		repaint();
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public Object getClickFunction() {
		return inactive ? null : super.getClickFunction();
	}

	@Override
	public void doPaint(PaintContext context) {
		Graphics2D g = context.getGraphics();
		int w = getWidth(), h = getHeight();
		boolean over = !inactive && isEnabled() && isMouseInside(context) && isCursorChangeNeeded(context);
		KImage img = over && hoverEffect && hoverPath != null ? hover() : image();
		boolean drawn = false;
		if (usable(img))
			drawn = g.drawImage(img.getImage(), 0, 0, w, h, context.getImageObserver(img));
		if (!drawn && !usable(img) && super.getClickFunction() != null) {
			// no art: a plain button
			g.setColor(over ? new Color(120, 95, 130) : new Color(85, 65, 95));
			g.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
			g.setColor(new Color(200, 190, 210));
			g.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
		}
		if (label.length() > 0) {
			Font f = TextRenderer.font(null, textStyle, fontSize);
			Object hint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(f);
			FontMetrics fm = g.getFontMetrics();
			int x = (w - fm.stringWidth(label)) / 2;
			int y = (h - fm.getHeight()) / 2 + fm.getAscent() + textOffset;
			Color c = isEnabled() ? color : Color.GRAY;
			TextRenderer.drawLine(g, label, x, y, outline == null ? 0 : 1, c, outline);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					hint == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT : hint);
		}
	}

	@Override
	public void getAllImagesInUse(Set images) {
		addAllImagesInUse(images, image());
		if (hoverPath != null)
			addAllImagesInUse(images, hover());
	}

	private KImage image() {
		if (image == null)
			image = load(imagePath);
		return image;
	}

	private KImage hover() {
		if (hoverImage == null)
			hoverImage = load(hoverPath);
		return hoverImage;
	}

	private static KImage load(String path) {
		Server s = server;
		if (s == null || path == null)
			return null;
		return s.getImage(path.endsWith(".png") || path.endsWith(".gif") ? path : path + ".png");
	}

	private static boolean usable(KImage img) {
		return hasArt(img);
	}

	private static final Map<Image, Boolean> ART = Collections.synchronizedMap(new WeakHashMap<Image, Boolean>());

	/**
	 * True if the image has a size and is not wholly transparent (missing art comes as a blank
	 * placeholder; controls then paint a plain shape instead).
	 */
	static boolean hasArt(KImage img) {
		if (img == null || !img.isValid())
			return false;
		Image image = img.getImage();
		Boolean known = ART.get(image);
		if (known != null)
			return known.booleanValue();
		boolean art = true;
		if (image instanceof BufferedImage) {
			BufferedImage b = (BufferedImage) image;
			art = false;
			if (b.getColorModel().hasAlpha()) {
				for (int y = 0; y < b.getHeight() && !art; y++)
					for (int x = 0; x < b.getWidth() && !art; x++)
						art = (b.getRGB(x, y) >>> 24) != 0;
			} else
				art = true;
		}
		ART.put(image, Boolean.valueOf(art));
		return art;
	}

	private void measure() {
		FontMetrics fm = SelectBox.metrics(TextRenderer.font(null, textStyle, fontSize));
		width = fm.stringWidth(label) + 2 * padding;
	}
}
