package unnamed;

import ani.Sprite;
import ani.Stage;

import base.module.Protocol;

import host.Launcher;
import host.TelvoTiaServer;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Starts TelvoTia as the launcher joins it (module, chat, channel and the stand-in server on a free
 * loopback port) and drives its game window: waits for sprites and received messages, clicks sprites
 * as the stage hands a click to its action listener. Shared by the TelvoTia tests; stop() ends all.
 */
public final class TelvoTiaTestSupport {
	public static final long TIMEOUT = 10000;

	public final Launcher.Running running;
	public final TelvoTiaServer server;
	private GameWindow window;

	private TelvoTiaTestSupport(Launcher.Running running) {
		this.running = running;
		this.server = (TelvoTiaServer) running.standInServer;
	}

	/** Starts the module with the launcher's defaults; settings are "key", "value" pairs (e.g. "map", "newTutorial3"). */
	public static TelvoTiaTestSupport start(String... settings) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// the loader keeps its loading phase at 2 s from loadStartTime: start as if that had passed
		map.put("loadStartTime", "" + (System.nanoTime() - 3000000000L));
		for (int i = 0; i + 1 < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		return new TelvoTiaTestSupport(Launcher.start("telvotia", map));
	}

	/** The game window the loader created once loading ended (the loader keeps it in a private field). */
	public GameWindow window() throws Exception {
		if (window == null) {
			final Field view = TelvoTiaLoader.class.getDeclaredField("view");
			view.setAccessible(true);
			if (!await(() -> view.get(running.module) != null)) {
				throw new AssertionError("no game window");
			}
			window = (GameWindow) view.get(running.module);
		}
		return window;
	}

	public Stage stage() throws Exception {
		final GameWindow w = window();
		if (!await(() -> w.getStage() != null)) {
			throw new AssertionError("no stage");
		}
		return w.getStage();
	}

	/** The sprite with the id, once the stage holds it. */
	public Sprite sprite(final String id) throws Exception {
		final Stage stage = stage();
		if (!await(() -> stage.getSprite(id) != null)) {
			throw new AssertionError("no sprite " + id);
		}
		return edt(() -> stage.getSprite(id));
	}

	/** The sprites on the stage now, in painting order. */
	@SuppressWarnings("unchecked")
	public List<Sprite> sprites() throws Exception {
		final Stage stage = stage();
		final Field ordered = Stage.class.getDeclaredField("ordered");
		ordered.setAccessible(true);
		return edt(() -> new ArrayList<Sprite>((List<Sprite>) ordered.get(stage)));
	}

	/** True once a text sprite on the stage shows the text. */
	public boolean showsText(final String text) throws Exception {
		return await(() -> {
			for (Sprite s : sprites()) {
				if (s instanceof TextSprite && text.equals(((TextSprite) s).getText())) {
					return true;
				}
			}
			return false;
		});
	}

	/** A click on the sprite, as the stage hands it to its action listener: source = sprite, command = its click function. */
	public void click(String id) throws Exception {
		final Sprite sprite = sprite(id);
		final Stage stage = stage();
		edt(() -> {
			listener(stage).actionPerformed(new ActionEvent(sprite, ActionEvent.ACTION_PERFORMED, String.valueOf(sprite.getClickFunction())));
			return null;
		});
	}

	/** A click on the first sprite whose click function is the command (for sprites without an id of their own). */
	public void clickCommand(final String command) throws Exception {
		final List<Sprite> found = new ArrayList<Sprite>();
		if (!await(() -> {
			for (Sprite s : sprites()) {
				if (command.equals(s.getClickFunction())) {
					found.add(s);
					return true;
				}
			}
			return false;
		})) {
			throw new AssertionError("no sprite with the click function " + command);
		}
		fire(found.get(0), command);
	}

	/** Hands the stage's action listener an event with the source and command (e.g. a header cell's command). */
	public void fire(final Object source, final String command) throws Exception {
		final Stage stage = stage();
		edt(() -> {
			listener(stage).actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
			return null;
		});
	}

	/** The stage's current action listener (the screen that shows). */
	public static ActionListener listener(Stage stage) throws Exception {
		Field field = Stage.class.getDeclaredField("actionListener");
		field.setAccessible(true);
		return (ActionListener) field.get(stage);
	}

	/** Sends an ACTION (code, hex x, y) through the module's own connection, as the screens build it. */
	public void sendAction(final int code, final int x, final int y) throws Exception {
		final GameWindow w = window();
		edt(() -> {
			Protocol action = w.getProtocol().newProtocol("ACTION");
			action.setInt("UNIT_ID", code);
			Protocol position = action.newProtocol("HEX_POSITION");
			position.setInt("X_POSITION", x);
			position.setInt("Y_POSITION", y);
			action.set("HEX_POSITION", position);
			w.getGameClient().send(action);
			return null;
		});
	}

	/** The first message of the type the stand-in server received (null after the timeout). */
	public Protocol received(String type) throws Exception {
		return server.waitFor(type, TIMEOUT);
	}

	/** The first ACTION with the UNIT_ID (the action code) the server received, waiting for it; null after the timeout. */
	public Protocol action(int code) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			for (Protocol p : server.getReceived()) {
				if (p.getTypeName().equals("ACTION") && p.getInt("UNIT_ID") == code) {
					return p;
				}
			}
			Thread.sleep(20);
		}
		return null;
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

	/** Ends the module: closes the window (the window's own clean-up), the launcher's parts and the stage timer. */
	public void stop() throws Exception {
		final GameWindow w = window;
		if (w != null) {
			edt(() -> {
				w.getFrame().dispose();
				return null;
			});
			if (w.getStage() != null) {
				Field timer = Stage.class.getDeclaredField("timer");
				timer.setAccessible(true);
				((javax.swing.Timer) timer.get(w.getStage())).stop();
			}
		}
		running.stop();
		edt(() -> {
			for (Window each : Window.getWindows()) {
				each.dispose();
			}
			return null;
		});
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
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(edt(condition))) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
