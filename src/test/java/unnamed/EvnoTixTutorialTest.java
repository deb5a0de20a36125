package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.module.Protocol;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * E11 of JOBS.md: a tutorial starts from START_TUTORIAL on the screen that shows, refuses a command its
 * step does not allow and leads on when the player does what it asks; after it the window can be closed.
 */
public class EvnoTixTutorialTest extends ModuleTestCase<EvnoTixTestSupport> {
	/** GoldMineTutorial1: upgrading the mine is refused (nothing sent); collecting its gold leads to the next step. */
	@Test
	public void goldMineTutorialRefusesAnUpgradeAndGoesOnAfterAHarvest() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.GOLD_MINE);
		GoldMineScreen screen = t.screen(GoldMineScreen.class);
		t.server.startTutorial("GoldMineTutorial1");
		assertTrue(EvnoTixTestSupport.await(() -> screen.isTutorialRunning()));
		t.sprite("milly:Bubble");
		t.sprite("ARROWgoldMineArrow");

		t.click("UPGRADE_MINE:0");
		t.click("Mine:0");
		assertEquals(0L, t.received("HARVEST_MINE").getLong("MINE_ID"));
		// the server got the harvest, and before it no upgrade
		assertTrue(t.all("UPGRADE_MINE").isEmpty());
		assertTrue(t.showsText("Hälfte des Vorkommens"));
	}

	/** Tutorial1 on the missions screen: the arrow leads to mission 0, then to its button, which starts it. */
	@Test
	public void missionsTutorialLeadsToTheStartOfTheFirstMission() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MISSIONS);
		MissionsScreen screen = t.screen(MissionsScreen.class);
		t.server.startTutorial("Tutorial1");
		assertTrue(EvnoTixTestSupport.await(() -> screen.isTutorialRunning()));
		t.sprite("ARROWmissionsArrow");

		t.click("Mission Click:0");
		t.sprite("ARROWbuttonArrow");
		t.click("Confirm Click");
		Protocol finished = t.received("MISSION_ACTION");
		assertEquals(2, finished.getByte("ACTION_TYPE"));
		assertEquals(0, finished.getInt("DATA1"));
		Protocol start = t.received("MISSION_ACTION", 2);
		assertEquals(1, start.getByte("ACTION_TYPE"));
		assertEquals(0, start.getInt("DATA1"));
		// its last step: the tutorial ends
		assertTrue(EvnoTixTestSupport.await(() -> !screen.isTutorialRunning()));
	}

	/** Tutorial4: the finished first mission is handed in (mission 4 done); after its last bubble the user can close the window, which ends it. */
	@Test
	public void tutorial4HandsInTheFirstMissionAndLetsTheWindowClose() throws Exception {
		t = EvnoTixTestSupport.start(EvnoTixTestSupport.MISSIONS, "finished", "0");
		MissionsScreen screen = t.screen(MissionsScreen.class);
		t.server.startTutorial("Tutorial4");
		t.sprite("ARROWmissionsArrow");
		t.click("Mission Click:0");
		t.sprite("ARROWbuttonArrow");
		t.click("Confirm Click");
		assertEquals(4, t.received(p -> p.getTypeName().equals("MISSION_ACTION") && p.getByte("ACTION_TYPE") == 2, 1).getInt("DATA1"));
		Window window = SwingUtilities.getWindowAncestor(t.stage());
		// the user's close request, again until the window goes
		assertTrue(EvnoTixTestSupport.await(() -> {
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return !window.isDisplayable();
		}));
		assertTrue(EvnoTixTestSupport.await(() -> !screen.isTutorialRunning()));
	}
}
