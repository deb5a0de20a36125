/*
 * Runs the map editor as a client module. init stores the server, channel and settings, builds a
 * transcoder from the embedded spec and starts the resource load with this module as callback.
 * When the resources arrive, onResourceReceived reads the permission flags, creates the editor
 * panel, opens the server connection and hands connection and transcoder to the panel. Incoming
 * messages go through handleProtocol, which passes map data to the panel's receive and command
 * answers to its executeCommand. The panel and connection fields stay null until that callback has
 * run, so message handling depends on this order.
 */
package unnamed;

import base.GroupChat;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JFrame;

import telvotia.TelvoTiaModule;

import solravan.client.SolraVanModuleIntern$ParseException;

/**
 * Haupt-Klasse des Editors als Modul: verwaltet die Verbindung zum Server und das Editor-Panel.
 */
public class SolraVanModule implements ClientModule, ServerListener, Module {

	/**
	 * Protokoll als Mikrosprache zur Beschreibung des TelvoTia-Protokolls
	 */
	private static final String PROTOCOL_SPEC = "2007914365;20;PROTOCOL_HASH;CONFIRM_PROTOCOL_HASH;PROTOCOL_CONFIRMED;PROTOCOL_DATA;CHANGE_PROTOCOL;TERRAIN_INFO;TERRAIN_INFORMATION;TILE_ID;UNIT_CLASS;CLASS_MATCH_INFO;CLASS_MATCHING;MATCH_LIST;UNIT_INFO;SPECIAL_INFORMATION;UNIT_INFORMATION;UNIT_TYPE_ID;UNIT_NAME;GRAPHICS;SOUND;DESCRIPTION;WORLD;SMILEYS;LEVEL;COSTS;PARTS;DAMAGE;DAMAGE_TYPE;RANGE;ATTACKCOUNT;ARMOR;ARMORTYPE;HITPOINTS;REGENERATION;MOVEMENTPOINTS;MOVEMENTCOUNT;HITANDRUN;SIGHTPOINTS;ATTACKBONUS;ARMORBONUS;SPECIALS;OFFSET;PROJECTILE;PROJECTILEOFFSET;IDLEFILE;IDLEOFFSET;MOVEFILE;MOVEOFFSET;ATTACKFILE;ATTACKOFFSET;BOUNCE_ALTITUDE;EXPLOSIONFILE;DYINGFILE;DYINGOFFSET;FOREST_OVERLAY;FOREST_OVERLAY_OFFSET;WATER_OVERLAY;WATER_OVERLAY_OFFSET;GRASS_SHADOW;WATER_SHADOW;FOREST_SHADOW;SHADOW;SELECT_MOVE_SOUND;MOVE_START_SOUND;MOVE_SOUND;MOVE_SOUND_LOOP;MOVE_ARRIVE_SOUND;SELECT_ATTACK_SOUND;ATTACK_START_SOUND;ATTACK_HIT_SOUND;GETS_HIT_SOUND;DYING_SOUND;PROJECTILE_ROTATION_ADAPTION;PROJECTILE_DELAY;ATTACK_IDLE_RESET;FORMATION_TYPE;FORMATION_SPACING;PROJECTILE_VANISH_DELAY;OVERALL_OFFSET;DEFAULT_OFFSET;ATTACKFILE2;ATTACKOFFSET2;ATTACK_HIT_SOUND2;IDLEFILE2;IDLEOFFSET2;EXPLOSIONFILE_Z;EXPLOSIONFILE2;EXPLOSIONFILE2_Z;AVAILABILITY;PRO;CON;ISFLYING;MIN_RANGE;MAX_RANGE;OVER_MAX_RANGE;BONUS;SPECIAL;SPECIAL_NAME;PARAMETERS;XOFF;YOFF;SPECIAL_IMAGE;SPECIAL_DESCRIPTION;MAP_NAME;PLAYER_NUMBER;MIN_PLAYERS;TEAM_NUMBER;AVAILABLE_POINTS;MAX_UNITS;GAME_MODE;MAPSIZE_X;MAPSIZE_Y;HASREINFORCEMENT;MAP_HEADER;PLAYER_ID;TILE_UPDATE;INIT_CLIENT;HEX_POSITION;X_POSITION;Y_POSITION;ENEMY_INFO;INIT_ENEMYS;USER;COLORCODE;XP;XP_TO_GO;UNIT_UPDATE;NEW_UNITS;UNIT_ID;PATH_UPDATE;UPDATE_POSSIBLE_MOVES;PREDECESSOR;MOVE_UPDATE;UPDATE_MOVES;VISIBILITY;SIGHT_UPDATE;UPDATE_SIGHT;REMOVED;ATTACK_UPDATE;UPDATE_POSSIBLE_ATTACKS;ENEMY_ID;DAMAGE_UPDATE;UPDATE_DAMAGE;ATTACKER;DAMAGE_BONI;META_INFORMATION;TEXT;META_INFO;UNIT_ACTION;UPDATE_UNIT_ACTION;ACTION_POSSIBLE;GAME_OBJECT_DEFINITION;INIT_GAME_OBJECTS;OBJECT_TYPE_ID;CITY_SETUP;INIT_CITIES;CITY_NAME;CITY_POSITION;SPAWN_COUNTER;CITY_TYPE;DOMINATION_ZONE;UPDATE_DOMINATION;GAME_OBJECT_UPDATE;UPDATE_GAME_OBJECT;OBJECT_ID;SPECIAL_INFO;UPDATE_SPECIALS;SPECIAL_OVERLAY;OVERLAY_UNDER;ACTIVE;PLAYER_STATISTIC;NEXT_TUTORIAL;RETRY_TUTORIAL;GAME_STATISTIC;STATISTIC;STAT_NAME;STAT_VALUE;LOBBY_USER_INFO;LOBBY_INFO;REINFORCEMENTS;POINTS;READY;UPDATE_TILES;COMMAND;EDITOR_COMMAND_ANSWER;PASSWORD;KNOCK_ON_SERVER;ACTION;APPROVE;APPROVE_PLAYER;REMOVE_PLAYER;SPECIAL_COMMAND;GAME_OBJECT;SEND_MAP_TO_EDITOR;SEND_MAP_TO_SERVER;OBJECT_DATA;SAVE_MAP_ON_SERVER;EDITOR_COMMAND;;5;;20;;;9;;23;;27;11;28;12;;11;25;12;;2;;2;;28;31;;11;29;12;;11;28;12;;35;36;37;38;39;40;41;42;43;44;45;46;47;48;49;50;51;52;53;54;55;56;57;58;59;60;61;11;62;12;11;63;12;11;64;12;11;65;12;11;66;12;11;67;12;11;68;12;69;70;71;72;73;74;75;76;77;78;79;80;11;81;12;11;82;12;83;84;11;85;12;11;86;12;11;87;12;11;88;12;11;89;12;11;90;12;91;92;93;94;95;96;97;98;11;99;12;11;100;12;11;101;12;11;102;12;11;103;12;104;105;106;107;11;108;12;11;109;12;110;28;;116;120;121;;11;32;12;11;33;12;;2;;9;;9;;9;;9;;9;;9;;2;;4;;2;;4;;2;;111;112;113;;6;;4;;2;;4;;4;;6;;6;;1;;6;;11;114;12;;11;114;12;;11;115;12;;118;119;;9;;60;;9;;60;;9;;60;;9;;60;;4;;9;;9;;60;;9;;60;;9;;60;;9;;9;;9;;9;;9;;9;;9;;4;;9;;9;;9;;9;;9;;9;;1;;4;;4;;2;;60;;4;;60;;60;;9;;60;;9;;9;;60;;1;;9;;1;;2;;9;;9;;1;;2;;2;;2;;2;;116;39;117;;9;;9;;4;;4;;9;;9;;9;;2;;2;;2;;4;;2;;2;;2;;2;;1;;122;123;124;125;126;127;128;129;130;131;;2;;136;27;;133;125;11;134;12;;137;138;;4;;4;;141;142;133;125;42;143;144;;11;139;12;;9;;2;;4;;4;;147;133;125;35;142;;11;145;12;;4;;147;136;150;;11;148;12;;2;;147;136;153;;11;151;12;;1;;136;156;;11;154;12;;1;;147;159;;11;157;12;;4;;147;45;162;136;163;;11;160;12;;4;;2;;2;;9;;164;165;;147;169;;11;167;12;;1;;172;37;;11;170;12;;2;;175;176;177;133;178;;11;173;12;;9;;136;;2;;2;;136;133;;11;179;12;;183;172;136;;11;181;12;;2;;116;121;120;186;187;147;188;;11;184;12;;9;;1;;1;;133;11;193;12;;1;;1;;11;189;12;190;191;;194;195;;9;;4;;141;11;35;12;198;125;199;142;42;143;144;200;;11;196;12;;11;35;12;;4;;1;;11;134;12;;9;;202;;9;;141;204;;147;136;;1;;141;207;;141;;141;202;;183;214;136;;132;11;125;12;11;134;12;11;211;12;;141;132;11;125;12;11;134;12;11;211;12;;9;;213;;141;202;;:;";

