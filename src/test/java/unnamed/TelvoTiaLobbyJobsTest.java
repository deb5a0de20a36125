package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ModuleTestSupport.await;
import static unnamed.ModuleTestSupport.awaitValue;
import static unnamed.ModuleTestSupport.edt;
import static unnamed.ModuleTestSupport.field;
import static unnamed.ModuleTestSupport.texts;

import base.GroupChat;
import base.module.Channel;
import base.module.Protocol;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * TelvoTia jobs T1–T6, T10, T11 and T13 (shared/JOBS.md), each run through the module as the launcher
 * joins it, against the stand-in server (host.TelvoTiaServer and its data file).
 */
public class TelvoTiaLobbyJobsTest extends ModuleTestCase<TelvoTiaTestSupport> {
	/** The names a team list of the lobby shows. */
	private List<String> names(final String teamSprite) throws Exception {
		final ani.Stage stage = t.stage();
		return edt(() -> {
			List<String> names = new ArrayList<String>();
			PlayerListSprite team = (PlayerListSprite) stage.getSprite(teamSprite);
			for (UnitType2 entry : team == null ? new ArrayList<UnitType2>() : team.getEntries()) {
				names.add(entry.key);
			}
			return names;
		});
	}

	private boolean listed(final String teamSprite, final String name) throws Exception {
		t.stage();
		return await(() -> names(teamSprite).contains(name));
	}

	/** T1: init → game window → connection → KNOCK_ON_SERVER with the chat nick; a knock that finds no free place shows "Game Full!". */
	@Test
	public void t1StartLogsInWithTheNick() throws Exception {
		t = TelvoTiaTestSupport.start("PlayerName", "Anna");
		Protocol knock = t.received("KNOCK_ON_SERVER");
		assertNotNull(knock);
		assertEquals("Anna", knock.getString("USER"));
		assertEquals("TelvoTia Anna", t.window().getFrame().getTitle());

		// a second client on the same server: Anna and Rivale hold the map's two places
		t.stage();
		final GroupChat chat = new GroupChat("127.0.0.1", 0);
		chat.initIntern();
		chat.setNick("Berta");
		final TelvoTiaLoader second = new TelvoTiaLoader();
		second.init("telvotia", chat, new Channel(chat, "telvotia"), chat.protocol, new Hashtable<String, Object>(t.running.config));
		final GameWindow full = awaitValue(() -> (GameWindow) field(second, "view"), "second game window");
		final ani.Stage stage = awaitValue(() -> full.getStage(), "second stage");
		assertTrue(await(() -> texts(stage).contains("Game Full!")));
	}

	/** T2: MAP_HEADER, LOBBY_INFO, TEAM_COLORS and the channel messages build the lobby. */
	@Test
	public void t2LobbyShowsPlayersJoinRequestAndHostControls() throws Exception {
		t = TelvoTiaTestSupport.start();
		assertTrue(listed("team1", "Player"));
		assertTrue(listed("team2", "Rivale"));
		// channel type 12: the join request row with its approve and decline buttons
		assertEquals("APPROVE:Gast", t.sprite("Gastplus").getClickFunction());
		assertEquals("DECLINE:Gast", t.sprite("Gastminus").getClickFunction());
		// channel type 13 named the local nick as host: the host controls are there
		assertTrue(edt(() -> t.window().isLocalTurn()));
		assertEquals("Start", t.sprite("Start").getClickFunction());
		assertEquals("REMOVE:Rivale", t.sprite("RivaleREMOVE").getClickFunction());
		// TEAM_COLORS: the other team's colour is marked as taken in the local colour cells
		assertNotNull(t.sprite("PlayerColor:1:BLANKED1"));
		// T4: declining answers the request and takes its row off the stage, approve button and all
		t.click("Gastminus");
		assertFalse(t.received("APPROVE_PLAYER").getBoolean("APPROVE"));
		assertTrue(await(() -> t.stage().getSprite("Gastplus") == null));
	}

