package unnamed;

import ani.Sprite;
import ani.Stage;

import base.module.Protocol;

import host.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * What the module test supports share: a module started as the launcher joins it (chat, channel and its
 * stand-in server on a free loopback port), waiting for what the event thread shows, the stage's sprites
 * and action listener, the messages the stand-in server received, and the end of it all (stop()).
 */
public class ModuleTestSupport {
	public static final long TIMEOUT = 10000;

	public final Launcher.Running running;

	public ModuleTestSupport(Launcher.Running running) {
		this.running = running;
	}

	/** Starts the module ("telvotia", "evnotix", "solravan") with the launcher's defaults; settings are "key", "value" pairs. */
	public static Launcher.Running launch(String module, String... settings) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// the module keeps its loading phase at 2 s from loadStartTime: start as if that had passed
		map.put("loadStartTime", "" + (System.nanoTime() - 3000000000L));
		for (int i = 0; i + 1 < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		return Launcher.start(module, map);
	}

	/**
	 * Ends the module: the launcher's parts (no more messages reach a window), then every window (the
	 * windows' own clean-up; a stage stops its timer when it leaves its window).
	 */
	public void stop() throws Exception {
		running.stop();
		disposeWindows();
	}

	/** Closes every window, as the user would. */
	public static void disposeWindows() throws Exception {
		edt(() -> {
			for (Window each : Window.getWindows()) {
				each.dispose();
			}
			return null;
		});
	}

	/** Every message the stand-in server has received so far that matches. */
	public List<Protocol> all(Predicate<Protocol> match) {
		List<Protocol> found = new ArrayList<Protocol>();
		for (Protocol p : running.standInServer.getReceived()) {
			if (match.test(p)) {
				found.add(p);
			}
		}
		return found;
	}

	/** Every message of the type the server has received so far. */
	public List<Protocol> all(String type) {
		return all(p -> p.getTypeName().equals(type));
	}

