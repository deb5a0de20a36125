/*
 * Base for the scripted tutorials: a thread whose run method drives speech bubbles, arrows and
 * click rules on a Stage. Click permission lives in two insertion-ordered regex maps, one-time and
 * persistent, which the script rewrites between steps and isAllowed consults. Waiting happens in
 * three ways: polling with 200 ms sleeps, a timed wait on waitLock that resumeWaiting cuts short,
 * and condition waits on signalLock fed by setSignal and setUnitKey. Arrow sprites are tracked by
 * name so clearArrows can remove them together.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaScreenTutorial$IOException;

public abstract class TutorialThread extends Thread implements ActionListener,ChangeListener {

	/**
	 * Built as LinkedHashMap: isAllowed depends on insertion order, and re-putting a key keeps its
	 * first position.
	 */
	private final HashMap<String, Boolean> persistentRules = new LinkedHashMap<>();
	private final HashMap<String, Boolean> oneTimeRules = new LinkedHashMap<>();
	private final Set<String> arrowSpriteNames = new HashSet<>();
	public final GameWindow game;
	private final Object waitLock = new Object();
	public final ActionListener listener;
	private final Stage stage;
	private final Object signalLock = new Object();
	private String currentSignal;
	private String lastUnitKey;

	public TutorialThread(ActionListener listener, Stage stage, GameWindow game) {
		super();
		setName(TutorialThread.this.getClass().getSimpleName());
		this.listener = listener;
		this.stage = stage;
		this.game = game;
	}
	@Override
	public abstract void run();
	@Override
	public void stateChanged(ChangeEvent e) {

	}
	@Override
	public void actionPerformed(ActionEvent e) {

	}
	/**
	 * For each id in the local player's unitIds, sends the listener an ActionEvent with command
	 * Unit:<nick>:<id>, skipping ids that have no such sprite; a duplicate id sends the same
	 * command twice.
	 */
	public void notifyUnitClicks() {
		UnitType2 self = game.getOrCreateLocalPlayer();
		for (byte unit : self.unitIds) {
			final String unitSprite = "Unit:" + game.getLocalNick() + ":" + unit;
			Sprite s = stage.getSprite(unitSprite);
			if (s != null)
				listener.actionPerformed(new ActionEvent(s, 0, unitSprite));
		}
	}

	/**
	 * Returns at once if no sprite has that name; otherwise polls every 200 ms until its animation
	 * stops.
	 */
	public void waitForSpriteAnimation(String name) throws InterruptedException {
		try {
			Sprite s = stage.getSprite(name);
			if (s != null)
				while (s.isAnimationRunning())
					Thread.sleep(200);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void waitForUnitsInBattle(int... units) throws InterruptedException {
		try {
			while (!hasUnitsInBattle(units))
				Thread.sleep(200);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	/**
	 * Multiset match on a copy of reinforcementIds: each requested id removes one equal entry or
	 * fails, and afterwards only -99 may remain. Request 0, 0, 0 passes for [0, -99, 0, 0] and
	 * fails for [0, 0].
	 */
	private final boolean hasUnitsInBattle(int[] units) {
		UnitType2 self = game.getOrCreateLocalPlayer();
		Collection<Byte> fieldUnits = new LinkedList<Byte>(self.reinforcementIds);
		for (int u : units) {
			// The byte cast makes remove search for a Byte; a boxed Integer would never equal the
			// stored values.
			if (!fieldUnits.remove((byte) (int) Integer.valueOf(u)))
				return false;
		}
		// entries of -99 are ignored
		while (fieldUnits.remove((byte) -99))
			;
		return fieldUnits.isEmpty();
	}

	public void waitForUnitsInStrip(int... units) throws InterruptedException {
		try {
			while (!hasUnitsInStrip(units))
				Thread.sleep(200);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	/**
	 * Same match on unitIds, with nothing ignored: 2, 0, 0 passes for [0, 2, 0] but fails for [2,
	 * 0, 0, 0].
	 */
	public boolean hasUnitsInStrip(int... units) {
		try {
			UnitType2 self = game.getOrCreateLocalPlayer();
			Collection<Byte> fieldUnits = new LinkedList<Byte>(self.unitIds);
			for (int u : units) {
				if (!fieldUnits.remove((byte) (int) Integer.valueOf(u)))
					return false;
			}
			return fieldUnits.isEmpty();
		} catch (TelvoTiaScreenTutorial$IOException e) {
			return false;
		}
	}

	public void showCharacter(String characterName, String characterAlias, byte id, int x, int y, boolean animated) {
		try {
			showCharacterSprite(characterName, characterAlias, game.getUnitsById().get(id), x, y, animated);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public boolean hasSprite(String imageSpriteName) {
		return stage.getSprite(imageSpriteName) != null;
	}

	public void showCharacterSprite(String imageSpriteName, String characterAlias, UnitDefinition def, int x, int y,
			boolean animated) {
		// Removing first makes repeated calls replace the character instead of stacking copies.
		stage.removeSprite(imageSpriteName);
		Unit u = new Unit(def, 0, 0, 0, false);
		u.setDisplayName(characterAlias);
		SmileyUnitSprite milly = new SmileyUnitSprite(3000001, imageSpriteName, u, null, game);
		if (animated) {
			// The walk-in passes x values -50, x/2-50, x/2+x/3-50, x-50 and x at constant y; for x
			// 100 that is -50, 0, 33, 50, 100.
			milly.addAnimationStep(new AnimationStep(-50, y));
			milly.addAnimationStep(new ScaleStep(2000, x / 2 - 50, y, 0, 0));
			milly.addAnimationStep(new ScaleStep(1500, x / 2 + x / 3 - 50, y, 0, 0));
			milly.addAnimationStep(new ScaleStep(1000, x - 50, y, 0, 0));
			milly.addAnimationStep(new ScaleStep(1000, x, y, 0, 0));
		} else
			milly.addAnimationStep(new AnimationStep(x, y));
		stage.addSprite(milly);

	}

	public void showBubble(int delay, String spriteName, String text) throws InterruptedException {
		try {
			showBubbleAt(delay, spriteName, text, (byte) 0, false);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}

	}

	public void showBubbleFull(int delay, String spriteName, String text, byte portrait, boolean down,
			boolean arrowless) throws InterruptedException {
		// Empty text only removes the bubble and returns without waiting.
		if (text.equals("")) {
			stage.removeSpritesOfGroup(spriteName + ":Bubble");
			stage.removeSprite(spriteName + ":Bubble");
		} else {
			// Nothing is drawn when the speaker sprite is missing, yet a positive delay still
			// waits below.
			if (stage.getSprite("" + spriteName) != null) {
				stage.removeSpritesOfGroup(spriteName + ":Bubble");
				stage.removeSprite(spriteName + ":Bubble");
				stage.removeSprite(spriteName + ":BubblePortrait");
				final TipBubbleSprite bubble;
				if (down) {
					bubble = new TipBubbleSprite(6000000, spriteName + ":Bubble", text, portrait, 14, 1,
							new Rectangle(36, 25));
					bubble.configure();
					bubble.setGroupID(spriteName);
					bubble.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
					stage.addSprite(bubble);
				} else {
					bubble = new SpeechBubbleSprite(6000000, spriteName + ":Bubble", text, portrait, 14, 1, new Rectangle(20, 20),
							game.getUnitsById().get((byte) -100), game.getServer(), null, delay == -1);
					bubble.setGroupID(spriteName);
					bubble.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-1000, -1000, 2000, 2000)));
					bubble.setFading(true, 600);
					bubble.setHighlighted(delay != -1);
					if (arrowless) {
						bubble.setDelay(0);
						bubble.setDuration(0);
					}
					stage.addSprite(bubble);
					((SpeechBubbleSprite) bubble).setPortrait(1);
				}

				// Bubble clicks report BUBBLECLICK, which the tutorials allow with a persistent
				// rule.
				bubble.setClickFunction("BUBBLECLICK");
				
				// Delay -1 shows the bubble and returns. Delay 0 is derived from text length: 50
				// characters give 2000 + 80 * 50 = 6000 ms. Other negative values, like
				// isAllowed's -2000, tick by their absolute value but skip the wait.
				if (delay != -1) {
					if (delay == 0)
						delay = 2000 + 80 * text.length();
					bubble.tick(Math.abs(delay));
					if (!down)
						bubble.setHighlighted(true);
				}
			}
			// resumeWaiting ends this wait early, and an interrupt throws to the caller;
			// 2000000000 ms is about 23 days.
			if (delay > 0)
				synchronized (waitLock) {
					waitLock.wait(delay);
				}
		}
	}

	public void showBubbleAt(int delay, String spriteName, String text, byte portrait, boolean down)
			throws InterruptedException {
		try {
			showBubbleFull(delay, spriteName, text, portrait, down, false);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void clearArrows() {
		try {
			for (String name : arrowSpriteNames) {
				stage.removeSprite(name);
			}
			arrowSpriteNames.clear();
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void removeArrow(String arrowName) {
		try {
			// The name stays in arrowSpriteNames until clearArrows runs.
			stage.removeSprite("ARROW" + arrowName);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void showArrow(String arrowName, int x, int y) {
		try {
			showArrowAt(arrowName, null, x, y);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void showArrow(String arrowName, String group) {
		try {
			showArrowAt(arrowName, group, 20, -50);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	/**
	 * Offsets shift by +20 and -50, so 0, 20 places the arrow at 20, -30.
	 */
	public void showArrow(String arrowName, String group, int x, int y) {
		try {
			showArrowAt(arrowName, group, x + 20, y - 50);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void showArrowAt(String arrowName, String group, int x, int y) {
		try {
			showArrowSprite(arrowName, group, x, y, false);
		} catch (TelvoTiaScreenTutorial$IOException ex) {
		}
	}

	public void showArrowSprite(String arrowName, String group, int x, int y, boolean front) {
		try {
			// Removing and recording the name first lets a second arrow with the same name replace
			// the first.
			stage.removeSprite("ARROW" + arrowName);
			arrowSpriteNames.add("ARROW" + arrowName);
			ImageSprite arrow = new ImageSprite(6000000 + (front ? 1 : 0), "ARROW" + arrowName,
					game.getImage("pics/telvotia/_interface/other/arrow_tut-sw_001.gif"), null, null, null);
			arrow.setGroupID(group);
			arrow.addAnimationStep(new AnimationStep(x, y, new Rectangle(-100, -100, 200, 200)));
			stage.addSprite(arrow);
		} catch (TelvoTiaScreenTutorial$IOException ex) {
		}

	}

	public void resumeWaiting() {
		synchronized (waitLock) {
			waitLock.notify();
		}
	}

	public void setSignal(String signal) {
		synchronized (signalLock) {
			currentSignal = signal;
			signalLock.notify();
		}
	}

	public void clearLobbyInfo() {
		try {
			stage.removeSpritesOfGroup("LOBBY_UNIT_INFO");
			lastUnitKey = null;
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void setUnitKey(String key) {
		synchronized (signalLock) {
			lastUnitKey = key;
			signalLock.notify();
		}
	}

	/**
	 * Key 3 matches Unit:a:3 but not Unit:a:13; a match that is already stored returns at once.
	 */
	public void waitForUnitKey(int key) throws InterruptedException {
		synchronized (signalLock) {
			while (lastUnitKey == null || !lastUnitKey.endsWith(":" + key))
				signalLock.wait();
		}
	}

	/**
	 * A null signal waits for currentSignal to become null; otherwise it waits for a value
	 * starting with the prefix, so step matches step2.
	 */
	public void waitForSignal(String signal) throws InterruptedException {
		synchronized (signalLock) {
			while (signal == null ? currentSignal != null
					: (currentSignal == null || !currentSignal.startsWith(signal)))
				signalLock.wait();
		}
	}

	public void setRule(String clickEvent, boolean allowed, boolean once) {
		try {
			if (once)
				oneTimeRules.put(clickEvent, allowed);
			else
				persistentRules.put(clickEvent, allowed);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	public void setDefaultRule(boolean defaultAllowed) {
		try {
			persistentRules.put(".*", defaultAllowed);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	/**
	 * Leaves only the catch-all .*, so every click gets defaultAllowed until more specific rules
	 * are added after it.
	 */
	public void resetRules(boolean defaultAllowed) {
		try {
			oneTimeRules.clear();
			persistentRules.clear();
			persistentRules.put(".*", defaultAllowed);
		} catch (TelvoTiaScreenTutorial$IOException e) {
		}
	}

	/**
	 * One-time rules are checked first, and the first match decides and is consumed; otherwise the
	 * last matching persistent rule wins, and no match means allowed. After resetRules(false) and
	 * setRule("Ready", true, false), Ready matches .* and then Ready, so it passes, while Team:1
	 * matches only .* and is refused.
	 */
	public boolean isAllowed(String click) {
		Boolean allowed = null;
		for (Map.Entry<String, Boolean> e : oneTimeRules.entrySet())
			if (click.matches(e.getKey())) {
				allowed = e.getValue();
				// Removing mid-iteration works only because break follows at once.
				oneTimeRules.remove(e.getKey());
				break;
			}
		if (allowed == null)
			for (Map.Entry<String, Boolean> e : persistentRules.entrySet())
				if (click.matches(e.getKey()))
					allowed = e.getValue();
		allowed = allowed == null || allowed;

		if (!allowed)
			try {
				// The refusal bubble goes on the sprite named by the click, if present, and never
				// blocks because the delay is negative.
				showBubbleAt(-2000, click, "Nicht jetzt!", (byte) 1, true);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		return allowed;
	}

}
