// Stands in for the host platform's sprite stage: a sprite that shows the lines of a text panel (chat) on the stage.
package ani;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import base.GroupChat;
import base.TextPanel;
import base.module.Server;

/**
 * Shows the last lines of a TextPanel (its own or one handed in, e.g. a channel's) that fit into the
 * sprite, wrapped to its width, newest at the bottom, outlined in black if a text border size is set. With mouse events
 * enabled the mouse wheel scrolls back through older lines. The change listener is told (on the
 * event dispatch thread) whenever text is printed into the panel.
 */
public class TextPanelSprite extends Sprite {
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	private final TextPanel panel;
	private int textBorderSize;
	/** White, as the black outline around the text asks. */
	private Color textColor = Color.WHITE;
	private ChangeListener changeListener;
	private boolean receiveMouseEvents = true;
	/** Lines scrolled back from the newest one. */
	private int scrolledBack;

	public TextPanelSprite(int layer, Server server, String id, int width, int height) {
		this(layer, server, id, width, height,
				new TextPanel(server instanceof GroupChat ? (GroupChat) server : null, width, height, true, false, true));
	}

	public TextPanelSprite(int layer, Server server, String id, int width, int height, TextPanel panel) {
		super(layer, id);
		this.width = width;
		this.height = height;
		this.panel = panel;
		panel.setTextPanelPrintListener(new TextPanel.PrintListener() {
			public void printed(TextPanel p, String text) {
				textPrinted();
			}
		});
	}

	private void textPrinted() {
		Stage s = getStage();
		if (s != null)
			s.requestRepaint();
		final ChangeListener l = changeListener;
		if (l != null) {
			Runnable r = new Runnable() {
				public void run() {
					l.stateChanged(new ChangeEvent(TextPanelSprite.this));
				}
			};
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}
	}

	/** Prints text into the panel ('#' starts a new line). */
	public void print(String text) {
		panel.print(text);
	}

	public void clearTextPanel() {
		panel.clear();
		scrolledBack = 0;
		Stage s = getStage();
		if (s != null)
			s.requestRepaint();
	}

	public TextPanel getPanel() {
		return panel;
	}

	/** Width in pixels of the black outline drawn around the text (0: none). */
	public void setTextBorderSize(int size) {
		this.textBorderSize = Math.max(0, size);
	}

	public void setTextPanelStandardTextColor(Color color) {
		this.textColor = color;
	}

	public void setScrollSpeed(int speed) {
		panel.setScrollSpeed(speed);
	}

	public void setChangeListener(ChangeListener listener) {
		this.changeListener = listener;
	}

	/** With this off, the sprite ignores the mouse wheel. */
	public void setReceiveMouseEventsEnabled(boolean enabled) {
		this.receiveMouseEvents = enabled;
	}

	/** Scrolls by the wheel rotation; false if the sprite takes no mouse events. */
	boolean mouseWheel(int rotation) {
		if (!receiveMouseEvents)
			return false;
		int lines = panel.getLines().size();
		scrolledBack = Math.max(0, Math.min(Math.max(0, lines - 1), scrolledBack - rotation));
		Stage s = getStage();
		if (s != null)
			s.requestRepaint();
		return true;
	}

	public void doPaint(PaintContext context) {
		Graphics2D g = context.getGraphics();
		g.clipRect(0, 0, width, height);
		g.setFont(FONT);
		FontMetrics fm = g.getFontMetrics();
		int lineHeight = fm.getHeight();
		int x = 4 + textBorderSize;
		List<String> lines = new ArrayList<String>();
		for (String line : panel.getLines())
			wrap(line, fm, width - 2 * x, lines);
		int last = lines.size() - 1 - Math.min(scrolledBack, Math.max(0, lines.size() - 1));
		int y = height - fm.getDescent() - 2;
		for (int i = last; i >= 0 && y + fm.getDescent() > 0; i--, y -= lineHeight) {
			String line = lines.get(i);
			if (textBorderSize > 0) {
				g.setColor(Color.BLACK);
				for (int dx = -textBorderSize; dx <= textBorderSize; dx++)
					for (int dy = -textBorderSize; dy <= textBorderSize; dy++)
						if (dx != 0 || dy != 0)
							g.drawString(line, x + dx, y + dy);
			}
			g.setColor(textColor);
			g.drawString(line, x, y);
		}
	}

	/** Adds the line to the list, broken at spaces into pieces no wider than {@code width}. */
	private static void wrap(String line, FontMetrics fm, int width, List<String> into) {
		String rest = line;
		while (fm.stringWidth(rest) > width) {
			int cut = rest.lastIndexOf(' ');
			while (cut > 0 && fm.stringWidth(rest.substring(0, cut)) > width)
				cut = rest.lastIndexOf(' ', cut - 1);
			if (cut <= 0)
				break;
			into.add(rest.substring(0, cut));
			rest = rest.substring(cut + 1);
		}
		into.add(rest);
	}
}
