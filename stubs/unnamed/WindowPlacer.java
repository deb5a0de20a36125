// Stands in for the host platform's window helper: puts the stage into the frame, sizes the frame so
// the stage gets width x height, and shows it (maximized when asked).
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JFrame;

public class WindowPlacer {
	public static void place(JFrame frame, Component stage, int width, int height, boolean maximized) {
		Container content = frame.getContentPane();
		if (stage.getParent() != content) {
			content.add(stage, 0);
		}
		stage.setPreferredSize(new Dimension(width, height));
		frame.pack();
		if (maximized) {
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		if (!frame.isVisible()) {
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}
		frame.validate();
	}
}
