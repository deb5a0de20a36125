package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ani.Stage;

import base.module.Protocol;

import host.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * T14: the standalone test launcher starts its clients (250, as written) against the stand-in game server
 * on loopback port 2810; each one connects and knocks, and the first one gets its lobby.
 */
public class TelvoTiaTestLauncherTest {
	private Launcher.Running server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				stopStages(w);
				w.dispose();
			}
		});
	}

	@Test
	public void clientsConnectAndKnock() throws Exception {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("serverOnly", "true");
		settings.put("serverPort", "2810");
		server = Launcher.start("telvotia", settings);

		TestLauncher.main(new String[0]);

		long end = System.currentTimeMillis() + 120000;
		while (knocks().size() < 250 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		List<String> knocks = knocks();
		assertEquals(250, knocks.size());
		// the knock carries the chat login's nick
		assertEquals("tester", knocks.get(0));
		// the first knock gets the data: a client shows its lobby
		while (!lobbyShown() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(lobbyShown());
	}

	private List<String> knocks() {
		List<String> users = new ArrayList<String>();
		for (Protocol p : server.standInServer.getReceived()) {
			if (p.getTypeName().equals("KNOCK_ON_SERVER")) {
				users.add(p.getString("USER"));
			}
		}
		return users;
	}

	private boolean lobbyShown() throws Exception {
		final Set<Stage> stages = new HashSet<Stage>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				findStages(w, stages);
			}
		});
		for (Stage stage : stages) {
			if (stage.getSprite("ALL_LOBBY_TILES") != null) {
				return true;
			}
		}
		return false;
	}

	private static void findStages(Component c, Set<Stage> stages) {
		if (c instanceof Stage) {
			stages.add((Stage) c);
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				findStages(child, stages);
			}
		}
	}

	/** The stand-in stage runs its animation timer for good: stopped so the JVM can end. */
	private static void stopStages(Window w) {
		Set<Stage> stages = new HashSet<Stage>();
		findStages(w, stages);
		for (Stage stage : stages) {
			try {
				Field timer = Stage.class.getDeclaredField("timer");
				timer.setAccessible(true);
				((javax.swing.Timer) timer.get(stage)).stop();
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
