/*
 * Shows the player's missions as a clickable list with the selected mission's details beside it,
 * and sends MISSION_ACTION messages when the details button is pressed. attach takes the stage,
 * protocol, client and server from the context and registers this object as listener; detach
 * cancels any tutorial and unregisters it. show rebuilds the whole "Main" group, while clicks
 * arrive in actionPerformed as command strings that either select a row, rebuilding only the
 * "MissionDetails" group, or start or claim a mission. setMissions has to run before show, because
 * buildMissionList reads the list without a null check.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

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
import java.util.List;

import evnotix.missions.MissionHandlerException;
import evnotix.tutorial.EvnoTixTutorial;

/**
 * Lists the player's missions on the left and shows the selected one with its description and
 * rewards on the right. The button below starts the mission or claims its reward.
 */
public class MissionsScreen implements SettingsListener {
	/**
	 * Action command of each list row; the row index follows the prefix and is parsed back in
	 * actionPerformed.
	 */
	private static final String MISSION_CLICK_PREFIX = "Mission Click:";
	/**
	 * Used both as the command and as the sprite id of the details button, so getSprite with this
	 * string finds that button.
	 */
	private static final String CONFIRM_CLICK = "Confirm Click";

	private GameContext context;
	private Stage stage;
	private SpriteFactory spriteFactory;
	private Protocol protocol;
	private ProtocolSender sender;
	private Server server;

	/**
	 * The row index in this list is the number in each row's sprite id and command.
	 */
	private List<MenuEntry> missions;
	/**
	 * Row index of the selected mission, -1 while none is selected
	 */
	private int selectedEntry = -1;
	private EvnoTixTutorial tutorial;
	/**
	 * Keeps repeated attach calls from registering the listeners twice; detach resets it.
	 */
	private boolean listening = false;
	private boolean popupOpen = false;

	@Override
	public void attach(GameContext context) {
		this.context = context;
		this.stage = context.getStage();
		this.spriteFactory = new SpriteFactory(stage);
		this.protocol = context.getProtocol();
		this.sender = context.getClient();
		this.server = context.getServer();

		// The context fields are refreshed on every attach, but the listeners are added only once
		// until the next detach.
		if (!listening) {
			listening = true;
			stage.addKeyListener(this);
			stage.addMouseListener(this);
			stage.addMouseMotionListener(this);
			stage.setActionListener(this);
		}
	}

	@Override
	public void detach() {
		if (tutorial != null) // stop the tutorial
			tutorial.cancel();

		stage.removeKeyListener(this);
		stage.removeMouseListener(this);
		stage.removeMouseMotionListener(this);
		stage.setActionListener(null);
		stage.removeAll();
		listening = false;
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// A running tutorial can veto any command; a vetoed one does nothing here at all, not
			// even the bubble handling.
			if (tutorial != null && !tutorial.isAllowed(e.getActionCommand()))
				return;

			// The tutorial sees each allowed command before this screen acts on it.
			if (tutorial != null)
				tutorial.actionPerformed(e);

			if (e.getActionCommand().equals("BUBBLECLICK")) {
				// A finished bubble wakes the tutorial; an unfinished one is opened further.
				TipBubbleSprite bubble = (TipBubbleSprite) e.getSource();
				if (bubble.isFinished()) {
					if (tutorial != null)
						tutorial.wake();
				} else
					bubble.open();

			} else if (popupOpen) {
				// While a popup is open, mission and confirm clicks are dropped; only this command
				// is acted on.
				if (e.getActionCommand().equals("Close Popup")) {
					context.hideDialogs();
					popupOpen = false;
				}
			} else if (e.getActionCommand().startsWith(MISSION_CLICK_PREFIX)) {
				// For example "Mission Click:2" gives index 2; parseInt throws on a suffix that is
				// not a number.
				int index = Integer.parseInt(e.getActionCommand().substring(MISSION_CLICK_PREFIX.length()));
				// Rows built from an older, longer list stay on stage until show runs again, so
				// the index is checked against the current list.
				if (index < missions.size()) {
					selectMission(index);
					stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav"), 0, null);
				}
			} else if (e.getActionCommand().equals(CONFIRM_CLICK)) {
				MenuEntry mission = getSelectedMission();
				if (mission == null)
					return;

				// The two tests exclude each other on the visible flag, so at most one action is
				// sent: type 3 claims, type 1 starts.
				if (isClaimable(mission)) {
					sendMissionAction((byte) 3, mission.id);
					stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_getReward_audiofox_converted.wav"), 0, null);
				} else if (isStartable(mission)) {
					sendMissionAction((byte) 1, mission.id);
					stage.addSound(server.getSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav"), 0, null);
				}
			}
		} catch (MissionHandlerException ignored) {
			return;
		}
	}

