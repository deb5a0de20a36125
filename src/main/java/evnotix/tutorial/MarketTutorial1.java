/*
 * Walks the player through buying the market item with id 3. The tutorial thread shows bubbles,
 * credits the profile with that item's price in rubies, points at the item and then polls every
 * 200 ms until the profile's boost is above zero. actionPerformed, given ITEM:3 actions, sends the
 * mission messages and plays a sound. It does so only after the thread has set itemOffered, and
 * only once.
 */
package evnotix.tutorial;

import java.awt.event.ActionEvent;

import unnamed.MarketItem;
import unnamed.MarketScreen;

/**
 * Tutorial for the Market. (Rubies & Items)
 */
public class MarketTutorial1 extends EvnoTixTutorial {
    /** An Item was bought (actionPerformed) */
    private boolean itemBought = false;
    /** Item has been offered */
    private volatile boolean itemOffered = false;

    @Override
    public void run() {
        try {
            screen.show();
            resetRules(false);
            setRule("BUBBLECLICK", true, false);
            ((MarketScreen) screen).setScrollable(false);
            sleep(200);

            showUnit("milly", "Millstein", (byte) -100, 90, 400, false);
            // Absolute arrow at half the stage width plus 83 and y 10; with an 800 px wide stage
            // that is (483, 10).
            showArrow("rubyarrow", context.getStage().getWidth() / 2 + 83, 10);
            // Blocks until wake() or an interrupt, because the timeout is 2,000,000,000 ms.
            speak(2000000000, "milly", "WIllkommen im Markt! Hier kannst du etwas durch das Warenangebot stöbern. Damit du allerdings etwas kaufen kannst, brauchst du Rubine. Deinen aktuellen Kontostand siehst du am oberen Ende des Fensters.", (byte) 1, false);

            // Grants the price of item 3 in rubies, or 15 rubies if there is no item 3.
            MarketItem item = ((MarketScreen) screen).getItem(3);
            if (item != null)
                context.getProfile().rubies = context.getProfile().rubies + item.price;
            else
                context.getProfile().rubies = context.getProfile().rubies + 15L;
            screen.show();

            speak(2000000000, "milly", "Rubine kannst du für echtes Geld erwerben oder manchmal auch an verschiedenen Stellen im Spiel finden. Ich gebe dir mal einen kleinen Vorschuss.", (byte) 1, false);
            hideArrow("rubyarrow");
            // showArrowOn turns the offset (30, 115) into (50, 65).
            showArrowOn("heftarrow", "ITEM:3", 30, 115);
            // Set before the buy prompt, so an ITEM:3 action counts only from here on; the field
            // is volatile so the write is seen by whichever thread runs actionPerformed.
            itemOffered = true;
            speak(-1, "milly", "Ich würde sagen, damit kaufst du dir doch direkt mal das Wissensheft. Damit bekommst du mehr Erfahrungspunkte für deine Schlachten.##Klicke jetzt auf den Kaufen Knopf", (byte) 1,
                    false);
            while (context.getProfile().boost <= 0) Thread.sleep(200);
            speak(-1, "milly", "Sehr gut. Der Effekt aus dem Wissensheft ist sofort aktiv und gilt für die nächsten 24 Stunden. Nutze ihn also weise. Aber jetzt sind wir hier erstmal fertig.##Schließe das Fenster jetzt.", (byte) 1,
                    false);
        } catch (InterruptedException e) {
            clearArrows();
            resetRules(true);
            System.out.println("Achievement Tutorial1 INTERRUPTED");
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // With itemBought, the first ITEM:3 action after the offer is handled and later ones are
        // ignored; actions before the offer change nothing.
        if (ev.getActionCommand().equals("ITEM:3") && !itemBought) {
            if (itemOffered) {
                // Completes mission 16 with ACTION_TYPE 2, then claims mission 15 with ACTION_TYPE
                // 3.
                super.completeMission(16);
                super.claimMission(15);
                context.getStage().addSound(context.getServer().getSound("pics/telvotia/_sounds/menu/button_getReward_MaxMuster_converted.wav"), 0, null);
                itemBought = true;
            }
        }
    }
}
