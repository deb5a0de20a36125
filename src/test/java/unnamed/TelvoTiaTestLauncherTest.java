package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ani.Stage;

import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * T14: the standalone test launcher starts its clients (250, as written) against the stand-in game server
 * on loopback port 2810; each one connects and knocks, and the first one gets its lobby.
 */
public class TelvoTiaTestLauncherTest extends ModuleTestCase<ModuleTestSupport> {
	@Test
	public void clientsConnectAndKnock() throws Exception {
		t = new ModuleTestSupport(ModuleTestSupport.launch("telvotia", "serverOnly", "true", "serverPort", "2810"));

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
		return t.all("KNOCK_ON_SERVER").stream().map(p -> p.getString("USER")).collect(Collectors.toList());
	}

	private boolean lobbyShown() throws Exception {
		return ModuleTestSupport.edt(() -> {
			for (Window w : Window.getWindows()) {
				for (Stage stage : ModuleTestSupport.findAll(w, Stage.class)) {
					if (stage.getSprite("ALL_LOBBY_TILES") != null) {
						return true;
					}
				}
			}
			return false;
		});
	}
}
