// Stands in for the host platform's sprite stage (text helper TextRenderer): outlined text and shading
// for sprites that paint themselves.
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class TextRenderer {

	private TextRenderer() {
	}

	/** The font the text sprites and the renderer draw with. */
	static Font font(String name, int style, int size) {
		return new Font(name == null ? Font.SANS_SERIF : name, style, size);
	}

	/**
	 * Draws text centred on x with its (first) baseline at y, outlined by outlineWidth pixels in the
	 * outline colour (no outline when that is null or the width is 0). '#' and '\n' break lines; a
	 * one-character prefix such as "L:" aligns the lines: L = left edge at x, C = centred on x, any
	 * other = right edge at x. Returns the box the text covers.
	 */
	public static Rectangle drawText(Graphics2D g, float opacity, String text, int x, int y, int outlineWidth,
			int fontSize, boolean bold, boolean underline, Color color, Color outline) {
		if (text == null)
			text = "";
		char align = 'C';
		if (text.matches("(?s).:.*")) {
			align = Character.toUpperCase(text.charAt(0));
			text = text.substring(2);
		}
		Font oldFont = g.getFont();
		Composite oldComposite = g.getComposite();
		Object oldAntialias = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		Font f = font(null, bold ? Font.BOLD : Font.PLAIN, fontSize);
		g.setFont(f);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setComposite(withOpacity(oldComposite, opacity));
		FontMetrics fm = g.getFontMetrics(f);
		String[] lines = splitLines(text);
		int lineHeight = fm.getHeight();
		Rectangle bounds = null;
		for (int i = 0; i < lines.length; i++) {
			int w = fm.stringWidth(lines[i]);
			int lx = align == 'L' ? x : align == 'C' ? x - w / 2 : x - w;
			int by = y + i * lineHeight;
			drawLine(g, lines[i], lx, by, outlineWidth, color, outline);
			if (underline) {
				g.setColor(color);
				g.drawLine(lx, by + 1, lx + w, by + 1);
			}
			Rectangle r = new Rectangle(lx - outlineWidth, by - fm.getAscent() - outlineWidth, w + 2 * outlineWidth,
					fm.getAscent() + fm.getDescent() + 2 * outlineWidth);
			bounds = bounds == null ? r : bounds.union(r);
		}
		g.setComposite(oldComposite);
		g.setFont(oldFont);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				oldAntialias == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT : oldAntialias);
		return bounds;
	}

	/**
	 * Shades what is drawn next with this graphics: colours are darkened by the amount (0 = as they
	 * are, 1 = black); the opacity in force stays.
	 */
	public static void applyShade(Graphics2D g, float amount) {
		Composite c = g.getComposite();
		float alpha = 1f;
		if (c instanceof AlphaComposite)
			alpha = ((AlphaComposite) c).getAlpha();
		else if (c instanceof ShadeComposite)
			alpha = ((ShadeComposite) c).alpha;
		if (amount <= 0f)
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		else
			g.setComposite(new ShadeComposite(Math.min(1f, amount), alpha));
	}

	static String[] splitLines(String text) {
		return text.split("#|\r?\n", -1);
	}

	/** Draws one line with its baseline at y, outline first (none in the text's own colour: it would only blot the letters). */
	static void drawLine(Graphics2D g, String line, int x, int y, int outlineWidth, Color color, Color outline) {
		if (outline != null && outlineWidth > 0 && !outline.equals(color)) {
			g.setColor(outline);
			for (int dx = -outlineWidth; dx <= outlineWidth; dx++)
				for (int dy = -outlineWidth; dy <= outlineWidth; dy++)
					if ((dx != 0 || dy != 0) && dx * dx + dy * dy <= outlineWidth * outlineWidth + 1)
						g.drawString(line, x + dx, y + dy);
		}
		g.setColor(color == null ? Color.WHITE : color);
		g.drawString(line, x, y);
	}

	static Composite withOpacity(Composite current, float opacity) {
		if (current instanceof AlphaComposite) {
			AlphaComposite a = (AlphaComposite) current;
			if (a.getRule() == AlphaComposite.SRC_OVER && Math.abs(a.getAlpha() - opacity) < 0.001f)
				return current;
		}
		return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, opacity)));
	}

	/** Source-over with the source colours scaled towards black. */
	static final class ShadeComposite implements Composite {
		final float amount;
		final float alpha;

		ShadeComposite(float amount, float alpha) {
			this.amount = amount;
			this.alpha = alpha;
		}

		public CompositeContext createContext(final ColorModel srcModel, final ColorModel dstModel,
				RenderingHints hints) {
			return new CompositeContext() {
				public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
					int w = Math.min(src.getWidth(), dstIn.getWidth());
					int h = Math.min(src.getHeight(), dstIn.getHeight());
					float keep = 1f - amount;
					Object sp = null, dp = null;
					for (int yy = 0; yy < h; yy++) {
						for (int xx = 0; xx < w; xx++) {
							sp = src.getDataElements(src.getMinX() + xx, src.getMinY() + yy, sp);
							dp = dstIn.getDataElements(dstIn.getMinX() + xx, dstIn.getMinY() + yy, dp);
							int s = srcModel.getRGB(sp);
							int d = dstModel.getRGB(dp);
							float sa = ((s >>> 24) / 255f) * alpha;
							if (sa <= 0f) {
								dstOut.setDataElements(dstOut.getMinX() + xx, dstOut.getMinY() + yy, dp);
								continue;
							}
							float da = (d >>> 24) / 255f;
							float oa = sa + da * (1f - sa);
							int r = mix((s >> 16) & 255, (d >> 16) & 255, keep, sa, da, oa);
							int gg = mix((s >> 8) & 255, (d >> 8) & 255, keep, sa, da, oa);
							int b = mix(s & 255, d & 255, keep, sa, da, oa);
							int out = (Math.round(oa * 255f) << 24) | (r << 16) | (gg << 8) | b;
							dstOut.setDataElements(dstOut.getMinX() + xx, dstOut.getMinY() + yy,
									dstModel.getDataElements(out, null));
						}
					}
				}

				public void dispose() {
				}
			};
		}

		private static int mix(int s, int d, float keep, float sa, float da, float oa) {
			if (oa <= 0f)
				return 0;
			float v = (s * keep * sa + d * da * (1f - sa)) / oa;
			return Math.max(0, Math.min(255, Math.round(v)));
		}
	}
}
