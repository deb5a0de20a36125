package evnotix.tutorial;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.module.Protocol;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import unnamed.GameContext;
import unnamed.ImageSprite;
import unnamed.ScaleStep;
import unnamed.SettingsListener;
import unnamed.SmileyUnitSprite;
import unnamed.SpeechBubbleSprite;
import unnamed.TipBubbleSprite;
import unnamed.Unit;
import unnamed.UnitDefinition;

/**
 * A thread that displays a tutorial in a menu screen.
 */
public abstract class EvnoTixTutorial extends Thread implements ActionListener {
    // Rules deciding which clicks are allowed in the current tutorial step
    /** Set of rules with an infinite time of activity */
    private final HashMap<String, Boolean> rules = new LinkedHashMap<String, Boolean>();
    /** Set of rules that are only active once and are deleted on first use */
    private final HashMap<String, Boolean> oneTimeRules = new LinkedHashMap<String, Boolean>();
    /** Names of all currently shown Arrows on the stage */
    private final Set<String> arrowNames = new HashSet<String>();
    /** Object lock */
    private final Object lock = new Object();
    /** Screen that contains the content */
    public SettingsListener screen;
    /** Stage to show the tutorial */
    private Stage stage;
    /** Current game context */
    public GameContext context;
    /** Thread Interrupt was requested */
    private boolean interruptRequested = false;
    /** Keeps the window open while the tutorial is not closable and its thread still runs */
    private final WindowAdapter closeGuard = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent ev) {
            // JFrame applies its close operation after its listeners, so the choice made here
            // decides this close request. Once the thread has ended, the window is given free.
            if (isAlive())
                ((JFrame) ev.getWindow()).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            else
                setClosable(true);
        }
    };

    /**
     * Attaches the given screen, stage, and context to the tutorial.
     * Must be called before the run method is invoked.
     * @param screen Screen ({@link #screen})
     * @param stage The stage ({@link #stage})
     * @param context The context ({@link #context})
     */
    public void attach(SettingsListener screen, Stage stage, GameContext context) {
        // Names the thread after the concrete tutorial class. The screen is notified only after
        // all three fields are set.
        setName(this.getClass().getSimpleName());
        this.screen = screen;
        this.stage = stage;
        this.context = context;
        this.screen.onTutorialStep(this);
    }

    /**
     * Runs the steps of the tutorial.
     */
    @Override
    public abstract void run();

    /**
     * Used to react to user interactions during the tutorial (e.g. used or closed a menu, clicked on the character)
     * @param ev Action Event
     */
    @Override
    public abstract void actionPerformed(ActionEvent ev);

    /**
     * Executes a wait until the given Sprite is no longer moving.
     * Blocks until done!
     * @param spriteId ID of the Sprite
     * @throws InterruptedException The tutorial was interrupted
     */
    public void waitForSprite(String spriteId) throws InterruptedException {
        // Returns at once if no sprite has this id; otherwise polls every 200 ms.
        Sprite sp = stage.getSprite(spriteId);
        if (sp != null) {
            while (sp.isAnimationRunning())
                sleep(200);
        }
    }

    /**
     * Shows a {@link SmileyUnitSprite} with the given parameters at position x, y with optional animation to this position
     * @param id Sprite id
     * @param name Displayed name for the unit
     * @param unittype Unit definition id
     * @param x X position
     * @param y Y position
     * @param animated If the unit entered with animation
     */
    public void showUnit(String id, String name, byte unittype, int x, int y, boolean animated) {
        // The unit type is looked up in the room map and cast to UnitDefinition.
        addUnitSprite(id, name, context.getUnitsById().get(unittype), x, y, animated);
    }

    /**
     * Shows a {@link SmileyUnitSprite} with the given parameters at position x, y with optional animation to this position
     * @param id Sprite id
     * @param name Displayed name for the unit
     * @param def Unit Definition
     * @param x X position
     * @param y Y position
     * @param animated If the unit entered with animation
     */
    public void addUnitSprite(String id, String name, UnitDefinition def, int x, int y, boolean animated) {
        // Removes any sprite with the same id first, so showing a unit again replaces it.
        stage.removeSprite(id);
        Unit unit = new Unit(def, 0, 0, 0, false);
        unit.setDisplayName(name);
        SmileyUnitSprite sprite = new SmileyUnitSprite(3000001, id, unit, null, context.getServer());
        if (animated) {
            // Walks in from x -50 in four steps (2000, 1500, 1000, 1000 ms), using integer
            // division. For x = 90 the steps go to -5, 25, 40 and 90.
            sprite.addAnimationStep(new AnimationStep(-50, y));
            sprite.addAnimationStep(new ScaleStep(2000, x / 2 - 50, y, 0f, 0f));
            sprite.addAnimationStep(new ScaleStep(1500, x / 2 + x / 3 - 50, y, 0f, 0f));
            sprite.addAnimationStep(new ScaleStep(1000, x - 50, y, 0f, 0f));
            sprite.addAnimationStep(new ScaleStep(1000, x, y, 0f, 0f));
        } else {
            sprite.addAnimationStep(new AnimationStep(x, y));
        }
        stage.addSprite(sprite);
    }

    /**
     * Removes a Sprite from the stage
     * @param id The id of the Sprite. It is usually the name of the shown character.
     */
    public void removeSprite(String id) {
        stage.removeSprite(id);
    }

    /**
     * Brings a shown character to the front of the stage
     * @param id The id of the Sprite. It is usually the name of the shown character.
     */
    public void focusCharacter(String id) {
        // Adding the sprite again puts it in front of the sprites already on the stage.
        Sprite sp = stage.getSprite(id);
        if (sp != null) {
            stage.removeSprite(id);
            stage.addSprite(sp);
        }
    }

    /**
     * Shows a SpeechBubble.
     * Convenience function for {@link #speak(int, String, String, byte, boolean)}
     * @param millis time in ms the bubble should be shown. (-1 shows it without a time limit, 0 derives the time from the text length)
     * @param id    The id of the Sprite. It is usually the name of the shown character.
     * @param text  text to show in the bubble
     * @throws InterruptedException Interrupted while waiting
     */
    public void say(int millis, String id, String text) throws InterruptedException {
        // Plain speech bubble with portrait 0.
        speak(millis, id, text, (byte)0, false);
    }

    /**
     * Shows a SpeechBubble or TipBubble.
     * Convenience function for {@link #showBubble(int, String, String, byte, boolean, boolean)}
     * @param millis time in ms the bubble should be shown. (-1 shows it without a time limit, 0 derives the time from the text length)
     * @param id    The id of the Sprite. It is usually the name of the displayed character.
     * @param text  text to show in the bubble
     * @param portrait Portrait type
     * @param isTip if <code>true</code>, the bubble will be a TipBubble
     * @throws InterruptedException Interrupted while waiting
     */
    public void speak(int millis, String id, String text, byte portrait, boolean isTip) throws InterruptedException {
        showBubble(millis, id, text, portrait, isTip, false);
    }

    /**
     * Shows a SpeechBubble or TipBubble.
     * @param millis time in ms the bubble should be shown. (-1 shows it without a time limit, 0 derives the time from the text length)
     * @param id    The id of the Sprite. It is usually the name of the displayed character.
     * @param text  text to show in the bubble
     * @param portrait Portrait type
     * @param isTip if <code>true</code>, the bubble will be a TipBubble
     * @param instant show the speech bubble without delay
     * @throws InterruptedException Interrupted while waiting
     */
    public void showBubble(int millis, String id, String text, byte portrait, boolean isTip, boolean instant) throws InterruptedException {
        // Empty text only removes this sprite's bubble and never waits.
        if (text.equals("")) {
            stage.removeSpritesOfGroup(id + ":Bubble");
            stage.removeSprite(id + ":Bubble");
        } else {
            // Without a sprite of this id no bubble is built, but a positive millis still blocks
            // below.
            if (stage.getSprite(id + "") != null) {
                Sprite targetSprite = stage.getSprite(id + "");
                // -100 is the fallback unit definition for the bubble; a SmileyUnitSprite supplies
                // its own via getMaxStack().
                byte unitDef = (byte) -100;
                if (targetSprite instanceof SmileyUnitSprite)
                    unitDef = (byte) ((SmileyUnitSprite) stage.getSprite(id)).getMaxStack();
                stage.removeSpritesOfGroup(id + ":Bubble");
                stage.removeSprite(id + ":Bubble");
                stage.removeSprite(id + ":BubblePortrait");
                TipBubbleSprite bubble;
                if (isTip) {
                    bubble = new TipBubbleSprite(6000000, id + ":Bubble", text, portrait, 14, 1, new Rectangle(36, 25));
                    bubble.configure();
                    bubble.setGroupID(id);
                    bubble.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
                    stage.addSprite(bubble);
                } else {
                    bubble = new SpeechBubbleSprite(6000000, id + ":Bubble", text, portrait, 14, 1, new Rectangle(20, 20), context.getUnitsById().get(unitDef), context.getServer(), null, (millis == -1));
                    bubble.setGroupID(id);
                    bubble.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
                    bubble.setFading(true, 600);
                    bubble.setHighlighted(millis != -1);
                    if (instant) {
                        bubble.setDelay(0);
                        bubble.setDuration(0);
                    }
                    stage.addSprite(bubble);
                    ((SpeechBubbleSprite) bubble).setPortrait(1);
                }
                bubble.setClickFunction("BUBBLECLICK");

                if (millis != -1) {
                    // 0 derives the duration from the text length: 2000 + 80 ms per character,
                    // e.g. 20 characters give 3600 ms.
                    if (millis == 0)
                        millis = 2000 + (text.length() * 80);
                    // Math.abs lets negative durations, such as -2000 from isAllowed, still run
                    // 2000 ms on the bubble without blocking the caller.
                    bubble.tick(Math.abs(millis));
                    bubble.setHighlighted(!text.equals("Nicht jetzt!"));
                }
            }

            // Only positive durations block. -1 and negative values return at once. wake() can end
            // the wait early.
            if (millis > 0) {
                synchronized (lock) {
                    lock.wait(millis);
                    // If cancel() ran but the wait still returned normally, this re-sets the
                    // interrupt flag so the next sleep or wait throws.
                    if (interruptRequested)
                        interrupt();
                }
            }
        }
    }

    /**
     * Removes all shown Arrows.
     */
    public void clearArrows() {
        // hideArrow keeps names in arrowNames, so this also covers arrows hidden before and
        // removes them again.
        for (String name : arrowNames)
            stage.removeSprite(name);
        arrowNames.clear();
    }

    /**
     * Hides the given Arrow.
     * @param name Name of the Arrow
     */
    public void hideArrow(String name) {
        stage.removeSprite("ARROW" + name);
    }

    /**
     * Shows an Arrow at the given Position.
     * @param name Arrow ID
     * @param x X position
     * @param y Y position
     */
    public void showArrow(String name, int x, int y) {
        placeArrow(name, null, x, y, false);
    }

    /**
     * Shows an Arrow on the given Sprite.
     * @param name Arrow ID
     * @param spriteId Sprite ID
     */
    public void showArrowOn(String name, String spriteId) {
        // Default offset is (20, -50) from the sprite; the overloads add 20 to x and subtract 50
        // from y, e.g. (0, 20) becomes (20, -30).
        placeArrow(name, spriteId, 20, -50, false);
    }

    /**
     * Shows an Arrow on the given Sprite with the given offset.
     * @param name Arrow ID
     * @param spriteId Sprite ID
     * @param x X position
     * @param y Y position
     */
    public void showArrowOn(String name, String spriteId, int x, int y) {
        placeArrow(name, spriteId, x + 20, y - 50, false);
    }

    /**
     * Shows an Arrow on the given Sprite with the given offset, optionally one layer higher.
     * @param name Arrow ID
     * @param id Sprite ID
     * @param x X position
     * @param y Y position
     * @param animated Arrow is placed one layer higher
     */
    public void showArrowOn(String name, String id, int x, int y, boolean animated) {
        placeArrow(name, id, x + 20, y - 50, animated);
    }

    /**
     * Places an Arrow on the given Sprite with the given offset.
     * @param name Arrow ID
     * @param spriteId Sprite ID
     * @param x X position
     * @param y Y position
     * @param animated Arrow is placed one layer higher
     */
    public void placeArrow(String name, String spriteId, int x, int y, boolean animated) {
        stage.removeSprite("ARROW" + name);
        arrowNames.add("ARROW" + name);
        // Arrows use layer 6000000, or 6000001 when animated, one above the bubbles' 6000000.
        ImageSprite sprite = new ImageSprite(6000000 + (animated ? 1 : 0), "ARROW" + name, context.getServer().getImage("pics/telvotia/_interface/other/arrow_tut-sw_001.gif"),
                null, null, null);
        // showArrow passes a null spriteId here.
        sprite.setGroupID(spriteId);
        sprite.addAnimationStep(new AnimationStep(x, y, new Rectangle(-100, -100, 200, 200)));
        stage.addSprite(sprite);
    }

    /**
     * Wakes the Tutorial Thread.
     */
    public void wake() {
        synchronized (lock) {
            // notify() wakes the single thread waiting in showBubble, ending its wait early.
            lock.notify();
        }
    }

    /**
     * Sets a new Rule
     * @param pattern RegEx
     * @param value Allowed or not
     * @param onetime <code>true</code> if the rule should only be valid once (and deleted afterwards)
     */
    public void setRule(String pattern, boolean value, boolean onetime) {
        // Putting an existing pattern replaces its value but keeps its place in the insertion
        // order, which decides matching in isAllowed.
        if (onetime)
            oneTimeRules.put(pattern, value);
        else
            rules.put(pattern, value);
    }

    /**
     * Changes the default rule
     * @param value Default Value if no other rule is matching
     */
    public void setDefaultRule(boolean value) {
        // ".*" matches every id. It keeps its original position, so rules added after it still
        // override it.
        rules.put(".*", value);
    }

    /**
     * Clears all rules and sets a new default rule
     * @param value Default Value if no other rule is matching
     */
    public void resetRules(boolean value) {
        oneTimeRules.clear();
        rules.clear();
        // ".*" is inserted first, so any later matching permanent rule overrides this default.
        rules.put(".*", value);
    }

    /**
     * Checks if a given ID is matching any rule pattern and therefore allowed.
     * Optional one-time rules are removed after the check.
     * @param id ID to check against patterns
     * @return Rule value (<code>true</code> is allowed (default))
     */
    public boolean isAllowed(String id) {
        // One-time rules are checked first; the first full regex match is used and then removed.
        // Otherwise the last matching permanent rule wins, and no match at all means allowed. A
        // denial shows a non-blocking "Nicht jetzt!" tip bubble on the sprite named id.
        Boolean value = null;
        Iterator<Map.Entry<String,Boolean>> entries = oneTimeRules.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String,Boolean> entry = entries.next();
            if (id.matches(entry.getKey())) {
                value = entry.getValue();
                entries.remove();
                break;
            }
        }
        if (value == null) {
            Set<Map.Entry<String,Boolean>> set = rules.entrySet();
            for (Map.Entry<String, Boolean> entry : set) {
                if (id.matches(entry.getKey()))
                    value = entry.getValue();
            }
        }
        boolean res_value = value == null || value; // allowed

        if (!res_value) {
            try {
                speak(-2000, id, "Nicht jetzt!", (byte) 1, true);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the tutorial thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        }
        return res_value;
    }

    /**
     * Sends a MISSION_ACTION protocol that completes a Mission
     * @param missionid ID of the Mission
     */
    public void completeMission(int missionid) {
        Protocol p = context.getProtocol().newProtocol("MISSION_ACTION");
        // Action type 2 completes a mission; claimMission sends type 3 with the same DATA1 layout.
        p.setByte("ACTION_TYPE", (byte) 2);
        p.setInt("DATA1", missionid);
        context.getClient().send(p);
    }

    /**
     * Sends a MISSION_ACTION protocol that claims the reward for a Mission
     * @param missionid ID of the Mission
     */
    public void claimMission(int missionid) {
        Protocol p = context.getProtocol().newProtocol("MISSION_ACTION");
        p.setByte("ACTION_TYPE", (byte) 3);
        p.setInt("DATA1", missionid);
        context.getClient().send(p);
    }

    /**
     * Checks if this Tutorial Thread is running.
     */
    public boolean isRunning() {
        // True only between start() and the end of run().
        return this.isAlive();
    }

    /**
     * Sets whether the player may close the window while the tutorial runs.
     * After the tutorial thread has ended, the window can be closed in any case.
     * @param closable <code>false</code> keeps the window open
     */
    public void setClosable(boolean closable) {
        Window window = SwingUtilities.getWindowAncestor(stage);
        if (!(window instanceof JFrame))
            return;
        JFrame frame = (JFrame) window;
        frame.removeWindowListener(closeGuard);
        if (!closable)
            frame.addWindowListener(closeGuard);
        frame.setDefaultCloseOperation(closable ? JFrame.DISPOSE_ON_CLOSE : JFrame.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Marks the tutorial as finished. A finished tutorial no longer keeps the window open.
     * @param finished <code>true</code> if the tutorial has reached its end
     */
    public void setFinished(boolean finished) {
        setClosable(finished);
    }

    /**
     * Cancels the Tutorial Thread and interrupts it.
     */
    public void cancel() {
        // The flag is set before interrupting so showBubble can re-interrupt if a wait returns
        // normally.
        interruptRequested = true;
        interrupt();
    }
}
