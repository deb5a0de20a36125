package unnamed;

import ani.Sprite;
import ani.Stage;

import base.module.Protocol;

import host.EvnoTixServer;
import host.Launcher;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Starts EvnoTix as the launcher joins it (module, chat, channel and the EvnoTix stand-in server on a
 * free loopback port) with a first screen (the "request" setting) and drives its window: waits for
 * sprites, screens and received messages, and clicks sprites as the stage hands a click to its action
 * listener. Shared by the EvnoTix tests; stop() ends all.
 */
public final class EvnoTixTestSupport {
	public static final long TIMEOUT = 10000;
	/** The "request" values of the first screens. */
	public static final String GOLD_MINE = "0", BARRACKS = "1", MISSIONS = "2", CHALLENGES = "3", INTRO = "4", MARKET = "5",
			ACHIEVEMENTS = "6", SETTINGS = "7";

	public final Launcher.Running running;
	public final EvnoTixServer server;
	private GameWindow2 window;

	private EvnoTixTestSupport(Launcher.Running running) {
		this.running = running;
		this.server = (EvnoTixServer) running.standInServer;
	}

	/** Starts the module on the screen of the request value; settings are "key", "value" pairs (e.g. "WHO", "Anna"). */
	public static EvnoTixTestSupport start(String request, String... settings) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// the module keeps its loading pause at 2 s from loadStartTime: start as if that had passed
		map.put("loadStartTime", "" + (System.nanoTime() - 3000000000L));
		map.put("request", request);
		for (int i = 0; i + 1 < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		return new EvnoTixTestSupport(Launcher.start("evnotix", map));
	}

	/** The game window the module created once loading ended (kept in a private field of the module). */
	public GameWindow2 window() throws Exception {
		if (window == null) {
			final Field handler = EvnoTixModule.class.getDeclaredField("gameHandler");
			handler.setAccessible(true);
			if (!await(() -> handler.get(running.module) != null)) {
				throw new AssertionError("no game window");
			}
			window = (GameWindow2) handler.get(running.module);
		}
		return window;
	}

	public Stage stage() throws Exception {
		return window().getStage();
	}

	/** The screen that shows, once it is one of the type. */
	public <T> T screen(final Class<T> type) throws Exception {
		final Field current = GameWindow2.class.getDeclaredField("currentScreen");
		current.setAccessible(true);
		final GameWindow2 w = window();
		if (!await(() -> type.isInstance(current.get(w)))) {
			throw new AssertionError("no " + type.getSimpleName() + " shows");
		}
		return type.cast(current.get(w));
	}

	/** The sprite with the id, once the stage holds it. */
	public Sprite sprite(final String id) throws Exception {
		final Stage stage = stage();
		if (!await(() -> stage.getSprite(id) != null)) {
			throw new AssertionError("no sprite " + id);
		}
		return edt(() -> stage.getSprite(id));
	}

	/** Waits until the screen was built anew: the stage holds another sprite under the id than before. */
	public void replaced(final String id, final Sprite before) throws Exception {
		final Stage stage = stage();
		if (!await(() -> stage.getSprite(id) != null && stage.getSprite(id) != before)) {
			throw new AssertionError("sprite " + id + " not replaced");
		}
	}

	/** The sprites on the game window's stage now. */
	public List<Sprite> sprites() throws Exception {
		return sprites(stage());
	}

	/** The sprites on the stage now. */
	@SuppressWarnings("unchecked")
	public static List<Sprite> sprites(final Stage stage) throws Exception {
		final Field ordered = Stage.class.getDeclaredField("ordered");
		ordered.setAccessible(true);
		return edt(() -> new ArrayList<Sprite>((List<Sprite>) ordered.get(stage)));
	}

	/** True once a text sprite on the game window's stage shows a text that contains the part. */
	public boolean showsText(String part) throws Exception {
		return showsText(stage(), part);
	}

	/** True once a text sprite on the stage shows a text that contains the part. */
	public static boolean showsText(final Stage stage, final String part) throws Exception {
		return await(() -> showsTextNow(stage, part));
	}

	/** True if a text sprite on the game window's stage shows a text that contains the part now. */
	public boolean showsTextNow(String part) throws Exception {
		return showsTextNow(stage(), part);
	}

