/*
 * Runs the reinforcement lesson on the unit selection screen in a fixed order. It makes sure five
 * units of id 0 and one of id 2 exist, fills the strip with exactly 2, 0, 0, waits for the
 * screen's selectedSide to become 1, fills reinforcements with 0, 0, 0, then unlocks Ready. Each
 * step allows only the needed click and then blocks, either polling a condition or sitting in a
 * long bubble wait. The listener is read through its UnitSelectionScreen type so that selectedSide
 * can be polled directly.
 */
package unnamed;

import ani.Stage;

public class ReinforcementTutorial extends TutorialThread {
	public ReinforcementTutorial(UnitSelectionScreen listener, Stage stage, GameWindow game) {
		super(listener, stage, game);
	}

	@Override
	public void run() {
		// The constructor accepts only a UnitSelectionScreen, so this cast of the inherited field
		// cannot fail.
		UnitSelectionScreen self = (UnitSelectionScreen) listener;
		try {
			resetRules(false);
			setRule("BUBBLECLICK", true, false);
			showCharacter("milly", "Millstein", (byte) -100, 100, 540, false);
			showBubbleAt(2000000000, "milly",
					"Jetzt geht es wieder an die Einheitenauswahl. Neu ist aber hier die Verstärkung. In manchen Schlachten kannst du mehr Einheiten auf das Feld führen.##Die Verstärkung, die du hier auswählst, rückt dann nach und nach auf die Karte und steht dir dann dort zur Verfügung. Fangen wir aber erstmal mit den Feldeinheiten an.",
					(byte) 1, false);
			// The loop exits only when getUnitDefinition(0).getAvailability() is at least 5 and
			// getUnitDefinition(2).getAvailability() at least 1.
			if (game.getUnitDefinition(0).getAvailability() < 5 || game.getUnitDefinition(2).getAvailability() < 1) {
				setRule("Baracke", true, false);
				showBubbleAt(2000000000, "milly",
						"Für diese Schlacht benötigst du mindestens fünf Landwehr Einheiten und mindestens einen Bogenschützen.#Falls du nicht genügend Gold hast, um die Einheiten zu kaufen, schau doch einmal in deiner Goldmine vorbei.##Klicke auf den \"Baracke\" Knopf, um in der Baracke neue Einheiten zu kaufen.",
						(byte) 1, false);
				// Every 500 ms the character is re-added if missing and the bubble is rebuilt with
				// delay -1, so the loop itself never blocks.
				while (game.getUnitDefinition(0).getAvailability() < 5 || game.getUnitDefinition(2).getAvailability() < 1) {
					sleep(500);
					if (!hasSprite("milly"))
						showCharacter("milly", "Millstein", (byte) -100, 100, 540, false);
					showBubbleFull(-1, "milly",
							"Für diese Schlacht benötigst du mindestens fünf Landwehr Einheiten und mindestens einen Bogenschützen.#Falls du nicht genügend Gold hast, um die Einheiten zu kaufen, schau doch einmal in deiner Goldmine vorbei.##Klicke auf den \"Baracke\" Knopf, um in der Baracke neue Einheiten zu kaufen.",
							(byte) 1, false, true);
				}
			}
			sleep(200);
			// Revoked even when the barracks step was skipped.
			setRule("Baracke", false, false);
			setRule("UnitstripUnit:2", true, true);
			showArrow("Bogi Arrow", "UnitBack:2", 0, 20);
			// Calling again just replaces the sprite of that name.
			showCharacter("milly", "Millstein", (byte) -100, 100, 540, false);
			showBubbleFull(-1, "milly", "Klicke auf die Bogenschützen, um sie hinzuzufügen.", (byte) 1, false, false);
			waitForUnitsInStrip(2);
			removeArrow("Bogi Arrow");
			showArrow("Landwehr Arrow", "UnitBack:0", 0, 20);
			setRule("UnitstripUnit:0", true, false);
			showBubbleFull(-1, "milly", "Und jetzt noch zweimal die Landwehr!##Klicke zweimal auf die Landwehr.",
					(byte) 1, false, false);
			// Order is ignored but counts are not: 0, 2, 0 passes, while 2, 0 or 2, 0, 0, 0 keeps
			// waiting.
			waitForUnitsInStrip(2, 0, 0);
			removeArrow("Landwehr Arrow");
			setRule("UnitstripUnit:0", false, false);
			showArrow("Reinforcement Arrow", "reinforcementbutton", 0, 20);
			// One-time as well; the key has spaces but no regex metacharacters, so it matches only
			// that exact click.
			setRule("switch reinforcement unit", true, true);
			showBubbleFull(-1, "milly",
					"Super. Jetzt sind die Feldeinheiten auch voll, jetzt geht es an die Verstärkung.##Klicke auf den \"Verstärkung\"-Knopf.",
					(byte) 1, false, false);
			// Polls a field of the screen every 200 ms; only that value or an interrupt ends the
			// loop.
			while (self.selectedSide != 1)
				sleep(200);
			removeArrow("Reinforcement Arrow");
			showArrow("Landwehr Arrow", "UnitBack:0", 0, 20);
			setRule("UnitstripUnit:0", true, false);
			showBubbleFull(-1, "milly",
					"Für die Verstärkung hast du immer genauso viel Platz wie für deine Feldeinheiten.##Klicke dreimal auf die Landwehr.",
					(byte) 1, false, false);
			// Checks reinforcementIds, not the strip: they must be exactly three 0s, apart from
			// ignored -99 entries.
			waitForUnitsInBattle(0, 0, 0);
			setRule("UnitstripUnit:0", false, false);
			removeArrow("Landwehr Arrow");
			// Holds on waitLock until resumeWaiting is called or the thread is interrupted.
			showBubbleFull(2000000000, "milly",
					"Sehr gut! Verstärkung ist besonders wichtig, wenn der Kampf etwas länger dauert. Falls dir nämlich Feldeinheiten verloren gehen, werden dadurch wieder Versorgungspunkte frei. Hast du genug frei, um eine Einheit aus der Verstärkung zu versorgen, dann marschiert sie auf das Feld.##Nach einigen Runden steht sie dir dann zur Verfügung. Sie erscheint normalerweise an deiner Festung, aber dazu später mehr. Ist die Versorgung allerdings aufgebraucht, kommen keine neuen Einheiten nach.",
					(byte) 1, false, false);
			showArrow("readyarrpw", "Ready", 0, 20);
			// One-time, so a single Ready click passes.
			setRule("Ready", true, true);
			showBubbleFull(-1, "milly", "So, aber jetzt haben wir genug vorbereitet. Los geht's!##Klicke auf den \"Bereit\"-Knopf.",
					(byte) 1, false, false);
		} catch (InterruptedException e) {
			clearArrows();
			resetRules(true);
			notifyUnitClicks();
			System.out.println("UnitSelectionTutorial3 INTERRUPTED");
		}
	}
}
