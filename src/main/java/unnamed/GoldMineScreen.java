/*
 * Draws a gold-mine screen on an animation Stage: a paneled background and six mine slots in a
 * three-by-two grid, each with its level, storage bar, upgrade or buy button and cooldown overlay.
 * attach takes its collaborators from the GameContext and registers the instance as key, mouse and
 * action listener; detach undoes that and clears the stage. show rebuilds the "Main" sprite group
 * from the mines array given to setMines, so attach and setMines must come first. Clicks reach
 * actionPerformed as command strings and become HARVEST_MINE or UPGRADE_MINE protocol messages,
 * while mouseMoved shows tooltips for the same sprites. harvestCooldowns and upgradedMines carry
 * state from one show call to the next.
 */
package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;

import base.Filter;
import base.KImage;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evnotix.mine.GoldMineHandler$NullPointerException;
import evnotix.tutorial.EvnoTixTutorial;

public class GoldMineScreen implements SettingsListener {
	/**
	 * Prefix of the click function and action command of upgrade and buy buttons, written as
	 * "UPGRADE_MINE:<id>", where id is a mine timestamp or -1 for the buy button.
	 */
	private static final String UPGRADE_MINE_PREFIX = "UPGRADE_MINE";

	private GameContext context;
	private Stage stage;
	private SpriteFactory tooltip;
	/**
	 * Null until setMines runs; each record's timestamp serves as the mine id, and array index 0
	 * to 5 picks the grid slot.
	 */
	private PlayerRecord[] mines;
	private Protocol protocol;
	private ProtocolSender sender;
	/**
	 * Mine id mapped to the absolute System.currentTimeMillis() value when its refresh overlay
	 * ends; notifyHarvest sets it to now plus 1200 and buildMineSprites reads, renews or drops it.
	 */
	private Map<Long, Long> harvestCooldowns = new HashMap<Long, Long>();

	private GameBalance mineConfig;
	private Server server;
	private PlayerState2 player;

	private DecimalFormat moneyFormat = new DecimalFormat("###,##0");
	private EvnoTixTutorial tutorial;
	/**
	 * Keeps attach from registering the listeners a second time until detach resets it.
	 */
	private boolean listening = false;
	/**
	 * set that contains all mines that were upgraded
	 */
	private Set<Long> upgradedMines = new HashSet<Long>();
	/**
	 * if set no input is accepted
	 */
	private boolean inputBlocked = false;

	@Override
	public void attach(GameContext context) {
		this.context = context;
		this.stage = this.context.getStage();
		tooltip = new SpriteFactory(stage);
		protocol = this.context.getProtocol();
		sender = this.context.getClient();
		server = this.context.getServer();
		mineConfig = this.context.getBalance();
		player = this.context.getProfile();

		// Only the first attach after a detach registers listeners, so repeated attach calls still
		// leave one registration each.
		if (!listening) {
			listening = true;
			stage.addKeyListener(GoldMineScreen.this);
			stage.addMouseListener(GoldMineScreen.this);
			stage.addMouseMotionListener(GoldMineScreen.this);
			stage.setActionListener(GoldMineScreen.this);
		}
	}

	@Override
	public void detach() {
		if (tutorial != null) // stop the tutorial
			tutorial.cancel();

		stage.removeKeyListener(GoldMineScreen.this);
		stage.removeMouseListener(GoldMineScreen.this);
		stage.removeMouseMotionListener(GoldMineScreen.this);
		stage.setActionListener(null);
		// Clears every sprite, so the next show starts from an empty stage.
		stage.removeAll();
		listening = false;
	}

	@Override
	public void keyTyped(KeyEvent event) {
	}

	@Override
	public void keyPressed(KeyEvent event) {
	}

	@Override
	public void keyReleased(KeyEvent event) {
		// In debug mode, Escape rebuilds the whole screen through show().
		if (ColorUtil.debugMode)
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				show();
			}
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {

	}

	@Override
	public void mouseExited(MouseEvent event) {
		try {
			tooltip.hideTooltip();
		} catch (GoldMineHandler$NullPointerException ignored) {
			return;
		}
	}