	public static boolean showsTextNow(Stage stage, String part) throws Exception {
		for (Sprite s : sprites(stage)) {
			if (s instanceof TextSprite && ((TextSprite) s).getText() != null && ((TextSprite) s).getText().contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** A click on the game window's first sprite whose click function is the command. */
	public void click(String command) throws Exception {
		click(stage(), command);
	}

	/** A click on the stage's first sprite whose click function is the command: source = sprite, command = its click function. */
	public static void click(final Stage stage, final String command) throws Exception {
		final List<Sprite> found = new ArrayList<Sprite>();
		if (!await(() -> {
			for (Sprite s : sprites(stage)) {
				if (command.equals(s.getClickFunction())) {
					found.add(s);
					return true;
				}
			}
			return false;
		})) {
			throw new AssertionError("no sprite with the click function " + command);
		}
		fire(stage, found.get(0), command);
	}

	/** Moves the mouse over the centre of the sprite with the id: a MOUSE_MOVED event to the stage's listeners. */
	public void hover(String id) throws Exception {
		mouse(id, MouseEvent.MOUSE_MOVED);
	}

	/** Releases the mouse button over the centre of the sprite with the id: a MOUSE_RELEASED event to the stage's listeners. */
	public void release(String id) throws Exception {
		mouse(id, MouseEvent.MOUSE_RELEASED);
	}

	private void mouse(String id, final int type) throws Exception {
		final Sprite sprite = sprite(id);
		final Stage stage = stage();
		final Point centre = new Point();
		// once the stage has placed the sprite, its centre hits it before any sprite of its kind (id up to the ':')
		final String kind = id.split(":")[0];
		if (!await(() -> {
			// the stage origin in the sprite's paint coordinates gives the sprite's centre on the stage
			Point2D origin = sprite.convertScreenCoordinatesToLocalCoordinates(0, 0);
			centre.setLocation(Math.round(sprite.getWidth() / 2.0 - origin.getX()), Math.round(sprite.getHeight() / 2.0 - origin.getY()));
			for (Sprite hit : stage.getSpritesAt(centre.x, centre.y)) {
				if (hit == sprite || hit.getID() != null && hit.getID().split(":")[0].equals(kind)) {
					return hit == sprite;
				}
			}
			return false;
		})) {
			throw new AssertionError("sprite " + id + " not placed");
		}
		edt(() -> {
			MouseEvent e = new MouseEvent(stage, type, System.currentTimeMillis(), 0, centre.x, centre.y, 1, false, MouseEvent.BUTTON1);
			if (type == MouseEvent.MOUSE_MOVED) {
				for (MouseMotionListener l : stage.getMouseMotionListeners()) {
					l.mouseMoved(e);
				}
			} else {
				for (MouseListener l : stage.getMouseListeners()) {
					l.mouseReleased(e);
				}
			}
			return null;
		});
	}

	/** Hands the game window's stage's action listener an event with the source and command. */
	public void fire(Object source, String command) throws Exception {
		fire(stage(), source, command);
	}

	/** Hands the stage's action listener an event with the source and command. */
	public static void fire(final Stage stage, final Object source, final String command) throws Exception {
		edt(() -> {
			listener(stage).actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
			return null;
		});
	}

	/** The value of a private field of the object (e.g. a window's stage). */
	public static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The visible window of the type, once there is one. */
	public static <T extends Window> T visibleWindow(final Class<T> type) throws Exception {
		final List<T> found = new ArrayList<T>();
		if (!await(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isVisible()) {
					found.add(type.cast(w));
					return true;
				}
			}
			return false;
		})) {
			throw new AssertionError("no " + type.getSimpleName() + " shows");
		}
		return found.get(0);
	}

	/** True once a visible frame has the title. */
	public static boolean frameShows(final String title) throws Exception {
		return await(() -> {
			for (java.awt.Frame f : java.awt.Frame.getFrames()) {
				if (f.isVisible() && title.equals(f.getTitle())) {
					return true;
				}
			}
			return false;
		});
	}

	/** The stage's current action listener (the screen that shows). */
	public static ActionListener listener(Stage stage) throws Exception {
		Field field = Stage.class.getDeclaredField("actionListener");
		field.setAccessible(true);
		return (ActionListener) field.get(stage);
	}

	/** The n-th (from 1) message of the type the stand-in server received, waiting for it; null after the timeout. */
	public Protocol received(String type, int n) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		do {
			List<Protocol> all = all(type);
			if (all.size() >= n) {
				return all.get(n - 1);
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public Protocol received(String type) throws Exception {
		return received(type, 1);
	}

	/** Every message of the type the server has received so far. */
	public List<Protocol> all(String type) {
		List<Protocol> found = new ArrayList<Protocol>();
		for (Protocol p : server.getReceived()) {
			if (p.getTypeName().equals(type)) {
				found.add(p);
			}
		}
		return found;
	}

	/** True once the stand-in server got the chat line. */
	public boolean chatLine(final String line) throws Exception {
		return await(() -> server.getChatLines().contains(line));
	}

	/** Ends the module: closes the window (the window's own clean-up), the launcher's parts and the stage timer. */
	public void stop() throws Exception {
		if (window != null) {
			Field timer = Stage.class.getDeclaredField("timer");
			timer.setAccessible(true);
			((javax.swing.Timer) timer.get(window.getStage())).stop();
		}
		edt(() -> {
			for (Window each : Window.getWindows()) {
				each.dispose();
			}
			return null;
		});
		running.stop();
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

	/** Waits until the condition (checked on the event thread) holds; false after the timeout. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		do {
			if (Boolean.TRUE.equals(edt(condition))) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
