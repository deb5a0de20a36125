package unnamed;

import ani.Sprite;
import ani.Stage;

import base.module.Protocol;

import host.TelvoTiaServer;

import java.util.List;

/**
 * Starts TelvoTia as the launcher joins it (module, chat, channel and the stand-in server on a free
 * loopback port) and drives its game window: waits for sprites and received messages, clicks sprites
 * at their place on the stage. Shared by the TelvoTia tests; stop() ends all.
 */
public final class TelvoTiaTestSupport extends ModuleTestSupport {
	public final TelvoTiaServer server;
	private GameWindow window;

	private TelvoTiaTestSupport(host.Launcher.Running running) {
		super(running);
		this.server = (TelvoTiaServer) running.standInServer;
	}

	/** Starts the module with the launcher's defaults; settings are "key", "value" pairs (e.g. "map", "newTutorial3"). */
	public static TelvoTiaTestSupport start(String... settings) throws Exception {
		return new TelvoTiaTestSupport(launch("telvotia", settings));
	}

	/** The game window the loader created once loading ended (the loader keeps it in a private field). */
	public GameWindow window() throws Exception {
		if (window == null) {
			window = awaitValue(() -> (GameWindow) field(running.module, "view"), "game window");
		}
		return window;
	}

	public Stage stage() throws Exception {
		final GameWindow w = window();
		return awaitValue(() -> w.getStage(), "stage");
	}

	/** The sprite with the id, once the stage holds it. */
	public Sprite sprite(String id) throws Exception {
		return sprite(stage(), id);
	}

	/** The sprites on the stage now, in painting order. */
	public List<Sprite> sprites() throws Exception {
		return sprites(stage());
	}

	/** True once a text sprite on the stage shows the text. */
	public boolean showsText(final String text) throws Exception {
		final Stage stage = stage();
		return await(() -> texts(stage).contains(text));
	}

	/** A click at the sprite's place on the stage, as a user makes it. */
	public void click(String id) throws Exception {
		click(stage(), sprite(id));
	}

	/** A click on the first sprite whose click function is the command (for sprites without an id of their own). */
	public void clickCommand(String command) throws Exception {
		clickCommand(stage(), command);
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

	/** The first ACTION with the UNIT_ID (the action code) the server received, waiting for it; null after the timeout. */
	public Protocol action(final int code) throws Exception {
		return received(p -> p.getTypeName().equals("ACTION") && p.getInt("UNIT_ID") == code, 1);
	}

	/**
	 * Ends the module as ModuleTestSupport does, once a running game window has built its stage: the
	 * window places itself when the first lobby data arrive, which would show it again after the end.
	 */
	public void stop() throws Exception {
		final GameWindow w = window;
		if (w != null) {
			await(() -> w.getStage() != null || !w.isRunning());
		}
		super.stop();
	}

	/** How many ACTIONs with the code (UNIT_ID) the server has received. */
	public int count(final int code) {
		return all(p -> p.getTypeName().equals("ACTION") && p.getInt("UNIT_ID") == code).size();
	}
}