	@Override
	public void mouseDragged(MouseEvent event) {
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		// Any old tooltip goes first; then the gold-bonus icon, storage bars and upgrade or buy
		// buttons are checked in that order, and the first hit returns.
		tooltip.hideTooltip();

		{ // check for gold bonus buff
			Vector<Sprite> goldBonuses = stage.getSpritesAt(event.getX(), event.getY(), new Filter() {
				@Override
				public boolean matchesFilter(Object arg0) {
					try {
						final Sprite sprite = (Sprite) arg0;
						if (sprite.getClickFunction() != null && sprite.getClickFunction().equals("BuffInfo"))
							return true;

						return false;
					} catch (GoldMineHandler$NullPointerException ignored) {
						return false;
					}
				}
			});

			if (goldBonuses.size() > 0) {
				Calendar cal = Calendar.getInstance();
				// goldBonusUntil is epoch milliseconds; Calendar.MONTH is zero-based, hence the
				// +1, and minutes below 10 get a leading zero, e.g. 14:05.
				cal.setTimeInMillis(player.goldBonusUntil);
				String goldBonusBis = "Dein Goldbonus h\u00e4lt noch bis zum " + cal.get(Calendar.DATE) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR) + " um " + cal.get(Calendar.HOUR_OF_DAY)
						+ ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE) + " Uhr";
				tooltip.showTooltip(event.getPoint(), goldBonusBis);

				return;
			}
		}

		// find mine storage bar
		Vector<Sprite> storageBars = stage.getSpritesAt(event.getX(), event.getY(), new Filter() {
			@Override
			public boolean matchesFilter(Object arg0) {
				try {
					final Sprite sprite = (Sprite) arg0;
					if (sprite.getID() != null && sprite.getID().startsWith("StorageBar:"))
						return true;

					return false;
				} catch (GoldMineHandler$NullPointerException ignored) {
					return false;
				}
			}
		});

		if (storageBars.size() > 0) {
			// Bar IDs read "StorageBar:<id>", so the part after the colon is the mine timestamp;
			// only the first bar under the pointer counts.
			final long mineID = Long.parseLong(storageBars.get(0).getID().split(":")[1]);

			final PlayerRecord mine = findMine(mineID);

			if (mine != null) {
				final String timeLeft = formatTimeLeft(mine);
				// Reward arrays are indexed by type - 1, so a level 1 mine reads entry 0.
				final int hourlyProfit = mineConfig.levelRewards[mine.type - 1];

				String text = "Dauer bis voll: " + timeLeft + "#Produktion pro Stunde: " + hourlyProfit;
				tooltip.showTooltip(event.getPoint(), text);
			}

			return;
		}

		Vector<Sprite> sprites = stage.getSpritesAtWithSomeClick(event.getX(), event.getY());
		if (sprites.size() > 0) {
			Sprite sprite = sprites.get(0);

			if (sprite.getClickFunction() != null && ((String) sprite.getClickFunction()).startsWith(UPGRADE_MINE_PREFIX)) {
				long id = Long.parseLong(((String) sprite.getClickFunction()).split(":")[1]);

				// -1 marks the buy button, whose price is levelXpThresholds[0].
				if (id == -1) { // handle mine buy
					String txt = "Preis: " + moneyFormat.format(mineConfig.levelXpThresholds[0]);
					tooltip.showTooltip(event.getPoint(), txt);
					return;
				}

				final PlayerRecord mine = findMine(id);

				// Same rule as the upgrade button in buildMineSprites; next-level values sit at
				// index type, one above the current level's type - 1. For type 2, cost is
				// levelXpThresholds[2], output levelRewards[2] and capacity ten times that; if
				// unitCosts[2] exceeds player.level, the cost line becomes the required level.
				if (mine != null && mine.type < mineConfig.startingCoins) {
					String upgradeCosts = "Upgrade Kosten: " + moneyFormat.format(mineConfig.levelXpThresholds[mine.type]);
					if (mineConfig.unitCosts[mine.type] > player.level)
						upgradeCosts = "N\u00e4chste Stufe mit Level " + mineConfig.unitCosts[mine.type];

					upgradeCosts += "#Neue Produktion: " + mineConfig.levelRewards[mine.type] + " Gold / Stunde";
					upgradeCosts += "#Neues Fassungsverm\u00f6gen: " + mineConfig.levelRewards[mine.type] * 10 + " Gold";

					tooltip.showTooltip(event.getPoint(), upgradeCosts);
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Set through setPopupOpen; while a popup is open every action is dropped.
			if (inputBlocked)
				return;

			// A running tutorial can veto a command; commands it allows are passed to it before
			// they are handled here.
			if (tutorial != null)
				if (!tutorial.isAllowed(e.getActionCommand()))
					return;

			if (tutorial != null)
				tutorial.actionPerformed(e);

			if (e.getActionCommand().equals("BUBBLECLICK")) {
				// A finished bubble wakes the tutorial, an unfinished one is opened further.
				TipBubbleSprite bubble = (TipBubbleSprite) e.getSource();
				if (bubble.isFinished()) {
					if (tutorial != null)
						tutorial.wake();
				} else
					bubble.open();

			} else if (e.getActionCommand().startsWith("Mine:")) {
				// Comes from the click rectangle over a mine slot, "Mine:<id>"; the id is a
				// timestamp or a negative slot marker.
				final long mineID = Long.parseLong(e.getActionCommand().split(":")[1]);

				harvestMine(mineID);
			} else if (e.getActionCommand().startsWith(UPGRADE_MINE_PREFIX)) {
				// perform mine upgrade
				final long mineID = Long.parseLong(e.getActionCommand().split(":")[1]);

				// Null for the buy command (-1), so only the first two sound branches can apply to
				// it.
				final PlayerRecord mine = findMine(mineID);

				// sound: unlock mine
				if (mineID == -1 && player.gold >= mineConfig.levelXpThresholds[0])
					stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_build_studioone_converted.wav"), 0, null);
				else if (mineID == -1) // sound: noes!
					stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_soundsmith_converted.wav"), 0, null);
				else if (mine != null && mineConfig.levelXpThresholds[mine.type] <= player.gold) // sound: upgrade
					stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_build_studioone_converted.wav"), 0, null);
				else if (mine != null && mineConfig.levelXpThresholds[mine.type] > player.gold) // sound: noes!
					stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_soundsmith_converted.wav"), 0, null);

				// Sent whatever the gold check above found; that check only picks the sound.
				sendUpgrade(mineID);
			} else if (e.getActionCommand().equals("BuffInfo")) {
				// Gold-bonus icon clicks go to the server as a chat-channel command.
				context.getChannel().sendServerMsg("/smw showgoldbonus", false, true);
			}
		} catch (GoldMineHandler$NullPointerException ignored) {
			return;
		}
	}

	/**
	 * Time until the mine is full, as "H:MM" or just "MM" under an hour. Example:
	 * levelRewards[type-1] = 100, so capacity 1000; amount 400 with mine.value 30 minutes ago and
	 * no bonus gives 50 more gold, 550 left, 5.5 hours, shown as "5:30". With an active bonus the
	 * rate is 125 per hour, but capacity stays at the base rate times ten.
	 */
	private final String formatTimeLeft(final PlayerRecord mine) {
		final long minute = 60 * 1000;
		final long hour = minute * 60;
		final int maxCapacity = mineConfig.levelRewards[mine.type - 1] * 10;

		final int storageAmount = mine.amount;
		// mine.value is the time in milliseconds the stored amount was last updated.
		final long dtFromLastUpdate = System.currentTimeMillis() - mine.value;
		final float hourlyRewardFactor = mineConfig.levelRewards[mine.type - 1] * (player.goldBonusUntil > System.currentTimeMillis() ? 1.25f : 1f);

		final float hoursPassed = dtFromLastUpdate / (float) hour;
		final float money = hoursPassed * hourlyRewardFactor;

		// The int cast drops fractional gold; Math.max turns an overfull mine into 0 ms, shown as
		// "00".
		final long timeToFill = Math.max(0L, (long) (((maxCapacity - (int) (storageAmount + money)) / hourlyRewardFactor) * hour));

		String left = "";

		// Hours are left out when zero and are not padded.
		if (timeToFill / hour > 0) {
			left = (timeToFill / hour) + ":";
		}

		long min = (timeToFill - ((timeToFill / hour) * hour)) / minute;

		left += (min < 10 ? "0" : "") + min;

		return left;
	}

	/**
	 * Linear search by timestamp; returns null when no mine has that id, as for -1 or -2.
	 */
	private final PlayerRecord findMine(final long mineID) {
		try {
			for (PlayerRecord mine : mines) {
				if (mine.timestamp == mineID)
					return mine;
			}

			return null;
		} catch (GoldMineHandler$NullPointerException ignored) {
			return null;
		}
	}

	/**
	 * Gives the grid slot of a mine, or -1 when no record matches.
	 */
	private final int indexOfMine(final long mineID) {
		try {
			for (int i = 0; i < mines.length; i++) {
				if (mines[i].timestamp == mineID)
					return i;
			}

			return -1;
		} catch (GoldMineHandler$NullPointerException ignored) {
			return 0;
		}
	}

	/**
	 * mineID -1 asks for a new mine, any other value upgrades that mine.
	 */
	private final void sendUpgrade(long mineID) {
		try {
			Protocol p = protocol.newProtocol("UPGRADE_MINE");
			p.setLong("MINE_ID", mineID);

			sender.send(p);
		} catch (GoldMineHandler$NullPointerException e) {
			return;
		}
	}

	private final void harvestMine(long mineID) {

		// check if storage is 0
		final CountingSprite storage = (CountingSprite) stage.getSprite("MineStorageCounter:" + mineID);
		// No request when the counter shows "0"; if the counter sprite is missing the request
		// still goes out. notifyHarvest runs either way for feedback.
		if (storage == null || !storage.getText().equals("0")) {
			// send harvest request
			final Protocol p = protocol.newProtocol("HARVEST_MINE");
			p.setLong("MINE_ID", mineID);
			sender.send(p);
		}

		notifyHarvest(mineID);
	}

	/**
	 * Visual and sound feedback for a harvest click: a red capacity warning when the player's gold
	 * has reached storageCapacity, otherwise a success sound, then a blinking "0" or a 1200 ms
	 * cooldown.
	 */
	private final void notifyHarvest(final long mineID) {
		try {
			// check if player is allowed to harvest - means: he has enough
			if (player.gold >= player.storageCapacity) {
				// show label "not allowed to harvest"
				tooltip.addText(3, "Kapazit\u00e4t:", "MaxMoneyString1", 14, Font.BOLD, Color.RED, null, 0, 0).addAnimationStep(new TimedAnimationStep(500, 0, true));
				String maxMoneyString = moneyFormat.format(player.storageCapacity);
				tooltip.addText(3, maxMoneyString, "MaxMoneyString2", 14, Font.BOLD, Color.RED, null, 0, 0).addAnimationStep(new TimedAnimationStep(500, 0, true));

				// show blinking red border around the gold mine box
				final RectangleSprite rect = new RectangleSprite(14, null, Color.RED, new Rectangle(220, 138), false, null);
				// Mine images are named "Mine:<slot index>", so the border is grouped by slot
				// position rather than by mine id.
				rect.setGroupID("Mine:" + indexOfMine(mineID));

				rect.addAnimationStep(new AnimationStep(0, 0, -3, 0));
				rect.addAnimationStep(new TimedAnimationStep(60, 81, false));
				rect.addAnimationStep(new TimedAnimationStep(500 - 80, 0, true));

				stage.addSprite(rect);

				// play error sound
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_warning_soundsmith_converted.wav"), 0, null);
			} else { // play sound: success collect money
				stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_getReward_audiofox_converted.wav"), 0, null);
			}

			// show blinking storageText
			final CountingSprite storage = (CountingSprite) stage.getSprite("MineStorageCounter:" + mineID);
			// An empty mine blinks its red "0" and returns before any cooldown starts.
			if (storage != null && storage.getText().equals("0")) {
				tooltip.addText(15, storage.getText(), "MineStorageCounter:" + mineID, 12, Font.BOLD, Color.RED, null, 0, 0).addAnimationStep(
						new TimedAnimationStep(500, 0, true));
				return;
			}

			// start the refresh cooldown unless one is still running
			if (!harvestCooldowns.containsKey(mineID) || harvestCooldowns.get(mineID) - System.currentTimeMillis() <= 0)
				harvestCooldowns.put(mineID, System.currentTimeMillis() + 1200);
		} catch (GoldMineHandler$NullPointerException e) {
			return;
		}
	}

	/**
	 * Compares old and new arrays slot by slot: the same timestamp with a different type marks an
	 * upgrade, e.g. old slot 0 at level 2 and new slot 0 at level 3, so the next build blinks its
	 * level text once. On the first call mines is null and nothing is marked.
	 */
	public void setMines(PlayerRecord[] playerMines) {
		if (mines != null)
			for (int i = 0; i < mines.length; i++)
				if (playerMines.length > i && mines[i].timestamp == playerMines[i].timestamp && mines[i].type != playerMines[i].type)
					upgradedMines.add(mines[i].timestamp);

		mines = playerMines;
	}

	@Override
	public void show() {
		try {
			// The previous Main group and its children go first so a rebuild does not stack
			// duplicate sprites.
			stage.removeGroupRecursive("Main");
			Sprite controlGroup = stage.addGroup("Main");
			controlGroup.addAnimationStep(new AnimationStep(0, 0));

			buildBackground();
			buildMineSprites();

			context.update();
		} catch (GoldMineHandler$NullPointerException e) {
			return;
		}
	}

	private final void buildBackground() {
		try {
			// The background is centered on the stage's default size.
			final PanelSprite background = new PanelSprite(0, "Background", server.getImage("pics/telvotia/panel_pattern.gif"), 3, 1, 0, 0);
			background.setGroupID("Main");
			background.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
			stage.addSprite(background);

			// show rivets
			KImage rivetImg = server.getImage("pics/telvotia/_interface/other/rivet.png");
			tooltip.addImage(1, rivetImg, null, "Main", 5, 8, null);
			tooltip.addImage(1, rivetImg, null, "Main", 5, 60, null);
			tooltip.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, 8, null);
			tooltip.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, 60, null);

			// show glass
			KImage glassImage = server.getImage("pics/telvotia/glass_hr.png");
			final PanelSprite topGlass = new PanelSprite(1, null, glassImage, 6, 1, 0, 0);
			topGlass.setGroupID("Main");
			topGlass.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, 69));
			stage.addSprite(topGlass);

			final PanelSprite bottomGlass = new PanelSprite(1, null, glassImage, 6, 1, 0, 0);
			bottomGlass.setGroupID("Main");
			bottomGlass.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, 339));
			stage.addSprite(bottomGlass);

			// vertical separators
			final KImage vrImage = server.getImage("pics/telvotia/panel_vr.png");

			final PanelSprite leftVertical = new PanelSprite(1, null, vrImage, 1, 5, 0, 0);
			leftVertical.setGroupID("Main");
			leftVertical.addAnimationStep(new AnimationStep(0, 250, 388, 1f, 0.5f, -1, false));
			stage.addSprite(leftVertical);

			final PanelSprite right2 = new PanelSprite(1, null, vrImage, 1, 5, 0, 0);
			right2.setGroupID("Main");
			right2.addAnimationStep(new AnimationStep(0, 501, 388, 1f, 0.5f, -1, false));
			stage.addSprite(right2);

			final TextSprite title = new TextSprite(1, "Goldmine", 16, Font.BOLD, Color.WHITE, Color.BLACK);
			title.setGroupID("Main");
			title.addAnimationStep(new AnimationStep(57, 37));
			stage.addSprite(title);

			// Loading ends once the background is on stage, before the mine slots are built.
			context.setLoading(false);
		} catch (GoldMineHandler$NullPointerException e) {
			return;
		}
	}

	/**
	 * Slots get a real mine id, -1 for a buy button or -2 for locked. Only the first slot after
	 * the last mine can be -1, and only if its index is below countUnlockedMines; after that
	 * currentMineId is negative, so later slots become -2. Example: two mines and four unlocked
	 * gives slots 0 and 1 real, slot 2 buy, slots 3 to 5 locked. Because currentMineId starts at
	 * -1, slot 0 with no mines is -2. Positions step 252 px across and wrap after slot 2, 269 px
	 * down.
	 */
	private final void buildMineSprites() {
		int currentX = 124;
		int currentY = 205;
		long currentMineId = -1;

		final int unlockedMines = countUnlockedMines();

		// load storage bar images
		KImage[] storageEmptyBar = new KImage[3];
		storageEmptyBar[0] = server.getImage("pics/telvotia/_interface/bars/bar-small-yellowglow_empty_left.png");
		storageEmptyBar[1] = server.getImage("pics/telvotia/_interface/bars/bar-small-yellowglow_empty_center.png");
		storageEmptyBar[2] = server.getImage("pics/telvotia/_interface/bars/bar-small-yellowglow_empty_right.png");

		KImage[] storageFullBar = new KImage[3];
		storageFullBar[0] = server.getImage("pics/telvotia/_interface/bars/bar-small-yellowglow-yellow_left.png");
		storageFullBar[1] = server.getImage("pics/telvotia/_interface/bars/bar-small-yellowglow-yellow_center.png");
		storageFullBar[2] = server.getImage("pics/telvotia/_interface/bars/bar-small-yellowglow-yellow_right.png");

		final KImage rivetImg = server.getImage("pics/telvotia/_interface/other/rivet.png");

		for (int counter = 0; counter < 6; counter++) {
			if (mines.length > counter) // mine exists
				currentMineId = mines[counter].timestamp;
			else if (currentMineId < 0 || counter >= unlockedMines) // mine is locked and we dont have a buy button
				currentMineId = -2;
			else
				// show buy button
				currentMineId = -1;

			// load mine image
			final KImage mineImg = server.getImage("pics/telvotia/_artwork/dialogs/image-goldmine_" + (currentMineId < 0 ? "inactive_" : "") + "TEMP.png");
			// Named "Mine:<slot>", which groups this slot's sprites and matches the border and
			// cooldown sprites that use the slot index.
			final ImageSprite image = new ImageSprite(10, "Mine:" + counter, mineImg, null, null, null);
			image.setGroupID("Main");
			image.addAnimationStep(new AnimationStep(currentX, currentY));
			stage.addSprite(image);

			// add a rectangle for click detection
			final RectangleSprite clickRect = new RectangleSprite(11, null, Color.BLUE, new Rectangle(220, 138), true, "Mine:" + currentMineId);
			clickRect.setInteractive(true);
			clickRect.setGroupID(image.getID());
			clickRect.addAnimationStep(new AnimationStep(0, -3));
			stage.addSprite(clickRect);

			// rivets
			tooltip.addImage(1, rivetImg, image.getID(), 119, 126);

			// check if mine can be upgraded
			if (currentMineId >= 0) {
				clickRect.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

				TextSprite levelText = new TextSprite("MineLevelText:" + currentMineId, 12, "Stufe " + mines[counter].type, 12, Font.BOLD, Color.WHITE, Color.BLACK, -1);
				levelText.setGroupID(image.getID());
				levelText.addAnimationStep(new AnimationStep(0, 21 - 112));
				stage.addSprite(levelText);

				// check if the mine was upgraded
				if (upgradedMines.contains(mines[counter].timestamp)) {
					upgradedMines.remove(mines[counter].timestamp);
					// make text blink
					levelText = new TextSprite(null, 13, "Stufe " + mines[counter].type, 12, Font.BOLD, Color.YELLOW, null, -1);
					levelText.setGroupID(image.getID());
					levelText.addAnimationStep(new AnimationStep(0, 21 - 112));
					levelText.addAnimationStep(new TimedAnimationStep(500, 0, true));
					stage.addSprite(levelText);
				}

				// Upgrade button while type is below mineConfig.startingCoins; greyed and disabled
				// while unitCosts[type] exceeds the player's level.
				if (mines[counter].type < mineConfig.startingCoins) {
					// show upgrade button
					final ButtonSprite uprade = new ButtonSprite(//
							12, null,//
							"pics/telvotia/_interface/buttons/button-large-noglow",//
							"pics/telvotia/_interface/buttons/button-large-noglow_hover",//
							41, 4,// text offset
							"+", 16, Color.WHITE, Color.BLACK,//
							UPGRADE_MINE_PREFIX + ":" + currentMineId,//
							false,
							true);
					uprade.setLayer(-2);
					uprade.setGroupID(image.getID());
					uprade.addAnimationStep(new AnimationStep(87, -88));
					stage.addSprite(uprade);

					if (mineConfig.unitCosts[mines[counter].type] > player.level) {
						uprade.setImagePath("pics/telvotia/_interface/buttons/button-grey-large-noglow");
						uprade.setEnabled(false);
					}
				}

				// show storage bar
				final int maxStorage = mineConfig.levelRewards[mines[counter].type - 1] * 10;
				final int currentStorage = mines[counter].amount;
				final long dTime = (long) ((maxStorage - currentStorage) / (float) mineConfig.levelRewards[mines[counter].type - 1] * 3600000);
				// The full bar is clipped to this fraction of its width and grown to full width
				// over dTime.
				final float currentPercentage = currentStorage / (float) maxStorage;

				final BarSprite b = new BarSprite(12, "StorageBar:" + currentMineId, storageEmptyBar, 120);
				b.setGroupID(image.getID());
				b.addAnimationStep(new AnimationStep(0, 87));
				stage.addSprite(b);

				final BarSprite fullBar = new BarSprite(13, null, storageFullBar, 120);
				fullBar.setGroupID(b.getID());
				fullBar.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-fullBar.getWidth() / 2, -fullBar.getHeight() / 2, (int) (fullBar.getWidth() * currentPercentage), fullBar.getHeight())));

				// add fill animation to image bar
				final TimedAnimationStep fillAnimationStep = new TimedAnimationStep((int) dTime, Integer.MAX_VALUE, Integer.MAX_VALUE, //
						new Rectangle(-fullBar.getWidth() / 2, -fullBar.getHeight() / 2, fullBar.getWidth(), fullBar.getHeight()));

				if (player.goldBonusUntil >= System.currentTimeMillis())
					// show gold buff
					tooltip.addImage(14, server.getImage("pics/telvotia/_interface/icons/buff-plus.gif"), null, b.getID(), 60, 10, "BuffInfo");

				// A threshold just under 1 still counts a full mine despite float rounding;
				// otherwise the full-car image appears when the fill animation stops.
				if (currentPercentage >= 0.9999f) {
					showFullMineImage(image.getID());
				} else {
					// if stop show full car
					fillAnimationStep.setStopObserver(new AnimationStepStopObserver() {
						@Override
						public void animationStoped(Sprite sprite) {
							try {
								showFullMineImage(image.getID());
							} catch (GoldMineHandler$NullPointerException ignored) {
								return;
							}
						}
					});
				}

				fullBar.addAnimationStep(fillAnimationStep);

				stage.addSprite(fullBar);

				final ImageSprite goldIcon = new ImageSprite(12, server.getImage("pics/telvotia/_interface/icons/icon-blackglow_gold.png"), null, null, null);
				goldIcon.setGroupID(b.getID());
				goldIcon.addAnimationStep(new AnimationStep(-b.getWidth() / 2 - 15, 0));
				stage.addSprite(goldIcon);

				// Counts from currentStorage to maxStorage over dTime; harvestMine and
				// notifyHarvest read its text to detect "0".
				TextSprite storageText = new CountingSprite("MineStorageCounter:" + currentMineId, 14, currentStorage, maxStorage, dTime, 12, Font.BOLD, Color.WHITE, Color.BLACK, -1);
				storageText.setGroupID(b.getID());
				storageText.addAnimationStep(new AnimationStep(0, 0));
				stage.addSprite(storageText);

				storageText = new TextSprite(14, moneyFormat.format(maxStorage), 12, Font.BOLD, Color.WHITE, Color.BLACK);
				storageText.setGroupID(b.getID());
				storageText.addAnimationStep(new AnimationStep(b.getWidth() / 2 + storageText.getWidth() / 2 + 5, 0));
				stage.addSprite(storageText);

				// delays harvest?
				if (harvestCooldowns.containsKey(mines[counter].timestamp) && harvestCooldowns.get(mines[counter].timestamp) - System.currentTimeMillis() > 0) {
					final int dtime = (int) (harvestCooldowns.get(mines[counter].timestamp) - System.currentTimeMillis());

					final ImageSprite lk = tooltip.addImage(15, server.getImage("pics/telvotia/_interface/icons/icon_refreshlist-refreshing.gif"), null, "Mine:" + counter, 0, 0, null);
					lk.addAnimationStep(new TimedAnimationStep(0, 3f));
					lk.addAnimationStep(new TimedAnimationStep(dtime, true));

					// show click stopper
					final RectangleSprite rect = new RectangleSprite(14, null, Color.YELLOW, new Rectangle(220, 138), false, null);
					rect.setGroupID("Mine:" + counter);
					rect.addAnimationStep(new AnimationStep(0, 0, -3, 0));
					rect.addAnimationStep(new TimedAnimationStep((int) (dtime * 0.05f), 81, false));
					rect.addAnimationStep(new TimedAnimationStep((int) (dtime * 0.35f), 0, true));
					stage.addSprite(rect);

					harvestCooldowns.put(mines[counter].timestamp, System.currentTimeMillis() + dtime);
				} else if (harvestCooldowns.containsKey(currentMineId))
					harvestCooldowns.remove(currentMineId);

			} else if (currentMineId == -1) { // mine is available
				// show buy button
				final ButtonSprite b = new ButtonSprite(12, null, //
						"pics/telvotia/_interface/buttons/button-large-noglow",//
						"pics/telvotia/_interface/buttons/button-large-noglow_hover",//
						51, 4, //
						"Mine Kaufen", 16, Color.WHITE, Color.BLACK, //
						UPGRADE_MINE_PREFIX + ":" + currentMineId, false, true);
				b.setLayer(-2);
				b.setGroupID(image.getID());
				b.addAnimationStep(new AnimationStep(0, 5));
				stage.addSprite(b);
			} else if (mineConfig.unitLimits[counter] <= 20) {
				TextSprite availaible = new TextSprite("AvailableText:" + counter, 12, "Level " + mineConfig.unitLimits[counter], 12, Font.BOLD, Color.WHITE, Color.BLACK, -1);
				availaible.setGroupID(image.getID());
				availaible.addAnimationStep(new AnimationStep(0, 21));
				stage.addSprite(availaible);
			}

			currentX += (220 + 32);

			if (counter == 2) {
				currentX = 124;
				currentY += 264 + 5;
			}
		}
	}

	private final void showFullMineImage(final String imageSpriteGroupID) {
		try {
			final ImageSprite full = new ImageSprite(12, server.getImage("pics/telvotia/_artwork/dialogs/image-goldmine-fullcar_TEMP.png"), null, null, null);
			full.setGroupID(imageSpriteGroupID);
			full.addAnimationStep(new AnimationStep(33, 34));
			stage.addSprite(full);
		} catch (GoldMineHandler$NullPointerException e) {
		}
	}

	/**
	 * Counts leading unitLimits entries the player's level meets, e.g. limits 1, 5, 10 at level 7
	 * give 2; if none exceeds the level, all are unlocked.
	 */
	private final int countUnlockedMines() {
		for (int i = 0; i < mineConfig.unitLimits.length; i++) {
			if (mineConfig.unitLimits[i] > player.level)
				return i;
		}

		return mineConfig.unitLimits.length;
	}

	/**
	 * The new balance is used by later tooltips and the next show.
	 */
	public void setMineConfig(final GameBalance stateValues) {
		try {
			this.mineConfig = stateValues;
		} catch (GoldMineHandler$NullPointerException e) {
			return;
		}
	}

	@Override
	public void onTutorialStep(EvnoTixTutorial tutorial) {
		try {
			// Kept so actionPerformed can pass commands to the tutorial and ask whether they are
			// allowed.
			this.tutorial = tutorial;
		} catch (GoldMineHandler$NullPointerException e) {
			return;
		}
	}

	@Override
	public boolean isTutorialRunning() {
		// A stored tutorial that is no longer alive counts as not running.
		return tutorial != null && tutorial.isAlive();
	}

	@Override
	public void handleCommand(String cmd, byte commandType) {
	}

	@Override
	public void setPopupOpen(boolean open) {
		try {
			// While true, actionPerformed ignores every command.
			inputBlocked = open;
		} catch (GoldMineHandler$NullPointerException e) {
			return;
		}
	}
}
