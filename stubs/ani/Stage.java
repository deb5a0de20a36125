// Stands in for the host platform's sprite stage: the Swing surface that holds, animates, paints and hit-tests sprites.
package ani;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import base.CommonTextField;
import base.Filter;
import base.module.Server;
import unnamed.DefaultAlignmentCallback;

/**
 * Keeps sprites by id, paints them in layer order (lower layers first, sprites that setLayer raised
 * above all others) scaled from the default size to the component size, runs their animation steps
 * on a Swing timer, and sends an ActionEvent (source = the sprite, command = its click function) to the action
 * listener when a sprite with a click function is clicked where it is seen. Removing a sprite
 * removes the sprites of its group. Every method may be called from any thread; painting,
 * animation and the stop observers run on the event dispatch thread.
 */
public class Stage extends JPanel {
	/** Milliseconds between two animation frames. */
	private static final int FRAME_MS = 20;

	private final Object lock = new Object();
	private final Map<String, Sprite> byId = new HashMap<String, Sprite>();
	private final List<Sprite> ordered = new ArrayList<Sprite>();
	private boolean orderDirty;
	private long sequence;
	/** Sprites queued by addSpriteDelayed. */
	private final List<Sprite> delayed = new ArrayList<Sprite>();

	private int defaultWidth, defaultHeight;
	private boolean scaling = true;
	private boolean clipOffscreen = true;
	private boolean debug;
	private Color[] backgroundTrend;
	private Cursor defaultCursor = Cursor.getDefaultCursor();
	private ActionListener actionListener;

	private final Timer timer;
	private volatile boolean repaintRequested = true;
	private volatile long pausedUntil;
	private BufferedImage buffer;

	/** Mouse position in stage coordinates, NaN while outside. */
	private double mouseX = Double.NaN, mouseY = Double.NaN;
	private Sprite pressed;
	private Cursor paintCursor;

