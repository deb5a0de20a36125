/*
 * Walks the player through handing in a finished mission: run waits on two volatile flags that
 * actionPerformed sets, first for a click on mission 0, then for the confirm click, and then
 * completes mission 4. Afterwards it sets rules for any mission index and the confirm button,
 * marks itself finished and idles until interrupted.
 */
package evnotix.tutorial;

import java.awt.event.ActionEvent;

public class Tutorial4 extends EvnoTixTutorial {

	/**
	 * Both flags are written by actionPerformed and polled by run; volatile keeps the writes
	 * visible across the two threads.
	 */
	private volatile boolean missionClicked = false;
	private volatile boolean confirmClicked = false;
	
	@Override
	public void run() {
		try {
			setClosable(false);
			setRule("BUBBLECLICK", true, false);
			sleep(500);
			
			setRule("Mission Click:0", true, true);
			showArrowOn("missionsArrow", "GameEntryBack:0", -65, 25);
			showUnit("milly", "Millstein", (byte) -100, 90, 430, false);
			speak(-1, "milly", "Sapperlott! Das ging ja schnell. Schon ist deine erste Mission#abgeschlossen. Das erkennst du an dem Haken daneben. Du#kannst sie jetzt abgeben, um deine Belohnung zu kassieren.##Klicke auf den Missionsnamen.", (byte) 1, false);
			while (!missionClicked) {
				sleep(200);
			}

			setRule("Confirm Click", true, true);
			clearArrows();
			showArrow("buttonArrow", 570, 480);
			speak(-1, "milly", "Jetzt bekommst du deine Belohnung.##Klicke auf \"Belohnung abholen\".", (byte) 1, false);
			while (!confirmClicked) {
				sleep(200);
			}

			clearArrows();
			super.completeMission(4);
			
			setRule("Mission Click:\\d*", true, false);
			setRule("Confirm Click", true, false);
			
			speak(-1, "milly", "Sehr gut, jetzt kannst du#direkt die nächste Mission beginnen.", (byte) 1, false);
			setFinished(true);
			
			// keeps running until the tutorial thread is interrupted (the screen's detach, e.g. when the window closes)
			while (true)
				sleep(500);
			
		} catch (InterruptedException ie) {
			clearArrows();
			setClosable(true);
			System.out.println("MissionTut1 INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Only the exact command for mission 0 counts, matching the rule opened first in run.
		if (ae.getActionCommand().equals("Mission Click:0")) {
			missionClicked = true;
		} else if (ae.getActionCommand().equals("Confirm Click")) {
			confirmClicked = true;
		}
	}
}
