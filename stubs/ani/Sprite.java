// Stands in for the host platform's sprite stage: the base of everything painted on a Stage.
package ani;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import base.ImageBox;
import base.KImage;

/**
 * A positioned, layered element of a Stage. Its position (x, y) is its centre, relative to the centre
 * of its group (the sprite whose id is its group id) or to the stage's top left corner without a
 * group. It is moved by a queue of AnimationSteps run by the stage, and paints itself in doPaint with
 * (0, 0) at its top left corner. Higher layers are painted over lower ones (see setLayer).
 */
public abstract class Sprite {
	private static int counter;

	protected int width, height;

	private final String id;
	private int layer;
	private String groupID;
	Stage stage;
	private Object clickFunction;
	private Cursor cursor;
	private boolean visible = true;
	private boolean ignoreClipOffscreen;
	/** Set by setLayer with a negative layer: painted above every sprite that isn't. */
	boolean raised;
	/** Order of adding to the stage, breaks ties between sprites of one layer. */
	long sequence;
	/** Set once the stage has run the sprite's steps for the first time; not painted before. */
	boolean animatedOnce;

	// state changed by the animation steps
	double x, y;
	float scaleX = 1f, scaleY = 1f, rotation;
	float opacity = 1f;
	Shape clip;

	private final LinkedList<AnimationStep> steps = new LinkedList<AnimationStep>();
	private AnimationStep current, last;
	private long currentStart;
	private double fromX, fromY;
	private float fromScaleX, fromScaleY, fromRotation, fromOpacity;
	private float toScaleX, toScaleY;
	private Shape fromClip;

	public Sprite(int layer, String id) {
		this.layer = layer;
		synchronized (Sprite.class) {
			this.id = id != null ? id : "sprite#" + (++counter);
		}
	}

	public Sprite(int layer) {
		this(layer, null);
	}

	public String getID() {
		return id;
	}

	public String getGroupID() {
		return groupID;
	}

	/** Joins the group of the sprite with this id (null: no group); the position becomes relative to it. */
	public void setGroupID(String groupID) {
		this.groupID = groupID;
		repaintStage();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Moves the sprite to the layer. A negative layer set here lifts it above every other layer (the
	 * callers put buttons over their screens so); a negative layer given to a constructor sorts as it is.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
		this.raised = layer < 0;
		if (stage != null)
			stage.layerChanged();
	}

