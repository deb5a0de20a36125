/*
 * Runs a shorter unit selection script, printing STARTED and ENDED around the whole script. Unlike
 * the guided one-at-a-time picks, it sets the rules for slots 0 and 8 and for all of the player's
 * own units at once. It then waits until the strip holds 0, 0 and 8, and after that adds a slot 1
 * pick. An interrupt clears arrows, resets rules with true and calls notifyUnitClicks. ENDED is
 * then printed on either path.
 */
package unnamed;

import ani.Stage;

public class UnitSelectionTutorial4 extends TutorialThread {
	public UnitSelectionTutorial4(UnitSelectionScreen scr, Stage st,
			GameWindow gw) {
		super(scr, st, gw);
	}

	@Override
	public void run() {
		System.out.println("UnitSelectionTutorial4 STARTED");
		try {
			resetRules(false);
			setRule("BUBBLECLICK", true, false);
			showCharacter("milly", "Millstein", (byte) -100, 500, 490, true);
			showBubbleAt(-7000, "milly", "Juhuuuu...", (byte) 0, false);
			waitForSpriteAnimation("milly");
			sleep(1000);
			showBubble(0, "milly", "Potzblitz, " + game.getLocalNick() + "!");
			showBubble(
					0,
					"milly",
					"Ich habe gerade eine schreckliche Nachricht erhalten,\n"
							+ "Königin Elisan ist womöglich in Gefahr!");
			showBubble(
					0,
					"milly",
					"Sie ist mit Ponti, ihrem Heiler,\n"
							+ "auf dem Heimweg zu ihrer Festung in einen Hinterhalt geraten!\n"
							+ "Wir müssen ihr helfen!");
			showBubble(0, "milly",
					"Schnell, stellen wir gemeinsam ein paar starke Truppen zusammen!");
			showBubble(
					-1,
					"milly",
					"Mit Teufeln und Kundschaftern kannst du ja schon ganz gut umgehen,\n"
							+ "also wähl schon mal zwei Teufeltrupps und eine Einheit Kundschafter aus!");
			showArrow("greenyArrow", "UnitstripUnit:0");
			setRule("UnitstripUnit:0", true, false);
			// The target ends in ".*", a regular-expression wildcard, where other calls give a
			// single slot number, so it names every slot of the local player's own units.
			setRule("Unit:" + game.getLocalNick() + ":.*", true, false);
			showArrow("cloudriderArrow", "UnitstripUnit:8");
			setRule("UnitstripUnit:8", true, false);
			// Slot 0 is listed twice because the request is for two units of that kind plus one
			// from slot 8.
			waitForUnitsInStrip(0, 0, 8);
			setRule("Unit:" + game.getLocalNick() + ":.*", false, false);
			setRule("UnitstripUnit:0", false, false);
			setRule("UnitstripUnit:2", false, false);
			setRule("UnitstripUnit:8", false, false);
			clearArrows();
			showBubble(
					0,
					"milly",
					"Sehr gut, sehr gut... aber ich fürchte, das reicht nicht!\n"
							+ "Wir brauchen noch mehr Verstärkung...");
			showBubble(0, "milly",
					"Dafür habe ich uns auch noch ein Katapult besorgt! ");
			showBubble(
					-1,
					"milly",
					"Katapulte haben zwar eine nur schlechte Sicht\n"
							+ "und können sich nicht selbst gegen Nahkämpfer verteidigen,\n"
							+ "aber im Kampf auf Distanz bewirken sie wahre Wunder!\n"
							+ "Wähl also schnell eines aus!");
			showArrow("catapultArrow", "UnitstripUnit:1");
			setRule("UnitstripUnit:1", true, false);
			// The same expected slots, 0, 0, 8 and 1, are passed as an explicit int array rather
			// than as separate arguments.
			waitForUnitsInStrip(new int[] { 0, 0, 8, 1 });
			clearArrows();
			showBubble(
					-1,
					"milly",
					"Gut, gut... so könnte es klappen...\n"
							+ "machen wir uns auf den Weg!\n" + "Klicke Bereit!");
			setRule("Ready", true, false);
		} catch (InterruptedException e) {
			clearArrows();
			resetRules(true);
			notifyUnitClicks();
			System.out.println("UnitSelectionTutorial4 INTERRUPTED");
		}
		// Reached both after a normal run and after the interrupt handler, since the catch block
		// does not return.
		System.out.println("UnitSelectionTutorial4 ENDED");
	}
}
