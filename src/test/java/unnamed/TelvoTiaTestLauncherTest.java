package unnamed;

import static org.junit.Assert.assertEquals;

import ani.Stage;

import java.awt.Window;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * T14: the standalone test launcher starts its clients (250, as written) against the stand-in game server
 * on loopback port 2810; each one connects and knocks under its own name and gets its own answer.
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
		// no chat server answers the launcher's login: each knock carries the client's own PlayerName
		assertEquals(250, new HashSet<String>(knocks).size());
		// each client gets its own answer, which builds its stage: the first knock the lobby, the others "Game Full!"
		while (stages(s -> true) < 250 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(250, stages(s -> true));
		assertEquals(1, stages(s -> s.getSprite("ALL_LOBBY_TILES") != null));
	}

	private List<String> knocks() {
		return t.all("KNOCK_ON_SERVER").stream().map(p -> p.getString("USER")).collect(Collectors.toList());
	}

	/** How many clients have a stage that matches. */
	private int stages(final Predicate<Stage> match) throws Exception {
		return ModuleTestSupport.edt(() -> {
			int count = 0;
			for (Window w : Window.getWindows()) {
				for (Stage stage : ModuleTestSupport.findAll(w, Stage.class)) {
					count += match.test(stage) ? 1 : 0;
				}
			}
			return count;
		});
	}
}