	/** T3: Team, Colour and Ready reach the server and come back in the next LOBBY_INFO; Sound toggles. */
	@Test
	public void t3TeamColourReadyAndSound() throws Exception {
		// four slots for two teams: the lobby has team buttons
		t = TelvoTiaTestSupport.start("players", "4");
		assertTrue(listed("team1", "Player"));
		t.click("Team:2");
		assertEquals(1, t.action(-1).get("HEX_POSITION").getInt("X_POSITION"));
		assertTrue(listed("team2", "Player"));
		assertFalse(names("team1").contains("Player"));

		// the placeholder cells (32 px, 13 px apart) overlap: the user clicks the left part the next cell leaves free
		ani.Sprite cell = t.sprite("PlayerColor:3");
		TelvoTiaTestSupport.clickAt(t.stage(), cell, 4, cell.getHeight() / 2.0, "Color:3");
		assertEquals(3, t.action(-4).get("HEX_POSITION").getInt("X_POSITION"));
		assertTrue(await(() -> t.window().getTeamColors().get(1).colorCode == 3));
		// the outline marks the own colour cell
		assertTrue(await(() -> "PlayerColor:3".equals(t.stage().getSprite("outline").getGroupID())));

		boolean sound = GameWindow.soundEnabled;
		t.clickCommand("Sound");
		assertEquals(!sound, GameWindow.soundEnabled);
		t.clickCommand("Sound");
		assertEquals(sound, GameWindow.soundEnabled);

		t.click("Ready");
		assertNotNull(t.action(-3));
		assertTrue(await(() -> t.window().getOrCreateLocalPlayer().ready));
	}

	/** T4: the host adds a bot, approves a join request and removes a player; announce. */
	@Test
	public void t4HostControls() throws Exception {
		t = TelvoTiaTestSupport.start();
		assertTrue(listed("team2", "Rivale"));

		t.click("Bot:2");
		Protocol bot = t.received("META_INFO");
		assertEquals(29, bot.getByte("META_INFORMATION"));
		assertEquals("1", bot.getString("TEXT"));
		assertTrue(listed("team2", "Bot 1"));

		t.click("Gastplus");
		Protocol approve = t.received("APPROVE_PLAYER");
		assertEquals("Gast", approve.getString("USER"));
		assertTrue(approve.getBoolean("APPROVE"));
		assertTrue(listed("team1", "Gast"));
		assertNull(t.stage().getSprite("Gastminus"));

		t.click("RivaleREMOVE");
		assertEquals("Rivale", t.received("REMOVE_PLAYER").getString("USER"));
		assertTrue(await(() -> !names("team2").contains("Rivale") && t.stage().getSprite("RivaleREMOVE") == null));

		t.click("Announce");
		assertNotNull(t.action(-8));
	}

	/** T5: Start → the unit-selection timer (channel type 1 "-2;…") → a unit is added; Ready → the battle. */
	@Test
	public void t5UnitSelectionAddsAUnit() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.click("Start");
		assertNotNull(t.action(-5));
		assertTrue(await(() -> TelvoTiaTestSupport.listener(t.stage()) instanceof UnitSelectionScreen));

		t.click("UnitstripUnitShape:1");
		Protocol add = t.action(-2);
		assertEquals(1, add.get("HEX_POSITION").getInt("X_POSITION"));
		assertEquals(1, add.get("HEX_POSITION").getInt("Y_POSITION"));
		// the next LOBBY_INFO carries the unit: the local player's first slot shows it
		assertTrue(await(() -> {
			for (ani.Sprite s : t.sprites()) {
				if (s.getID() != null && s.getID().equals("Unit:Player:0:1")) {
					return true;
				}
			}
			return false;
		}));

