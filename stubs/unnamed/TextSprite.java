// Stands in for the host platform's sprite stage (widget TextSprite): outlined text measured from its font.
package unnamed;

import ani.AnimationStepStopObserver;
import ani.PaintContext;
import ani.Sprite;
import ani.Stage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Text in a font size and style, painted in its colour with an outline in the outline colour (none
 * when that is null). '#' and '\n' break lines; with word wrap (setWordWrap, or a positive wrap width
 * in the constructor) lines longer than the wrap width break between words. The width and height are
 * the measured text plus the outline and the padding around it. The alignment places the lines inside
 * the sprite: 1 (the default) centres them, 4 puts them at the left edge, 2 at the right edge. With a
 * shadow each line is first drawn in a dark translucent colour a few pixels down and to the right. With
 * a fade-in time the text, once first painted, waits the delay and then goes from transparent to its
 * full opacity over that time. A timed sprite leaves its stage when its lifetime has run.
 */
public class TextSprite extends Sprite {
	private static final int ALIGN_CENTER = 1;
	private static final int ALIGN_RIGHT = 2;
	private static final int ALIGN_LEFT = 4;
	private static final int SHADOW_OFFSET = 2;
	private static final Color SHADOW_COLOR = new Color(0, 0, 0, 110);

	private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	private String text;
	private String fontName;
	private int fontSize;
	private int fontStyle;
	private Color color;
	private Color outlineColor;
	private int wrapWidth;
	private int lineHeight;
	private int lineSpacing;
	private int alignment = ALIGN_CENTER;
	private int padding;
	private boolean shadow;
	private int fadeInTime;
	private int fadeDelay;
	/** When the text was first painted on its current stage (-1: not yet). */
	private long shownAt = -1;
	private int lifetime;
	private boolean timed;

	private Font font;
	private List<String> lines = new ArrayList<String>();
	private int[] lineWidths = new int[0];
	private int ascent, lineStep;

	/** Text without outline. */
	public TextSprite(int layer, String text, int size, int style, Color color) {
		this(null, layer, text, null, size, style, color, null, -1, -1);
	}

	public TextSprite(int layer, String text, int size, int style, Color color, Color outline) {
		this(null, layer, text, null, size, style, color, outline, -1, -1);
	}

	/** With a positive wrapWidth the text is word-wrapped to that many pixels. */
	public TextSprite(int layer, String text, int size, int style, Color color, Color outline, int wrapWidth) {
		this(null, layer, text, null, size, style, color, outline, wrapWidth, -1);
	}

	public TextSprite(String id, int layer, String text, int size, int style, Color color, Color outline, int wrapWidth) {
		this(id, layer, text, null, size, style, color, outline, wrapWidth, -1);
	}

	/**
	 * @param fontName the font family (null: the default sans serif font)
	 * @param lineHeight pixels from one line's baseline to the next (not positive: the font's line height)
	 */
	public TextSprite(String id, int layer, String text, String fontName, int size, int style, Color color,
			Color outline, int wrapWidth, int lineHeight) {
		super(layer, id);
		this.text = text == null ? "" : text;
		this.fontName = fontName;
		this.fontSize = size;
		this.fontStyle = style;
		this.color = color;
		this.outlineColor = outline;
		this.wrapWidth = wrapWidth;
		this.lineHeight = lineHeight;
		measure();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		if (text == null)
			text = "";
		if (text.equals(this.text))
			return;
		this.text = text;
		changed();
	}

	public void setColor(Color color) {
		this.color = color;
		changed();
	}

	/** Sets the outline colour (null: no outline). */
	public void setBorderColor(Color outline) {
		this.outlineColor = outline;
		changed();
	}

	/** Sets the font style (Font.PLAIN, Font.BOLD, ...). */
	public void setFontStyle(int style) {
		this.fontStyle = style;
		changed();
	}

