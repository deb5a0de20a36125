/*
 * Guides the player to open a mission: run polls every 200 ms until actionPerformed records a
 * mission click, then points at the start button and returns, while the confirm click completes
 * mission 0 inside actionPerformed itself.
 */
package evnotix.tutorial;

import java.awt.event.ActionEvent;

public class Tutorial1 extends EvnoTixTutorial {
	
	/**
	 * Written by actionPerformed and polled by run on another thread; volatile makes the write
	 * visible to the polling loop.
	 */
	private volatile boolean missionClicked = false;
	
	@Override
	public void run() {
		try {
			setClosable(false);
			setRule("BUBBLECLICK", true, false);
			sleep(500);
			showUnit("milly", "Millstein", (byte) -100, 350, 500, false);
			focusCharacter("milly");
			
			setRule("Mission Click:\\d*", true, true);
			showArrowOn("missionsArrow", "GameEntryBack:0", -90, 25);
			speak(-1, "milly", "Sehr schön! Du hast zum Missionsbildschirm gefunden.#Hier kannst du deine Aufgaben ansehen. Deine erste#Mission ist es, dich um deine Goldmine zu kümmern.#Um mehr über die Mission zu erfahren, musst du sie#zuerst auswählen.##Klicke auf \"Alles Gold glänzt\".", (byte) 0, false);
			while (!missionClicked) {
				sleep(200);
			}

			clearArrows();
			setRule("Confirm Click", true, false);
			showArrow("buttonArrow", 570, 480);
			speak(-1, "milly", "Sehr gut. Rechts kannst du jetzt#eine Beschreibung der Mission#und die Belohnung dafür sehen.#Mit dem Knopf unten kannst#du direkt die Mission beginnen.##Klicke auf \"Mission starten\".", (byte) 0, false);
			
		} catch (InterruptedException ie) {
			// Interruption leaves the window closable again and removes every arrow.
			clearArrows();
			setClosable(true);
			System.out.println("MissionTut1 INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			// startsWith accepts any mission index, matching the digit pattern set as a rule in
			// run.
			if (ae.getActionCommand().startsWith("Mission Click"))
				missionClicked = true;
			else if (ae.getActionCommand().equals("Confirm Click"))
				super.completeMission(0);
		} catch (Tutorial1$IOException io) {}
	}

}
