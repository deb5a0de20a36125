// Stands in for the host platform's sprite stage (widget ScrollBar): a scroll bar with arrow buttons and a knob.
package unnamed;

import ani.PaintContext;
import ani.Sprite;
import ani.Stage;
import ani.layout.Orientation;

import base.KImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A vertical bar: the up button at the top, the down button at the bottom, the knob on the track in
 * between. Its value runs from 0 (knob at the top) to 100 (knob at the bottom). The arrow buttons move
 * it by 10, a click on the track by 25, dragging the knob moves it with the mouse; scroll(n) moves it
 * by n times 10. Each change of the value sends a ChangeEvent (source = the bar) to the change
 * listener. Images: index 0 = up button, 1 = knob, 2 = down button, in the normal, hover and pressed
 * state; the track image is stretched over the track.
 */
public class ScrollBar extends Sprite {
	private static final float MAX = 100f;
	private static final float STEP = 10f;
	private static final float PAGE = 25f;

	private final KImage[] images;
	private final KImage[] hoverImages;
	private final KImage[] pressedImages;
	private final KImage track;
	private final Orientation orientation;
	private float value;
	private ChangeListener listener;

	/** Part under the mouse press: 0 up, 1 knob, 2 down, 3 track, -1 none. */
	private int pressedPart = -1;
	private double grabOffset;

	private final SelectBox.MouseHook mouse = new SelectBox.MouseHook(this, true) {
		void pressed(MouseEvent e, double x, double y) {
			int part = partAt(y);
			pressedPart = part;
			if (part == 0)
				changeValue(value - STEP);
			else if (part == 2)
				changeValue(value + STEP);
			else if (part == 1)
				grabOffset = y - knob().y;
			else if (part == 3)
				changeValue(y < knob().y ? value - PAGE : value + PAGE);
			repaint();
		}

		void dragged(MouseEvent e, double x, double y) {
			if (pressedPart != 1)
				return;
			int[] t = trackRange();
			int travel = t[1] - t[0] - knobLength();
			if (travel > 0)
				changeValue((float) ((y - grabOffset - t[0]) / travel * MAX));
		}

		void released(MouseEvent e) {
			pressedPart = -1;
			repaint();
		}
	};

	/**
	 * @param images up button, knob and down button
	 * @param hoverImages the same while the mouse is over them
	 * @param pressedImages the same while they are pressed
	 * @param track the image of the track
	 */
	public ScrollBar(int layer, String id, KImage[] images, KImage[] hoverImages, KImage[] pressedImages, KImage track,
			int width, int height, Orientation orientation) {
		super(layer, id);
		this.images = images;
		this.hoverImages = hoverImages;
		this.pressedImages = pressedImages;
		this.track = track;
		this.orientation = orientation;
		this.width = width;
		this.height = height;
	}

	public float getValue() {
		return value;
	}

	/** Sets the value (kept within 0..100); the listener is told if it changed. */
	public void setValue(float value) {
		changeValue(value);
	}

	/** Moves the value by amount times the arrow step (positive = down), as the mouse wheel does. */
	public void scroll(int amount) {
		changeValue(value + amount * STEP);
	}

	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setStage(Stage stage) {
		mouse.setStage(stage);
		super.setStage(stage);
	}

	private void changeValue(float v) {
		if (Float.isNaN(v))
			return;
		v = Math.max(0f, Math.min(MAX, v));
		if (v == value)
			return;
		value = v;
		repaint();
		ChangeListener l = listener;
		if (l != null)
			l.stateChanged(new ChangeEvent(this));
	}

	@Override
	public void doPaint(PaintContext context) {
		mouse.painted(context);
		Graphics2D g = context.getGraphics();
		int w = getWidth(), h = getHeight();
		int hover = -1;
		if (isMouseInside(context) && isCursorChangeNeeded(context)) {
			java.awt.geom.Point2D p = convertScreenCoordinatesToLocalCoordinates((int) context.getMouseXPos(),
					(int) context.getMouseYPos());
			hover = partAt(p.getY());
		}
		int[] t = trackRange();
		if (!draw(g, context, track, 0, t[0], w, t[1] - t[0])) {
			g.setColor(new Color(30, 25, 35));
			g.fillRect(0, t[0], w, t[1] - t[0]);
		}
		paintPart(g, context, 0, new Rectangle(0, 0, w, t[0]), hover);
		paintPart(g, context, 2, new Rectangle(0, t[1], w, h - t[1]), hover);
		paintPart(g, context, 1, knob(), hover);
	}

	private void paintPart(Graphics2D g, PaintContext context, int part, Rectangle r, int hover) {
		KImage img = image(images, part);
		if (pressedPart == part && mouse.isHeld() && image(pressedImages, part) != null)
			img = image(pressedImages, part);
		else if (hover == part && image(hoverImages, part) != null)
			img = image(hoverImages, part);
		if (draw(g, context, img, r.x, r.y, r.width, r.height))
			return;
		// no usable image: a plain shape
		g.setColor(hover == part ? new Color(150, 140, 160) : new Color(110, 100, 120));
		if (part == 1)
			g.fillRoundRect(r.x + 2, r.y, r.width - 4, r.height, 6, 6);
		else {
			int cx = r.x + r.width / 2, cy = r.y + r.height / 2, d = part == 0 ? -1 : 1;
			g.fillPolygon(new int[] { cx - 5, cx + 5, cx }, new int[] { cy - 3 * d, cy - 3 * d, cy + 3 * d }, 3);
		}
	}

	/** Draws the image centred in the box, stretched to it for the track; false if there is no usable image. */
	private boolean draw(Graphics2D g, PaintContext context, KImage img, int x, int y, int w, int h) {
		if (!ButtonSprite.hasArt(img))
			return false;
		if (img == track)
			return g.drawImage(img.getImage(), x, y, w, h, context.getImageObserver(img));
		int iw = img.getWidth(null), ih = img.getHeight(null);
		return g.drawImage(img.getImage(), x + (w - iw) / 2, y + (h - ih) / 2, context.getImageObserver(img));
	}

	private static KImage image(KImage[] set, int part) {
		return set != null && set.length > part ? set[part] : null;
	}

	/** Length of a part along the bar: its image's height, at least the bar's width. */
	private int partLength(int part) {
		KImage img = image(images, part);
		int len = ButtonSprite.hasArt(img) ? img.getHeight(null) : 0;
		return Math.max(len, getWidth());
	}

	private int knobLength() {
		return partLength(1);
	}

	/** Top and bottom of the track. */
	private int[] trackRange() {
		int h = getHeight();
		int top = Math.min(partLength(0), h / 3);
		int bottom = Math.max(h - partLength(2), h - h / 3);
		return new int[] { top, bottom };
	}

	private Rectangle knob() {
		int[] t = trackRange();
		int len = Math.min(knobLength(), t[1] - t[0]);
		int y = t[0] + Math.round((t[1] - t[0] - len) * value / MAX);
		return new Rectangle(0, y, getWidth(), len);
	}

	private int partAt(double y) {
		int[] t = trackRange();
		if (y < t[0])
			return 0;
		if (y >= t[1])
			return 2;
		Rectangle k = knob();
		if (y >= k.y && y < k.y + k.height)
			return 1;
		return 3;
	}

	@Override
	public void getAllImagesInUse(Set set) {
		addAllImagesInUse(set, images);
		addAllImagesInUse(set, hoverImages);
		addAllImagesInUse(set, pressedImages);
		addAllImagesInUse(set, track);
	}
}