	/** 1 centres the lines, 4 aligns them left, 2 right. */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		changed();
	}

	/** Turns word wrap at width pixels on or off. */
	public void setWordWrap(boolean wrap, int width) {
		this.wrapWidth = wrap ? width : -1;
		changed();
	}

	/** Extra pixels between lines. */
	public void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
		changed();
	}

	/** Pixels of free space kept on every side of the text (part of the width and height). */
	public void setPadding(int padding) {
		this.padding = padding;
		changed();
	}

	/** Sets the font family (null: the default sans serif font). */
	public void setFontName(String fontName) {
		this.fontName = fontName;
		changed();
	}

	/** Turns the drop shadow under the text on or off. */
	public void setShadow(boolean shadow) {
		this.shadow = shadow;
		changed();
	}

	/** The text fades in over this many ms once first painted (0: it shows at once). */
	public void setFadeInTime(int millis) {
		this.fadeInTime = millis;
	}

	/** Turns the fade-in on, over millis ms, or off. */
	public void setFading(boolean fade, int millis) {
		setFadeInTime(fade ? millis : 0);
	}

	/** Ms the text stays transparent before its fade-in starts. */
	public void setDelay(int millis) {
		this.fadeDelay = millis;
	}

	/** Ms a timed sprite stays on its stage (see setTimed). */
	public void setLifetime(int millis) {
		this.lifetime = millis;
	}

	/**
	 * With true the sprite takes itself off its stage once the lifetime has run, counted from when
	 * the animation steps queued before have ended; false keeps it there.
	 */
	public void setTimed(boolean timed) {
		this.timed = timed;
		if (timed)
			addAnimationStep(new TimedAnimationStep(lifetime).setStopObserver(new AnimationStepStopObserver() {
				public void animationStoped(Sprite sprite) {
					Stage stage = getStage();
					if (TextSprite.this.timed && stage != null)
						stage.removeSprite(TextSprite.this);
				}
			}));
	}

	/** True if the text is painted on more than one line. */
	public boolean isMultiLine() {
		return lines.size() > 1;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setStage(Stage stage) {
		shownAt = -1;
		super.setStage(stage);
	}

	@Override
	public void doPaint(PaintContext context) {
		long now = System.currentTimeMillis();
		if (shownAt < 0)
			shownAt = now;
		float fade = 1f;
		if (fadeInTime > 0 || fadeDelay > 0)
			fade = Math.max(0f, Math.min(1f, (now - shownAt - fadeDelay) / (float) Math.max(1, fadeInTime)));
		if (fade < 1f)
			context.requestRepaint();
		if (fade <= 0f)
			return;
		float oldOpacity = context.getOpacity();
		if (fade < 1f)
			context.setOpacity(oldOpacity * fade);
		Graphics2D g = context.getGraphics();
		Object oldHint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		Font oldFont = g.getFont();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		int border = outlineWidth();
		int w = width;
		for (int i = 0; i < lines.size(); i++) {
			int lw = lineWidths[i];
			int x;
			if (alignment == ALIGN_LEFT)
				x = padding + border;
			else if (alignment == ALIGN_RIGHT)
				x = w - padding - border - lw;
			else
				x = (w - lw) / 2;
			int y = padding + border + ascent + i * lineStep;
			if (shadow)
				TextRenderer.drawLine(g, lines.get(i), x + SHADOW_OFFSET, y + SHADOW_OFFSET, border, SHADOW_COLOR,
						outlineColor == null ? null : SHADOW_COLOR);
			TextRenderer.drawLine(g, lines.get(i), x, y, border, color, outlineColor);
		}
		g.setFont(oldFont);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				oldHint == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT : oldHint);
		if (fade < 1f)
			context.setOpacity(oldOpacity);
	}

	private int outlineWidth() {
		return outlineColor == null ? 0 : (fontSize >= 14 ? 2 : 1);
	}

	private void changed() {
		measure();
		repaint();
	}

	/** Breaks the text into lines and sets width and height from the font metrics. */
	private void measure() {
		font = TextRenderer.font(fontName, fontStyle, fontSize);
		FontMetrics fm;
		synchronized (MEASURE) {
			fm = MEASURE.getFontMetrics(font);
		}
		List<String> result = new ArrayList<String>();
		for (String line : TextRenderer.splitLines(text)) {
			if (wrapWidth > 0)
				wrap(line, fm, result);
			else
				result.add(line);
		}
		lines = result;
		lineWidths = new int[lines.size()];
		int max = 0;
		for (int i = 0; i < lines.size(); i++) {
			lineWidths[i] = fm.stringWidth(lines.get(i));
			max = Math.max(max, lineWidths[i]);
		}
		ascent = fm.getAscent();
		lineStep = (lineHeight > 0 ? lineHeight : fm.getHeight()) + lineSpacing;
		int border = outlineWidth();
		width = max + 2 * border + 2 * padding;
		height = ascent + fm.getDescent() + (lines.size() - 1) * lineStep + 2 * border + 2 * padding;
	}

	private void wrap(String line, FontMetrics fm, List<String> out) {
		String[] words = line.split(" ", -1);
		StringBuilder current = new StringBuilder();
		for (String word : words) {
			String candidate = current.length() == 0 ? word : current + " " + word;
			if (current.length() > 0 && fm.stringWidth(candidate) > wrapWidth) {
				out.add(current.toString());
				current.setLength(0);
				current.append(word);
			} else {
				current.setLength(0);
				current.append(candidate);
			}
		}
		out.add(current.toString());
	}
}