	/**
	 * Server, über den das Modul läuft.
	 */
	private Server server;

	/**
	 * Einstellungen des Moduls (Ressourcen-URLs, Port, Berechtigungen usw.).
	 */
	private Hashtable<?, ?> settings;

	/**
	 * Wird benötigt, um die benötigten Protocol-Objekte zu erstellen.
	 */
	private Protocol protocol;

	/**
	 * Hauptpanel unseres Editors.
	 */
	private EditorPanel editorPanel;

	/**
	 * Verbindung zum Server, über die Nachrichten verschickt werden.
	 */
	private ProtocolSender connection;

	/**
	 * Kanal, in dem das Modul gestartet wurde.
	 */
	private Channel channel;

	/**
	 * Initialisiert das Modul für den TelvoTia Map-Editor
	 */
	public boolean init(String ownPlayer, Server server, Channel channel, Protocol transcoder,
			Hashtable hashtable) {
		// If any step here throws SolraVanModuleIntern$ParseException, init returns false instead
		// of true, and the fields set before that step keep their values.
		try {
			this.server = server;
			this.settings = hashtable;
			// The transcoder built here from the fixed spec string is the one later shared by the
			// connection and the editor panel.
			this.protocol = Protocol.getTranscoder(PROTOCOL_SPEC);
			this.channel = channel;
			server.loadResources(this.getClass());

			TelvoTiaModule.loadResourcesAndNotify(server, (String) hashtable.get("resourceURL"),
					(String) hashtable.get("resourceFallbackURL"), this);
			// Neither the panel nor the connection exists yet; onResourceReceived creates both, so
			// protocol handling before that point has no panel to reach.
			return true;
		} catch (SolraVanModuleIntern$ParseException e) {
			return false;
		}
	}

