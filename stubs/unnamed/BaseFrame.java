// Stands in for the host platform's application frame: a plain JFrame with an optional title.
package unnamed;

import javax.swing.JFrame;

public class BaseFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public BaseFrame() {
	}

	public BaseFrame(String title) {
		super(title);
	}
}
