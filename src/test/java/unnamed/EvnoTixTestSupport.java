package unnamed;

import ani.Sprite;
import ani.Stage;

import host.EvnoTixServer;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * Starts EvnoTix as the launcher joins it (module, chat, channel and the EvnoTix stand-in server on a
 * free loopback port) with a first screen (the "request" setting) and drives its window: waits for
 * sprites, screens and received messages, and clicks sprites at their place on the stage. Shared by the EvnoTix tests; stop() ends all.
 */
public final class EvnoTixTestSupport extends ModuleTestSupport {
	/** The "request" values of the first screens. */
	public static final String GOLD_MINE = "0", BARRACKS = "1", MISSIONS = "2", CHALLENGES = "3", INTRO = "4", MARKET = "5",
			ACHIEVEMENTS = "6", SETTINGS = "7";

	public final EvnoTixServer server;
	private GameWindow2 window;

	private EvnoTixTestSupport(host.Launcher.Running running) {
		super(running);
		this.server = (EvnoTixServer) running.standInServer;
	}

	/** Starts the module on the screen of the request value; settings are "key", "value" pairs (e.g. "WHO", "Anna"). */
	public static EvnoTixTestSupport start(String request, String... settings) throws Exception {
		String[] all = new String[settings.length + 2];
		all[0] = "request";
		all[1] = request;
		System.arraycopy(settings, 0, all, 2, settings.length);
		return new EvnoTixTestSupport(launch("evnotix", all));
	}

	/** The game window the module created once loading ended (kept in a private field of the module). */
	public GameWindow2 window() throws Exception {
		if (window == null) {
			window = awaitValue(() -> (GameWindow2) field(running.module, "gameHandler"), "game window");
		}
		return window;
	}

	public Stage stage() throws Exception {
		return window().getStage();
	}

	/** The screen that shows, once it is one of the type. */
	public <T> T screen(final Class<T> type) throws Exception {
		final GameWindow2 w = window();
		return awaitValue(() -> {
			Object current = field(w, "currentScreen");
			return type.isInstance(current) ? type.cast(current) : null;
		}, type.getSimpleName() + " shows");
	}

	/** The sprite with the id, once the stage holds it. */
	public Sprite sprite(String id) throws Exception {
		return sprite(stage(), id);
	}

	/** Waits until the screen was built anew: the stage holds another sprite under the id than before. */
	public void replaced(final String id, final Sprite before) throws Exception {
		final Stage stage = stage();
		if (!await(() -> stage.getSprite(id) != null && stage.getSprite(id) != before)) {
			throw new AssertionError("sprite " + id + " not replaced");
		}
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
		return texts(stage).stream().anyMatch(text -> text.contains(part));
	}

	/** A click on the game window's first sprite whose click function is the command. */
	public void click(String command) throws Exception {
		clickCommand(stage(), command);
	}

	/** Moves the mouse over the centre of the sprite with the id: a MOUSE_MOVED event for the stage. */
	public void hover(String id) throws Exception {
		mouse(id, MouseEvent.MOUSE_MOVED);
	}

	/** Releases the mouse button over the centre of the sprite with the id: a MOUSE_RELEASED event for the stage. */
	public void release(String id) throws Exception {
		mouse(id, MouseEvent.MOUSE_RELEASED);
	}

	private void mouse(String id, final int type) throws Exception {
		final Sprite sprite = sprite(id);
		final Stage stage = stage();
		final Point[] centre = new Point[1];
		// once the stage has placed the sprite, its centre hits it before any sprite of its kind (id up to the ':')
		final String kind = id.split(":")[0];
		if (!await(() -> {
			centre[0] = place(stage, sprite, sprite.getWidth() / 2.0, sprite.getHeight() / 2.0);
			for (Sprite hit : stage.getSpritesAt(centre[0].x, centre[0].y)) {
				if (hit == sprite || hit.getID() != null && hit.getID().split(":")[0].equals(kind)) {
					return hit == sprite;
				}
			}
			return false;
		})) {
			throw new AssertionError("sprite " + id + " not placed");
		}
		mouse(stage, type, centre[0]);
		edt(() -> null);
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

	/** True once the stand-in server got the chat line. */
	public boolean chatLine(final String line) throws Exception {
		return await(() -> server.getChatLines().contains(line));
	}
}
