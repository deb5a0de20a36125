/*
 * Builds and runs the settings screen on the shared Stage. attach caches state from the
 * GameContext and registers this object as listener once. show rebuilds the Main group with
 * decorations, three buttons and play statistics, then calls controller.update. Clicks arrive in
 * actionPerformed as command strings. Reset and skip open a confirmation dialog and set popupOpen.
 * While that flag is set, only the confirm and close commands act, either sending a server message
 * or just closing. The credits button opens a lazily created CreditsWindow.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.KImage;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.TimeZone;

import evnotix.config.ConfigHandler$NullPointerException;
import evnotix.tutorial.EvnoTixTutorial;

public class SettingsScreen implements SettingsListener {

	/**
	 * Each command string is used as a button name, a button action command or a dialog action,
	 * and actionPerformed compares against the same constant, so renaming one keeps every side in
	 * step.
	 */
	private static final String SKIP_TUTORIAL_COMMAND = "SkipTutorial";
	private static final String RESET_ACCOUNT_COMMAND = "ResetAccount";
	private static final String SHOW_CREDITS_COMMAND = "ShowCredits";
	private static final String CONFIRM_RESET_COMMAND = "ConfirmReset";
	private static final String CLOSE_POPUP_COMMAND = "ClosePopup";
	private static final String CONFIRM_SKIP_TUTORIAL_COMMAND = "ConfirmSkipTutorial";
	/**
	 * Keeps attach from registering this object on the stage more than once; detach clears it so
	 * the next attach registers again.
	 */
	private boolean initialized;
	private GameContext controller;
	private Stage stage;
	private SpriteFactory spriteFactory;
	private Server server;
	private PlayerState2 profile;
	/**
	 * While true, actionPerformed handles only the close and the two confirm commands, so clicks
	 * on the menu buttons behind a dialog do nothing.
	 */
	private boolean popupOpen = false;
	private TutorialState playerData;
	/**
	 * Created on the first credits request and reused after that, so the guard in its open keeps a
	 * single panel.
	 */
	private CreditsWindow creditsWindow;

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		try {
			// Only a released Escape key reacts, and only while ColorUtil.escapeRefreshEnabled is
			// set; it rebuilds the whole screen through show.
			if (ColorUtil.escapeRefreshEnabled && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				show();
			}
		} catch (ConfigHandler$NullPointerException err) {
		}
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
		if (popupOpen) {
			if (e.getActionCommand().equals(CLOSE_POPUP_COMMAND)) {
				// Each popup command hides the dialogs and clears the flag, so the next click is
				// routed to the menu branch again.
				controller.hideDialogs();
				popupOpen = false;
			} else if (e.getActionCommand().equals(CONFIRM_RESET_COMMAND)) {
				controller.hideDialogs();
				popupOpen = false;
				// The account to reset is named by appending the server nick after the colon; a
				// nick of abc sends /smw resetme:abc.
				controller.getChannel()
						.sendServerMsg("/smw resetme:" + server.getNick(),
								false, true);
			} else if (e.getActionCommand().equals(CONFIRM_SKIP_TUTORIAL_COMMAND)) {
				controller.hideDialogs();
				popupOpen = false;
				controller.getChannel().sendServerMsg("/smw idclev", false,
						true);
			}
		} else if (e.getActionCommand().equals(RESET_ACCOUNT_COMMAND)) {
			// reset account
			Sprite popup = controller
					.addDialog(
							10,
							"Bist du sicher das du deinen Account#zur\u00fccksetzen m\u00f6chtest?#(Dein Fortschritt wird zur\u00fcckgesetzt)",
							new String[] { "Ja", "Nein" }, new String[] {
									CONFIRM_RESET_COMMAND,
									CLOSE_POPUP_COMMAND });
			// The dialog is moved to the centre of the stage's default size; an 800 by 600 stage
			// puts it at 400, 300.
			popup.addAnimationStep(new AnimationStep(
					stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
			// Set after the dialog is built so this dialog's Ja and Nein actions reach the popup
			// branch.
			popupOpen = true;
		} else if (e.getActionCommand().equals(SKIP_TUTORIAL_COMMAND)) {
			// skip tutorial
			Sprite popup = controller
					.addDialog(
							10,
							"Bist du sicher das du die Einf\u00fchrung#\u00fcberspringen m\u00f6chtest?#(Du k\u00f6nntest Tutorial Belohnungen verpassen)",
							new String[] { "Ja", "Nein" }, new String[] {
									CONFIRM_SKIP_TUTORIAL_COMMAND,
									CLOSE_POPUP_COMMAND });
			popup.addAnimationStep(new AnimationStep(
					stage.getDefaultWidth() / 2, stage.getDefaultHeight() / 2));
			popupOpen = true;
		} else if (e.getActionCommand().equals(SHOW_CREDITS_COMMAND)) {
			// show credits
			if (creditsWindow == null)
				creditsWindow = new CreditsWindow(server);
			// open must come before printCredits, since the credits panel only exists after open
			// has run once.
			creditsWindow.open();
			creditsWindow.printCredits();
		}
	}

	@Override
	public void attach(GameContext controller) {
		// The stage, server, profile and tutorial state are cached here; values the controller
		// changes later are seen only after the next attach.
		this.controller = controller;
		stage = this.controller.getStage();
		spriteFactory = new SpriteFactory(stage);
		server = controller.getServer();
		profile = controller.getProfile();
		playerData = controller.getTutorialState();

		if (!initialized) {
			initialized = true;
			stage.addKeyListener(this);
			stage.addMouseListener(this);
			stage.addMouseMotionListener(this);
			stage.setActionListener(this);
		}
	}

	@Override
	public void detach() {
		try{
		stage.removeKeyListener(this);
		stage.removeMouseListener(this);
		stage.removeMouseMotionListener(this);
		stage.setActionListener(null);
		// removeAll clears every sprite on the stage, not just the Main group, and initialized is
		// reset so the next attach registers the listeners again.
		stage.removeAll();
		initialized = false;
		} catch (ConfigHandler$NullPointerException err) {
		}
	}

	@Override
	public void show() {
		try{
		// Dropping the old Main group before re-adding it at 0, 0 keeps repeated show calls, such
		// as from Escape, from stacking copies of the sprites that set their group to Main.
		stage.removeGroupRecursive("Main");
		stage.addGroup("Main").addAnimationStep(new AnimationStep(0, 0));

		addDecorations();
		addMenuButtons();
		showStats();
		controller.update();
		} catch (ConfigHandler$NullPointerException err) {
		}
	}

	private final void showStats() {
		try{
		
		// The three labels go to the InfoBox group at fixed offsets; each value is added
		// afterwards on its label's row (-27, -9 and 10).
		spriteFactory.addText(2,
				"Spielt TelvoTia seit:", "InfoBox", 12, 1,
				Color.WHITE, Color.BLACK, -47, -27);

		spriteFactory.addText(2,
				"Insgesamt gespielte Zeit:", "InfoBox", 12, 1,
				Color.WHITE, Color.BLACK, -41, -9);

		spriteFactory.addText(2,
				"Insgesamt gespielte Schlachten:",
				"InfoBox", 12, 1, Color.WHITE, Color.BLACK, -20,
				10);

		// start date is stored as yyyyMMdd and shown as dd.MM.yyyy
		String smLaunch = playerData.startDate + "";
		// Requires the number to print with at least eight digits, or substring throws; for
		// example 12345678 becomes 78.56.1234.
		String date = smLaunch.substring(6, 8) + ".";
		date = date + smLaunch.substring(4, 6) + ".";
		date = date + smLaunch.substring(0, 4);
		TextSprite text = spriteFactory.addText(
				2, date, "InfoBox", 12, 1,
				ColorUtil.parseColor("196,196,196"), Color.BLACK, 0, -27);
		// Created at 0, -27 and then moved: its x is 21 plus half its measured width, so a date 40
		// pixels wide lands at 41, -27.
		text.addAnimationStep(new AnimationStep(21
				+ text.getWidth() / 2, -27));

		// playTime is a duration in milliseconds, read through a Calendar in UTC (zero is day 1, 0:00).
		// Zero day and hour parts are left out (for example "3h 5m"), and minutes always appear.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(playerData.playTime);
		int days = cal.get(Calendar.DAY_OF_YEAR) - 1;
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		// For example, 93,900,000 ms is January 2, 02:05 UTC, giving days 1, hours 2 and minutes
		// 5, and the text 1d 2h 5m.
		String timePlayed = (days > 0 ? days + "d " : "")
				+ (hours > 0 ? hours + "h " : "") + minutes + "m";
		text = spriteFactory.addText(
				2, timePlayed, "InfoBox", 12, 1,
				ColorUtil.parseColor("196,196,196"), Color.BLACK, 0, -27);
		text.addAnimationStep(new AnimationStep(33
				+ text.getWidth() / 2, -9));

		// battleCount goes through controller.formatTime instead of the Calendar path above, and
		// the result sits at 77 plus half its width on row 10, after the longest label.
		text = spriteFactory.addText(
				2,
				controller.formatTime(playerData.battleCount),
				"InfoBox", 12, 1, ColorUtil.parseColor("196,196,196"),
				Color.BLACK, 0, -27);
		text.addAnimationStep(new AnimationStep(77
				+ text.getWidth() / 2, 10));
		} catch (ConfigHandler$NullPointerException err) {
		}
	}

	private final void addMenuButtons() {
		try{
		// Each button passes its command constant twice: as its name and as the action command
		// that actionPerformed matches.
		ButtonSprite button = new ButtonSprite(2, SKIP_TUTORIAL_COMMAND,
				"pics/telvotia/_interface/buttons/button-large-noglow",
				"pics/telvotia/_interface/buttons/button-large-noglow_hover",
				45, 5, "Spieleinstieg \u00fcberspringen", 12, Color.WHITE, Color.BLACK,
				SKIP_TUTORIAL_COMMAND, false, true);
		button.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setGroupID("Main");
		button.setTextOffset(-3);
		// Skip and reset sit 130 right of the stage centre at y 140 and 233; the credits button is
		// centred at y 325.
		button.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2
				+ 130, 140));
		stage.addSprite(button);

		button = new ButtonSprite(2, RESET_ACCOUNT_COMMAND,
				"pics/telvotia/_interface/buttons/button-large-noglow",
				"pics/telvotia/_interface/buttons/button-large-noglow_hover",
				45, 11, "Spielkonto zur\u00fccksetzen", 12, Color.WHITE,
				Color.BLACK, RESET_ACCOUNT_COMMAND, false, true);
		button.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setGroupID("Main");
		button.setTextOffset(-3);
		button.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2
				+ 130, 233));
		stage.addSprite(button);

		button = new ButtonSprite(2, SHOW_CREDITS_COMMAND,
				"pics/telvotia/_interface/buttons/button-large-noglow",
				"pics/telvotia/_interface/buttons/button-large-noglow_hover",
				45, 9, "Entwicklerteam anzeigen", 12, Color.WHITE,
				Color.BLACK, SHOW_CREDITS_COMMAND, false, true);
		button.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setGroupID("Main");
		button.setTextOffset(-3);
		button.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2,
				325));
		stage.addSprite(button);
		} catch (ConfigHandler$NullPointerException err) {
		}
	}

	private final void addDecorations() {
		try{
		PanelSprite panel = new PanelSprite(
				0,
				null,
				server.getImage("pics/telvotia/panel_pattern.gif"), 3,
				1, 0, 0);
		panel.setGroupID("Main");
		panel.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2,
				stage.getDefaultHeight() / 2));
		stage.addSprite(panel);

		spriteFactory.addText(1, "Einstellungen", "Main", 16,
				1, Color.WHITE, Color.BLACK, 61, 37);

		KImage rivet = server
				.getImage("pics/telvotia/_interface/other/rivet.png");
		// Rivets sit 9 pixels in from the left and right edges: at the four corners, then in pairs
		// at y 65 and 80 around the upper relief strip at 74, and at 291 and 306 around the lower
		// one at 300.
		spriteFactory.addImage(1, rivet, null, "Main", 9, 9, null);
		spriteFactory
				.addImage(1, rivet, null, "Main", 9, stage.getDefaultHeight() - 9, null);
		spriteFactory
				.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 9, 9, null);
		spriteFactory.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 9,
				stage.getDefaultHeight() - 9, null);
		spriteFactory.addImage(1, rivet, null, "Main", 9, 65, null);
		spriteFactory.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 9, 65, null);
		spriteFactory.addImage(1, rivet, null, "Main", 9, 80, null);
		spriteFactory.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 9, 80, null);
		spriteFactory.addImage(1, rivet, null, "Main", 9, 291, null);
		spriteFactory
				.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 9, 291, null);
		spriteFactory.addImage(1, rivet, null, "Main", 9, 306, null);
		spriteFactory.addImage(1, rivet, null, "Main", stage.getDefaultWidth() - 9, 306, null);

		panel = new PanelSprite(
				1,
				null,
				server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"),
				9, 1, 0, 0);
		panel.setGroupID("Main");
		panel.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2,
				74));
		stage.addSprite(panel);

		panel = new PanelSprite(
				1,
				null,
				server.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png"),
				9, 1, 0, 0);
		panel.setGroupID("Main");
		panel.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2,
				300));
		stage.addSprite(panel);

		// A box 262 by 100, centred at x 153 and 5 below mid-height, takes the name InfoBox, the
		// same string showStats passes for its labels and values.
		DisplayBox box = new DisplayBox(2, "InfoBox", 262, 100);
		box.setGroupID("Main");
		box.addAnimationStep(new AnimationStep(153, stage.getDefaultHeight()
				/ 2 + 5));
		stage.addSprite(box);
		} catch (ConfigHandler$NullPointerException err) {
		}
	}

	@Override
	public void onTutorialStep(EvnoTixTutorial metaTutorial) {
	}

	@Override
	public boolean isTutorialRunning() {
		// This screen runs no tutorial, so it always reports false; onTutorialStep and
		// handleCommand do nothing here.
		return false;
	}

	@Override
	public void handleCommand(String command, byte option) {
	}

	@Override
	public void setPopupOpen(boolean popupOpen) {
		try{
		// If a dialog is closed without going through actionPerformed, this call is what clears
		// the flag; otherwise the menu buttons stay ignored.
		this.popupOpen = popupOpen;
		} catch (ConfigHandler$NullPointerException err) {
		}
	}

}
