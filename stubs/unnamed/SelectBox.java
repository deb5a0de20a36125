// Stands in for the host platform's sprite stage (widget SelectBox): a drop-down list drawn on the stage.
package unnamed;

import ani.AnimationStep;
import ani.PaintContext;
import ani.Sprite;
import ani.Stage;

import base.module.Server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Shows the selected item; a click opens the list of items below the box (at most ten rows at a time,
 * the mouse wheel scrolls it), a click on an item selects it and sends an ActionEvent (source = this
 * box, command = the item) to the listener, a click elsewhere closes the list. Setting the items or
 * the index from code tells the listener nothing.
 */
public class SelectBox extends Sprite {
	private static final int MAX_ROWS = 10;
	private static final int LIST_LAYER = 100000000;
	private static final Color BACK = new Color(40, 30, 45);
	private static final Color HOVER = new Color(90, 70, 100);
	private static final Color FRAME = new Color(190, 185, 200);

	private final Server server;
	private String[] items;
	private int selectedIndex;
	private ActionListener listener;
	private boolean sized;
	private final Font font = TextRenderer.font(null, Font.BOLD, 12);
	private ListSprite list;

	private final MouseHook mouse = new MouseHook(this, true) {
		void pressed(MouseEvent e, double x, double y) {
			if (list == null)
				openList();
			else
				closeList();
		}
	};

	/**
	 * @param server the host the box belongs to (this stand-in draws the box itself)
	 * @param listener told of each item the user picks (may be set later with setListener)
	 */
	public SelectBox(String id, int layer, int selectedIndex, String[] items, ActionListener listener, Server server) {
		super(layer, id);
		this.server = server;
		this.listener = listener;
		this.items = items != null ? items.clone() : new String[0];
		this.selectedIndex = clamp(selectedIndex);
		fitSize();
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	/** Fixes the size of the closed box. */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		sized = true;
		repaint();
	}

	/** Replaces the items; the selection stays where it was if that index still exists, else the first item. */
	public void setItems(String[] items) {
		this.items = items != null ? items.clone() : new String[0];
		if (selectedIndex >= this.items.length || selectedIndex < 0)
			selectedIndex = 0;
		fitSize();
		closeList();
		repaint();
	}

	public String[] getItems() {
		return items.clone();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = clamp(index);
		repaint();
	}

	/** The selected item, null while the box has no items. */
	public String getSelectedItem() {
		return selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : null;
	}

	@Override
	public void setStage(Stage stage) {
		if (stage == null)
			closeList();
		mouse.setStage(stage);
		super.setStage(stage);
	}

	@Override
	public void doPaint(PaintContext context) {
		mouse.painted(context);
		Graphics2D g = context.getGraphics();
		int w = getWidth(), h = getHeight();
		boolean over = isMouseInside(context) && isCursorChangeNeeded(context);
		g.setColor(over || list != null ? HOVER : BACK);
		g.fillRect(0, 0, w, h);
		g.setColor(FRAME);
		g.setStroke(new BasicStroke(1f));
		g.drawRect(0, 0, w - 1, h - 1);
		int arrow = Math.min(h, 16);
		int ax = w - arrow / 2 - 4, ay = h / 2;
		g.fill(new Polygon(new int[] { ax - 4, ax + 4, ax }, new int[] { ay - 2, ay - 2, ay + 3 }, 3));
		String item = getSelectedItem();
		if (item != null) {
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			String shown = TextFormatter.truncate(item, w - arrow - 10, font, "...");
			g.setColor(Color.WHITE);
			g.drawString(shown, 4, (h - fm.getHeight()) / 2 + fm.getAscent());
		}
	}

	private int clamp(int index) {
		if (items.length == 0)
			return 0;
		return Math.max(0, Math.min(items.length - 1, index));
	}

	/** Without setSize the box is as wide as its widest item plus the arrow. */
	private void fitSize() {
		if (sized)
			return;
		FontMetrics fm = metrics(font);
		int max = 20;
		for (String item : items)
			if (item != null)
				max = Math.max(max, fm.stringWidth(item));
		width = max + 30;
		height = fm.getHeight() + 6;
	}

	private void openList() {
		Stage stage = getStage();
		if (stage == null || items.length == 0)
			return;
		list = new ListSprite();
		list.setGroupID(getID());
		list.addAnimationStep(new AnimationStep(0, getHeight() / 2 + list.getHeight() / 2));
		stage.addSprite(list);
		repaint();
	}

	private void closeList() {
		final ListSprite l = list;
		list = null;
		if (l == null)
			return;
		final Stage stage = l.getStage();
		if (stage != null && stage.getSprite(l.getID()) == l)
			stage.removeSprite(l.getID());
		repaint();
	}

