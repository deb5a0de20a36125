package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ModuleTestSupport.field;

import ani.Stage;

import org.junit.Test;

/**
 * T12: the tutorials start where the module starts them (map newTutorial3 in the lobby, timer option
 * tutorialUnitSelection in the unit selection, the statistic after it) and lead on a step when the
 * player acts; their rules refuse what the step does not allow.
 */
public class TelvoTiaTutorialTest extends ModuleTestCase<TelvoTiaTestSupport> {
	@Test
	public void teamSelectionTutorial() throws Exception {
		// a map for more than two players: the lobby has team buttons
		t = TelvoTiaTestSupport.start("map", "newTutorial3", "players", "4");
		GameWindow game = t.window();
		assertTrue(tutorialOf(phase(LobbyScreen.class)) instanceof TeamSelectionTutorial);
		t.sprite("milly:Bubble");
		assertTrue(TelvoTiaTestSupport.await(() -> arrowAt("teamArrow", "Team:2")));

		// not this step: Ready is refused with a "Nicht jetzt!" bubble at the button, nothing is sent
		t.click("Ready");
		t.sprite("Ready:Bubble");
		assertEquals(0, t.count(-3));

		// the step: team 2; then the arrow points back at team 1
		t.click("Team:2");
		assertNotNull(t.action(-1));
		assertTrue(TelvoTiaTestSupport.await(() -> game.getLocalPlayer().team == 1 && arrowAt("teamArrow", "Team:1")));
	}

	@Test
	public void unitSelectionTutorialThenPostGameTutorial() throws Exception {
		t = TelvoTiaTestSupport.start("timerOption", "tutorialUnitSelection");
		GameWindow game = t.window();
		phase(LobbyScreen.class);
		t.click("Ready");
		TutorialThread tutorial = tutorialOf(phase(UnitSelectionScreen.class));
		assertTrue(tutorial instanceof BarracksTutorial);
		t.sprite("ARROWgreenyArrow");

		// not this step: Ready is refused
		t.click("Ready");
		t.sprite("Ready:Bubble");
		assertEquals(1, t.count(-3));

		// the step: unit 0 from the strip into the field units; the arrow goes
		t.click("UnitstripUnitShape:0");
		assertNotNull(t.action(-2));
		assertTrue(TelvoTiaTestSupport.await(() -> tutorial.hasUnitsInStrip(0) && t.stage().getSprite("ARROWgreenyArrow") == null));

		// the game ends (the host command "forfeit"): the statistic starts the post-game tutorial
		TelvoTiaTestSupport.edt(() -> t.running.server.runCommand("forfeit", "", "smileywarsgame", null, null));
		assertTrue(TelvoTiaTestSupport.await(() -> GameWindow.getTutorialThread(game) instanceof PostGameTutorial));
		TutorialThread postGame = GameWindow.getTutorialThread(game);
		// after its 5 s pause Millstein talks; a click opens the bubble, the next leads on to the
		// level-up overlay with an arrow at its Close button
		Stage stage = t.stage();
		long end = System.currentTimeMillis() + 2 * TelvoTiaTestSupport.TIMEOUT;
		while (stage.getSprite("ARROWbuttonArrow") == null && System.currentTimeMillis() < end) {
			if (stage.getSprite("milly:Bubble") != null) {
				t.click("milly:Bubble");
			}
			Thread.sleep(300);
		}
		assertNotNull(stage.getSprite("ARROWbuttonArrow"));
		t.clickCommand("Close Overlay");
		assertTrue(TelvoTiaTestSupport.await(() -> (Boolean) field(postGame, "overlayClosed")));
	}

	/** The screen the game window shows, once it is of the class. */
	private <T> T phase(final Class<T> type) throws Exception {
		return TelvoTiaTestSupport.awaitValue(() -> {
			Object phase = field(t.window(), "currentPhase");
			return type.isInstance(phase) ? type.cast(phase) : null;
		}, type.getSimpleName());
	}

	/** The tutorial the screen started. */
	private TutorialThread tutorialOf(final Object screen) throws Exception {
		return TelvoTiaTestSupport.awaitValue(() -> (TutorialThread) field(screen, "tutorial"), "tutorial");
	}

	/** The tutorial's arrow is shown at the sprite (its group). */
	private boolean arrowAt(String arrow, String group) throws Exception {
		return t.stage().getSprite("ARROW" + arrow) != null && group.equals(t.stage().getSprite("ARROW" + arrow).getGroupID());
	}
}
