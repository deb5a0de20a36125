// Stands in for the host platform's sprite stage (text helper TextFormatter): shortens text to a width.
package unnamed;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public class TextFormatter {

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private TextFormatter() {
	}

	/**
	 * Returns the text unchanged when it is at most maxWidth pixels wide in the font, else the
	 * longest start of it that, followed by the ellipsis, fits into maxWidth.
	 */
	public static String truncate(String text, int maxWidth, Font font, String ellipsis) {
		if (text == null)
			return null;
		if (ellipsis == null)
			ellipsis = "";
		if (width(text, font) <= maxWidth)
			return text;
		for (int end = text.length() - 1; end > 0; end--) {
			String candidate = text.substring(0, end) + ellipsis;
			if (width(candidate, font) <= maxWidth)
				return candidate;
		}
		return ellipsis;
	}

	static int width(String text, Font font) {
		if (font == null)
			font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		return (int) Math.ceil(font.getStringBounds(text, FRC).getWidth());
	}
}
