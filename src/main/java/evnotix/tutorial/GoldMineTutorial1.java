/*
 * Guides the player through emptying the first gold mine by watching the profile's gold. One
 * prompt runs until gold reaches 150 and a second until it reaches 300; each is shown without a
 * time limit and followed by a 200 ms polling loop. A player who already holds enough gold skips
 * the matching prompt. At 300 the tutorial sends mission completion and claim messages and shows a
 * closing bubble, and an interrupt clears the arrows and allows every action.
 */
package evnotix.tutorial;

import java.awt.event.ActionEvent;

/**
 * Tutorial for the Mine Screen
 */
public class GoldMineTutorial1 extends EvnoTixTutorial {

    @Override
    public void run() {
        try {
            resetRules(false);
            setRule("BUBBLECLICK", true, false);
            // The regex Mine:\d* allows clicks on any mine id such as Mine:0 or Mine:12, and also
            // on plain "Mine:".
            setRule("Mine:\\d*", true, false);
            sleep(200);
            showUnit("milly", "Millstein", (byte) -100, 90, 450, false);

            // With 100 gold both prompts run, with 200 only the second runs, and with 300 or more
            // neither runs.
            if (context.getProfile().gold < 150) {
                speak(-1, "milly",
                        "Das hier ist das Goldminenfenster. Hier hast du einen Überblick über all#deine Goldminen. Aktuell besitzt du nur eine Goldmine, doch schon bald#wirst du reichere Vorkommen finden und noch viel mehr Minen besitzen.##Goldminen produzieren stetig Gold, selbst wenn du nicht spielst.#Irgendwann sind aber die Lager der Goldmine gefüllt und du musst#das Gold abholen, sodass die Mine weiterproduzieren kann.##Klicke auf die Goldmine, um dein Gold abzuholen.",
                        (byte) 1, false);
                // Placing an arrow under the same name removes the old sprite first, so the second
                // prompt can reuse this name without leaving a duplicate.
                showArrowOn("goldMineArrow", "Mine:0");
                while (context.getProfile().gold < 150) sleep(200);
            }
            if (context.getProfile().gold < 300) {
                speak(-1, "milly",
                        "Sehr gut! Jetzt hast du schon die Hälfte des Vorkommens gefördert. Es dauert einen kurzen Moment, während die Knuddels das Gold fördern. Minenarbeit ist schließlich nicht so einfach wie Befehle geben! (lacht)##Klicke nun noch einmal auf die Goldmine, um die Mine zu leeren.",
                        (byte) 1, false);
                showArrowOn("goldMineArrow", "Mine:0");
                while (context.getProfile().gold < 300) sleep(200);
            }
            clearArrows();
            // Sends ACTION_TYPE 2 to complete mission 2, then after a 200 ms pause sends
            // ACTION_TYPE 3 to claim mission 1.
            super.completeMission(2);
            sleep(200);
            super.claimMission(1);
            speak(-1, "milly",
                    "Super! Jetzt sind wir hier fertig. Du kannst dieses Fenster schließen und deine Belohnung im Missionsfenster kassieren.",
                    (byte) 1, false);
        } catch (InterruptedException e) {
            // Cleanup resets the default rule to allow every action.
            clearArrows();
            resetRules(true);
            System.out.println("Goldmine Tutorial1 INTERRUPTED");
            e.printStackTrace();
        }
    }

    /**
     * This tutorial keeps no event state, so clicks are filtered only through the rules.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // not needed
    }
}
