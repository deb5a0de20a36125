/*
 * Shows fixed credit text in its own 500 by 500, non-resizable Swing frame. The constructor
 * creates the frame and stores the Server. open adds a black TextPanel built from that server, and
 * creditsShown ensures this happens only once. printCredits shows the frame, clears the panel and
 * prints one long formatted string. Callers must call open before printCredits, as SettingsScreen
 * does, since the panel exists only after open has run.
 */
package unnamed;

import base.GroupChat;
import base.TextPanel;
import base.module.Server;

import java.awt.Color;

import javax.swing.JFrame;

import evnotix.config.CreditWindow$Exception;

public class CreditsWindow {

	/**
	 * Built once in the constructor with a fixed title and size; every open and printCredits call
	 * works on this same frame.
	 */
	private JFrame frame;
	/**
	 * Set only after the panel has been added, so an exception earlier in open leaves it false and
	 * the next open tries again. Nothing resets it, so each CreditsWindow builds its panel once;
	 * closing disposes the frame, but a later printCredits makes the same frame visible again.
	 */
	private boolean creditsShown = false;
	private TextPanel textPanel;
	/**
	 * Cast to GroupChat in open, so the Server given to the constructor must be a GroupChat at
	 * runtime.
	 */
	private Server server;

	public CreditsWindow(Server server) {
		frame = new BaseFrame("TelvoTia Credits");
		frame.setSize(500, 500);
		frame.setResizable(false);
		this.server = server;
	}

	public void open() {
		try{
		// Returning here keeps repeated open calls, which SettingsScreen makes on each credits
		// click, from adding a second TextPanel to the frame.
		if (creditsShown)
			return;
		// Closing the window releases it without ending the program.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setBackground(Color.BLACK);
		textPanel = new TextPanel((GroupChat) server, 1500,
				1000, true, false, true);
		textPanel.setBackgroundColor(Color.BLACK);
		textPanel.setBackgroundColorPaint(true);
		textPanel.setScrollSpeed(0);
		frame.add(textPanel);
		creditsShown = true;
		} catch (CreditWindow$Exception err) {
		}
	}

	public void printCredits() {
	try{
	// Needs open to have run first, because textPanel is only created there.
	frame.setVisible(true);

	// Cleared on every call because printCredits runs on each credits request against the same
	// panel.
	textPanel.clear();
	// One literal holds every credit line together with the panel's inline formatting markers and
	// image paths; changing the credits means editing this string and keeping those markers
	// intact.
	textPanel
			.print("\u00b0W20\u00b0_TelvoTia Entwicklung_#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Jonas Beispiel - Programmierung#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Felix Muster - Programmierung#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Paul Probe - Game Design, Level Design#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Anna Vorlage - Zus\u00e4tzliche Grafik#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Lukas Schema - Game Design#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tim Entwurf - Grafik#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Ben Skizze - Programmierung##\u00b020\u00b0_Partner_#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Max Exempel - Technische Unterst\u00fctzung#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Leon Platzhalter - Technische Unterst\u00fctzung##\u00b020\u00b0_Team_#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester01 - Testkoordinator#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester02 - Teamleitung#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester03 - Teamleitung##\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester04#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester05#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester06#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester07#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester08#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester09#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester10#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester11#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester12#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester13#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester14#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester15#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester16#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester17#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester18#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester19#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester20#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester21#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester22#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester23#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester24#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester25#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester26#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester27#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester28#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester29#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester30#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester31#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester32##\u00b020\u00b0_Special Thanks_#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0An alle Betatester f\u00fcr ihre Teilnahme und R\u00fcckmeldungen#\u00b015\u00b0\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester11 f\u00fcr Textkorrekturen und die Karte Fortress Junction#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester02 f\u00fcr die Karten Road to the Woods und Forest Siege#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Tester25 f\u00fcr die Karte Frozen Coast#\u00b0>telvotia/_interface/other/rivet...my_4.png<\u00b0Audio01, Audio02, Audio03, Audio04, Audio05, Audio06 und Audio07 f\u00fcr die Soundeffekte von freesound.org");
	} catch (CreditWindow$Exception err) {
	}
	}
}
