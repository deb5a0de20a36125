/*
 * Drives the tutorial for the challenge list screen. actionPerformed fills the screen with two
 * prepared bot challenges on the first Refresh and sets refreshed; run polls that flag, then polls
 * the screen's selectedEntry until the first and then a different entry is chosen. After its
 * explanation run sets joinEnabled, and a Join event then sends a CHALLENGE_ACTION protocol,
 * removes the guide, marks the tutorial finished and reconnects. Besides the screen itself, the
 * two volatile flags are the only state shared between run and the event handler.
 */
package evnotix.tutorial;

import base.module.Protocol;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import unnamed.GameListScreen;
import unnamed.UnitType;

public class Tutorial6 extends EvnoTixTutorial {
	
	private volatile boolean refreshed = false;
	/**
	 * Defaults to false, so Join events arriving before run sets it fall through both branches and
	 * are ignored.
	 */
	private volatile boolean joinEnabled;
	
	@Override
	public void run() {
		try {
			setClosable(false);
			setRule("BUBBLECLICK", true, false);
			sleep(500);
			
			showArrowOn("Refresh Arrow", "RefreshText", 0, 25, true);
			showUnit("milly", "Millstein", (byte) -100, 90, 450, false);
			speak(-1, "milly", "Willkommen im Herausforderungs-#bildschirm. Hier kannst du die#verfügbaren Schlachten anschauen#und einer bestehenden#Herausforderung beitreten.##Wie du siehst, ist die Liste#gerade noch leer.##Klicke auf \"Liste aktualisieren\", um#die Liste zu füllen.", (byte) 1, false);
			while (!refreshed) {
				sleep(200);
			}
			hideArrow("Refresh Arrow");
			setRule("GameEntryBack:0", true, true);
			showArrowOn("Game Entry", "GameEntryBack:0", 0, 25);
			speak(-1, "milly", "Jetzt siehst du in der Liste#die verschiedenen Schlachten.#Die wichtigsten Informationen#sind direkt in der Übersicht#zu sehen.##Klicke auf die erste#Herausforderung.", (byte) 1, false);
			// Waits while nothing is selected (-1); the next loop waits while index 0 is selected,
			// so only choosing a different entry moves on.
			while (((GameListScreen)screen).selectedEntry == -1) {
				sleep(200);
			}
			hideArrow("Game Entry");
			setRule("GameEntryBack:1", true, true);
			showArrowOn("Game Entry", "GameEntryBack:1", 0, 25);
			speak(-1, "milly", "Rechts kannst du jetzt#die Informationen zu#dieser Schlacht anschauen.#Aber wie du unten#siehst, kannst du#an diesem Kampf nicht#teilnehmen. Das erkennst du#auch an dem kleinen#Vorhängeschloss neben dem#Namen.##Herausforderungen, für die#du bestimmte Bedingungen#nicht erfüllst, kannst du#dir zwar anschauen,#aber nicht betreten.##Klicke jetzt auf die#zweite Herausforderung.", (byte) 1, false);
			while (((GameListScreen)screen).selectedEntry == 0) {
				sleep(200);
			}
			
			hideArrow("Game Entry");
			speak(2000000000, "milly", "So. Das sieht schon besser#aus. Dieser Schlacht kannst du#beitreten. Sie ist zwar nur mit#Computergegnern gefüllt, aber#das ist ein gutes Training für#den Anfang.##Um einer Schlacht#beitreten zu können, musst#du einen Punkt Energie ausgeben.#Wie viel Energie du hast,#kannst du am blauen#Balken rechts oben erkennen.#Glücklicherweise ist deine Energie#voll aufgeladen.", (byte) 1, false);
			joinEnabled = true;
			showArrowOn("Join Arrow", "Join", 0, 25, true);
			speak(-1, "milly", "Hättest du nicht genug#Energie, dann müsstest du warten.#Zu jeder vollen Stunde#bekommst du einen Energie-#punkt zurück. Mit genug Energie#und einem freien Platz#in dieser Schlacht kann#es losgehen.##Klicke auf den#\"Spiel beitreten\"-Knopf.", (byte) 1, false);
		} catch (InterruptedException ie) {
			clearArrows();
			setClosable(true);
			System.out.println("MissionTut1 INTERRUPTED");
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The !refreshed guard builds the list once; later Refresh events do nothing.
		if (ae.getActionCommand().equals("Refresh") && !refreshed) {
			// fill the list with two prepared challenges against bots
			UnitType ut = new UnitType("Das Wegkreuz", 700, (byte) 8, (byte) 2, (byte) 5, (byte) 10, false, true, false, "Central Tower", true);
			// The first entry gets six bot references, the second gets two.
			ut.references.add(new UnitType.Reference("Bot1", (byte) -1));
			ut.references.add(new UnitType.Reference("Bot2", (byte) -1));
			ut.references.add(new UnitType.Reference("Bot3", (byte) -1));
			ut.references.add(new UnitType.Reference("Bot4", (byte) -1));
			ut.references.add(new UnitType.Reference("Bot5", (byte) -1));
			ut.references.add(new UnitType.Reference("Bot6", (byte) -1));
			
			UnitType ut2 = new UnitType("Garde der Königin", 400, (byte) 4, (byte) 1, (byte) 1, (byte) 4, true, false, false, "Unbekannt", true);
			ut2.references.add(new UnitType.Reference("Bot1", (byte) -1));
			ut2.references.add(new UnitType.Reference("Bot2", (byte) -1));
			((GameListScreen)screen).setEntries(Arrays.asList(new UnitType[]{ut, ut2}));
			((GameListScreen)screen).show();
			// Set last, after the entries are shown, so run only continues once the list exists.
			refreshed = true;
		} else if (joinEnabled && ae.getActionCommand().equals("Join")) {
			// Builds the challenge request with the fixed field values below and sends it before
			// the guide is removed and the context reconnects.
			Protocol protocol = context.getProtocol().newProtocol("CHALLENGE_ACTION");
			protocol.setByte("ACTION_TYPE", (byte) 2);
			protocol.setString("TEXT_DATA", "");
			protocol.setInt("DATA1", 10);
			context.getClient().send(protocol);
			removeSprite("milly");
			setFinished(true);
			context.reconnect();
		}
	}

}
