// Stands in for the host platform's chat text panel (base.TextPanel): a component that keeps the
// lines printed into it without the host's markup (the °…° tags) and paints them as plain text.
package base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class TextPanel extends Component {
	private static final long serialVersionUID = 1L;

	/** Told about each printed line. */
	public interface PrintListener {
		void printed(TextPanel panel, String text);
	}

	private final List<String> lines = new ArrayList<String>();
	private Color backgroundColor = Color.BLACK;
	private boolean backgroundColorPaint = true;
	private boolean borders = true;
	private boolean textBorderOverride;
	private int scrollSpeed = 1;
	private JFrame parentWindow;
	private PrivateFrameParent parent;
	private PrintListener printListener;

	public TextPanel(GroupChat chat, int width, int height, boolean scrollable, boolean editable, boolean wrap) {
		setPreferredSize(new Dimension(width, height));
		setSize(width, height);
	}

	/** Prints text; '#' separates lines, the markup tags (°…°, and the style mark '_' before a word) are left out. */
	public void print(String text) {
		PrintListener listener;
		synchronized (lines) {
			for (String line : text.split("#", -1)) {
				lines.add(line.replaceAll("°[^°]*°", "").replaceAll("(^|\\s)_", "$1"));
			}
			listener = printListener;
		}
		if (listener != null) {
			listener.printed(this, text);
		}
		repaint();
	}

	public List<String> getLines() {
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}

	public void clear() {
		synchronized (lines) {
			lines.clear();
		}
		repaint();
	}

	public void setBackgroundColor(Color color) {
		backgroundColor = color;
	}

	public void setBackgroundColorPaint(boolean paint) {
		backgroundColorPaint = paint;
	}

	public void setBorders(boolean borders) {
		this.borders = borders;
	}

	public void setUseTextBorderOverride(boolean override) {
		textBorderOverride = override;
	}

	public void setScrollSpeed(int speed) {
		scrollSpeed = speed;
	}

	public void setParentWindow(JFrame window, PrivateFrameParent parent) {
		this.parentWindow = window;
		this.parent = parent;
	}

	public void setTextPanelPrintListener(PrintListener listener) {
		printListener = listener;
	}

	/** True for colours whose perceived brightness is below the middle. */
	public static boolean isColorDark(Color color) {
		return (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 < 128;
	}

	public void paint(Graphics g) {
		if (backgroundColorPaint) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setColor(isColorDark(backgroundColor) ? Color.WHITE : Color.BLACK);
		int lineHeight = g.getFontMetrics().getHeight();
		List<String> shown = getLines();
		int y = getHeight() - 4;
		for (int i = shown.size() - 1; i >= 0 && y > 0; i--, y -= lineHeight) {
			g.drawString(shown.get(i), 4, y);
		}
		if (borders) {
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