	/**
	 * Marks the row and shows the mission on the right. The rows stay in place, so arrows a
	 * tutorial has put on them are kept.
	 */
	private final void selectMission(int index) {
		// instanceof is false for null, so an index without a row, such as -1 before any
		// selection, is passed over.
		Sprite row = stage.getSprite("GameEntryBack:" + selectedEntry);
		if (row instanceof BoxSprite)
			((BoxSprite) row).setTransparent(true);

		selectedEntry = index;
		// A mission that has been looked at is no longer new.
		missions.get(index).selected = false;
		row = stage.getSprite("GameEntryBack:" + index);
		if (row instanceof BoxSprite)
			((BoxSprite) row).setTransparent(false);

		// Only the details are rebuilt here; the row's yellow "new" colour changes only when show
		// runs again.
		buildDetails();
	}

	/**
	 * Sends MISSION_ACTION with the given type: 1 starts the mission, 3 claims its reward.
	 */
	private final void sendMissionAction(byte actionType, int missionId) {
		try {
			Protocol p = protocol.newProtocol("MISSION_ACTION");
			p.setByte("ACTION_TYPE", actionType);
			p.setInt("DATA1", missionId);

			// Sent through the client taken from the context in attach.
			sender.send(p);
		} catch (MissionHandlerException e) {
			return;
		}
	}

	/**
	 * A finished mission whose reward has not been collected yet can be claimed.
	 */
	private final boolean isClaimable(MenuEntry mission) {
		// Once enabled is set, the mission gets no claim button in buildDetails and shows grey in
		// the list.
		return mission.visible && !mission.enabled;
	}

	/**
	 * An available mission that is neither finished nor done can be started, unless it runs
	 * without a start.
	 */
	private final boolean isStartable(MenuEntry mission) {
		// All four flags must match; a mission with highlighted set, for example, gets no start
		// button.
		return mission.locked && !mission.visible && !mission.enabled && !mission.highlighted;
	}

	/**
	 * Returns null while no mission is selected.
	 */
	private final MenuEntry getSelectedMission() {
		// Also guards a list that has become shorter than the stored index.
		if (missions == null || selectedEntry < 0 || selectedEntry >= missions.size())
			return null;
		return missions.get(selectedEntry);
	}

	/**
	 * Keeps the selected mission selected if it is still in the new list.
	 */
	public void setMissions(List<MenuEntry> missions) {
		try {
			// The old selection is read from the old list before it is replaced.
			MenuEntry selected = getSelectedMission();
			selectedEntry = -1;
			// A search by id: if the selected mission had id 7 at row 2 and id 7 is now at row 0,
			// selectedEntry becomes 0. If the id is gone it stays -1; with duplicate ids the last
			// match wins, as the loop does not stop early.
			for (int i = 0; selected != null && i < missions.size(); i++)
				if (missions.get(i).id == selected.id)
					selectedEntry = i;
			// No sprite changes here; the rows on stage are rebuilt only when show runs again.
			this.missions = missions;
		} catch (MissionHandlerException e) {
			return;
		}
	}

	@Override
	public void show() {
		try {
			// Removing the old "Main" group first keeps repeated calls from stacking duplicate
			// sprites.
			stage.removeGroupRecursive("Main");
			Sprite controlGroup = stage.addGroup("Main");
			controlGroup.addAnimationStep(new AnimationStep(0, 0));

			// buildDetails nests its group under "Main", so "Main" has to exist before it runs.
			buildBackground();
			buildMissionList();
			buildDetails();

			context.update();
		} catch (MissionHandlerException e) {
			return;
		}
	}

