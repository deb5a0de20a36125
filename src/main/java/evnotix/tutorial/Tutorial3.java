/*
 * Leads the player through building the barracks and buying six units of id 0, reading progress
 * only from context state. actionPerformed does nothing, and each step polls every 200 ms until
 * the barracks level or the unit's availability changes. Every step first checks whether it is
 * still needed, so a player who has already built or bought skips ahead. Once six are reached, the
 * BuyUnit:0 rule is set back to false, mission 3 completes and the closing speech plays.
 */
package evnotix.tutorial;

import java.awt.event.ActionEvent;

import unnamed.UnitDefinition;

public class Tutorial3 extends EvnoTixTutorial {
	@Override
	public void run() {
		try {
			setClosable(false);
			setRule("BUBBLECLICK", true, false);
			showUnit("milly", "Millstein", (byte) -100, 90, 560, false);

			// no barracks built yet
			if (context.getBarracksLevel() == 0) {
				setRule("UpgradeBarracks", true, true);
				showArrow("buildBarracksArrow", 150, 65);
				speak(-1, "milly", "Dies ist das Barackenfenster. Damit wir hier aber irgendwas tun#können, musst du erstmal eine Baracke errichten. Das Errichten#einer Baracke kostet dich zwar Gold, aber dank der Goldmine haben#wir ja nun erstmal genug.##Klicke nun auf \"Baracke bauen\".", (byte) 1, false);
				// Any nonzero level ends the wait, however the barracks came to be built.
				while (context.getBarracksLevel() == 0) {
					sleep(200);
				}
				clearArrows();
			}

			setRule("BuyUnit:0", true, false);
			// Availability serves as the bought count here: a player already holding 3 skips this
			// block and the next and lands in the reminder, while one starting at 0 walks through
			// all three.
			if (context.getUnitsById().get((byte)0).getAvailability() == 0) {
				showArrow("buyArrow", 630, 75);
				speak(-1, "milly", "Sehr schön! Die Baracke ist nun errichtet. Deine Stadt hat nun nicht nur Gold, sondern auch einen Unterschlupf für deine Smileys, die dir als Soldaten dienen. In der Baracke kannst du also Smileys rekrutieren.##Klicke auf den \"Kaufen\"-Knopf.", (byte) 1, false);
				while (context.getUnitsById().get((byte)0).getAvailability() == 0) {
					sleep(200);
				}
			}

			if (context.getUnitsById().get((byte)0).getAvailability() == 1) {
				showArrow("buyArrow", 630, 75);
				speak(-1, "milly", "Sehr schön. Der erste Trupp steht bereit. Links siehst du eine Übersicht, wie viele Einheiten du insgesamt in dieser Baracke besitzen kannst und wie viele du schon gekauft hast.##Merke dir: Smileys, die in einer Schlacht fallen, sind verloren. Sie werden zwar irgendwann wiedergeboren, aber du musst sie dennoch ersetzen.##Kaufe insgesamt sechs Landwehr-Einheiten.", (byte) 1, false);
				while (context.getUnitsById().get((byte)0).getAvailability() == 1) {
					sleep(200);
				}
			}
			
			if (context.getUnitsById().get((byte)0).getAvailability() < 6) {
				showArrow("buyArrow", 630, 75);
				showBubble(-1, "milly", "Kaufe insgesamt sechs Landwehr-Einheiten.", (byte) 1, false, true);
				while (context.getUnitsById().get((byte)0).getAvailability() < 6) {
					sleep(200);
				}
			}
			// Reverses the BuyUnit:0 rule set before the purchase steps.
			setRule("BuyUnit:0", false, false);
			
			super.completeMission(3);
			clearArrows();
			speak(-1, "milly", "Deine Landwehr freut sich schon auf ihren Einsatz. Es wird also Zeit,#sie in die Schlacht zu führen.##Du kannst dieses Fenster jetzt schließen.", (byte) 1, false);

		} catch (InterruptedException ie) {
			clearArrows();
			setClosable(true);
			System.out.println("Tutorial3 INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {}

}