	/** The n-th (from 1) message the stand-in server received that matches, waiting for it; null after the timeout. */
	public Protocol received(Predicate<Protocol> match, int n) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		do {
			List<Protocol> all = all(match);
			if (all.size() >= n) {
				return all.get(n - 1);
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The n-th (from 1) message of the type the stand-in server received, waiting for it; null after the timeout. */
	public Protocol received(String type, int n) throws Exception {
		return received(p -> p.getTypeName().equals(type), n);
	}

	/** The first message of the type the stand-in server received, waiting for it; null after the timeout. */
	public Protocol received(String type) throws Exception {
		return received(type, 1);
	}

	/** The sprite with the id, once the stage holds it. */
	public static Sprite sprite(final Stage stage, final String id) throws Exception {
		return awaitValue(() -> stage.getSprite(id), "sprite " + id);
	}

	/** The sprites on the stage now, in painting order. */
	@SuppressWarnings("unchecked")
	public static List<Sprite> sprites(final Stage stage) throws Exception {
		final Field ordered = Stage.class.getDeclaredField("ordered");
		ordered.setAccessible(true);
		return edt(() -> new ArrayList<Sprite>((List<Sprite>) ordered.get(stage)));
	}

	/** The texts the text sprites on the stage show now. */
	public static List<String> texts(Stage stage) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (Sprite s : sprites(stage)) {
			if (s instanceof TextSprite && ((TextSprite) s).getText() != null) {
				texts.add(((TextSprite) s).getText());
			}
		}
		return texts;
	}

	/** The stage's current action listener (the screen that shows). */
	public static ActionListener listener(Stage stage) throws Exception {
		return (ActionListener) field(stage, "actionListener");
	}

	/** The component point (the stage's mouse coordinates) at the sprite's point (x, y) ((0, 0) is its top left corner). */
	public static Point place(final Stage stage, final Sprite sprite, final double x, final double y) throws Exception {
		return edt(() -> {
			Point2D o = sprite.convertScreenCoordinatesToLocalCoordinates(0, 0);
			Point2D ex = sprite.convertScreenCoordinatesToLocalCoordinates(1, 0);
			Point2D ey = sprite.convertScreenCoordinatesToLocalCoordinates(0, 1);
			AffineTransform toLocal = new AffineTransform(ex.getX() - o.getX(), ex.getY() - o.getY(), ey.getX() - o.getX(), ey.getY() - o.getY(), o.getX(), o.getY());
			Point2D p = toLocal.createInverse().transform(new Point2D.Double(x, y), null);
			boolean scaled = (Boolean) field(stage, "scaling");
			return new Point((int) Math.round(scaled ? p.getX() * stage.getWidth() / stage.getDefaultWidth() : p.getX()),
					(int) Math.round(scaled ? p.getY() * stage.getHeight() / stage.getDefaultHeight() : p.getY()));
		});
	}

	/** A click at the sprite's centre, as a user makes it (see clickAt). */
	public static void click(final Stage stage, final Sprite sprite) throws Exception {
		clickAt(stage, () -> current(stage, sprite), ModuleTestSupport::centre, String.valueOf(sprite.getClickFunction()));
	}

	/** A click at the sprite's point (x, y) ((0, 0) is its top left corner), as a user makes it (see clickAt). */
	public static void clickAt(final Stage stage, final Sprite sprite, final double x, final double y, final String command) throws Exception {
		clickAt(stage, () -> current(stage, sprite), s -> new Point2D.Double(x, y), command);
	}

	/** The sprite, or the one that has taken its id on the stage since (a screen rebuilt). */
	private static Sprite current(Stage stage, Sprite sprite) {
		return sprite.getStage() == stage ? sprite : stage.getSprite(sprite.getID());
	}

	private static Point2D centre(Sprite sprite) {
		return new Point2D.Double(sprite.getWidth() / 2.0, sprite.getHeight() / 2.0);
	}

	/**
	 * A click at a spot of the sprite that find gives, as a user makes it: once the sprite has stood still
	 * there a while, the mouse moves there and, once the stage shows there a sprite that takes the
	 * command (the sprite, or one above it with the same command), is pressed and released; the stage's
	 * hit-test picks the sprite that gets the click. An AssertionError if something else covers that
	 * place, or it lies outside the stage.
	 */
	private static void clickAt(final Stage stage, final Callable<Sprite> find, final Function<Sprite, Point2D> spot, final String command) throws Exception {
		final Point[] at = new Point[1];
		final long[] since = new long[1];
		if (!await(() -> {
			Sprite sprite = find.call();
			if (sprite == null) {
				return false;
			}
			// the sprite's place, once it has stood still there for a few frames
			Point2D local = spot.apply(sprite);
			Point place = place(stage, sprite, local.getX(), local.getY());
			if (!place.equals(at[0])) {
				at[0] = place;
				since[0] = System.currentTimeMillis();
				return false;
			}
			// the user reaches only what lies in the window
			if (System.currentTimeMillis() - since[0] < 150 || !new Rectangle(stage.getSize()).contains(place)) {
				return false;
			}
			mouse(stage, MouseEvent.MOUSE_MOVED, place);
			Vector<Sprite> hit = stage.getSpritesAtWithSomeClick(place.x, place.y);
			return !hit.isEmpty() && command.equals(String.valueOf(hit.get(0).getClickFunction()));
		})) {
			throw new AssertionError("no sprite (" + command + ") clickable at its place " + at[0] + ": "
					+ (at[0] == null ? "" : edt(() -> stage.getSpritesAtWithSomeClick(at[0].x, at[0].y))));
		}
		mouse(stage, MouseEvent.MOUSE_PRESSED, at[0]);
		mouse(stage, MouseEvent.MOUSE_RELEASED, at[0]);
		// the click has been handled once the event thread has come past it
		edt(() -> null);
	}

	/** A mouse event of the left button at the point, queued for the stage as AWT queues the user's (a listener's exception is printed). */
	public static void mouse(final Stage stage, final int type, final Point at) {
		int mask = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(stage, type, System.currentTimeMillis(), mask, at.x, at.y,
				1, false, type == MouseEvent.MOUSE_MOVED || type == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
	}

	/** A click on the stage's first sprite whose click function is the command, at its place. */
	public static void clickCommand(final Stage stage, final String command) throws Exception {
		clickAt(stage, () -> {
			for (Sprite s : sprites(stage)) {
				if (command.equals(s.getClickFunction())) {
					return s;
				}
			}
			return null;
		}, ModuleTestSupport::centre, command);
	}

	/** The visible window of the type, once there is one. */
	public static <T extends Window> T visibleWindow(final Class<T> type) throws Exception {
		return awaitValue(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isVisible()) {
					return type.cast(w);
				}
			}
			return null;
		}, type.getSimpleName() + " shows");
	}

	/** All components of the type under the root, in layout order. */
	public static <T> List<T> findAll(Container root, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				list.add(type.cast(c));
			}
			if (c instanceof Container) {
				list.addAll(findAll((Container) c, type));
			}
		}
		return list;
	}

	/** The value of a private field of the object, declared in its class or a superclass (e.g. a window's stage). */
	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// declared in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Runs the task on the event thread and returns its result. */
	public static <T> T edt(final Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		final List<Object> result = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				result.add(e);
			}
		});
		if (result.get(0) instanceof Exception) {
			throw (Exception) result.get(0);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result.get(0);
		return t;
	}

	/** Waits until the condition (checked on the event thread) holds; false after the timeout. On the event thread it checks once. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return Boolean.TRUE.equals(condition.call());
		}
		long end = System.currentTimeMillis() + TIMEOUT;
		do {
			if (Boolean.TRUE.equals(edt(condition))) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The value once it is not null (checked on the event thread); after the timeout an AssertionError "no " + what. */
	public static <T> T awaitValue(final Callable<T> value, String what) throws Exception {
		final List<T> found = new ArrayList<T>();
		if (!await(() -> {
			T v = value.call();
			if (v != null) {
				found.add(v);
			}
			return v != null;
		})) {
			throw new AssertionError("no " + what);
		}
		return found.get(0);
	}
}
