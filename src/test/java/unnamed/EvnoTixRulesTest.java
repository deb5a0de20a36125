package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ani.Sprite;
import ani.Stage;

import base.CommonTextField;
import base.module.Protocol;

import java.util.List;

import org.junit.Test;

/**
 * The rules and error paths the EvnoTix screens check (market, barracks, challenges, create window,
 * hall of fame, settings), through the module as the launcher joins it.
 */
public class EvnoTixRulesTest extends ModuleTestCase<EvnoTixTestSupport> {
	/** An item dearer than the player's rubies, or energy while it is full, only opens a dialog; nothing is sent. */
	@Test
	public void marketRefusesWithoutRubiesAndWithFullEnergy() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MARKET);
		t.click("ITEM:5");
		assertTrue(t.showsText("kostet mehr Rubine als du besitzt"));
		t.click("ClosePopup");
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("PopUp") == null));
		t.click("ITEM:1");
		assertTrue(t.showsText("15 Rubine"));
		t.click("ITEM:1");
		assertTrue(t.showsText("Du hast bereits Maximale Energie."));
		Thread.sleep(300);
		assertEquals(1, t.all("MARKET_ACTION").size());
		assertEquals(15, t.server.getRubies());
	}

	/** A potion that would mostly be wasted asks first; "Trotzdem Kaufen" buys it. */
	@Test
	public void marketWarnsOfWastedEnergyAndBuysWhenForced() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MARKET);
		t.click("ITEM:2");
		assertTrue(t.showsText("verschwendet"));
		assertEquals(0, t.all("MARKET_ACTION").size());
		t.click("FORCEBUY:2");
		assertEquals(2, t.received("MARKET_ACTION").getInt("DATA1"));
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getRubies() == 11));
	}

	/** A category tab lists only its items. */
	@Test
	public void marketCategoryListsItsItems() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MARKET);
		t.sprite("BuyButton:1");
		t.click("CATEGORY:2");
		t.sprite("BuyButton:3");
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("BuyButton:1") == null));
	}

	/** Ruby units are not offered to an unpaid player; a premium player buys one for 15 rubies. */
	@Test
	public void barracksRubyUnitsOnlyForPremium() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.BARRACKS, "gold", "1000");
		t.click("UpgradeBarracks");
		t.sprite("Buy Unit:0");
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("UnitName:Drachenreiter") == null));
		// premium is turned on here alone: the stand-in server offers no way to it
		java.lang.reflect.Field premium = t.server.getClass().getDeclaredField("premium");
		premium.setAccessible(true);
		synchronized (t.server) {
			premium.setBoolean(t.server, true);
		}
		// the player data is only stored; the next barracks overview (after a purchase) draws with it
		t.click("BuyUnit:0");
		t.sprite("Buy Unit:6");
		assertTrue(t.showsText("Rubine:"));
		long rubies = t.server.getRubies();
		t.click("BuyUnit:6");
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getOwned(6) == 1 && t.server.getRubies() == rubies - 15));
	}

	/** Selling asks first; "Abbrechen" sends nothing. */
	@Test
	public void barracksSellAborted() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.BARRACKS, "gold", "1000");
		t.click("UpgradeBarracks");
		t.click("BuyUnit:0");
		assertTrue(EvnoTixTestSupport.await(() -> t.server.getOwned(0) == 1));
		t.click("SellUnit:0");
		assertTrue(t.showsText("wirklich für 2 Gold verkaufen?"));
		t.click("SellUnitAbort");
		assertTrue(EvnoTixTestSupport.await(() -> t.stage().getSprite("PopUp") == null));
		Thread.sleep(300);
		assertEquals(2, t.all("BARRACKS_ACTION").size());
	}

	/** Join with nothing or an empty row selected is quick play; a challenge out of the player's level range sends nothing. */
	@Test
	public void challengesQuickPlayAndLevelRange() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.CHALLENGES);
		GameListScreen screen = t.screen(GameListScreen.class);
		Sprite join = t.sprite("Join");
		t.click("Join");
		assertEquals(3, t.received("CHALLENGE_ACTION").getByte("ACTION_TYPE"));
		t.replaced("Join", join);
		@SuppressWarnings("unchecked")
		List<UnitType> entries = (List<UnitType>) EvnoTixTestSupport.field(screen, "entries");
		int veterans = -1;
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).name.equals("Veteranen")) {
				veterans = i;
			}
		}
		t.click("GameEntryBack:" + veterans);
		t.click("Join");
		Thread.sleep(300);
		assertEquals(1, t.all("CHALLENGE_ACTION").size());
		// an empty row below the challenges selects none: Join is quick play again
		t.click("GameEntryBack:" + entries.size());
		t.click("Join");
		assertTrue(EvnoTixTestSupport.await(() -> t.all("CHALLENGE_ACTION").size() == 2));
		assertEquals(3, t.all("CHALLENGE_ACTION").get(1).getByte("ACTION_TYPE"));
	}

	/** The reconnect prompt (popup 0) sends CHALLENGE_ACTION type 5. */
	@Test
	public void challengesReconnectPrompt() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.CHALLENGES);
		t.screen(GameListScreen.class);
		t.sprite("Join");
		t.server.sendPopup("Du bist noch in einem Spiel.", 0);
		t.click("Reconnect");
		assertEquals(5, t.received("CHALLENGE_ACTION").getByte("ACTION_TYPE"));
	}

	/** The create window refuses an empty name and one longer than 25 characters. */
	@Test
	public void createChallengeChecksTheName() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.CHALLENGES);
		t.screen(GameListScreen.class);
		t.click("Create");
		final CreateChallengeWindow w = EvnoTixTestSupport.visibleWindow(CreateChallengeWindow.class);
		final Stage stage = (Stage) EvnoTixTestSupport.field(w, "stage");
		final CommonTextField name = (CommonTextField) EvnoTixTestSupport.field(w, "nameField");
		EvnoTixTestSupport.edt(() -> {
			name.setText("   ");
			return null;
		});
		EvnoTixTestSupport.clickCommand(stage, "Spiel erstellen");
		assertTrue(EvnoTixTestSupport.showsText(stage, "Der Spielname darf nicht leer sein."));
		EvnoTixTestSupport.clickCommand(stage, "ClosePopup");
		EvnoTixTestSupport.edt(() -> {
			name.setText("Eine viel zu lange Schlacht!");
			return null;
		});
		EvnoTixTestSupport.clickCommand(stage, "Spiel erstellen");
		assertTrue(EvnoTixTestSupport.showsText(stage, "nicht länger als 25 Zeichen"));
		Thread.sleep(300);
		assertEquals(0, t.all("CREATE_CHALLENGE_ACTION").size());
	}

	/** The player named at start (WHO) is visited, then a typed name (VisitOther). */
	@Test
	public void hallOfFameVisits() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.ACHIEVEMENTS, "WHO", "Anna");
		Protocol visit = t.received("ACHIEVEMENT_ACTION");
		assertEquals(0, visit.getByte("ACTION_TYPE"));
		assertEquals("Anna", visit.getString("TEXT_DATA"));
		assertTrue(t.showsText("Ruhmeshalle von Anna"));
		final CommonTextField name = (CommonTextField) EvnoTixTestSupport.field(t.screen(AchievementScreen.class), "nameField");
		EvnoTixTestSupport.edt(() -> {
			name.setText("Niemand");
			return null;
		});
		t.click("VisitOther");
		assertEquals("Niemand", t.received("ACHIEVEMENT_ACTION", 2).getString("TEXT_DATA"));
	}

	/** A category tab lists only its achievements; the top list goes to the chat; a click on a friend visits him. */
	@Test
	public void hallOfFameCategoryToplistAndFriend() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.ACHIEVEMENTS);
		assertTrue(t.showsText("Kriegsgott"));
		t.click("CATEGORY:2");
		assertTrue(EvnoTixTestSupport.await(() -> !t.showsTextNow("Kriegsgott") && t.showsTextNow("Baumeister")));
		t.click("Toplist");
		assertTrue(t.chatLine("/showtoplist telvotia:Player"));
		t.release("FriendClickShape:Bernd");
		assertEquals("Bernd", t.received("ACHIEVEMENT_ACTION").getString("TEXT_DATA"));
		assertTrue(t.showsText("Ruhmeshalle von Bernd"));
	}

	/** Resetting the account asks first; "Nein" sends nothing, "Ja" sends the reset command. */
	@Test
	public void settingsResetAccountAsksFirst() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.SETTINGS);
		t.click("ResetAccount");
		t.click("ClosePopup");
		t.click("ResetAccount");
		t.click("ConfirmReset");
		assertTrue(t.chatLine("/smw resetme:Player"));
		assertEquals(1, t.server.getChatLines().size());
	}
}
