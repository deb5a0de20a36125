package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.module.Protocol;

import org.junit.After;
import org.junit.Test;

/**
 * E10 of JOBS.md: the missions screen as the first screen, against the EvnoTix stand-in server and its
 * data (mission 0 can be started, mission 1 is finished and holds 50 gold and 2 rubies).
 */
public class EvnoTixMissionsTest {
	/** The "request" value of the missions screen. */
	private static final String MISSIONS = "2";

	private EvnoTixTestSupport t;

	@After
	public void stop() throws Exception {
		if (t != null) {
			t.stop();
		}
	}

	/** Missions are listed; one is started (MISSION_ACTION type 1), a finished one's reward is claimed (type 3). */
	@Test
	public void missionsAreListedStartedAndClaimed() throws Exception {
		t = EvnoTixTestSupport.start(MISSIONS);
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
}
