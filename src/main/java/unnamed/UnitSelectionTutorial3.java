/*
 * Runs a scripted tutorial on the unit selection screen that walks the player through picking
 * units, step by step. The player adds slot 0, then slot 8, then slot 2, removes slot 2 from their
 * own selection, adds it back, and is finally pointed at Ready. Each guided pick follows the same
 * pattern: show an arrow, set the slot's rule with (true, true), block in waitForUnitsInStrip
 * until the strip holds the expected list, then set the rule back to (false, false). An
 * InterruptedException anywhere in the script skips the remaining steps and runs one cleanup
 * block.
 */
package unnamed;

import ani.Stage;

public class UnitSelectionTutorial3 extends TutorialThread {
	public UnitSelectionTutorial3(UnitSelectionScreen scr, Stage st,
			GameWindow gw) {
		super(scr, st, gw);
	}

	@Override
	public void run() {
		try {
			// The rules are reset with false on entry, but with true in the interrupt handler, so
			// the two paths call resetRules differently.
			resetRules(false);
			setRule("BUBBLECLICK", true, false);
			showCharacter("milly", "Millstein", (byte) -100, 500, 490, true);
			showBubbleAt(-7000, "milly", "Huiiii...", (byte) 0, false);
			waitForSpriteAnimation("milly");
			sleep(1000);
			showBubble(0, "milly",
					"Puh, jetzt bin ich richtig durchgeschüttelt!\n"
							+ "Nun gut... Keine Zeit verlieren!");
			showBubble(0, "milly",
					"Was wäre ein Smiley-Anführer ohne seine Einheiten?!");
			showBubble(
					0,
					"milly",
					"Richtig - nichts!\n\n"
							+ "Deswegen werde ich dich jetzt in\ndie Künste der Truppenauswahl einweihen!");
			// The arrow names mark unit slots 0, 2 and 8, the same slots the script later asks the
			// player to pick in the order 0, 8, 2.
			showArrow("greenyArrow", "UnitstripUnit:0");
			showArrow("archerArrow", "UnitstripUnit:2");
			showArrow("cloudriderArrow", "UnitstripUnit:8");

			showBubble(
					0,
					"milly",
					"Bevor du in eine Schlacht ziehst,\n"
							+ "findest du hier oben stets ein Menü,\n"
							+ "aus welchem du dir jeweils die passenden\n"
							+ "Einheiten für dein Vorhaben aussuchen kannst.");

			showBubble(0, "milly", "Je höher deine aktuelle Stufe ist,\n"
					+ "desto vielfältiger gestaltet sich hier die Auswahl.");
			clearArrows();
			showArrow("unitLimitArrow", "MoneyCounter", 0, 30);
			showBubble(0, "milly",
					"Rechts wird dir immer angezeigt,\n"
							+ "wie groß deine Armee für deinen Einsatz sein darf.");
			showBubble(0, "milly",
					"Außerdem ist es leider wie so oft im Leben: Nichts ist umsonst!");
			clearArrows();
			showArrow("moneyLimitArrow", "MoneyCounter", 0, -20);
			showBubble(0, "milly",
					"Ein Heer zu halten ist nun mal nicht ganz billig ...\n"
							+ "Dein Budget kann sich aber sehen lassen: $400!");
			showBubble(
					-1,
					"milly",
					"Da kannst du dir locker von jeder Einheit eine leisten!\n"
							+ "Füge zuerst einen Teufelstrupp hinzu, indem du mit dem Cursor\nauf das Bild fährst und mit links darauf klickst.");
			clearArrows();
			showArrow("greenyArrow", "UnitstripUnit:0");
			setRule("UnitstripUnit:0", true, true);

			waitForUnitsInStrip(0);
			setRule("UnitstripUnit:0", false, false);
			clearArrows();

			// Targets of the form "Unit:" + local nick + ":" + slot name the player's own picked
			// unit rather than the strip entry, e.g. "Unit:<nick>:0" for the first pick.
			showArrow("archerArrow", "Unit:" + game.getLocalNick() + ":0");
			showBubble(-1, "milly",
					"Prima, deine Auswahl erscheint nun im mittleren Feld darunter.");
			sleep(2500);
			clearArrows();
			showBubble(
					-1,
					"milly",
					"Wie wäre es mit einem Kundschafter?\n"
							+ "Wähl einen per Linksklick aus!");
			showArrow("cloudriderArrow", "UnitstripUnit:8");
			setRule("UnitstripUnit:8", true, true);

			// The expected list grows with each pick, in the order added: (0) first, then (0, 8),
			// then (0, 8, 2).
			waitForUnitsInStrip(0, 8);
			setRule("UnitstripUnit:8", false, false);
			clearArrows();
			showBubble(0, "milly", "Gut!");
			showBubble(0, "milly",
					"Die Kundschafter sind wirklich flink:\n "
							+ "Sie können sich in einer Phase sogar zweimal bewegen!");
			showArrow("moneyLimitArrow", "MoneyCounter", 0, -20);
			showBubble(0, "milly", "Wie du siehst, reicht dein Budget\n"
					+ "auch noch für eine letzte Einheit aus!");
			showBubble(-1, "milly",
					"Wie wäre es mit einem Bogenschützen?\n"
							+ "Wähl einen per Linksklick aus!");
			showArrow("archerArrow", "UnitstripUnit:2");
			setRule("UnitstripUnit:2", true, true);

			waitForUnitsInStrip(0, 8, 2);
			setRule("UnitstripUnit:2", false, false);
			clearArrows();
			showBubble(0, "milly", "Gut!");
			showBubble(
					0,
					"milly",
					"Apropos Bogenschützen:\n"
							+ "Die sind garnicht so übel, die haben wahre Adleraugen!");

			clearLobbyInfo();
			clearArrows();
			sleep(4000);
			showBubble(0, "milly", "Woher ich das weiß?!");
			clearLobbyInfo();
			clearArrows();
			showArrow("infoArrow", "LOBBY_UNIT_INFO", 100, 40);
			showBubble(
					-1,
					"milly",
					"Wenn du mit dem Cursor über die Truppen fährst,\n"
							+ "erhältst du links oben eine Kurzinfo,\n"
							+ "die dich über besondere Stärken der Einheit aufklärt.\n"
							+ "Versuch es jetzt einmal bei den Bogenschützen!");

			sleep(4000);
			showArrow("archerArrow", "Unit:" + game.getLocalNick() + ":2");
			// Blocks on the player's unit in slot 2; a bubble, an arrow and a sleep of 4000 come
			// before it.
			waitForUnitKey(2);
			showBubble(2500, "milly", "Genau da. Schau!");
			clearArrows();
			// This arrow is placed by the coordinates 220, 115 rather than by a target name.
			showArrow("eyeArrow", 220, 115);
			showBubble(0, "milly",
					"Die Angabe hinter dem Auge, das für die Sichtweite steht,\n"
							+ "ist hier viel höher als beim Teufelstrupp oder den Kundschafter.");
			sleep(1000);
			clearArrows();
			showBubble(
					0,
					"milly",
					"Eigentlich sind wir nun bereit.\n"
							+ "Aber ich möchte dir noch etwas anderes zeigen, bevor es los geht!");
			showBubble(0, "milly", "Sagen wir mal, du willst doch\n"
					+ "lieber eine andere Einheit mitnehmen ...");
			showBubble(
					-1,
					"milly",
					"Klicke dazu einfach mit links auf die\n"
							+ "Einheit im mittleren Auswahlfeld.\n"
							+ "Probier es jetzt einmal mit den Bogenschützen.");
			showArrow("archerArrow", "Unit:" + game.getLocalNick() + ":2");
			setRule("Unit:" + game.getLocalNick() + ":2", true, true);

			waitForUnitsInStrip(0, 8);
			setRule("Unit:" + game.getLocalNick() + ":2", false, false);
			clearArrows();
			showArrow("archerArrow", "UnitstripUnit:2");
			showBubble(-1, "milly",
					"Gut! Und nun füge die Bogenschützen wieder hinzu.");
			setRule("UnitstripUnit:2", true, true);

			waitForUnitsInStrip(0, 8, 2);
			setRule("UnitstripUnit:2", false, false);
			clearArrows();
			showBubble(0, "milly", "Sehr gut!");
			showBubble(0, "milly",
					"MERKE: Per Linksklick kannst du Einheiten\n"
							+ "hinzufügen und auch wieder entfernen.");
			showBubble(0, "milly",
					"So, voila!\nMit diesem Team können wir\n"
							+ "nun endlich auf Erkundungstour gehen!");
			showBubble(-1, "milly",
					"Klicke jetzt auf Bereit und los geht es!");
			showArrow("greenyArrow", "Ready", -10, 20);
			// The Ready rule is set last and nothing waits after it, so run returns right away on
			// the normal path.
			setRule("Ready", true, false);
		} catch (InterruptedException e) {
			// Cleanup on interrupt: arrows are cleared, rules are reset with true, and
			// notifyUnitClicks is called, in that order, before the log line.
			clearArrows();
			resetRules(true);
			notifyUnitClicks();
			System.out.println("UnitSelectionTutorial3 INTERRUPTED");
		}
	}
}
