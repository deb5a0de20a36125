/*
 * Runs a scripted lesson on the unit selection screen. It first holds until unit definition 0 has
 * availability 3 or more, then guides the player to add that unit to the strip once and then twice
 * more, and finally unlocks Ready. Each step narrows the allowed clicks with setRule, then blocks
 * on a polled condition or a long bubble wait.
 */
package unnamed;

import ani.Stage;

public class BarracksTutorial extends TutorialThread {
	public BarracksTutorial(UnitSelectionScreen listener, Stage stage, GameWindow game) {
		super(listener, stage, game);
	}

	@Override
	public void run() {
		try {
			// Starts from deny-all: any click that no later rule matches is refused.
			resetRules(false);
			ButtonSprite barrack = (ButtonSprite) game.getStage().getSprite("Barracks");
			if (barrack != null)
				barrack.setInactive(true);
			setRule("BUBBLECLICK", true, false);
			showCharacter("milly", "Millstein", (byte) -100, 100, 540, false);
			if (game.getUnitDefinition(0).getAvailability() < 3) {
				setRule("Baracke", true, false);
				// Delay 2000000000 keeps showBubbleFull waiting on waitLock until resumeWaiting is
				// called or the thread is interrupted.
				showBubbleAt(2000000000, "milly",
						"Für diese Schlacht benötigst du mindestens drei Landwehr Einheiten.#Falls du nicht genügend Gold hast, um die Einheiten zu kaufen, schau doch einmal in deiner Goldmine vorbei.##Klicke auf den \"Baracke\" Knopf, um in der Baracke neue Einheiten zu kaufen.",
						(byte) 1, false);
				// Polls every 500 ms and re-adds the character if it was removed, because
				// showBubbleFull draws nothing without that sprite; delay -1 keeps the rebuilt
				// bubble from blocking.
				while (game.getUnitDefinition(0).getAvailability() < 3) {
					sleep(500);
					if (!hasSprite("milly"))
						showCharacter("milly", "Millstein", (byte) -100, 100, 540, false);
					showBubbleFull(-1, "milly",
							"Für diese Schlacht benötigst du mindestens drei Landwehr Einheiten.#Falls du nicht genügend Gold hast, um die Einheiten zu kaufen, schau doch einmal in deiner Goldmine vorbei.##Klicke auf den \"Baracke\" Knopf, um in der Baracke neue Einheiten zu kaufen.",
							(byte) 1, false, true);
				}
			}
			sleep(200);
			// Revokes the barracks rule once getUnitDefinition(0).getAvailability() is at least 3.
			setRule("Baracke", false, false);
			showArrow("greenyArrow", "UnitBack:0");
			// One-time rule: the first matching click consumes it, so only one unit can be added
			// here.
			setRule("UnitstripUnit:0", true, true);
			showBubbleAt(-1, "milly",
					"Das ist der Einheitenauswahlbildschirm. Hier wählst du vor jeder Schlacht die Einheiten aus, die du auf das Feld führen möchtest. Oben findest du alle deine Einheiten aus der Baracke. In der Mitte sind die Einheiten, die du mit in die Schlacht nimmst: die Feldeinheiten.##Klicke auf die Landwehr oben, um sie zu den Feldeinheiten hinzuzufügen.",
					(byte) 1, false);
			// Returns only when the strip holds exactly one id 0 and nothing else.
			waitForUnitsInStrip(0);
			clearArrows();
			showBubbleAt(2000000000, "milly",
					"Wie du siehst, ist die Landwehr jetzt Teil der Feldeinheiten. Die Menge der Einheiten ist allerdings begrenzt. Zum einen über die verfügbaren Plätze - in diesem Fall drei. Die Menge der Plätze ist von der Größe der Schlacht abhängig und kannst du daran erkennen, dass die Flächen nicht ausgegraut sind.",
					(byte) 1, false);
			showBubbleAt(2000000000, "milly",
					"Die zweite Begrenzung sind die Versorgungskosten. Jede Einheit hat eine bestimmte Menge an Versorgungskosten. Landwehr zum Beispiel 100. Du kannst für diese Schlacht Einheiten im Wert von bis zu 400 Versorgung mitbringen. Davon sind jetzt noch 300 übrig. Das kannst du an dem Balken über den Feldeinheiten erkennen.",
					(byte) 1, false);
			showBubbleAt(-1, "milly",
					"Damit wir auch wirklich gerüstet sind, brauchen wir aber ein paar mehr Einheiten. Du weisst ja jetzt, wie es geht.##Ach, eins noch: Normalerweise hast du nur begrenzt Zeit, um deine Armee auszuwählen. Das wird im Balken ganz unten angezeigt.##Füge zwei weitere Landwehreinheiten hinzu.",
					(byte) 1, false);
			showArrow("greenyArrow", "UnitBack:0");
			// Persistent this time, so the next clicks pass until the strip is exactly 0, 0, 0,
			// after which the rule is revoked.
			setRule("UnitstripUnit:0", true, false);
			waitForUnitsInStrip(0, 0, 0);
			setRule("UnitstripUnit:0", false, false);
			setRule("Ready", true, true);
			clearArrows();
			showArrow("readyClickArrow", "Ready", 0, 20);
			showBubbleAt(-1, "milly",
					"Großartig! Dann kann es jetzt ja losgehen.##Klicke auf den \"Bereit!\"-Knopf.", (byte) 1, false);
		} catch (InterruptedException e) {
			// An interrupt ends the lesson: arrows go, all clicks become allowed, and unit clicks
			// are replayed to the listener.
			clearArrows();
			resetRules(true);
			notifyUnitClicks();
			System.out.println("UnitSelectionTutorial3 INTERRUPTED");
		}
	}
}