	/**
	 * @param server the host's server the stage belongs to (not kept by this stand-in)
	 * @param width default (design) width of the scene
	 * @param height default (design) height of the scene
	 * @param unused accepted for the callers' sake, not used by this stand-in
	 */
	public Stage(Server server, int width, int height, int unused) {
		super(null);
		this.defaultWidth = width;
		this.defaultHeight = height;
		setPreferredSize(new Dimension(width, height));
		setBackground(Color.BLACK);
		setFocusable(true);
		MouseAdapter mouse = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				mouseAt(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				mouseAt(e.getX(), e.getY());
			}

			public void mouseExited(MouseEvent e) {
				mouseX = Double.NaN;
				mouseY = Double.NaN;
				requestRepaint();
			}

			public void mousePressed(MouseEvent e) {
				// the board's keys come back to the stage once it is clicked
				requestFocusInWindow();
				mouseAt(e.getX(), e.getY());
				pressed = SwingUtilities.isLeftMouseButton(e) ? clickableAt(mouseX, mouseY) : null;
			}

			public void mouseReleased(MouseEvent e) {
				mouseAt(e.getX(), e.getY());
				Sprite p = pressed;
				pressed = null;
				if (p != null && SwingUtilities.isLeftMouseButton(e) && clickableAt(mouseX, mouseY) == p)
					fireClick(p);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				for (Sprite s : getSpritesAt(e.getX(), e.getY(), null))
					if (s instanceof TextPanelSprite && ((TextPanelSprite) s).mouseWheel(e.getWheelRotation()))
						break;
			}
		});
		timer = new Timer(FRAME_MS, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		timer.start();
	}

	/** The timer runs while the stage is in a window, so that a closed window leaves no thread behind. */
	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	// ---------------------------------------------------------------- sprites

	/** Adds the sprite (a sprite with the same id is replaced). */
	public void addSprite(Sprite sprite) {
		Sprite old;
		synchronized (lock) {
			old = byId.get(sprite.getID());
			if (old != null && old != sprite)
				detach(old);
			if (old != sprite) {
				byId.put(sprite.getID(), sprite);
				ordered.add(sprite);
			}
			sprite.sequence = ++sequence;
			sprite.stage = this;
			orderDirty = true;
		}
		if (old != null && old != sprite) {
			old.setStage(null);
			old.stage = null;
		}
		sprite.setStage(this);
		requestRepaint();
	}

	/** Queues the sprite; it is added (and shown) with the next addAllDelayedSprites. */
	public void addSpriteDelayed(Sprite sprite) {
		synchronized (lock) {
			delayed.add(sprite);
		}
	}

	/** Adds every sprite queued by addSpriteDelayed, in the order they were queued. */
	public void addAllDelayedSprites() {
		List<Sprite> queued;
		synchronized (lock) {
			queued = new ArrayList<Sprite>(delayed);
			delayed.clear();
		}
		for (Sprite s : queued)
			addSprite(s);
	}

	/** The sprite with this id, null if there is none. */
	public Sprite getSprite(String id) {
		synchronized (lock) {
			return byId.get(id);
		}
	}

	/** Removes the sprite with this id and, with it, the sprites of its group; returns it, or null if there was none. */
	public Sprite removeSprite(String id) {
		Sprite s;
		synchronized (lock) {
			s = byId.get(id);
			if (s != null)
				detach(s);
		}
		if (s != null) {
			s.setStage(null);
			synchronized (lock) {
				if (byId.get(s.getID()) != s)
					s.stage = null;
			}
			for (Sprite member : snapshot())
				if (id.equals(member.getGroupID()))
					removeSprite(member.getID());
			requestRepaint();
		}
		return s;
	}

	/** Removes the sprite (if it is on the stage under its id). */
	public void removeSprite(Sprite sprite) {
		if (sprite != null && getSprite(sprite.getID()) == sprite)
			removeSprite(sprite.getID());
	}

	private void detach(Sprite s) {
		byId.remove(s.getID());
		ordered.remove(s);
		if (s instanceof TextFieldSprite) {
			final CommonTextField field = ((TextFieldSprite) s).field;
			onEdt(new Runnable() {
				public void run() {
					remove(field);
				}
			});
		}
	}

	/** Removes every sprite whose group id is {@code group} (not the group sprite itself). */
	public void removeSpritesOfGroup(String group) {
		for (Sprite s : snapshot())
			if (group != null && group.equals(s.getGroupID()))
				removeSprite(s.getID());
	}

	/** Removes the sprite with this id and, recursively, every sprite in its group. */
	public void removeGroupRecursive(String id) {
		// removeSprite takes the group's members along
		removeSprite(id);
	}

	/** Removes every sprite (and the text fields on the stage). */
	public void removeAll() {
		List<Sprite> all;
		synchronized (lock) {
			all = new ArrayList<Sprite>(ordered);
			for (Sprite s : all)
				detach(s);
			delayed.clear();
		}
		for (Sprite s : all) {
			s.setStage(null);
			synchronized (lock) {
				if (byId.get(s.getID()) != s)
					s.stage = null;
			}
		}
		super.removeAll();
		requestRepaint();
	}

	/** Creates an (invisible) group sprite with this id, adds it and returns it. */
	public Sprite addGroup(String id) {
		return addGroup(id, null);
	}

	/** Creates a group sprite with this id inside the group {@code parentGroup}, adds it and returns it. */
	public Sprite addGroup(String id, String parentGroup) {
		GroupSprite g = new GroupSprite(id);
		g.setGroupID(parentGroup);
		addSprite(g);
		return g;
	}

	/** Sounds are silent in this stand-in. */
	public void addSound(Object sound, long delayMillis, Object listener) {
	}

	/** Sounds are silent in this stand-in. */
	public void cancelSound(String key) {
	}

	/**
	 * Adds a text field as a sprite: the field sits on the stage where the sprite is (the step
	 * places it) and moves with it. {@code transparent} leaves the field without background and
	 * border.
	 */
	public CommonTextField addTextFieldSprite(int layer, String id, String text, int fontSize, int width, int height,
			AnimationStep position, boolean transparent) {
		return addTextFieldSprite(layer, id, text, fontSize, width, height, position, transparent, false, false);
	}

	/** The same; {@code border} draws a line border, {@code focus} gives the field the focus at once. */
	public CommonTextField addTextFieldSprite(int layer, String id, String text, int fontSize, int width, int height,
			AnimationStep position, boolean transparent, boolean border, boolean focus) {
		final CommonTextField field = new CommonTextField(text);
		if (transparent) {
			field.setOpaque(false);
			field.setBorder(BorderFactory.createEmptyBorder());
		} else if (border)
			field.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		else
			field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		field.setVisible(false);
		TextFieldSprite sprite = new TextFieldSprite(layer, id, field, fontSize, width, height);
		if (position != null)
			sprite.addAnimationStep(position);
		addSprite(sprite);
		final boolean takeFocus = focus;
		onEdt(new Runnable() {
			public void run() {
				add(field);
				if (takeFocus)
					field.requestFocusInWindow();
			}
		});
		return field;
	}

	/** The sprites at (x, y) (component coordinates) that pass the filter (null: all), topmost first. */
	public Vector<Sprite> getSpritesAt(int x, int y, Filter filter) {
		Vector<Sprite> result = new Vector<Sprite>();
		double sx = toStageX(x), sy = toStageY(y);
		List<Sprite> all = sorted();
		for (int i = all.size() - 1; i >= 0; i--) {
			Sprite s = all.get(i);
			if (seenAt(s, sx, sy) && (filter == null || filter.matchesFilter(s)))
				result.add(s);
		}
		return result;
	}

	/** All sprites at (x, y) (component coordinates), topmost first. */
	public Vector<Sprite> getSpritesAt(int x, int y) {
		return getSpritesAt(x, y, null);
	}

	/** The sprites at (x, y) (component coordinates) that have a click function, topmost first. */
	public Vector<Sprite> getSpritesAtWithSomeClick(int x, int y) {
		return getSpritesAt(x, y, new Filter() {
			public boolean matchesFilter(Object sprite) {
				return ((Sprite) sprite).getClickFunction() != null;
			}
		});
	}

	/** All sprites at (x, y) (component coordinates), nearest centre first. */
	public Vector<Sprite> getSpritesAtSortedByDistance(int x, int y) {
		return getSpritesAtSortedByDistance(x, y, null);
	}

	/** The sprites with the click function {@code click} at (x, y) (component coordinates), nearest centre first. */
	public Vector<Sprite> getSpritesAtSortedByDistance(int x, int y, final String click) {
		Vector<Sprite> result = getSpritesAt(x, y, new Filter() {
			public boolean matchesFilter(Object sprite) {
				return click == null || click.equals(((Sprite) sprite).getClickFunction());
			}
		});
		final double sx = toStageX(x), sy = toStageY(y);
		final Map<Sprite, Double> distance = new HashMap<Sprite, Double>();
		for (Sprite s : result) {
			AffineTransform t = groupTransform(s);
			t.concatenate(s.localTransform());
			double cx = t.getTranslateX(), cy = t.getTranslateY();
			distance.put(s, (cx - sx) * (cx - sx) + (cy - sy) * (cy - sy));
		}
		Collections.sort(result, new Comparator<Sprite>() {
			public int compare(Sprite a, Sprite b) {
				return Double.compare(distance.get(a), distance.get(b));
			}
		});
		return result;
	}

	/**
	 * Places the sprites in a row from (x, y) (the centre of the first one): {@code direction} 3 lays
	 * them out downwards, any other value to the right, with {@code gap} pixels between neighbours.
	 */
	public void alignSprites(List<? extends Sprite> sprites, int x, int y, int direction, int gap) {
		alignSprites(sprites, x, y, direction, gap, 0, false, null);
	}

	/** The same, moving the sprites there over {@code duration} ms; {@code cancel} drops their running steps first. */
	public void alignSprites(List<? extends Sprite> sprites, int x, int y, int direction, int gap, int duration, boolean cancel) {
		alignSprites(sprites, x, y, direction, gap, duration, cancel, null);
	}

	/** The same; the callback (if given) makes the step for each sprite. */
	public void alignSprites(List<? extends Sprite> sprites, int x, int y, int direction, int gap, int duration, boolean cancel,
			DefaultAlignmentCallback callback) {
		boolean vertical = direction == 3;
		double pos = vertical ? y : x;
		Sprite previous = null;
		for (Sprite s : sprites) {
			if (previous != null)
				pos += vertical ? previous.getHeight() / 2.0 + gap + s.getHeight() / 2.0
						: previous.getWidth() / 2.0 + gap + s.getWidth() / 2.0;
			int px = vertical ? x : (int) Math.round(pos);
			int py = vertical ? (int) Math.round(pos) : y;
			if (cancel)
				s.cancelAnimationSteps();
			s.addAnimationStep(callback != null ? callback.createStep(s, duration, px, py) : new AnimationStep(duration, px, py));
			previous = s;
		}
	}

	// ---------------------------------------------------------------- size and settings

	public int getDefaultWidth() {
		return defaultWidth;
	}

	public int getDefaultHeight() {
		return defaultHeight;
	}

	public Dimension getDefaultSize() {
		return new Dimension(defaultWidth, defaultHeight);
	}

	/** Sets the size of the scene the sprites are laid out in; it is scaled to the component's size. */
	public void setDefaultSize(int width, int height) {
		this.defaultWidth = width;
		this.defaultHeight = height;
		requestRepaint();
	}

	/** Fixes the component's size. */
	public void forceSize(int width, int height) {
		Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		setSize(d);
	}

	/** With scaling off the scene is painted 1:1, whatever the component's size. */
	public void setScalingEnabled(boolean enabled) {
		this.scaling = enabled;
		requestRepaint();
	}

	/** With this on (the default), sprites lying wholly outside the scene are not painted. */
	public void setClipOffscreenSpritesEnabled(boolean enabled) {
		this.clipOffscreen = enabled;
	}

	public void setDefaultCursor(Cursor cursor) {
		this.defaultCursor = cursor != null ? cursor : Cursor.getDefaultCursor();
		setCursor(defaultCursor);
	}

	/** Receives an ActionEvent for each clicked sprite (null: none). */
	public void setActionListener(ActionListener listener) {
		this.actionListener = listener;
	}

	/** In debug mode the bounds of every sprite are outlined. */
	public void setDebug(boolean debug) {
		this.debug = debug;
		requestRepaint();
	}

	public boolean isDebug() {
		return debug;
	}

	/** Paints a vertical gradient through these colours behind the sprites (null: plain background). */
	public void setBackgroundTrend(Color[] colors) {
		this.backgroundTrend = colors;
		requestRepaint();
	}

	/** Shows the last painted frame for at most {@code millis} ms or until resumePainting. */
	public void pausePainting(int millis) {
		pausedUntil = System.currentTimeMillis() + millis;
	}

	public void resumePainting() {
		pausedUntil = 0;
		requestRepaint();
	}

	/** The component that shows the stage. */
	public Component getRepaintComponent() {
		return this;
	}

	// ---------------------------------------------------------------- internals

	void requestRepaint() {
		repaintRequested = true;
	}

	void layerChanged() {
		synchronized (lock) {
			orderDirty = true;
		}
		requestRepaint();
	}

	void setHoverCursor(Sprite sprite, Cursor cursor) {
		paintCursor = cursor;
	}

	private List<Sprite> snapshot() {
		synchronized (lock) {
			return new ArrayList<Sprite>(ordered);
		}
	}

	/** All sprites, lowest layer first (raised ones last, above the others). */
	private List<Sprite> sorted() {
		synchronized (lock) {
			if (orderDirty) {
				Collections.sort(ordered, new Comparator<Sprite>() {
					public int compare(Sprite a, Sprite b) {
						// a sprite raised by a negative setLayer lies above every other one
						if (a.raised != b.raised)
							return a.raised ? 1 : -1;
						if (a.getLayer() != b.getLayer())
							return a.getLayer() < b.getLayer() ? -1 : 1;
						return Long.compare(a.sequence, b.sequence);
					}
				});
				orderDirty = false;
			}
			return new ArrayList<Sprite>(ordered);
		}
	}

	private Sprite parentOf(Sprite s) {
		String g = s.getGroupID();
		if (g == null)
			return null;
		synchronized (lock) {
			Sprite p = byId.get(g);
			return p == s ? null : p;
		}
	}

	/** The transform from the coordinates of the sprite's group (its centre = 0, 0) to stage coordinates. */
	AffineTransform groupTransform(Sprite s) {
		List<Sprite> chain = new ArrayList<Sprite>();
		for (Sprite p = parentOf(s); p != null && chain.size() < 64 && !chain.contains(p); p = parentOf(p))
			chain.add(p);
		AffineTransform t = new AffineTransform();
		for (int i = chain.size() - 1; i >= 0; i--)
			t.concatenate(chain.get(i).localTransform());
		return t;
	}

	/** Visible, with every group above it visible, and animated at least once. */
	private boolean isShown(Sprite s) {
		int depth = 0;
		for (Sprite p = s; p != null && depth < 64; p = parentOf(p), depth++)
			if (!p.isVisible())
				return false;
		return true;
	}

	private float effectiveOpacity(Sprite s) {
		float o = 1f;
		int depth = 0;
		for (Sprite p = s; p != null && depth < 64; p = parentOf(p), depth++)
			o *= p.opacity;
		return o;
	}

	/** The clips of the sprite and its groups, in stage coordinates (null: none). */
	private Area effectiveClip(Sprite s) {
		Area area = null;
		int depth = 0;
		for (Sprite p = s; p != null && depth < 64; p = parentOf(p), depth++) {
			if (p.clip == null)
				continue;
			AffineTransform t = groupTransform(p);
			t.concatenate(p.localTransform());
			Area a = new Area(t.createTransformedShape(p.clip));
			if (area == null)
				area = a;
			else
				area.intersect(a);
		}
		return area;
	}

	private double scaleX() {
		return scaling && getWidth() > 0 && defaultWidth > 0 ? getWidth() / (double) defaultWidth : 1.0;
	}

	private double scaleY() {
		return scaling && getHeight() > 0 && defaultHeight > 0 ? getHeight() / (double) defaultHeight : 1.0;
	}

	private double toStageX(int x) {
		return x / scaleX();
	}

	private double toStageY(int y) {
		return y / scaleY();
	}

	private void mouseAt(int x, int y) {
		mouseX = toStageX(x);
		mouseY = toStageY(y);
		Sprite s = clickableAt(mouseX, mouseY);
		Cursor c = s != null && s.getMouseCursor() != null ? s.getMouseCursor() : null;
		if (c == null) {
			for (Sprite t : getSpritesAt(x, y, null))
				if (t.getMouseCursor() != null && t.isEnabled()) {
					c = t.getMouseCursor();
					break;
				}
		}
		setCursor(c != null ? c : defaultCursor);
		requestRepaint();
	}

	/** The topmost shown, enabled sprite with a click function at the point (stage coordinates). */
	private Sprite clickableAt(double x, double y) {
		if (Double.isNaN(x))
			return null;
		List<Sprite> all = sorted();
		for (int i = all.size() - 1; i >= 0; i--) {
			Sprite s = all.get(i);
			if (s.getClickFunction() != null && s.isEnabled() && seenAt(s, x, y))
				return s;
		}
		return null;
	}

	/** True if the sprite is seen at the point (stage coordinates): shown, not fully transparent, inside its groups' clips. */
	private boolean seenAt(Sprite s, double x, double y) {
		if (!s.animatedOnce || !isShown(s) || !s.contains(x, y) || effectiveOpacity(s) <= 0f)
			return false;
		Area clip = effectiveClip(s);
		return clip == null || clip.contains(x, y);
	}

	/** True if no sprite above {@code sprite} with a click function lies at the point (stage coordinates). */
	boolean isTopmostAt(Sprite sprite, double x, double y) {
		Sprite top = clickableAt(x, y);
		if (top == null || top == sprite)
			return true;
		List<Sprite> all = sorted();
		return all.indexOf(top) < all.indexOf(sprite);
	}

	private void fireClick(Sprite s) {
		ActionListener l = actionListener;
		Object click = s.getClickFunction();
		if (l != null && click != null)
			l.actionPerformed(new ActionEvent(s, ActionEvent.ACTION_PERFORMED, String.valueOf(click)));
	}

	/** One animation frame: runs the steps, calls the observers, repaints if anything changed. */
	private void tick() {
		long now = System.currentTimeMillis();
		List<Sprite> all = sorted();
		List<Object[]> ended = new ArrayList<Object[]>();
		List<AnimationStep> steps = new ArrayList<AnimationStep>();
		boolean changed = false;
		for (Sprite s : all) {
			steps.clear();
			if (s.animate(now, steps))
				changed = true;
			if (!s.animatedOnce) {
				s.animatedOnce = true;
				changed = true;
			}
			for (AnimationStep step : steps)
				ended.add(new Object[] { s, step });
		}
		for (Object[] e : ended) {
			Sprite s = (Sprite) e[0];
			AnimationStep step = (AnimationStep) e[1];
			if (step.stopObserver != null) {
				try {
					step.stopObserver.animationStoped(s);
				} catch (RuntimeException x) {
					x.printStackTrace();
				}
			}
			if (step.remove && getSprite(s.getID()) == s)
				removeSprite(s.getID());
		}
		if (changed || repaintRequested) {
			repaintRequested = false;
			repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
			buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			pausedUntil = 0;
		}
		if (System.currentTimeMillis() >= pausedUntil)
			paintScene(buffer);
		g.drawImage(buffer, 0, 0, null);
	}

	private void paintScene(BufferedImage target) {
		Graphics2D base = target.createGraphics();
		try {
			base.setColor(getBackground());
			base.fillRect(0, 0, target.getWidth(), target.getHeight());
			base.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			base.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			base.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			base.scale(scaleX(), scaleY());
			Color[] trend = backgroundTrend;
			if (trend != null && trend.length > 0)
				Sprite.paintTrend(base, trend, defaultWidth, defaultHeight);
			base.setFont(getFont());
			Rectangle scene = new Rectangle(0, 0, defaultWidth, defaultHeight);
			paintCursor = null;
			for (Sprite s : sorted()) {
				if (s instanceof TextFieldSprite && !isShown(s) && ((TextFieldSprite) s).field.isVisible())
					((TextFieldSprite) s).field.setVisible(false);
				if (!s.animatedOnce || s.getStage() != this || !isShown(s))
					continue;
				float opacity = effectiveOpacity(s);
				if (opacity <= 0f) {
					if (s instanceof TextFieldSprite && ((TextFieldSprite) s).field.isVisible())
						((TextFieldSprite) s).field.setVisible(false);
					continue;
				}
				AffineTransform t = s.paintTransform();
				Shape bounds = t.createTransformedShape(new Rectangle(0, 0, s.getWidth(), s.getHeight()));
				if (clipOffscreen && !s.isIgnoreClipOffscreenSpritesEnabled() && s.getWidth() > 0 && s.getHeight() > 0
						&& !bounds.intersects(scene))
					continue;
				Graphics2D g = (Graphics2D) base.create();
				try {
					Area clip = effectiveClip(s);
					if (clip != null)
						g.clip(clip);
					g.transform(t);
					s.doPaint(new PaintContext(this, s, g, opacity, mouseX, mouseY));
				} catch (RuntimeException x) {
					x.printStackTrace();
				} finally {
					g.dispose();
				}
				if (debug) {
					base.setColor(Color.MAGENTA);
					base.draw(bounds);
				}
			}
		} finally {
			base.dispose();
		}
		if (paintCursor != null)
			setCursor(paintCursor);
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** A sprite that carries a text field (a Swing component on the stage) along. */
	static class TextFieldSprite extends Sprite {
		final CommonTextField field;
		private final int fontSize;

		TextFieldSprite(int layer, String id, CommonTextField field, int fontSize, int width, int height) {
			super(layer, id);
			this.field = field;
			this.fontSize = fontSize;
			this.width = width;
			this.height = height;
		}

		public void doPaint(PaintContext context) {
			Stage stage = getStage();
			if (stage == null)
				return;
			AffineTransform t = new AffineTransform();
			t.scale(stage.scaleX(), stage.scaleY());
			t.concatenate(paintTransform());
			Rectangle r = t.createTransformedShape(new Rectangle(0, 0, width, height)).getBounds();
			if (!r.equals(field.getBounds()))
				field.setBounds(r);
			float size = (float) (fontSize * stage.scaleY());
			Font f = field.getFont();
			if (f != null && f.getSize2D() != size)
				field.setFont(f.deriveFont(size));
			if (!field.isVisible())
				field.setVisible(true);
		}
	}
}
