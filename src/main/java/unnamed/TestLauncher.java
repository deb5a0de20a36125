/*
 * Test entry point. It starts one standalone chat against a local server and logs in a fixed test
 * user. It then creates 250 game loader clients that share that chat and its protocol, each set up
 * from its own parameter table.
 */
package unnamed;

import base.GroupChat;
import base.module.Channel;

import java.util.Hashtable;

import telvotia.testStart$NullPointerException;

public class TestLauncher {

	private static final boolean TEST_MODE = true;

	public static void main(final String[] args) {
		runTestClients(args);
	}

	public static void runTestClients(final String[] args) {
		if (TEST_MODE) {
			try {
				final GroupChat simpleChat = new StandaloneChat("127.0.0.1", 2710);

				simpleChat.initIntern();
				simpleChat.startIntern();
				final String username = "tester";
				simpleChat.tryAutoLoginIntern(username, "PASSWORD");

				// Progress is printed at 0, 100 and 200.
				for (int i = 0; i < 250; i++) {
					if (i % 100 == 0) {
						System.out.println(i);
					}
					final TelvoTiaLoader client = new TelvoTiaLoader();
					final Hashtable h = new Hashtable();
					h.put("gameId", "TelvoTia");
					h.put("serverPort", 2810);
					h.put("loadStartTime", System.nanoTime());
					h.put("ServerIP", "192.168.0.175");
					h.put("PlayerName", "TestPlayer" + System.nanoTime());
					// args[0] replaces the player name for every client and args[1] replaces the
					// server address; without them each name gets a nanoTime suffix to keep it
					// distinct.
					if (args.length > 0) {
						h.put("PlayerName", args[0]);
					}
					if (args.length > 1) {
						h.put("ServerIP", args[1]);
					}

					client.init("TelvoTiaTest", simpleChat, new Channel(simpleChat, "TelvoTiaTest"),
							simpleChat.protocol, h);
				}
			} catch (testStart$NullPointerException e) {
			}
		}
	}
}
