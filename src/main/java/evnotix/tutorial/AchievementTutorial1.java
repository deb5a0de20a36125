/*
 * Runs a scripted walkthrough of the achievement screen on the tutorial thread: a character speaks
 * a chain of bubbles, points arrows at controls and waits for the player at each step. Bubbles
 * shown with a 2,000,000,000 ms timeout block until the base class lock is notified through wake()
 * or the thread is interrupted. Steps that need a player action poll a condition every 200 ms. The
 * rewardClaimed flag is the one piece of state shared with actionPerformed, which sets it. An
 * interrupt at any point removes the arrows, allows every action again and turns scrolling back
 * on.
 */
package evnotix.tutorial;

import ani.Sprite;

import java.awt.event.ActionEvent;

import unnamed.Achievement;
import unnamed.AchievementScreen;

/**
 * Tutorial for the Achievement Screen.
 */
public class AchievementTutorial1 extends EvnoTixTutorial {
    /** Reward for an achievement was claimed (actionPerformed) */
    private volatile boolean rewardClaimed = false;

    @Override
    public void run() {
        try {
            screen.show();
            // Forbids every click by default, and later rules open single targets; isAllowed keeps
            // the last matching permanent rule in insertion order, so BUBBLECLICK set true after
            // ".*" false ends up allowed.
            resetRules(false);
            setRule("BUBBLECLICK", true, false);
            ((AchievementScreen) screen).setScrollEnabled(false);
            sleep(200);

            showUnit("arthor", "Arthor", (byte) -101, 90, 400, false);
            // With a timeout of 2,000,000,000 ms (about 23 days), speak blocks until wake()
            // notifies the lock or the thread is interrupted, so this step ends through one of
            // those rather than the clock.
            speak(2000000000, "arthor",
                    "Ich bin Arthor, der General der Drachenreiter, und ich habe gehört#du willst dich in einer Ruhmeshalle mit anderen Smileyeltern messen?#Da muss ich erst schauen, ob du dessen überhaupt würdig bist!",
                    (byte) 1, false);

            speak(2000000000, "arthor",
                    "Und bevor du fragst, warum ausgerechnet ich mich jetzt mit dir abgebe:#Wir Drachenreiter sind der ehrenwerteste aller Orden und darum betreuen auch wir die Ruhmeshallen des Smileykönigreiches. Und ich als General tue meinem alten Freund Millstein einen Gefallen und schaue mir dich persönlich an.",
                    (byte) 1, false);

            AchievementScreen achievementScreen = (AchievementScreen) screen;
            Achievement[] achievements = achievementScreen.getAchievements();
            // Damage is the sum of the progress of Kriegsgott and Botvernichter; for example 1200
            // + 300 gives the text "1500 Schaden Verursacht? Aha...".
            long damage = findAchievement("Kriegsgott", achievements).progress + findAchievement("Botvernichter", achievements).progress;
            speak(2000000000, "arthor", damage + " Schaden Verursacht? Aha...", (byte) 1, false);

            Achievement lostUnits = findAchievement("Grenzenlos", achievements);
            speak(2000000000, "arthor", lostUnits.progress + " Einheiten verloren? Mmmh ja...", (byte) 1, false);

            Achievement legendary = findAchievement("Legendär", achievements);
            speak(2000000000, "arthor", "Stufe " + legendary.progress + " erreicht. Ah ja...", (byte) 1, false);

            // Building
            achievementScreen.setCategory(2);
            // Permanent rule that lets the build button through despite the forbidding default.
            setRule("BuildButton", true, false);
            // With -1 the bubble has no time limit and speak returns at once, so the polling loop
            // below, not the bubble, holds the tutorial until building starts.
            speak(-1, "arthor",
                    "Na gut. Das kann man ja gerade so durchgehen lassen. Dann fangen wir mal an. Zuerst wird die Ruhmeshalle gebaut. Wie das geht muss ich ja hoffentlich nicht erklären.##Baue jetzt die Ruhmeshalle.",
                    (byte) 1, false);
            // showArrowOn adds 20 to x and subtracts 50 from y, so this arrow sits at offset (20,
            // -30) in the group of BuildButton.
            showArrowOn("BuildArrow", "BuildButton", 0, 20);

            while (!achievementScreen.isBuilding()) sleep(200);
            // hideArrow removes the sprite but keeps its name in arrowNames, so a later
            // clearArrows would remove it again.
            hideArrow("BuildArrow");

            // Achievements
            if (!findAchievement("Stark", achievements).achieved) {
                // Skipped when Stark is already achieved; otherwise only that achievement's claim
                // button is allowed, and the thread polls until actionPerformed reports the claim.
                showArrowOn("ButtonArrow", "ClaimReward:Stark", 0, 20);
                setRule("ClaimReward:Stark", true, false);
                speak(-1, "arthor",
                    "Und weiter geht es. Das was du hier siehst sind deine Errungenschaften. Kleine und große Aufgaben, die du erfüllen kannst und die manchmal auch eine Belohnung bereit halten.##Meiner Meinung nach sind die meisten viel zu einfach, aber man muss die Latte wohl manchmal etwas tiefer ansetzen. So tief, dass du sogar schon eine Errungenschaft erfüllt hast. Na los, hol sie dir ab.##Hole jetzt deine Errungenschaft ab.",
                    (byte) 1, false);
                while (!rewardClaimed) sleep(200);
                hideArrow("ButtonArrow");
            }

            // Toplist and friends
            removeSprite("arthor");
            // Showing the unit again at y 150 instead of 400 moves the character while the toplist
            // is explained.
            showUnit("arthor", "Arthor", (byte) -101, 90, 150, false);
            showArrowOn("toplist", "Toplist", 0, 20);
            speak(2000000000, "arthor",
                    "Groooßartig. Und eine Belohnung gab es auch noch... Kann es jetzt dann weitergehen?##Was du hier siehst ist die Topliste. Dort wirst du mit allen anderen Smileyeltern gemessen. In Schlachten kannst du Punkte sammeln und am Ende jeder Woche bekommen die drei Besten jeweils eine Medaille. Danach werden die Punkte zurückgesetzt und man kann sich erneut mit den anderen messen.",
                    (byte) 1, false);
            hideArrow("toplist");
            // The text depends on whether the screen reports any friends; both branches block the
            // same way.
            if (achievementScreen.hasFriends()) {
                speak(2000000000, "arthor",
                        "Darunter siehst du deine Freunde und wie sie sich auf den Schlachtfendern so behaupten. Die Liste ist nach Erfahrung sortiert, das heisst, wenn du oben stehen willst, dann soltest du dich anstrengen. Und ob du das schaffst, das werden wir ja noch sehen.##Von hier aus kannst du übrigens auch die Ruhmeshallen deiner Freunde besuchen. Dazu musst du einfach nur auf den Namen klicken.",
                        (byte) 1, false);
            } else {
                speak(2000000000, "arthor",
                        "Darunter würdest du deine Freunde sehen. Aber da du keine Freunde in Knuddels hast wird auch niemand angezeigt. Du kannst dich also damit brüsten den ersten Platz zu belegen. Eine ganz große Leistung. Nun gut, machen wir weiter.##Von hier aus könntest du auch die Ruhmeshallen deiner Freunde besuchen, wenn du welche hättest.",
                        (byte) 1, false);
            }

            // Sends MISSION_ACTION with ACTION_TYPE 3 and DATA1 14 on every run that reaches this
            // point, whichever friend branch was taken.
            claimMission(14);
            removeSprite("arthor");
            showUnit("arthor", "Arthor", (byte) -101, 90, 450, false);
            // Uses the absolute position (465, 10) with no sprite group, unlike the arrows placed
            // on sprites above.
            showArrow("fieldarrow", 465, 10);
            // The last bubble does not block, so run turns scrolling back on and ends while the
            // bubble stays shown.
            speak(-1, "arthor",
                    "Falls du aber mehr über andere Stadteltern erfahren willst, dann musst du einfach nur im Feld oben ihren Namen eingeben und auf den Knopf drücken. Dann kannst du auch deren Ruhmeshalle besuchen und dich genauer mit ihnen messen.##Ich bin jedenfalls fertig hier, aber wie du siehst gibt es für dich noch genug zu tun.##Fenster schließen und weitermachen.",
                    (byte) 1, false);
            ((AchievementScreen) screen).setScrollEnabled(true);
        } catch (InterruptedException e) {
            // An interrupt, for example from cancel(), can arrive in any sleep or bubble wait;
            // cleanup removes all recorded arrows, makes the default rule allow everything and
            // restores scrolling.
            clearArrows();
            resetRules(true);
            ((AchievementScreen) screen).setScrollEnabled(true);
            System.out.println("Achievement Tutorial1 INTERRUPTED");
            e.printStackTrace();
        }
    }

    /**
     * Finds an achievement in the given list.
     * @param id ID of the achievement
     * @param achievements List of achievements
     * @return Achievement or <code>null</code>
     */
    private static Achievement findAchievement(String id, Achievement[] achievements) {
        // Linear scan; returns the first element whose name equals the given id, or null if none
        // does.
        for (Achievement a : achievements)
            if (a.name.equals(id))
                return a;
        // Reached when no name matches, including for an empty array.
        return null;
    }

    /**
     * Only sets the flag, which the polling loop in run sees within about 200 ms; rewardClaimed is
     * volatile so this write reaches the tutorial thread.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() instanceof Sprite) {
            // The null check on the sprite ID keeps sprites without an ID from failing the equals
            // call.
            if (((Sprite) ev.getSource()).getID() != null && ((Sprite) ev.getSource()).getID().equals("ClaimReward:Stark"))
                rewardClaimed = true;
        }
    }
}
