/*
 * Guides the player to unlock and buy the unit with id 2. run checks context state before each
 * step and polls every 200 ms until that state changes: enough gold, unlocking, freeing barracks
 * space when countUnits reports 10 or more, then buying one. actionPerformed does nothing, so all
 * progress is read from the context; on success mission 7 completes and the window becomes
 * closable.
 */
package evnotix.tutorial;

import java.awt.event.ActionEvent;

import unnamed.UnitDefinition;

public class Tutorial5 extends EvnoTixTutorial {
	
	@Override
	public void run() {
		try {
			setClosable(false);
			setRule("BUBBLECLICK", true, false);
			showUnit("milly", "Millstein", (byte) -100, 90, 560, false);
			
			// a group of -1 marks a unit class that is still locked
			if (context.getProfile().gold < 400 && context.getUnitsById().get((byte)2).getAvailability() == -1) {
				speak(-1, "milly", "Du hast leider nicht genügend Gold. Schau nach, ob du nicht die Belohnung einer deiner Missionen noch abholen kannst. Falls du keine Missionen mehr offen hast, besuche deine Goldmine.", (byte) 1, false);
				while (context.getProfile().gold < 400) {
					sleep(200);
				}
			}
			
			setRule("BuyUnit:2", true, true);
			if (context.getUnitsById().get((byte)2).getAvailability() == -1) {
				showArrowOn("Unlock Arrow", "Unlock Unit:2", 0, 28);
				speak(-1, "milly", "Um Bogenschützensmileys zu rekrutieren musst du die Einheitenklasse erst freischalten. Dies kostet dich zwar eine große Menge Gold, jedoch erlaubt dir dies, die Einheiten immer wieder zu rekrutieren, also für Gold zu kaufen.##Bogenschützen sind sehr wertvoll, weil sie Gegner auch auf Entfernung angreifen können.##Klicke auf den \"Freischalten\" Knopf.", (byte) 1, false);
				while (context.getUnitsById().get((byte)2).getAvailability() == -1) {
					sleep(200);
				}
				hideArrow("Unlock Arrow");
			}
			
			if (context.getUnitsById().get((byte)2).getAvailability() < 1) {
				// Ten or more bought units counts as a full barracks, so one unit of id 0 must be
				// sold first; the sell rules are set only for the length of this step.
				if (countUnits() >= 10) {
				
					setRule("SellUnit:0", true, false);
					setRule("SellUnitConfirm:0", true, false);
					showArrowOn("Remove Arrow", "Remove Unit:0", -5, 20);
					speak(-1, "milly", "Die Bogenschützen sind zwar verfügbar, aber deine Baracke ist gerade leider voll. So ist kein Platz für deine neuen Bogenschützen. Entlasse#zuerst eine Einheit Landwehr. Klicke dazu auf das rot markierte X. Entlässt du eine deiner Einheiten, bekommst du einen kleinen Teil Gold zurück.", (byte) 1, false);
					while (countUnits() >= 10) {
						sleep(200);
						showArrowOn("Remove Arrow", "Remove Unit:0", -5, 20);
					}
					setRule("SellUnit:0", false, false);
					setRule("SellUnitConfirm:0", false, false);
					hideArrow("Remove Arrow");
				}
				
				setRule("BuyUnit:2", true, true);
				showArrowOn("Buy Arrow", "Buy Unit:2", 0, 28);
				speak(-1, "milly", "Sehr gut. Jetzt kannst du Bogenschützen rekrutieren und in deine Baracke aufnehmen.##Klicke auf den \"Kaufen\"-Knopf.", (byte) 1, false);
				while (context.getUnitsById().get((byte)2).getAvailability() < 1) {
					sleep(200);
				}
			}
			
			// Runs even when the buy step above was skipped.
			hideArrow("Buy Arrow");
			super.completeMission(7);
			
			speak(-1, "milly", "Jetzt ist deine Streitmacht um einen neuen Einheitentyp reicher. Zeit, die Bogenschützen in Aktion zu sehen. Dazu sehen wir uns zunächst einmal an, wie du überhaupt Schlachten beitreten kannst und selbst eine erstellen kannst.##Du kannst das Fenster jetzt schließen.", (byte) 1, false);
			setClosable(true);
			
		} catch (InterruptedException ie) {
			clearArrows();
			setClosable(true);
			System.out.println("MissionTut1 INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {}
	
	/**
	 * Sums only positive availabilities of definitions with non-negative ids, so locked (-1) and
	 * empty classes add nothing: availabilities 6, -1 and 3 give 9. If a Tutorial5$IOException
	 * escapes the loop, 0 is returned.
	 */
	public int countUnits() {
		try {
			int units = 0;
			for (UnitDefinition u : context.getUnitDefinitions()) {
				if (u.getId() >= 0 && u.getAvailability() > 0)
					units += u.getAvailability();
			}
			return units;
		} catch (Tutorial5$IOException io) {}
		return 0;
	}

}