	private void pick(int index) {
		selectedIndex = clamp(index);
		closeList();
		ActionListener l = listener;
		String item = getSelectedItem();
		if (l != null)
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, item));
	}

	static FontMetrics metrics(Font font) {
		synchronized (SCRATCH) {
			return SCRATCH.getFontMetrics(font);
		}
	}

	private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	/** The open list below the box. */
	private class ListSprite extends Sprite {
		private int first;
		private final int rowHeight;
		private final int rows;

		private final MouseHook listMouse = new MouseHook(this, true) {
			void pressed(MouseEvent e, double x, double y) {
				int row = (int) Math.floor((y - 1) / rowHeight);
				if (row >= 0 && row < rows && first + row < items.length)
					pick(first + row);
			}

			void pressedElsewhere(MouseEvent e) {
				// a click on the box itself toggles the list there
				if (!mouse.isOver(e))
					closeList();
			}

			void wheel(MouseWheelEvent e) {
				first = Math.max(0, Math.min(items.length - rows, first + e.getWheelRotation()));
				repaint();
			}
		};

		ListSprite() {
			super(LIST_LAYER, SelectBox.this.getID() + ":list");
			rowHeight = metrics(font).getHeight() + 4;
			rows = Math.min(MAX_ROWS, items.length);
			first = Math.max(0, Math.min(items.length - rows, selectedIndex - rows / 2));
			width = SelectBox.this.getWidth();
			height = rows * rowHeight + 2;
		}

		@Override
		public void setStage(Stage stage) {
			listMouse.setStage(stage);
			super.setStage(stage);
		}

		@Override
		public void doPaint(PaintContext context) {
			listMouse.painted(context);
			Graphics2D g = context.getGraphics();
			int w = getWidth(), h = getHeight();
			g.setColor(BACK);
			g.fillRect(0, 0, w, h);
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			int hover = -1;
			if (isMouseInside(context)) {
				Point2D p = convertScreenCoordinatesToLocalCoordinates((int) context.getMouseXPos(), (int) context.getMouseYPos());
				hover = (int) Math.floor((p.getY() - 1) / rowHeight);
			}
			for (int r = 0; r < rows && first + r < items.length; r++) {
				int y = 1 + r * rowHeight;
				if (r == hover || first + r == selectedIndex) {
					g.setColor(r == hover ? HOVER : HOVER.darker());
					g.fillRect(1, y, w - 2, rowHeight);
				}
				g.setColor(Color.WHITE);
				String item = items[first + r] == null ? "" : items[first + r];
				g.drawString(TextFormatter.truncate(item, w - 8, font, "..."), 4, y + (rowHeight - fm.getHeight()) / 2 + fm.getAscent());
			}
			g.setColor(FRAME);
			g.drawRect(0, 0, w - 1, h - 1);
			if (first > 0)
				g.drawString("\u25b4", w - 10, fm.getAscent());
			if (first + rows < items.length)
				g.drawString("\u25be", w - 10, h - 3);
		}
	}

	/**
	 * Mouse input for widgets that handle the mouse themselves: listens to the stage (a Swing
	 * component) and hands presses on the sprite to it in the sprite's paint coordinates ((0, 0) =
	 * top left corner), taken through the transform of the sprite's last paint. A press counts for
	 * the sprite if no sprite above it at that point has a click function or handles the mouse itself.
	 */
	static class MouseHook extends MouseAdapter {
		private static final Set<Sprite> CATCHING = Collections.synchronizedSet(new HashSet<Sprite>());

		private final Sprite sprite;
		private final boolean catching;
		private Stage stage;
		private AffineTransform toLocal;
		private boolean held;

		MouseHook(Sprite sprite) {
			this(sprite, false);
		}

		/** @param catching true if the sprite takes the mouse from sprites below it */
		MouseHook(Sprite sprite, boolean catching) {
			this.sprite = sprite;
			this.catching = catching;
		}

		void setStage(Stage stage) {
			if (this.stage == stage)
				return;
			if (this.stage != null) {
				this.stage.removeMouseListener(this);
				this.stage.removeMouseMotionListener(this);
				this.stage.removeMouseWheelListener(this);
				CATCHING.remove(sprite);
			}
			this.stage = stage;
			held = false;
			toLocal = null;
			if (stage != null) {
				stage.addMouseListener(this);
				stage.addMouseMotionListener(this);
				stage.addMouseWheelListener(this);
				if (catching)
					CATCHING.add(sprite);
			}
		}

		/** Called from the sprite's doPaint: keeps the transform for mapping the mouse. */
		void painted(PaintContext context) {
			try {
				toLocal = context.getGraphics().getTransform().createInverse();
			} catch (NoninvertibleTransformException e) {
				toLocal = null;
			}
		}

		boolean isHeld() {
			return held;
		}

		/** The event's point in the sprite's paint coordinates, null before the first paint. */
		Point2D local(MouseEvent e) {
			AffineTransform t = toLocal;
			return t == null ? null : t.transform(new Point2D.Double(e.getX(), e.getY()), null);
		}

		/** True if the mouse is on the sprite and no sprite above it takes the mouse there. */
		boolean isOver(MouseEvent e) {
			Stage s = stage;
			if (s == null || !sprite.isEnabled())
				return false;
			for (Sprite t : s.getSpritesAt(e.getX(), e.getY(), null)) {
				if (t == sprite)
					return true;
				if ((t.getClickFunction() != null && t.isEnabled()) || CATCHING.contains(t))
					return false;
			}
			return false;
		}

		public void mousePressed(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			Point2D p = local(e);
			if (p != null && isOver(e)) {
				held = true;
				pressed(e, p.getX(), p.getY());
			} else
				pressedElsewhere(e);
		}

		public void mouseDragged(MouseEvent e) {
			Point2D p = local(e);
			if (held && p != null)
				dragged(e, p.getX(), p.getY());
		}

		public void mouseReleased(MouseEvent e) {
			if (held) {
				held = false;
				released(e);
			}
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
			if (catching && isOver(e))
				wheel(e);
		}

		void pressed(MouseEvent e, double x, double y) {
		}

		void pressedElsewhere(MouseEvent e) {
		}

		void dragged(MouseEvent e, double x, double y) {
		}

		void released(MouseEvent e) {
		}

		void wheel(MouseWheelEvent e) {
		}
	}
}
