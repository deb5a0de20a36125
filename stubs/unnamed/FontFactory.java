// Stands in for the host platform's font and colour helper as the TelvoTia classes name it: fonts by
// style and size, "r,g,b" colours, the debug flag, the event thread and the clock.
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public class FontFactory {
	/** Extra console output; set with -Dhost.debug=true. */
	public static boolean debug = Boolean.getBoolean("host.debug");

	private static final Map<String, Font> fonts = new ConcurrentHashMap<String, Font>();
	private static final Component component = new Canvas();

	public static Font getFont(boolean bold, boolean italic, int size) {
		int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
		return fonts.computeIfAbsent(style + ":" + size, k -> new Font(Font.SANS_SERIF, style, size));
	}

	/** A colour written "r,g,b". */
	public static Color parseColor(String rgb) {
		String[] parts = rgb.split(",");
		return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
	}

	/** A component to create images with. */
	public static Component getComponent() {
		return component;
	}

	public static void runLater(Runnable task) {
		SwingUtilities.invokeLater(task);
	}

	public static long nanoTime() {
		return System.nanoTime();
	}
}
