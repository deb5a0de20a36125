package unnamed;

import javax.swing.JFrame;

/**
 * The game's own window, used when the host hands over no frame to reuse. GameWindow gives it its
 * title, close operation and stage.
 */
public class GameFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public GameFrame() {
		super();
	}
}
