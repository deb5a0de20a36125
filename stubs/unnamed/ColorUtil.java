// Stands in for the host platform's colour and settings helper as the EvnoTix classes name it:
// "r,g,b" colours, fonts by style and size, the developer flags, the event thread and the clock.
package unnamed;

import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingUtilities;

public class ColorUtil {
	/** Developer flags; set with -Dhost.debug=true, -Dhost.developer=true, -Dhost.escapeRefresh=true. */
	public static boolean debugMode = Boolean.getBoolean("host.debug");
	public static boolean developerMode = Boolean.getBoolean("host.developer");
	public static boolean escapeRefreshEnabled = Boolean.getBoolean("host.escapeRefresh");

	/** A colour written "r,g,b". */
	public static Color parseColor(String rgb) {
		return FontFactory.parseColor(rgb);
	}

	public static Font getFont(boolean bold, boolean italic, int size) {
		return FontFactory.getFont(bold, italic, size);
	}

	public static void invokeLater(Runnable task) {
		SwingUtilities.invokeLater(task);
	}

	public static long nanoTime() {
		return System.nanoTime();
	}
}
