/*
 * Guides the player to the second team and back in the lobby, then unlocks Ready. The lobby
 * listener is first sent meta info for 0 and then 1. Each team switch is detected by polling the
 * local player's team every 200 ms, and actionPerformed reacts to Ready.
 */
package unnamed;

import ani.Stage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TeamSelectionTutorial extends TutorialThread {

	public TeamSelectionTutorial(ActionListener listener, Stage stage, GameWindow game) {
		super(listener, stage, game);
	}

	@Override
	public void run() {
		try {
			resetRules(false);
			setRule("BUBBLECLICK", true, false);
			sleep(500);
			((LobbyScreen) listener).sendMetaInfo(0);
			sleep(200);
			((LobbyScreen) listener).sendMetaInfo(1);
			sleep(200);
			setRule("Team:1", true, true);
			// Regex key: allows Color: followed by any digits for the rest of the lesson.
			setRule("Color:\\d*", true, false);
			showCharacter("milly", "Millstein", (byte) -100, 100, 510, false);
			showBubbleAt(-1, "milly",
					"Das ist die Teamauswahl vor jeder Herausforderung. Hier kannst du sehen, wie viele Teams es gibt und welcher Spieler in welchem ist. Falls du die Herausforderung gestartet hast, dann kannst du auch Spieler entfernen oder Bots hinzufügen.##Klicke auf \"Team 2\", um das Team zu wechseln.",
					(byte) 1, false);
			showArrow("teamArrow", "Team:2", 0, 20);
			// Polls the local player's team field until it is 1; Team:1 clicks are allowed only
			// once.
			while (game.getLocalPlayer().team != 1)
				sleep(200);
			setRule("Team:0", true, true);
			showBubbleAt(-1, "milly",
					"Falls dir das ausgewählte Team nicht zusagt, kannst du auch wieder zurückwechseln. Klicke auf \"Team 1\", um zum ursprünglichen Team zu wechseln.",
					(byte) 1, false);
			showArrow("teamArrow", "Team:1", 0, 20);
			while (game.getLocalPlayer().team != 0)
				sleep(200);
			removeArrow("teamArrow");
			showArrow("readyArrow", "Ready", 0, 20);
			setRule("Ready", true, false);
			showBubbleAt(-1, "milly", "Klicke auf \"Bereit!\", um fortzufahren.", (byte) 1, false);
		} catch (InterruptedException e) {
			clearArrows();
			resetRules(true);
			notifyUnitClicks();
			System.out.println("UnitSelectionTutorial3 INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// On Ready, sends meta info for the other team: team 0 sends 1, and any other team sends
		// 0.
		if (e.getActionCommand().equals("Ready")) {
			if (game.getLocalPlayer().team == 0)
				((LobbyScreen) listener).sendMetaInfo(1);
			else
				((LobbyScreen) listener).sendMetaInfo(0);
		}
	}
}
