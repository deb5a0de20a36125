package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ani.Sprite;
import ani.Stage;

import base.CommonTextField;
import base.module.Protocol;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * One test a job of EvnoTix (E1-E10, E12 of JOBS.md; E11 in EvnoTixTutorialTest): the module started as
 * the launcher joins it, against the EvnoTix stand-in server, driven through the stage's action listener.
 * E10 runs against the stand-in's missions (mission 0 can be started, mission 1 is finished and holds
 * 50 gold and 2 rubies).
 */
public class EvnoTixJobsTest extends ModuleTestCase<EvnoTixTestSupport> {
	/** E1: the knock carries the request, and the screen it asks for opens with the server's data. */
	@Test
	public void startKnocksWithTheRequestAndOpensItsScreen() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MARKET);
		Protocol knock = t.received("KNOCK_ON_SERVER");
		assertNotNull(knock);
		assertEquals(5, knock.getByte("REQUEST"));
		assertEquals("Player", knock.getString("USER"));
		t.screen(MarketScreen.class);
		assertTrue(t.showsText("Wissensheft"));
		assertTrue(t.showsText("20 Rubine"));
	}

	/** E2: collecting a mine's gold twice pays for a second mine (400 gold); under a gold bonus, its icon's info goes to the chat. */
	@Test
	public void goldMineHarvestsAndBuysAMine() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.GOLD_MINE, "goldBonus", "2");
		t.screen(GoldMineScreen.class);
		long gold = t.server.getGold();
		t.click("Mine:0");
		assertEquals(0L, t.received("HARVEST_MINE").getLong("MINE_ID"));
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getGold() == gold + 150));
		t.click("Mine:0");
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getGold() == gold + 300));
		t.click("UPGRADE_MINE:-1");
		assertEquals(-1L, t.received("UPGRADE_MINE").getLong("MINE_ID"));
		t.sprite("MineLevelText:1");
		t.click("BuffInfo");
		assertTrue(t.chatLine("/smw showgoldbonus"));
	}

	/** E3: build the barracks, unlock the Schwertkämpfer, buy a Landwehr, see its info on hover, sell it again after the confirmation. */
	@Test
	public void barracksBuildBuyAndSell() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.BARRACKS, "gold", "1000");
		t.click("UpgradeBarracks");
		assertEquals(0, t.received("BARRACKS_ACTION").getByte("ACTION_TYPE"));
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getBarracksLevel() == 1));
		t.sprite("Unlock Unit:1");
		t.click("BuyUnit:1");
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getOwned(1) == 0));
		t.sprite("Buy Unit:1");
		t.click("BuyUnit:0");
		Protocol buy = t.received("BARRACKS_ACTION", 3);
		assertEquals(1, buy.getByte("ACTION_TYPE"));
		assertEquals(0, buy.getInt("DATA1"));
		assertTrue(t.showsText("×1"));
		t.hover("HoverInfo:0");
		t.sprite("Info Unit Description:Landwehr");
		t.click("SellUnit:0");
		t.click("SellUnitConfirm:0");
		Protocol sell = t.received("BARRACKS_ACTION", 4);
		assertEquals(2, sell.getByte("ACTION_TYPE"));
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getOwned(0) == 0));
	}

	/** E4: refresh the list, select the first challenge and join it (one energy point). */
	@Test
	public void challengesRefreshSelectAndJoin() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.CHALLENGES);
		GameListScreen screen = t.screen(GameListScreen.class);
		Sprite joinButton = t.sprite("Join");
		t.click("Refresh");
		assertEquals(0, t.received("CHALLENGE_ACTION").getByte("ACTION_TYPE"));
		t.replaced("Join", joinButton);
		int energy = t.server.getEnergy();
		t.click("GameEntryBack:0");
		t.click("Join");
		Protocol join = t.received("CHALLENGE_ACTION", 2);
		assertEquals(1, join.getByte("ACTION_TYPE"));
		assertEquals(((UnitType) ((List<?>) EvnoTixTestSupport.field(screen, "entries")).get(0)).name, join.getString("TEXT_DATA"));
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getEnergy() == energy - 1));
	}

	/** E5: the create window sends the challenge, and the list the server sends back holds it. */
	@Test
	public void createChallengeIsListed() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.CHALLENGES);
		t.screen(GameListScreen.class);
		// once the list's rows have moved in, they end above the button: its upper part takes the click too
		final ani.Sprite last = t.sprite("GameEntryBack:41");
		assertTrue(EvnoTixTestSupport.await(() -> !last.isAnimationRunning()));
		ani.Sprite button = t.sprite("Create");
		EvnoTixTestSupport.clickAt(t.stage(), button, button.getWidth() / 2.0, button.getHeight() / 4.0, "Create");
		final CreateChallengeWindow w = EvnoTixTestSupport.visibleWindow(CreateChallengeWindow.class);
		EvnoTixTestSupport.edt(() -> {
			((CommonTextField) EvnoTixTestSupport.field(w, "nameField")).setText("Testschlacht");
			return null;
		});
		EvnoTixTestSupport.clickCommand((Stage) EvnoTixTestSupport.field(w, "stage"), "Spiel erstellen");
		Protocol create = t.received("CREATE_CHALLENGE_ACTION");
		assertEquals("Testschlacht", create.getString("GAME_NAME"));
		assertNotNull(create.getString("MAP_NAME"));
		assertTrue(t.showsText("Testschlacht"));
		assertFalse(EvnoTixTestSupport.edt(() -> w.isVisible()));
	}

	/** E6: a small energy potion is bought for its rubies. */
	@Test
	public void marketBuysAnItem() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MARKET);
		t.click("ITEM:1");
		assertEquals(1, t.received("MARKET_ACTION").getInt("DATA1"));
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getRubies() == 15 && t.server.getEnergy() == 10));
		assertTrue(t.showsText("15 Rubine"));
	}

	/** E7: claiming a reached achievement pays its gold and removes the claim button. */
	@Test
	public void achievementRewardIsClaimed() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.ACHIEVEMENTS);
		long gold = t.server.getGold();
		t.click("ClaimReward:Stark");
		Protocol claim = t.received("ACHIEVEMENT_ACTION");
		assertEquals(1, claim.getByte("ACTION_TYPE"));
		assertEquals("5", claim.getString("TEXT_DATA"));
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getGold() == gold + 50));
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("ClaimReward:Stark") == null));
	}

	/** E8: the statistics show the registration date and, under UTC, the played time (754 minutes); skipping the tutorial sends its chat command after the confirmation; the credits open in their own window. */
	@Test
	public void settingsSkipTutorialAndCredits() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			t = EvnoTixTestSupport.start(EvnoTixTestSupport.SETTINGS);
			assertTrue(t.showsText("15.03.2026"));
			assertTrue(t.showsText("12h 34m"));
		} finally {
			TimeZone.setDefault(zone);
		}
		t.click("SkipTutorial");
		t.click("ConfirmSkipTutorial");
		assertTrue(t.chatLine("/smw idclev"));
		t.click("ShowCredits");
		assertTrue(EvnoTixTestSupport.frameShows("TelvoTia Credits"));
	}

	/** E9: "Weiter" ends the intro with MISSION_ACTION type 1 and closes the window and the connection. */
	@Test
	public void introContinueSendsMissionActionAndCloses() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.INTRO);
		t.screen(IntroHandler.class);
		// the button fades in once the texts have run, after 15 s; a click at its place before does nothing
		ani.Sprite weiter = EvnoTixTestSupport.awaitValue(() -> EvnoTixTestSupport.sprites(t.stage()).stream().filter(s -> "Weiter".equals(s.getClickFunction())).findFirst().orElse(null), "Weiter");
		Thread.sleep(3000);
		java.awt.Point at = EvnoTixTestSupport.place(t.stage(), weiter, weiter.getWidth() / 2.0, weiter.getHeight() / 2.0);
		EvnoTixTestSupport.mouse(t.stage(), java.awt.event.MouseEvent.MOUSE_PRESSED, at);
		EvnoTixTestSupport.mouse(t.stage(), java.awt.event.MouseEvent.MOUSE_RELEASED, at);
		Thread.sleep(12000);
		assertTrue(t.all("MISSION_ACTION").isEmpty());
		t.click("Weiter");
		Protocol p = t.received("MISSION_ACTION");
		assertEquals(1, p.getByte("ACTION_TYPE"));
		assertEquals(-9, p.getInt("DATA1"));
		assertTrue(EvnoTixTestSupport.await(() -> !t.window().getClient().isConnected()));
	}

	/** E10: missions are listed; one is started (MISSION_ACTION type 1), a finished one's reward is claimed (type 3). */
	@Test
	public void missionsAreListedStartedAndClaimed() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MISSIONS);
		t.screen(MissionsScreen.class);
		t.sprite("GameEntryBack:1");
		assertTrue(t.showsText("Alles Gold glänzt"));
		assertTrue(t.showsText("Willkommen"));
		// the finished mission carries the check mark
		assertTrue(t.showsText("\u2714"));

		// start mission 0; the server's new list no longer offers it, so its button goes
		t.click("Mission Click:0");
		t.click("Confirm Click");
		Protocol start = t.received("MISSION_ACTION");
		assertEquals(1, start.getByte("ACTION_TYPE"));
		assertEquals(0, start.getInt("DATA1"));
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("Confirm Click") == null));

		// claim mission 1's reward: the player's gold rises by 50, the button goes
		long gold = t.window().getProfile().gold;
		t.click("Mission Click:1");
		t.click("Confirm Click");
		Protocol claim = t.received("MISSION_ACTION", 2);
		assertEquals(3, claim.getByte("ACTION_TYPE"));
		assertEquals(1, claim.getInt("DATA1"));
		assertTrue(EvnoTixTestSupport.await(() -> t.window().getProfile().gold == gold + 50));
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("Confirm Click") == null));
	}

	/** E12: a server popup shows and closes; a disconnect message shows and blocks the screen; closing the window ends the connection. */
	@Test
	public void popupDisconnectAndWindowClose() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.ACHIEVEMENTS);
		t.screen(AchievementScreen.class);
		t.sprite("Toplist");
		t.server.sendPopup("Willkommen zurück!", 1);
		assertTrue(t.showsText("Willkommen zurück!"));
		t.click("Close Popup");
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("PopUp") == null));
		t.server.sendDisconnect("Du wurdest getrennt.");
		assertTrue(t.showsText("Du wurdest getrennt."));
		t.click("Toplist");
		Thread.sleep(300);
		assertTrue(t.server.getChatLines().isEmpty());
		EvnoTixTestSupport.disposeWindows();
		assertTrue(EvnoTixTestSupport.await(() -> !t.window().getClient().isConnected()));
	}
}