	private final void buildBackground() {
		final PanelSprite background = new PanelSprite(0, "Background", server.getImage("pics/telvotia/panel_pattern.gif"), 3, 1, 0, 0);
		background.setGroupID("Main");
		// Centred at half the stage's default width and height.
		background.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
		stage.addSprite(background);

		final TextSprite title = new TextSprite(1, "Missionen", 16, Font.BOLD, Color.WHITE, Color.BLACK);
		title.setGroupID("Main");
		title.addAnimationStep(new AnimationStep(62, 37));
		stage.addSprite(title);

		// show rivets
		KImage rivetImg = server.getImage("pics/telvotia/_interface/other/rivet.png");
		// One rivet per corner, 7 px in from the side and 8 px from the top or bottom.
		spriteFactory.addImage(1, rivetImg, null, "Main", 7, 8, null);
		spriteFactory.addImage(1, rivetImg, null, "Main", 7, stage.getDefaultHeight() - 8, null);
		spriteFactory.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, 8, null);
		spriteFactory.addImage(1, rivetImg, null, "Main", stage.getDefaultWidth() - 7, stage.getDefaultHeight() - 8, null);

		final PanelSprite line = new PanelSprite(1, null, server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"), 11, 1, 0, 0);
		line.setGroupID("Main");
		line.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, 74));
		stage.addSprite(line);

		// Centred at x 180, the same x as the rows, which start at y 116.
		DisplayBox listBox = new DisplayBox(2, "MissionListBox", 330, 430);
		listBox.setGroupID("Main");
		listBox.addAnimationStep(new AnimationStep(180, 305));
		stage.addSprite(listBox);

		// Centred at x 513, the x around which all detail sprites are placed.
		DisplayBox detailBox = new DisplayBox(2, "MissionBox", 300, 370);
		detailBox.setGroupID("Main");
		detailBox.addAnimationStep(new AnimationStep(513, 275));
		stage.addSprite(detailBox);
	}

	/**
	 * One row per mission, 22 px apart. Each row is the sprite "GameEntryBack:<i>" with the command
	 * "Mission Click:<i>". Finished and done missions carry a check mark.
	 */
	private final void buildMissionList() {
		for (int i = 0; i < missions.size(); i++) {
			MenuEntry mission = missions.get(i);

			BoxSprite row = new BoxSprite(2, "GameEntryBack:" + i, ColorUtil.parseColor("46,92,140"), new Rectangle(316, 22), true, MISSION_CLICK_PREFIX + i);
			// Only the selected row is opaque, so a selection kept by setMissions stays marked
			// after a rebuild.
			row.setTransparent(i != selectedEntry);
			row.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			row.setGroupID("Main");
			// Rows are 22 px apart from y 116: row 3 sits at 116 + 66 = 182.
			row.addAnimationStep(new AnimationStep(180, 116 + 22 * i));
			stage.addSprite(row);

			// New missions are tinted yellow, done ones grey.
			Color color = mission.enabled ? ColorUtil.parseColor("205,205,205") : (mission.selected ? ColorUtil.parseColor("255,230,120") : Color.WHITE);
			String name = mission.hidden ? mission.label + " (täglich)" : mission.label;
			// The name is cut to 250 px of the stage font, ending in "...".
			TextSprite text = new TextSprite(3, TextFormatter.truncate(name, 250, stage.getFont(), "..."), 12, 1, color, Color.BLACK);
			text.setGroupID(row.getID());
			// Placed relative to its row: a 100 px wide text has its centre at -95, so its left
			// edge lies 145 px left of the row's centre.
			text.addAnimationStep(new AnimationStep(-145 + text.getWidth() / 2, 0));
			stage.addSprite(text);

			// The check mark is shown for both the visible and the enabled flag, 140 px right of
			// the row's centre.
			if (mission.visible || mission.enabled) {
				TextSprite check = new TextSprite(3, "\u2714", 14, Font.BOLD, ColorUtil.parseColor("120,220,90"), Color.BLACK);
				check.setGroupID(row.getID());
				check.addAnimationStep(new AnimationStep(140, 0));
				stage.addSprite(check);
			}
		}
	}

	/**
	 * Name, description and rewards of the selected mission, and the button for it: "Mission
	 * starten" for a mission that can be started, "Belohnung abholen" for a finished one.
	 */
	private final void buildDetails() {
		// The old details are removed first; with no selection the new group stays empty.
		stage.removeGroupRecursive("MissionDetails");
		stage.addGroup("MissionDetails", "Main").addAnimationStep(new AnimationStep(0, 0));

		MenuEntry mission = getSelectedMission();
		if (mission == null)
			return;

		TextSprite name = new TextSprite(3, mission.label, 14, Font.BOLD, Color.WHITE, Color.BLACK, 270);
		name.setGroupID("MissionDetails");
		// The name's top edge sits at y 105; the description below starts 10 px under it, at 115
		// plus the name's height.
		name.addAnimationStep(new AnimationStep(513, 105 + name.getHeight() / 2));
		stage.addSprite(name);

		TextSprite description = new TextSprite(3, mission.description, 12, 1, Color.WHITE, Color.BLACK, 270);
		description.setGroupID("MissionDetails");
		description.addAnimationStep(new AnimationStep(513, 115 + name.getHeight() + description.getHeight() / 2));
		stage.addSprite(description);

		if (mission.options != null && mission.options.length > 0) {
			spriteFactory.addText(3, "Belohnung", "MissionDetails", 14, 1, Color.WHITE, Color.BLACK, 513, 350);
			for (int i = 0; i < mission.options.length; i++) {
				// Each reward text is first placed at 0, 0, then moved once its width is known, so
				// its left edge lies at x 513; rows are 24 px apart from y 378.
				TextSprite reward = spriteFactory.addText(3, context.formatTime(mission.options[i].cost), "MissionDetails", 12, 1, Color.WHITE, Color.BLACK, 0, 0);
				reward.addAnimationStep(new AnimationStep(513 + reward.getWidth() / 2, 378 + 24 * i));
				// The chest icon sits left of the text and is open when the visible flag is set.
				spriteFactory.addImage(3, server.getImage("pics/telvotia/_interface/icons/icon_reward_chest_" + (mission.visible ? "open" : "closed") + ".gif"), null, "MissionDetails", 497, 378 + 24 * i, null);
			}
		}

		// A label that stays null means no button, for example for a mission whose enabled flag is
		// set.
		String label = null;
		if (isClaimable(mission))
			label = "Belohnung abholen";
		else if (isStartable(mission))
			label = "Mission starten";

		if (label != null) {
			ButtonSprite button = new ButtonSprite(2, CONFIRM_CLICK, "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 51, 14, label, 16, Color.WHITE, Color.BLACK, CONFIRM_CLICK, false, true);
			button.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			button.setGroupID("MissionDetails");
			button.setTextOffset(-4);
			button.addAnimationStep(new AnimationStep(513, 505));
			stage.addSprite(button);
		}
	}

	@Override
	public void onTutorialStep(EvnoTixTutorial tutorial) {
		try {
			// Kept after detach; only its cancel is called there.
			this.tutorial = tutorial;
		} catch (MissionHandlerException e) {
			return;
		}
	}

	@Override
	public boolean isTutorialRunning() {
		// Counts as running only while one is stored and still alive.
		return tutorial != null && tutorial.isAlive();
	}

	@Override
	public void handleCommand(String text, byte command) {
		// Command 1 opens a one-button notice that "Close Popup" closes again.
		if (command == 1) {
			// Any other command value is ignored here.
			popupOpen = true;
			context.addDialog(20, text, new String[] { "Ok" }, new String[] { "Close Popup" }).addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
		}
	}

	@Override
	public void setPopupOpen(boolean open) {
		try {
			// Sets the flag that actionPerformed checks before mission and confirm clicks.
			popupOpen = open;
		} catch (MissionHandlerException e) {
			return;
		}
	}
}