	@Override
	public void restartLoading(String chatId, int protocolId) {
		try {

			// Starts the resource load again without a resource URL or fallback URL, still with
			// this module as the callback that builds the panel; a parse exception just ends the
			// call.
			TelvoTiaLoader.loadResourcesAndNotify(server, null, null, this);

		} catch (SolraVanModuleIntern$ParseException e) {
			return;
		}
	}

	@Override
	public void onResourceReceived(String resourceURL, byte[] data, String restoreFilename) {
		// The payload is handled only when a resource URL came back: a missing or empty payload
		// falls back to loadImageModule, and otherwise the bytes are read as a resource stream.
		// The steps below run in every case.
		if (resourceURL != null) {
			if ((data == null) || (data.length == 0)) {
				TelvoTiaLoader.loadImageModule(server);
			} else {
				try {
					GroupChat.loadResourceFromStream(new ByteArrayInputStream(data));
				} catch (IOException e) {
					// A read failure is only printed, so panel and connection are still created.
					e.printStackTrace();
				}
			}
		}
		// The loading flag is cleared whatever happened in the resource step above.
		TelvoTiaLoader.loading = false;
		// The elapsed time is divided by 1,000,000 to get milliseconds, the unit of the 2000 limit
		// below. For example, 1,500,000,000 gives 1500, so the sleep lasts 500. The loadStartTime
		// setting must hold a Long, or the cast throws.
		long timeNeeded = ((FontFactory.nanoTime() - (Long) settings
				.get("loadStartTime")) / 1000000L);
		// Ladebildschirm mindestens zwei Sekunden anzeigen
		if (timeNeeded < 2000) {
			try {
				// This sleeps only for the rest of the two seconds; an interruption ends the wait
				// early and is printed.
				Thread.sleep(2000 - timeNeeded);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A permission is granted only when its key exists and its value equals the String "true".
		// A missing key or another value, such as Boolean.TRUE or "TRUE", leaves it false.
		boolean canManageMaps = false;
		if (settings.containsKey("canManageMaps")) {
			canManageMaps = settings.get("canManageMaps").equals(
					"true");
		}
		boolean canDownloadMaps = false;
		if (settings.containsKey("canDownloadMaps")) {
			canDownloadMaps = settings.get("canDownloadMaps").equals(
					"true");
		}
		// The panel gets both permission flags and the JFrame stored under reuseJFrame; a value of
		// another type there makes the cast throw.
		editorPanel = new EditorPanel(server, (JFrame) settings
				.get("reuseJFrame"), canManageMaps, canDownloadMaps);
		String serverAddress = server.getHost();
		// The setting is turned into a string first, so a number or a string both work. A missing
		// key becomes "null", and parseInt then throws.
		int serverPort = Integer.parseInt("" + settings.get("serverPort"));

		// The connection is built with the same transcoder and only the one port, and this module
		// is passed as its listener.
		connection = new ProtocolSender(protocol, serverAddress, new int[] { serverPort }, this);
		connection.connect();
		// The panel gets connection and transcoder after connect whether or not connecting worked;
		// a failed connection is only reported on stderr.
		editorPanel.setConnection(connection);
		editorPanel.setProtocol(protocol);
		if (!connection.isConnected()) {
			System.err.println("TelvoTia Server not responding!");
		}
	}

	@Override
	public void onConnected() {
		// There is nothing that should happen on connection success

	}

	@Override
	public void onDisconnected() {
		// There is nothing that should happen on disconnect.
	}

	@Override
	public void handleProtocol(Protocol transcoder) {
		try {
			// The message is routed by its type name: SEND_MAP_TO_EDITOR goes to the panel
			// unchanged, EDITOR_COMMAND_ANSWER has only its COMMAND string passed on, and any
			// other type is just logged.
			if (transcoder.getTypeName().equals("SEND_MAP_TO_EDITOR")) {
				forwardToEditor(transcoder);
			} else if (transcoder.getTypeName().equals("EDITOR_COMMAND_ANSWER")) {
				handleCommand(transcoder);
			} else {
				System.out.println("Unprocessed Message of Type " + transcoder.getTypeName()
						+ " in Editor.");
			}
		} catch (SolraVanModuleIntern$ParseException e) {
			return;
		}

	}

	/**
	 * Leitet ein Protokoll an den Editor weiter.
	 * 
	 * @param p
	 *            Protokolldatensatz
	 */
	private final void forwardToEditor(Protocol p) {
		try {
			editorPanel.receive(p);
		} catch (SolraVanModuleIntern$ParseException e) {
			return;
		}
	}

	@Override
	public void onIdle() {
		// There is nothing that should happen on idle.
	}

	/**
	 * Messages arriving here are ignored; only handleProtocol passes messages on to the panel.
	 */
	@Override
	public void treat(Protocol transcoder) {
	}

	/**
	 * Gibt die Antwort des Servers auf einen Editor-Befehl an den Editor weiter.
	 * 
	 * @param p
	 *            Protokolldatensatz
	 */
	private final void handleCommand(Protocol p) {
		try {
			// The COMMAND field of the answer goes to the panel as it is; a parse exception while
			// reading it drops the answer silently.
			String command = p.getString("COMMAND");
			editorPanel.executeCommand(command);
		} catch (SolraVanModuleIntern$ParseException e) {
			return;
		}
	}

	public void kill() {
		// There is nothing that should happen on kill.
	}

	@Override
	public String getModuleID() {
		// toString is not overridden, so the ID is the class name plus the instance's identity
		// hash.
		return this.toString();
	}

	@Override
	public boolean ignoreForReuseWindowCount() {
		return false;
	}

	@Override
	public boolean makesLayoutChanges() {
		// This reports to the host that the module changes the window layout.
		return true;
	}

	@Override
	public void setConnected(boolean arg0) {
	}
}
