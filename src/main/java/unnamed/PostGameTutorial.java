/*
 * Scripted post-battle tutorial that runs on its own thread. After a five-second pause it shows a
 * character with speech bubbles about experience and opens the level-up overlay. It then polls
 * until the "Close Overlay" action command arrives, and continues with bubbles about gold and
 * fallen units. actionPerformed sets the shared flag that the polling loop in run watches. An
 * interruption during a sleep jumps to the handler, which clears arrows, resets rules and prints a
 * message.
 */
package unnamed;

import ani.Stage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class PostGameTutorial extends TutorialThread {

	/**
	 * volatile so that the write from actionPerformed, made on another thread, becomes visible to
	 * the loop in run.
	 */
	private volatile boolean overlayClosed = false;

	public PostGameTutorial(ActionListener al, Stage s, GameWindow gc) {
		super(al, s, gc);
	}

	@Override
	public void run() {
		try {
			resetRules(false);
			setRule("BUBBLECLICK", true, false);
			sleep(5000);
			showCharacter("milly", "Millstein", (byte) -100, 1050, 520, false);
			// The int product 1000 * 2000 * 1000 is 2,000,000,000, which stays below
			// Integer.MAX_VALUE, so it does not overflow. The same holds for the product in the
			// later call.
			showBubbleAt(1000 * 2000 * 1000, "milly", "Gut gemacht! Nach einer erfolgreichen#"
					+ "Schlacht wirst du immer reich belohnt!#"
					+ "Lass uns gemeinsam schauen, was du#"
					+ "alles gewonnen hast. Das wichtigste#"
					+ "sind die Erfahrungspunkte.##"
					+ "Davon hast du gleich stolze 200#"
					+ "eingeheimst.", (byte) 3, false);

			game.showLevelUpOverlay();

			setRule("Close Overlay", true, true);

			showArrow("buttonArrow", 520, 400);

			showBubbleAt(-1, "milly", "Mit jedem Stufenaufstieg bekommst du einzigartige Belohnungen.#"
					+ "Schau dir an, was du bekommst: Eine neue Einheit! Die Bogenschützen.##"
					+ "Klicke auf \"Schließen\", um fortzufahren", (byte) 3, false);

			// Checks every 200 ms. Without a "Close Overlay" command the thread stays here until
			// it is interrupted.
			while (!overlayClosed) {
				sleep(200);
			}

			showCharacter("milly", "Millstein", (byte) -100, 1050, 520, false);

			showBubbleAt(2000 * 1000 * 1000, "milly", "Hast du eine Schlacht erfolgreich#"
					+ "geschlagen, bekommst du außerdem#"
					+ "noch Gold.", (byte) 3, false);

			setDefaultRule(true);

			showArrow("buttonarrow", "Ready", 0, 20);

			showBubbleAt(-1, "milly", "Als Letztes bekommst du noch einen#"
					+ "Überblick über die Einheiten, die in#"
					+ "der Schlacht gefallen sind. Diese#"
					+ "solltest du nun in der Baracke#"
					+ "ersetzen.##"
					+ "Falls du aber noch mehr wissen#"
					+ "möchtest, kannst du rechts auf den#"
					+ "Pfeil klicken. Dort werden dir#"
					+ "Statistiken und weitere Informationen#"
					+ "über die Schlacht angezeigt.##"
					+ "Klicke auf den \"Spiel beenden\" Knopf.", (byte) 3, false);

		} catch (InterruptedException e) {
			clearArrows();
			resetRules(true);
			System.out.println("TelvoTiaPostGame Tutorial INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Every other command is ignored, so only this exact string ends the wait in run.
		if (e.getActionCommand().equals("Close Overlay")) {
			overlayClosed = true;
		}
	}
}