	public int getZIndex() {
		return layer;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		repaintStage();
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * A disabled sprite is painted but fires no click. Always true here; sprites that can be
	 * switched off override it (Sprite has no setEnabled, as a project subclass declares a static
	 * setEnabled(boolean) of its own).
	 */
	public boolean isEnabled() {
		return true;
	}

	/** The command sent to the stage's action listener when the sprite is clicked (null: not clickable). */
	public Object getClickFunction() {
		return clickFunction;
	}

	public void setClickFunction(String clickFunction) {
		this.clickFunction = clickFunction;
	}

	/** The cursor shown while the mouse is over this sprite (null: the stage's default). */
	public void setMouseCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public Cursor getMouseCursor() {
		return cursor;
	}

	/** Lets the sprite be painted even where it lies outside the stage. */
	public void setIgnoreClipOffscreenSpritesEnabled(boolean enabled) {
		this.ignoreClipOffscreen = enabled;
	}

	boolean isIgnoreClipOffscreenSpritesEnabled() {
		return ignoreClipOffscreen;
	}

	public Stage getStage() {
		return stage;
	}

	/** Called by the stage when the sprite is added to it, and with null when it is removed. */
	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/** Paints the sprite; (0, 0) is its top left corner. */
	public void doPaint(PaintContext context) {
	}

	/** Adds every image the sprite paints to the set. */
	public void getAllImagesInUse(Set images) {
	}

	protected void addAllImagesInUse(Set images, KImage image) {
		if (image != null)
			images.add(image);
	}

	protected void addAllImagesInUse(Set images, KImage[] images2) {
		if (images2 != null)
			for (KImage image : images2)
				addAllImagesInUse(images, image);
	}

	protected void addAllImagesInUse(Set images, ImageBox box) {
		if (box != null)
			images.add(box);
	}

	// ---------------------------------------------------------------- animation

	/** Queues a step; the stage runs the steps one after another. */
	public void addAnimationStep(AnimationStep step) {
		synchronized (steps) {
			steps.add(step);
			last = step;
		}
		repaintStage();
	}

	/** The step added last (it may have run already), null if none was ever added. */
	public AnimationStep lastAnimationStep() {
		synchronized (steps) {
			return last;
		}
	}

	public boolean isAnimationRunning() {
		synchronized (steps) {
			return current != null || !steps.isEmpty();
		}
	}

	/** Drops the running and queued steps; the sprite stays where it is. No stop observer is called. */
	public void cancelAnimationSteps() {
		cancelAnimationSteps(false);
	}

	/**
	 * Drops the running and queued steps. With {@code finish} the sprite first takes the state the
	 * steps would have left it in (a step that removes the sprite is not carried out). No stop
	 * observer is called.
	 */
	public void cancelAnimationSteps(boolean finish) {
		synchronized (steps) {
			if (finish) {
				if (current != null)
					applyEnd(current);
				for (AnimationStep step : steps) {
					startStep(step);
					applyEnd(step);
				}
			}
			current = null;
			steps.clear();
		}
		repaintStage();
	}

	/**
	 * Runs the steps up to time {@code now} (ms). Steps that ended are added to {@code ended};
	 * returns true if anything changed.
	 */
	boolean animate(long now, List<AnimationStep> ended) {
		synchronized (steps) {
			boolean changed = false;
			while (true) {
				if (current == null) {
					if (steps.isEmpty())
						return changed;
					current = steps.removeFirst();
					startStep(current);
					currentStart = now;
				}
				long elapsed = now - currentStart;
				changed = true;
				if (elapsed >= current.duration) {
					applyEnd(current);
					ended.add(current);
					// the next step starts where this one ended, so chained steps keep their timing
					long end = currentStart + current.duration;
					current = null;
					if (!steps.isEmpty()) {
						current = steps.removeFirst();
						startStep(current);
						currentStart = end;
					}
					continue;
				}
				apply(current, current.progress(elapsed));
				return changed;
			}
		}
	}

	private void startStep(AnimationStep step) {
		fromX = x;
		fromY = y;
		fromScaleX = scaleX;
		fromScaleY = scaleY;
		toScaleX = Float.isNaN(step.scaleX) ? scaleX : step.scaleX;
		toScaleY = Float.isNaN(step.scaleY) ? scaleY : step.scaleY;
		fromRotation = rotation;
		fromOpacity = opacity;
		fromClip = clip;
	}

	private void applyEnd(AnimationStep step) {
		// the end state is exact even where an easing overshoots or stops short
		apply(step, 1.0);
	}

	private void apply(AnimationStep step, double t) {
		if (step.x != AnimationStep.KEEP)
			x = fromX + (step.x - fromX) * t;
		if (step.y != AnimationStep.KEEP)
			y = fromY + (step.y - fromY) * t;
		double pulse = t >= 1.0 ? 0.0 : Math.sin(Math.PI * Math.max(0.0, t));
		scaleX = (float) ((fromScaleX + (toScaleX - fromScaleX) * t) * (1.0 + step.pulseX * pulse));
		scaleY = (float) ((fromScaleY + (toScaleY - fromScaleY) * t) * (1.0 + step.pulseY * pulse));
		if (!Float.isNaN(step.rotation))
			rotation = (float) (fromRotation + (step.rotation - fromRotation) * t);
		float toOpacity = step.targetOpacity();
		if (!Float.isNaN(toOpacity))
			opacity = (float) Math.max(0.0, Math.min(1.0, fromOpacity + (toOpacity - fromOpacity) * t));
		if (step.clip != null) {
			Shape from = fromClip != null ? fromClip : new Rectangle(-getWidth() / 2, -getHeight() / 2, getWidth(), getHeight());
			if (t >= 1.0 || !(from instanceof Rectangle) || !(step.clip instanceof Rectangle)) {
				clip = step.clip;
				return;
			}
			Rectangle a = (Rectangle) from;
			Rectangle b = (Rectangle) step.clip;
			clip = new Rectangle((int) Math.round(a.x + (b.x - a.x) * t), (int) Math.round(a.y + (b.y - a.y) * t),
						(int) Math.round(a.width + (b.width - a.width) * t), (int) Math.round(a.height + (b.height - a.height) * t));
		}
	}

	// ---------------------------------------------------------------- geometry

	/** The transform from this sprite's centre-based coordinates to its group's. */
	AffineTransform localTransform() {
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		if (rotation != 0f)
			t.rotate(rotation * 2 * Math.PI);
		if (scaleX != 1f || scaleY != 1f)
			t.scale(scaleX, scaleY);
		return t;
	}

	/** The transform from paint coordinates ((0, 0) = top left corner) to stage coordinates. */
	AffineTransform paintTransform() {
		AffineTransform t = stage != null ? stage.groupTransform(this) : new AffineTransform();
		t.concatenate(localTransform());
		t.translate(-getWidth() / 2, -getHeight() / 2);
		return t;
	}

	/** Converts a point in stage coordinates to this sprite's paint coordinates ((0, 0) = top left corner). */
	public Point2D convertScreenCoordinatesToLocalCoordinates(int x, int y) {
		Point2D.Double p = new Point2D.Double(x, y);
		convertScreenCoordinatesToLocalCoordinates(p);
		return p;
	}

	/** Converts the point in place from stage coordinates to this sprite's paint coordinates. */
	public void convertScreenCoordinatesToLocalCoordinates(Point2D.Double p) {
		try {
			paintTransform().inverseTransform(p, p);
		} catch (NoninvertibleTransformException e) {
			p.setLocation(Double.NaN, Double.NaN);
		}
	}

	/** True if the point (stage coordinates) lies on the sprite (inside its size and clip). */
	boolean contains(double stageX, double stageY) {
		Point2D.Double p = new Point2D.Double(stageX, stageY);
		convertScreenCoordinatesToLocalCoordinates(p);
		if (Double.isNaN(p.x) || p.x < 0 || p.y < 0 || p.x >= getWidth() || p.y >= getHeight())
			return false;
		if (clip != null && !clip.contains(p.x - getWidth() / 2, p.y - getHeight() / 2))
			return false;
		return true;
	}

	/** True if the mouse (as the context saw it) is over the sprite. */
	public boolean isMouseInside(PaintContext context) {
		double mx = context.getMouseXPos(), my = context.getMouseYPos();
		return !Double.isNaN(mx) && contains(mx, my);
	}

	/** True if the mouse is over the sprite and no sprite above it catches the mouse there. */
	public boolean isCursorChangeNeeded(PaintContext context) {
		return isMouseInside(context) && stage != null && stage.isTopmostAt(this, context.getMouseXPos(), context.getMouseYPos());
	}

	private void repaintStage() {
		Stage s = stage;
		if (s != null)
			s.requestRepaint();
	}

	/** Fills (0, 0, w, h) with a vertical gradient running through the colours from top to bottom. */
	protected static void paintTrend(Graphics2D g, Color[] colors, int w, int h) {
		if (colors.length == 0)
			return;
		if (colors.length == 1) {
			g.setColor(colors[0]);
			g.fillRect(0, 0, w, h);
			return;
		}
		float band = h / (float) (colors.length - 1);
		for (int i = 0; i < colors.length - 1; i++) {
			int y0 = Math.round(i * band), y1 = Math.round((i + 1) * band);
			g.setPaint(new GradientPaint(0, y0, colors[i], 0, y1, colors[i + 1]));
			g.fillRect(0, y0, w, y1 - y0);
		}
	}

	/** Repaints the stage now (for widgets whose look changed). */
	protected void repaint() {
		Stage s = stage;
		if (s != null)
			s.repaint();
	}

	int getLayer() {
		return layer;
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
