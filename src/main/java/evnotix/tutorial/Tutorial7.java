/*
 * Plays the closing farewell: run shows the guide, delivers three speeches, removes the guide,
 * marks the tutorial finished and then completes mission 13. actionPerformed ignores all events;
 * an interruption ends run before the mission is completed, clearing arrows and making the window
 * closable.
 */
package evnotix.tutorial;

import java.awt.event.ActionEvent;

public class Tutorial7 extends EvnoTixTutorial {
	
	@Override
	public void run() {
		try {
			setClosable(false);
			setRule("BUBBLECLICK", true, false);
			sleep(500);
			
			showUnit("milly", "Millstein", (byte) -100, 90, 350, false);
			speak(2000000000, "milly", "Gute Arbeit bisher. Du lernst wirklich fix!##Deine Ausbildung als Anführer ist jetzt#abgeschlossen und einer steilen Karriere#steht nun nichts mehr im Weg.", (byte) 1, false);
			speak(2000000000, "milly", "Aber wie du siehst gibt es dafür noch einiges#zu tun... und auch noch einiges zu entdecken!##Die neuen Missionen hier geben dir einen#Hinweis auf das was noch auf dich zukommt.", (byte) 1, false);
			speak(2000000000, "milly", "Ich habe jetzt aber meine Aufgabe erfüllt.#Da draußen sind ja schließlich noch viele#Stadteltern, die meine Hilfe brauchen.##Und du kommst ja auch sehr gut alleine#zurecht, wie ich gesehen habe.", (byte) 1, false);
			
			removeSprite("milly");
			setFinished(true);
			
			// Completion comes after setFinished and is skipped if run was interrupted earlier.
			super.completeMission(13);
		} catch (InterruptedException ie) {
			clearArrows();
			setClosable(true);
			System.out.println("MissionTut7 INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {}

}
