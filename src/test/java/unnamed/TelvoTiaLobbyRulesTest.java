package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ModuleTestSupport.await;
import static unnamed.ModuleTestSupport.edt;

import base.module.Protocol;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Rules the TelvoTia lobby-side jobs rest on, run through the module as the launcher joins it: the
 * messages come from the stand-in server (host.TelvoTiaServer).
 */
public class TelvoTiaLobbyRulesTest extends ModuleTestCase<TelvoTiaTestSupport> {
	/** INIT_CLIENT with TEAM_NUMBER -1: only "Game Full!" is shown, no board is built. */
	@Test
	public void initClientWithoutTeamShowsGameFull() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.sprite("Start");
		Protocol init = Protocol.getTranscoder("").newProtocol("INIT_CLIENT");
		init.setByte("PLAYER_ID", 0);
		init.setByte("TEAM_NUMBER", -1);
		t.server.send(init);
		assertTrue(t.showsText("Game Full!"));
		assertTrue(TelvoTiaTestSupport.listener(t.stage()) instanceof LobbyScreen);
	}

	/** The host's restartLoading opens a new connection, and the client knocks on it again. */
	@Test
	public void restartLoadingKnocksAgain() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.sprite("Start");
		((ClientModule) t.running.module).restartLoading(null, 0);
		assertTrue(await(() -> t.all("KNOCK_ON_SERVER").size() == 2));
	}

	/** A LOBBY_INFO with no team colours and no players: the lists keep their players (only team -1 removes one) and no colour is taken. */
	@Test
	public void emptyLobbyInfoKeepsPlayersAndFreesColours() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.sprite("PlayerColor:1:BLANKED1");
		t.server.send(Protocol.getTranscoder("").newProtocol("LOBBY_INFO"));
		assertTrue(await(() -> t.stage().getSprite("PlayerColor:1:BLANKED1") == null));
		assertTrue(t.window().getTeamColors().isEmpty());
		assertEquals(2, t.window().getPlayers().size());
		assertEquals(1, ((PlayerListSprite) t.sprite("team2")).getEntries().size());
	}

	/** The statistic rows in the order GameWindow keeps them, by name. */
	private List<String> rowNames() throws Exception {
		return edt(() -> {
			List<String> names = new ArrayList<String>();
			for (Object row : (List<?>) TelvoTiaTestSupport.field(t.window(), "statisticRows")) {
				names.add(((StatisticRowSprite) row).getTexts()[1].substring(2));
			}
			return names;
		});
	}

	/**
	 * Statistic sorting: the table starts by team; level sorts ascending with numbers as numbers and
	 * "Bot" after them; XP sorts descending; the same column again reverses the order.
	 */
	@Test
	public void statisticsSorting() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.click("Bot:2");
		assertTrue(await(() -> t.window().getPlayers().size() == 3));
		t.sendAction(-11, 0, 0);
		final StatisticRowSprite header = (StatisticRowSprite) t.sprite("StatisticHeader");
		assertTrue(await(() -> rowNames().size() == 3));
		assertEquals("Player", rowNames().get(0));

		// the table is on the second page
		t.click("ArrowSprite");
		sortBy(header, "SortLevel");
		assertEquals("[Rivale, Player, Bot 1]", rowNames().toString());
		assertEquals(0, header.getSortColumn());
		assertTrue(header.isSortAscending());
		sortBy(header, "SortLevel");
		assertEquals("[Bot 1, Player, Rivale]", rowNames().toString());
		assertFalse(header.isSortAscending());

		sortBy(header, "SortXP");
		assertEquals("[Player, Rivale, Bot 1]", rowNames().toString());
	}

	/** A click on the header's column with the command, at its place on the stage. */
	private void sortBy(final StatisticRowSprite header, String command) throws Exception {
		final Rectangle[] columns = (Rectangle[]) TelvoTiaTestSupport.awaitValue(() -> TelvoTiaTestSupport.field(header, "bounds"), "header columns");
		Rectangle column = columns[java.util.Arrays.asList(header.getActions()).indexOf(command)];
		TelvoTiaTestSupport.clickAt(t.stage(), header, column.getCenterX(), column.getCenterY(), command);
	}

	/** Channel type 10 closes the window; "dontleave" keeps the channel. */
	@Test
	public void closeMessageDontLeaveKeepsTheChannel() throws Exception {
		t = TelvoTiaTestSupport.start();
		t.sprite("Start");
		t.running.channel.post((byte) 10, "dontleave");
		assertTrue(await(() -> !t.window().getFrame().isDisplayable()));
		assertTrue(await(() -> !t.window().getGameClient().isConnected()));
		assertFalse(t.running.channel.isDisposed());
		assertTrue(await(() -> !t.stage().isEnabled()));
	}

	/** The unit selection's Baracke and SmileyBox buttons send their chat commands. */
	@Test
	public void barracksButtonSendsTheServerCommand() throws Exception {
		t = TelvoTiaTestSupport.start();
		final List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<String>();
		t.running.channel.setOutgoing(lines::add);
		t.click("Start");
		assertTrue(await(() -> TelvoTiaTestSupport.listener(t.stage()) instanceof UnitSelectionScreen));
		t.clickCommand("Baracke");
		assertTrue(await(() -> lines.contains("/smw showbarracks")));
		// the host has the SmileyBox module: its button opens the box
		t.click("showSBox");
		assertTrue(await(() -> lines.contains("/sb-open")));
	}
}
