// Stands in for the host platform's sprite stage (widget CheckBoxSprite): a check box on the stage that
// mirrors a Swing JCheckBox.
package unnamed;

import ani.PaintContext;
import ani.Sprite;
import ani.Stage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

/**
 * Paints the box of the given size, ticked while the JCheckBox is selected, and the label (if any)
 * right of it. A click on it toggles the JCheckBox (which tells its own listeners).
 */
public class CheckBoxSprite extends Sprite {
	private final JCheckBox box;
	private final String label;
	private final int boxSize;

	private final SelectBox.MouseHook mouse = new SelectBox.MouseHook(this, true) {
		void pressed(MouseEvent e, double x, double y) {
			box.setSelected(!box.isSelected());
		}
	};

	/**
	 * @param stage the stage the box is shown on
	 * @param label text right of the box (null: none)
	 */
	public CheckBoxSprite(int layer, final Stage stage, String label, int width, int height, JCheckBox box) {
		super(layer);
		this.box = box;
		this.label = label;
		this.boxSize = Math.min(width, height);
		this.width = width;
		this.height = height;
		if (label != null)
			this.width += 6 + SelectBox.metrics(font()).stringWidth(label);
		box.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				Stage s = getStage() != null ? getStage() : stage;
				if (s != null)
					s.repaint();
			}
		});
	}

	private static Font font() {
		return TextRenderer.font(null, Font.BOLD, 12);
	}

	@Override
	public void setStage(Stage stage) {
		mouse.setStage(stage);
		super.setStage(stage);
	}

	@Override
	public void doPaint(PaintContext context) {
		mouse.painted(context);
		Graphics2D g = context.getGraphics();
		int s = boxSize, y0 = (getHeight() - s) / 2;
		boolean over = isMouseInside(context) && isCursorChangeNeeded(context);
		g.setColor(over ? new Color(70, 60, 80) : new Color(40, 30, 45));
		g.fillRect(0, y0, s, s);
		g.setColor(new Color(190, 185, 200));
		g.setStroke(new BasicStroke(1f));
		g.drawRect(0, y0, s - 1, s - 1);
		if (box.isSelected()) {
			g.setColor(Color.WHITE);
			g.setStroke(new BasicStroke(Math.max(2f, s / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.drawPolyline(new int[] { s / 5, s * 2 / 5, s * 4 / 5 }, new int[] { y0 + s / 2, y0 + s * 3 / 4, y0 + s / 4 }, 3);
		}
		if (label != null) {
			g.setFont(font());
			FontMetrics fm = g.getFontMetrics();
			TextRenderer.drawLine(g, label, s + 6, (getHeight() - fm.getHeight()) / 2 + fm.getAscent(), 1, Color.WHITE,
					Color.BLACK);
		}
	}
}