		t.click("Ready");
		assertNotNull(t.action(-3));
		// all are ready: the unit selection gives way to the battle board, which reports itself built
		assertTrue(await(() -> !(TelvoTiaTestSupport.listener(t.stage()) instanceof UnitSelectionScreen)));
		assertNotNull(t.action(-12));
	}

	/**
	 * T6: a level-up posts the chooser (channel type 17 "3:2"); choosing sends ACTION -6 and the server
	 * makes the unit available, in the lobby and in the unit selection.
	 */
	@Test
	public void t6UnitChooserOnLobbyAndUnitSelection() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.sprite("Start");
		final String room = t.running.channel.getName();
		assertTrue(edt(() -> t.running.server.runCommand("smw2", "levelup", room, null, null)));
		assertEquals("UnitChosen:2", t.sprite("Unit:2").getClickFunction());
		t.click("Unit:2");
		assertEquals(2, t.action(-6).get("HEX_POSITION").getInt("X_POSITION"));
		// the boxes are taken off the stage; the AVAILABILITY_UPDATES answer reaches the unit types
		assertTrue(await(() -> t.stage().getSprite("Background2") == null && t.stage().getSprite("Unit:3") == null));
		assertTrue(await(() -> t.window().getUnitsById().get((byte) 2).getAvailability() == 1));

		t.click("Start");
		assertTrue(await(() -> TelvoTiaTestSupport.listener(t.stage()) instanceof UnitSelectionScreen));
		// unit 3 is not available yet: not in the unit strip
		assertNull(t.stage().getSprite("UnitstripUnitShape:3"));
		edt(() -> t.running.server.runCommand("smw2", "levelup", room, null, null));
		t.click("Unit:3");
		assertTrue(await(() -> t.all("ACTION").stream().anyMatch(p -> p.getInt("UNIT_ID") == -6 && p.get("HEX_POSITION").getInt("X_POSITION") == 3)));
		assertNotNull(t.sprite("UnitstripUnitShape:3"));
	}

	/** T10: GAME_STATISTIC (here after a forfeit) shows the table and, with levelUp, the level-up overlay; Switch Statistic slides it; Ready closes the window. */
	@Test
	public void t10StatisticsTableSwitchAndClose() throws Exception {
		t = TelvoTiaTestSupport.start("levelUp", "3:2");
		t.sprite("Start");
		// the ACTION -11 the host command "forfeit" sends (GameWindow.handle)
		t.sendAction(-11, 0, 0);
		StatisticRowSprite header = (StatisticRowSprite) t.sprite("StatisticHeader");
		assertEquals("L:Spieler", header.getTexts()[1]);
		assertEquals("L:Player", ((StatisticRowSprite) t.sprite("Statistic:0")).getTexts()[1]);
		assertEquals("L:Rivale", ((StatisticRowSprite) t.sprite("Statistic:1")).getTexts()[1]);
		// the local player's gain is in the XP column: the 200 XP still missing to level 3
		assertEquals("200", ((StatisticRowSprite) t.sprite("Statistic:0")).getTexts()[3]);
		t.sprite("Level Up Back");
		t.clickCommand("Close Overlay");
		assertTrue(await(() -> t.stage().getSprite("Level Up Back") == null));

		// Switch Statistic slides the page group between x = 0 and x = stage width, one way per click
		ani.Sprite page = t.sprite("StatisticBack");
		t.click("ArrowSprite");
		int first = edt(() -> page.lastAnimationStep().x);
		// the table page has its own arrow back
		ani.Sprite back = edt(() -> t.sprites().stream().filter(s -> "Switch Statistic".equals(s.getClickFunction()) && !"ArrowSprite".equals(s.getID())).findFirst().get());
		TelvoTiaTestSupport.click(t.stage(), back);
		int second = edt(() -> page.lastAnimationStep().x);
		assertEquals(t.stage().getDefaultWidth(), first + second);
		assertTrue(first == 0 || second == 0);

		t.click("Ready");
		assertTrue(await(() -> !t.window().getFrame().isDisplayable()));
		assertTrue(t.running.channel.isDisposed());
	}

	/** T11: the host commands reach the registered AppletCommandObserver; forfeit and exit only apply in a game room. */
	@Test
	public void t11HostCommands() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.sprite("Start");
		final String room = t.running.channel.getName();
		assertTrue(edt(() -> t.running.server.runCommand("smw2", "bots", room, null, null)));
		assertNotNull(t.action(-7));
		assertTrue(edt(() -> t.running.server.runCommand("smw2", "hello", room, null, null)));
		Protocol special = t.received("SPECIAL_COMMAND");
		assertEquals("Player", special.getString("USER"));
		assertEquals("hello", special.getString("COMMAND"));

		// the launcher's room ("telvotia") is no game room: forfeit and exit are not taken
		assertFalse(edt(() -> t.running.server.runCommand("forfeit", "", room, null, null)));
		assertFalse(edt(() -> t.running.server.runCommand("exit", "", room, null, null)));
		Thread.sleep(300);
		for (Protocol p : t.all("ACTION")) {
			assertTrue(p.getInt("UNIT_ID") != -11);
		}
	}

	/** T13: closing the window releases the connection, the channel and the host commands. */
	@Test
	public void t13CloseReleasesConnectionChannelAndCommands() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.sprite("Start");
		final GameWindow w = t.window();
		assertTrue(w.getGameClient().isConnected());
		edt(() -> {
			// the user closes the window (DISPOSE_ON_CLOSE → windowClosed)
			((java.awt.Window) w.getFrame()).dispatchEvent(new java.awt.event.WindowEvent((java.awt.Window) w.getFrame(), java.awt.event.WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertTrue(await(() -> !w.getFrame().isDisplayable()));
		assertFalse(w.getGameClient().isConnected());
		assertTrue(t.running.channel.isDisposed());
		assertFalse(edt(() -> t.running.server.runCommand("smw2", "bots", t.running.channel.getName(), null, null)));
		assertFalse(w.isRunning());
	}
}
