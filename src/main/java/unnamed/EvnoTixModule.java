/*
 * Drives this module's start-up and then turns incoming server messages into calls on a
 * GameContext. init builds a transcoder from protocolDefinition and starts a resource load with
 * this object as listener. onResourceReceived then does the rest of start-up inside
 * ColorUtil.invokeLater: it loads the received resource data, waits until at least two seconds
 * have passed since loadStartTime, creates a GameWindow2 and a ProtocolSender, and connects.
 * onConnected sends a single KNOCK_ON_SERVER message. handleProtocol picks a parser by message
 * type name, and each parser builds model objects and hands them to gameHandler. The gameHandler,
 * connection, requestType and knockSent fields are filled in by onResourceReceived, so
 * handleProtocol and onConnected rely on it having run first.
 */
package unnamed;

import base.GroupChat;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;

import telvotia.TelvoTiaModule;

/**
 * Client-side meta module. It loads resources first, then builds the game window and a
 * ProtocolSender, then turns each incoming meta message into calls on the GameContext.
 */
public class EvnoTixModule implements ClientModule, Module, ResourceLoadListener {
	/**
	 * Passed to Protocol.getTranscoder in init. The handlers and onConnected look up message
	 * types and fields by the names listed here, so renaming an entry means changing the matching
	 * string literals below as well.
	 */
	private String protocolDefinition = "401905586;20;PROTOCOL_HASH;CONFIRM_PROTOCOL_HASH;PROTOCOL_CONFIRMED;PROTOCOL_DATA;CHANGE_PROTOCOL;MINE_MAX_COUNT;MINE_MAX_LEVEL;LEVELS_COST;PRODUCTION_PER_HOUR;MINE_UPGRADE_LEVEL;MINE_COUNT_LEVEL;BARRACKS_UPGRADE_COST;BARRACKS_UNIT_COUNT;BARRACKS_UPGRADE_LEVEL;MAX_MONEY_STEP;FOOD_COUNT_LEVEL;ACHIEVEMENT_CATEGORY;GENERAL_META_INFORMATION;CATEGORY_NAME;ACHIEVEMENT_CATEGORY_ID;PLAYER_NAME;SHOW_INTRO;OPEN_ACHIEVEMENT_WINDOW;REG_DATE;PLAYED_TIME;PLAYED_GAMES;OPEN_CONFIG_WINDOW;DISCONNECT_REASON;META_DISCONNECT;PLAYERNAME;GENERAL_PLAYER_INFO;ACHIEVEMENT_INFO;ACHIEVEMENT_FRIEND_INFO;ACHIEVEMENT_PLAYER_IMAGE;ACHIEVEMENT_INFORMATION;ACHIEVEMENT_ID;ACHIEVEMENT_NAME;ACHIEVEMENT_DESCRIPTION;ACHIEVEMENT_REWARD;ACHIEVEMENT_PROGRESS;ACHIEVEMENT_GOAL;ACHIEVEMENT_ISGATHERED;ACHIEVEMENT_GROUP_ID;ACHIEVEMENT_ORDER;ACHIEVEMENT_IMAGE;ACHIEVEMENT_GATHER_DATE;TOPLIST_RANK;GOLD_IN_ACCOUNT;PLAYER_LEVEL;ENERGY;ENERGY_TIME;MAX_GOLD_STORAGE;HC_AMOUNT;HC_ACTIVE;GOLDBOOSTEXPIRATION;EXPERIENCEBOOSTEXPIRATION;TOPLIST_POINTS;GOLD_MEDALS;SILVER_MEDALS;BRONZE_MEDALS;CLASS_MATCH_INFO;CLASS_MATCHING;UNIT_CLASS;MATCH_LIST;SHOP_CATEGORY;SHOP_ITEM;MARKET_OVERVIEW;CATEGORY_ID;ITEM_ID;ITEM_NAME;ITEM_IMAGE;ITEM_DESCRIPTION;ITEM_COST;ITEM_ORDER;ITEM_CATEGORY;GAME_INFO;CHALLENGE_OVERVIEW;GAME_NAME;FOOD_COUNT;MAX_PLAYERS;GAME_MODE;MIN_LEVEL;MAX_LEVEL;REINFORCEMENT;PLAYER;INVITED;LOCKED;MAP_NAME;ISAVAILABLE;GOLDMINE_DATA;GOLD_OVERVIEW;MINE_ID;LEVEL;MINE_STORAGE;MISSION;MISSION_OVERVIEW;MISSION_ID;MISSION_NAME;MISSION_DESCRIPTION;MISSION_ISNEW;MISSION_ISFINISHED;MISSION_REWARD;MISSION_ISDONE;MISSION_AVAILABLE;MISSION_ISNOSTART;MISSION_ISDAILY;REWARD_TYPE;REWARD_DATA;BARRACKS_LEVEL;SPECIAL_INFORMATION;BARRACKS_INFORMATION;UNIT_INFO;UNIT_INFORMATION;UNIT_TYPE_ID;UNIT_NAME;GRAPHICS;SOUND;DESCRIPTION;WORLD;SMILEYS;COSTS;PARTS;DAMAGE;DAMAGE_TYPE;RANGE;ATTACKCOUNT;ARMOR;ARMORTYPE;HITPOINTS;REGENERATION;MOVEMENTPOINTS;MOVEMENTCOUNT;HITANDRUN;SIGHTPOINTS;ATTACKBONUS;ARMORBONUS;SPECIALS;OFFSET;PROJECTILE;PROJECTILEOFFSET;IDLEFILE;IDLEOFFSET;MOVEFILE;MOVEOFFSET;ATTACKFILE;ATTACKOFFSET;BOUNCE_ALTITUDE;EXPLOSIONFILE;DYINGFILE;DYINGOFFSET;FOREST_OVERLAY;FOREST_OVERLAY_OFFSET;WATER_OVERLAY;WATER_OVERLAY_OFFSET;GRASS_SHADOW;WATER_SHADOW;FOREST_SHADOW;SHADOW;SELECT_MOVE_SOUND;MOVE_START_SOUND;MOVE_SOUND;MOVE_SOUND_LOOP;MOVE_ARRIVE_SOUND;SELECT_ATTACK_SOUND;ATTACK_START_SOUND;ATTACK_HIT_SOUND;GETS_HIT_SOUND;DYING_SOUND;PROJECTILE_ROTATION_ADAPTION;PROJECTILE_DELAY;ATTACK_IDLE_RESET;FORMATION_TYPE;FORMATION_SPACING;PROJECTILE_VANISH_DELAY;OVERALL_OFFSET;DEFAULT_OFFSET;ATTACKFILE2;ATTACKOFFSET2;ATTACK_HIT_SOUND2;IDLEFILE2;IDLEOFFSET2;EXPLOSIONFILE_Z;EXPLOSIONFILE2;EXPLOSIONFILE2_Z;AVAILABILITY;PRO;CON;ISFLYING;GOLD_COST;UNLOCK_COST;TIER;USE_NEW_FILESYSTEM;MIN_RANGE;MAX_RANGE;OVER_MAX_RANGE;BONUS;SPECIAL;SPECIAL_NAME;PARAMETERS;XOFF;YOFF;SPECIAL_IMAGE;SPECIAL_DESCRIPTION;TUTORIAL_NAME;START_TUTORIAL;MAP_INFO;MAP_INFORMATION;PLAYER_COUNT;TEAM_COUNT;POPUP_TEXT;POPUP_ID;DISPLAY_POPUP;USER;PASSWORD;REQUEST;KNOCK_ON_SERVER;HARVEST_MINE;UPGRADE_MINE;ACTION_TYPE;DATA1;DATA2;BARRACKS_ACTION;MISSION_ACTION;TEXT_DATA;CHALLENGE_ACTION;CREATE_CHALLENGE_ACTION;MARKET_ACTION;ACHIEVEMENT_ACTION;;5;;20;;;9;;23;;2;;2;;4;;4;;2;;2;;4;;2;;2;;4;;2;;38;39;;25;26;11;27;12;11;28;12;11;29;12;11;30;12;11;31;12;11;32;12;11;33;12;11;34;12;11;35;12;11;36;12;;9;;4;;9;;40;;;5;;5;;5;;43;44;45;;9;;47;;9;;67;68;69;70;71;72;73;74;75;76;66;77;78;79;;55;56;57;58;59;60;61;39;62;63;64;65;;49;66;;9;;49;50;11;51;12;11;52;12;53;;4;;9;;9;;9;;5;;5;;1;;4;;4;;9;;4;;4;;5;;2;;2;;5;;5;;5;;1;;5;;5;;4;;4;;4;;4;;82;83;;11;80;12;;2;;11;82;12;;38;87;;88;89;90;91;92;93;94;;11;84;12;11;85;12;;2;;4;;9;;9;;9;;4;;4;;2;;97;98;99;100;101;102;103;11;104;12;105;106;107;108;;11;95;12;;9;;4;;2;;2;;2;;2;;1;;40;68;;1;;1;;9;;1;;111;112;113;;67;11;109;12;;5;;2;;4;;116;117;118;119;120;11;121;12;122;123;124;125;;11;114;12;;4;;9;;9;;1;;1;;126;127;;1;;1;;1;;1;;2;;4;;2;;217;221;222;;128;11;129;12;;133;134;135;136;137;138;139;112;140;141;142;143;144;145;146;147;148;149;150;151;152;153;154;155;156;157;158;11;159;12;11;160;12;11;161;12;11;162;12;11;163;12;11;164;12;11;165;12;166;167;168;169;170;171;172;173;174;175;176;177;11;178;12;11;179;12;180;181;11;182;12;11;183;12;11;184;12;11;185;12;11;186;12;11;187;12;188;189;190;191;192;193;194;195;11;196;12;11;197;12;11;198;12;11;199;12;11;200;12;201;202;203;204;11;205;12;11;206;12;207;82;208;209;210;211;;11;131;12;;2;;9;;9;;9;;9;;9;;9;;4;;2;;4;;2;;212;213;214;;6;;4;;2;;4;;4;;6;;6;;1;;6;;11;215;12;;11;215;12;;11;216;12;;219;220;;9;;157;;9;;157;;9;;157;;9;;157;;4;;9;;9;;157;;9;;157;;9;;157;;9;;9;;9;;9;;9;;9;;9;;9;;4;;9;;9;;9;;9;;9;;9;;1;;4;;4;;2;;157;;4;;157;;157;;9;;157;;9;;9;;157;;1;;9;;1;;2;;9;;9;;1;;4;;4;;4;;1;;2;;2;;2;;2;;217;137;218;;9;;9;;4;;4;;9;;9;;9;;223;;107;100;11;227;12;228;103;;11;225;12;;2;;2;;9;;2;;229;230;;9;;9;;2;;232;233;234;;111;;111;;2;;4;;4;;238;239;240;;238;239;;9;;238;243;239;;97;100;107;227;228;98;103;106;101;102;;238;239;;238;243;;:;";
	/**
	 * Stored by init and returned unchanged by getModuleID.
	 */
	private String moduleId;
	/**
	 * Used for the resource load, the host to connect to, the nick sent as USER, and error logging
	 * in handleProtocol.
	 */
	private Server server;
	/**
	 * Start-up parameters read by key: resourceURL, resourceFallbackURL, request, loadStartTime,
	 * reuseJFrame, WHO, serverPort, OTP and PlayerName.
	 */
	private Hashtable<?, ?> params;
	/**
	 * Holds the transcoder built from protocolDefinition, not the Protocol passed to init.
	 * onConnected creates outgoing messages from it, and it is handed to both the ProtocolSender
	 * and the game window.
	 */
	private Protocol protocol;
	/**
	 * Stays null until onResourceReceived creates it, so onConnected cannot send before that.
	 */
	private ProtocolSender connection;
	/**
	 * Every message handler calls this. A message handled before onResourceReceived creates it
	 * raises a NullPointerException, which handleProtocol catches and logs.
	 */
	private GameContext gameHandler;
	/**
	 * Makes onConnected send at most once per instance.
	 */
	private boolean knockSent = false;
	/**
	 * Stays 0 until onResourceReceived parses the "request" parameter, so a knock sent before that
	 * carries 0.
	 */
	private byte requestType;
	/**
	 * Kept only so it can be passed to the GameWindow2 constructor.
	 */
	private Channel channel;

	/**
	 * Only stores its arguments and starts the resource load, then returns true. The window, the
	 * connection and requestType are created later, in onResourceReceived.
	 */
	public boolean init(String moduleId, Server server, Channel scope, Protocol protocol, Hashtable params) {
		this.moduleId = moduleId;
		this.server = server;
		this.params = params;
		this.protocol = Protocol.getTranscoder(protocolDefinition);
		this.channel = scope;
		// Passes this as the listener, so the rest of start-up continues in onResourceReceived.
		// params must already hold "request", "loadStartTime" and "serverPort" by then, because
		// that callback reads them without checks.
		TelvoTiaModule.loadResourcesAndNotify(this.server, (String) params.get("resourceURL"), (String) params.get("resourceFallbackURL"), this);
		return true;
	}

	/**
	 * Starts another load with null URLs and this module as listener. If the load completes
	 * through onResourceReceived, that builds a new window and sender and clears knockSent again.
	 */
	public void restartLoading(String url, int size) {
		TelvoTiaLoader.loadResourcesAndNotify(server, null, null, this);
	}

	/**
	 * All work is handed to ColorUtil.invokeLater, so the fields it sets are not ready when this
	 * method returns. A null url skips loading any resource but still builds the window and the
	 * connection.
	 */
	public void onResourceReceived(final String url, final byte[] data, String id) {
		ColorUtil.invokeLater(new Runnable() {

			public void run() {
				if (url != null) {
					// Non-empty data is read as a resource stream. Null or empty data for a
					// non-null url falls back to TelvoTiaLoader.loadImageModule instead.
					if (data != null && data.length != 0) {
						try {
							GroupChat.loadResourceFromStream(new ByteArrayInputStream(data));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						TelvoTiaLoader.loadImageModule(server);
					}
				}
				// The loading flag is cleared before the parameter parsing below, so it is cleared
				// even if one of those parses throws.
				TelvoTiaLoader.loading = false;
				// Byte.parseByte throws NumberFormatException if "request" is missing, not
				// numeric, or outside -128..127. That aborts the rest of start-up.
				requestType = Byte.parseByte((String) params.get("request"));
				// The cast and unboxing need a Long under "loadStartTime". A missing value throws
				// NullPointerException.
				long startTime = (Long) params.get("loadStartTime");
				// Dividing by 1,000,000 turns a nanosecond difference into milliseconds. For
				// example, a start 500,000,000 units ago gives a delta of 500.
				long delta = (ColorUtil.nanoTime() - startTime) / 1000000L;
				final long minPause = 2000;
				try {
					// Enforces a two-second minimum since loadStartTime. A delta of 500 sleeps
					// 1500 ms, and a delta of 2000 or more does not sleep at all. The sleep runs
					// inside the invokeLater task, so that thread is blocked for the wait.
					if (delta < minPause) {
						Thread.sleep(minPause - delta);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// requestType is set just above, so the window receives the parsed value. A
				// missing reuseJFrame passes null.
				gameHandler = new GameWindow2(server, channel, (JFrame) params.get("reuseJFrame"), requestType);
				// The visit target is set only when WHO is present, before any connection exists.
				if (params.containsKey("WHO")) {
					gameHandler.setPendingVisit((String) params.get("WHO"));
				}
				String host1 = server.getHost();
				// Cleared so the new connection gets its own knock, even after an earlier one was
				// sent.
				knockSent = false;
				// Concatenating with "" accepts serverPort stored either as a number or as a
				// string. A missing key becomes "null" and throws NumberFormatException. The
				// sender gets a single-port array and this module.
				connection = new ProtocolSender(protocol, host1, new int[]{Integer.parseInt("" + params.get("serverPort"))}, EvnoTixModule.this, true);
				connection.connect();
				gameHandler.setClient(connection);
				gameHandler.setProtocol(protocol);
			}
		});
	}

	/**
	 * Compares the type name with each known type in turn. An unknown type matches nothing and is
	 * dropped without effect. Any exception from a parser, such as a missing field, a wrong
	 * element type or a gameHandler that is still null, is logged with the nick and type name and
	 * not rethrown, so later messages are still handled.
	 */
	public void handleProtocol(Protocol protocol) {
		try {
			if (protocol.getTypeName().equals("META_DISCONNECT")) {
				handleDisconnect(protocol);
			} else if (protocol.getTypeName().equals("OPEN_CONFIG_WINDOW")) {
				handleOpenConfig(protocol);
			} else if (protocol.getTypeName().equals("ACHIEVEMENT_INFORMATION")) {
				handleAchievementInfo(protocol);
			} else if (protocol.getTypeName().equals("OPEN_ACHIEVEMENT_WINDOW")) {
				openAchievementWindow();
			} else if (protocol.getTypeName().equals("MARKET_OVERVIEW")) {
				handleMarketOverview(protocol);
			} else if (protocol.getTypeName().equals("SHOW_INTRO")) {
				handleShowIntro(protocol);
			} else if (protocol.getTypeName().equals("DISPLAY_POPUP")) {
				handlePopup(protocol);
			} else if (protocol.getTypeName().equals("CHALLENGE_ACTION")) {
				handleChallengeAction(protocol);
			} else if (protocol.getTypeName().equals("MAP_INFORMATION")) {
				handleMapInformation(protocol);
			} else if (protocol.getTypeName().equals("CHALLENGE_OVERVIEW")) {
				handleChallengeOverview(protocol);
			} else if (protocol.getTypeName().equals("UNIT_INFORMATION")) {
				handleUnitInformation(protocol);
			} else if (protocol.getTypeName().equals("START_TUTORIAL")) {
				handleStartTutorial(protocol);
			} else if (protocol.getTypeName().equals("MISSION_OVERVIEW")) {
				handleMissionOverview(protocol);
			} else if (protocol.getTypeName().equals("GENERAL_META_INFORMATION")) {
				handleGeneralMetaInformation(protocol);
			} else if (protocol.getTypeName().equals("GOLD_OVERVIEW")) {
				handleGoldOverview(protocol);
			} else if (protocol.getTypeName().equals("BARRACKS_INFORMATION")) {
				handleBarracksInformation(protocol);
			} else if (protocol.getTypeName().equals("GENERAL_PLAYER_INFO")) {
				handleGeneralPlayerInfo(protocol);
			} else if (protocol.getTypeName().equals("CLASS_MATCHING")) {
				handleClassMatching(protocol);
			}
		} catch (Exception e) {
			server.log("SMWM", e, server.getNick() + " error in MessageType " + protocol.getTypeName());
		}
	}
	/**
	 * Passes the reason text unchanged to the window.
	 */
	private final void handleDisconnect(Protocol protocol) {
		String reason = protocol.getString("DISCONNECT_REASON");
		gameHandler.showDisconnect(reason);
	}
	/**
	 * Packs the three long values, in message order, into one TutorialState.
	 */
	private final void handleOpenConfig(Protocol protocol) {
		long reg = protocol.getLong("REG_DATE");
		long played = protocol.getLong("PLAYED_TIME");
		long games = protocol.getLong("PLAYED_GAMES");
		gameHandler.setTutorialState(new TutorialState(reg, played, games));
	}

	/**
	 * One message carries the viewed player's name, a nested GENERAL_PLAYER_INFO block parsed by
	 * parsePlayerInfo, the achievement list, the friend ranking list and an avatar image. The
	 * arrays are sized from the list lengths, so their order follows the message.
	 */
	private final void handleAchievementInfo(Protocol protocol) {
		String playerName = protocol.getString("PLAYERNAME");
		PlayerState2 player = parsePlayerInfo(protocol.get("GENERAL_PLAYER_INFO"));
		Achievement[] set = new Achievement[protocol.getArray("ACHIEVEMENT_INFO").size()];
		int index = 0;
		for (Protocol p : (Vector<Protocol>) protocol.getArray("ACHIEVEMENT_INFO")) {
			int id = p.getInt("ACHIEVEMENT_ID");
			String name = p.getString("ACHIEVEMENT_NAME");
			String desc = p.getString("ACHIEVEMENT_DESCRIPTION");
			String reward = p.getString("ACHIEVEMENT_REWARD");
			long progress = p.getLong("ACHIEVEMENT_PROGRESS");
			long goal = p.getLong("ACHIEVEMENT_GOAL");
			boolean gathered = p.getBoolean("ACHIEVEMENT_ISGATHERED");
			int catID = p.getInt("ACHIEVEMENT_CATEGORY_ID");
			int groupID = p.getInt("ACHIEVEMENT_GROUP_ID");
			int sort = p.getInt("ACHIEVEMENT_ORDER");
			String img = p.getString("ACHIEVEMENT_IMAGE");
			// -1 marks an achievement without ACHIEVEMENT_GATHER_DATE. Every other field of an
			// entry is read without a presence check.
			int gatherDate = -1;
			if (p.contains("ACHIEVEMENT_GATHER_DATE")) {
				gatherDate = p.getInt("ACHIEVEMENT_GATHER_DATE");
			}
			set[index++] = new Achievement(id, name, desc, reward, progress, goal, gathered, catID, groupID, sort, img, gatherDate);
		}
		// Each friend becomes a name paired with its TOPLIST_RANK, kept in message order and not
		// sorted.
		NamedIndex[] board = new NamedIndex[protocol.getArray("ACHIEVEMENT_FRIEND_INFO").size()];
		index = 0;
		for (Protocol p : (Vector<Protocol>) protocol.getArray("ACHIEVEMENT_FRIEND_INFO")) {
			String name = p.getString("PLAYERNAME");
			int rank = p.getInt("TOPLIST_RANK");
			board[index++] = new NamedIndex(name, rank);

		}
		// Set after parsing because parsePlayerInfo does not read the image. It comes from the
		// outer message, not from the nested block.
		player.avatarImage = protocol.getString("ACHIEVEMENT_PLAYER_IMAGE");
		gameHandler.setAchievementInfo(playerName, player, set, board);
	}

	private final void openAchievementWindow() {
		gameHandler.showHallOfFame();
	}

	/**
	 * Tabs go into an array in message order, and items into a list. Each item keeps its
	 * ITEM_CATEGORY byte, and setTabs receives both together.
	 */
	private final void handleMarketOverview(Protocol protocol) {
		TabEntry[] tabs = new TabEntry[protocol.getArray("SHOP_CATEGORY").size()];
		int index = 0;
		for (Protocol p : (Vector<Protocol>) protocol.getArray("SHOP_CATEGORY")) {
			TabEntry category = new TabEntry(p.getString("CATEGORY_NAME"), p.getByte("CATEGORY_ID"));
			tabs[index++] = category;
		}
		List items = new ArrayList();
		for (Protocol p : (Vector<Protocol>) protocol.getArray("SHOP_ITEM")) {
			int id = p.getInt("ITEM_ID");
			String name = p.getString("ITEM_NAME");
			String image = p.getString("ITEM_IMAGE");
			String text = p.getString("ITEM_DESCRIPTION");
			int price = p.getInt("ITEM_COST");
			int order = p.getInt("ITEM_ORDER");
			byte tab = p.getByte("ITEM_CATEGORY");
			MarketItem item = new MarketItem(id, name, image, text, price, order, tab);
			items.add(item);
		}
		gameHandler.setTabs(tabs, items);
	}

	/**
	 * The message fields are ignored; only the fact that it arrived matters.
	 */
	private final void handleShowIntro(Protocol protocol) {
		gameHandler.showIntro();
	}

	/**
	 * The popup id is read as a byte, so it lies in -128..127.
	 */
	private final void handlePopup(Protocol protocol) {
		String text = protocol.getString("POPUP_TEXT");
		byte id = protocol.getByte("POPUP_ID");
		gameHandler.showPopup(text, id);
	}

	private final void handleChallengeAction(Protocol protocol) {
		// Only ACTION_TYPE 4 does anything here; every other value is ignored.
		if (protocol.getByte("ACTION_TYPE") == 4) {
			gameHandler.openCreateDialog();
		}
	}

	/**
	 * Groups maps by GAME_MODE. For example, maps A (mode 1), B (mode 2) and C (mode 1) give {1:
	 * [A, C], 2: [B]}, with each list in message order.
	 */
	private final void handleMapInformation(Protocol protocol) {
		Map<Byte, List<MapInfo>> cache = new HashMap();
		for (Protocol p : (Vector<Protocol>) protocol.getArray("MAP_INFO")) {
			String name = p.getString("MAP_NAME");
			byte mode = p.getByte("GAME_MODE");
			byte[] count = new byte[p.getArray("PLAYER_COUNT").size()];
			int index = 0;
			// Each PLAYER_COUNT element must be a Byte. Any other type throws ClassCastException
			// and drops the whole message.
			for (Object b : p.getArray("PLAYER_COUNT")) {
				count[index++] = (Byte) b;
			}
			byte teams = p.getByte("TEAM_COUNT");
			boolean reinforcement = p.getBoolean("REINFORCEMENT");
			List<MapInfo> list = cache.get(mode);
			if (list == null) {
				list = new ArrayList();
			}
			list.add(new MapInfo(name, mode, count, teams, reinforcement));
			// Runs for every map. For a new list it registers the list, and for an existing one it
			// stores the same list again.
			cache.put(mode, list);
		}
		gameHandler.setServerEvents(cache);

	}

	/**
	 * Turns each GAME_INFO entry into a UnitType and passes the list to setAchievements, in
	 * message order.
	 */
	private final void handleChallengeOverview(Protocol protocol) {
		List list = new ArrayList();
		for (Protocol p : (Vector<Protocol>) protocol.getArray("GAME_INFO")) {
			String name = p.getString("GAME_NAME");
			int food = p.getInt("FOOD_COUNT");
			byte max = p.getByte("MAX_PLAYERS");
			byte mode = p.getByte("GAME_MODE");
			byte min = p.getByte("MIN_LEVEL");
			byte max_level = p.getByte("MAX_LEVEL");
			boolean reinforcement = p.getBoolean("REINFORCEMENT");
			List inner = new ArrayList();
			// The players are collected first and attached through references after the UnitType
			// is built.
			for (Protocol g : (Vector<Protocol>) p.getArray("PLAYER")) {
				String player_name = g.getString("PLAYER_NAME");
				byte player_level = g.getByte("PLAYER_LEVEL");
				inner.add(new UnitType.Reference(player_name, player_level));
			}
			boolean inv = p.getBoolean("INVITED");
			boolean locked = p.getBoolean("LOCKED");
			String map_name = p.getString("MAP_NAME");
			boolean available = p.getBoolean("ISAVAILABLE");

			UnitType type = new UnitType(name, food, max, mode, min, max_level, reinforcement, locked, inv, map_name, available);
			type.references.addAll(inner);
			list.add(type);
		}
		gameHandler.setAchievements(list);
	}

	/**
	 * Builds one UnitDefinition per UNIT_INFO entry and passes the list, in message order, to
	 * setUnitDefinitions. Within this method only OVER_MAX_RANGE is checked for presence; every
	 * other field is read directly.
	 */
	private final void handleUnitInformation(Protocol protocol) {
		List<UnitDefinition> list = new ArrayList();
		for (Protocol p : (Vector<Protocol>) protocol.getArray("UNIT_INFO")) {
			UnitDefinition obj = new UnitDefinition();
			// The id is read as a signed byte, so the int passed on lies in -128..127.
			obj.setId((int) p.getByte("UNIT_TYPE_ID"));
			obj.setName(p.getString("UNIT_NAME"));
			obj.setGraphics(p.getString("GRAPHICS"));

			int[] values = new int[2];
			// Offsets sit one level down, in an OFFSET block, and become a two-element [x, y]
			// array.
			values[0] = p.get("OFFSET").getInt("XOFF");
			values[1] = p.get("OFFSET").getInt("YOFF");
			obj.setOffset(values);

			obj.setSound(p.getString("SOUND"));
			obj.setDescription(p.getString("DESCRIPTION"));
			obj.setWorld(p.getString("WORLD"));
			// SMILEYS is a single string wrapped in a one-element array.
			obj.setSmileys(new String[]{p.getString("SMILEYS")});
			obj.setLevel(p.getByte("LEVEL"));
			obj.setCost(p.getInt("COSTS"));
			obj.setParts(p.getByte("PARTS"));
			obj.setDamage(p.getInt("DAMAGE"));
			obj.setDamageType(p.getByte("DAMAGE_TYPE"));

			// Builds [min, max, over-max], where a missing OVER_MAX_RANGE repeats MAX_RANGE. MIN 1
			// and MAX 3 give [1, 3, 3]; adding OVER_MAX_RANGE 5 gives [1, 3, 5].
			boolean val = p.get("RANGE").contains("OVER_MAX_RANGE");
			obj.setRange(new int[]{p.get("RANGE").getByte("MIN_RANGE"), p.get("RANGE").getByte("MAX_RANGE"), (int) (val ? p.get("RANGE").getByte("OVER_MAX_RANGE") : p.get("RANGE").getByte("MAX_RANGE"))});
			obj.setAttackCount(p.getFloat("ATTACKCOUNT"));
			obj.setArmor(p.getInt("ARMOR"));
			obj.setArmorType(p.getByte("ARMORTYPE"));
			obj.setHitpoints(p.getInt("HITPOINTS"));
			obj.setRegeneration(p.getInt("REGENERATION"));
			obj.setMovementPoints(p.getFloat("MOVEMENTPOINTS"));
			obj.setMovementCount(p.getFloat("MOVEMENTCOUNT"));
			obj.setHitAndRun(p.getBoolean("HITANDRUN"));
			obj.setSightPoints(p.getFloat("SIGHTPOINTS"));

			int[] bonusValues = new int[3];
			// Reads exactly three BONUS elements as Byte. Fewer than three throws
			// IndexOutOfBoundsException, and any beyond the third are ignored.
			for (int i = 0; i < 3; i++) {
				bonusValues[i] = (Byte) p.get("ATTACKBONUS").getArray("BONUS").get(i);
			}
			obj.setAttackBonus(bonusValues);


			int[] armorBonusValues = new int[3];
			// Same three-element rule as the attack bonus, read from ARMORBONUS.
			for (int i = 0; i < 3; i++) {
				armorBonusValues[i] = (Byte) p.get("ARMORBONUS").getArray("BONUS").get(i);
			}
			obj.setArmorBonus(armorBonusValues);

			List<String> specialz = new ArrayList();
			// Each special becomes "name:parameters". A special named heal with parameters 5 gives
			// "heal:5".
			for (Protocol t : (Vector<Protocol>) p.get("SPECIALS").getArray("SPECIAL")) {
				String tname = t.getString("SPECIAL_NAME");
				String params = t.getString("PARAMETERS");
				specialz.add(tname + ":" + params);
			}

			obj.setSpecials(specialz.toArray(new String[]{}));

			obj.setProjectile(p.getString("PROJECTILE"));

			// One [x, y] row per PROJECTILEOFFSET element, each taken from that element's own
			// OFFSET block. An empty list gives a zero-length array.
			int[][] values3 = new int[p.getArray("PROJECTILEOFFSET").size()][];
			for (int i = 0; i < p.getArray("PROJECTILEOFFSET").size(); i++) {
				values3[i] = new int[2];
				values3[i][0] = ((Protocol) p.getArray("PROJECTILEOFFSET").get(i)).get("OFFSET").getInt("XOFF");
				values3[i][1] = ((Protocol) p.getArray("PROJECTILEOFFSET").get(i)).get("OFFSET").getInt("YOFF");
			}
			obj.setProjectileOffset(values3);

			// toArray needs String elements. Any other element type throws ArrayStoreException,
			// and the other file lists below follow the same rule.
			obj.setIdleFile((String[]) p.getArray("IDLEFILE").toArray(new String[]{}));

			// Same per-element [x, y] pattern as PROJECTILEOFFSET, here for IDLEOFFSET.
			int[][] values4 = new int[p.getArray("IDLEOFFSET").size()][];
			for (int i = 0; i < p.getArray("IDLEOFFSET").size(); i++) {
				values4[i] = new int[2];
				values4[i][0] = ((Protocol) p.getArray("IDLEOFFSET").get(i)).get("OFFSET").getInt("XOFF");
				values4[i][1] = ((Protocol) p.getArray("IDLEOFFSET").get(i)).get("OFFSET").getInt("YOFF");
			}
			obj.setIdleOffset(values4);

			obj.setMoveFile((String[]) p.getArray("MOVEFILE").toArray(new String[]{}));

			int[][] values5 = new int[p.getArray("MOVEOFFSET").size()][];
			for (int i = 0; i < p.getArray("MOVEOFFSET").size(); i++) {
				values5[i] = new int[2];
				values5[i][0] = ((Protocol) p.getArray("MOVEOFFSET").get(i)).get("OFFSET").getInt("XOFF");
				values5[i][1] = ((Protocol) p.getArray("MOVEOFFSET").get(i)).get("OFFSET").getInt("YOFF");
			}
			obj.setMoveOffset(values5);

			obj.setAttackFile((String[]) p.getArray("ATTACKFILE").toArray(new String[]{}));

			int[][] values6 = new int[p.getArray("ATTACKOFFSET").size()][];
			for (int i = 0; i < p.getArray("ATTACKOFFSET").size(); i++) {
				values6[i] = new int[2];
				values6[i][0] = ((Protocol) p.getArray("ATTACKOFFSET").get(i)).get("OFFSET").getInt("XOFF");
				values6[i][1] = ((Protocol) p.getArray("ATTACKOFFSET").get(i)).get("OFFSET").getInt("YOFF");
			}
			obj.setAttackOffset(values6);

			obj.setBounceAltitude(p.getInt("BOUNCE_ALTITUDE"));
			obj.setExplosionFile(p.getString("EXPLOSIONFILE"));
			obj.setDyingFile(p.getString("DYINGFILE"));

			// Single offsets are nested twice (named block, then OFFSET, then XOFF/YOFF) and
			// become one [x, y] array.
			obj.setDyingOffset(new int[]{p.get("DYINGOFFSET").get("OFFSET").getInt("XOFF"), p.get("DYINGOFFSET").get("OFFSET").getInt("YOFF")});
			obj.setForestOverlay(p.getString("FOREST_OVERLAY"));
			obj.setForestOverlayOffset(new int[]{p.get("FOREST_OVERLAY_OFFSET").get("OFFSET").getInt("XOFF"), p.get("FOREST_OVERLAY_OFFSET").get("OFFSET").getInt("YOFF")});
			obj.setWaterOverlay(p.getString("WATER_OVERLAY"));
			obj.setWaterOverlayOffset(new int[]{p.get("WATER_OVERLAY_OFFSET").get("OFFSET").getInt("XOFF"), p.get("WATER_OVERLAY_OFFSET").get("OFFSET").getInt("YOFF")});
			obj.setGrassShadow(p.getString("GRASS_SHADOW"));
			obj.setWaterShadow(p.getString("WATER_SHADOW"));
			obj.setForestShadow(p.getString("FOREST_SHADOW"));
			obj.setShadow(p.getString("SHADOW"));
			obj.setSelectMoveSound((String[]) p.getArray("SELECT_MOVE_SOUND").toArray(new String[]{}));
			obj.setMoveStartSound((String[]) p.getArray("MOVE_START_SOUND").toArray(new String[]{}));
			obj.setMoveSound(p.getString("MOVE_SOUND"));
			obj.setMoveSoundLoop(p.getInt("MOVE_SOUND_LOOP"));

			obj.setSelectAttackSound((String[]) p.getArray("SELECT_ATTACK_SOUND").toArray(new String[]{}));
			obj.setAttackStartSound((String[]) p.getArray("ATTACK_START_SOUND").toArray(new String[]{}));
			obj.setAttackHitSound((String[]) p.getArray("ATTACK_HIT_SOUND").toArray(new String[]{}));
			obj.setGetsHitSound((String[]) p.getArray("GETS_HIT_SOUND").toArray(new String[]{}));
			obj.setDyingSound((String[]) p.getArray("DYING_SOUND").toArray(new String[]{}));

			obj.setProjectileRotationAdaption(p.getBoolean("PROJECTILE_ROTATION_ADAPTION"));
			obj.setProjectileDelay(p.getInt("PROJECTILE_DELAY"));
			obj.setAttackIdleReset(p.getInt("ATTACK_IDLE_RESET"));
			obj.setFormationType(p.getByte("FORMATION_TYPE"));

			// The spacing reuses the XOFF/YOFF pair, so it arrives as [x, y] like the offsets.
			int[] values7 = new int[2];
			values7[0] = p.get("FORMATION_SPACING").get("OFFSET").getInt("XOFF");
			values7[1] = p.get("FORMATION_SPACING").get("OFFSET").getInt("YOFF");
			obj.setFormationSpacing(values7);

			obj.setProjectileVanishDelay(p.getInt("PROJECTILE_VANISH_DELAY"));

			obj.setOverallOffset(new int[]{p.get("OVERALL_OFFSET").get("OFFSET").getInt("XOFF"), p.get("OVERALL_OFFSET").get("OFFSET").getInt("YOFF")});
			obj.setDefaultOffset(new int[]{p.get("DEFAULT_OFFSET").get("OFFSET").getInt("XOFF"), p.get("DEFAULT_OFFSET").get("OFFSET").getInt("YOFF")});
			obj.setAttackFile2((String[]) p.getArray("ATTACKFILE2").toArray(new String[]{}));

			// Same per-element [x, y] pattern, for the second attack animation.
			int[][] values8 = new int[p.getArray("ATTACKOFFSET2").size()][];
			for (int i = 0; i < p.getArray("ATTACKOFFSET2").size(); i++) {
				values8[i] = new int[2];
				values8[i][0] = ((Protocol) p.getArray("ATTACKOFFSET2").get(i)).get("OFFSET").getInt("XOFF");
				values8[i][1] = ((Protocol) p.getArray("ATTACKOFFSET2").get(i)).get("OFFSET").getInt("YOFF");
			}
			obj.setAttackOffset2(values8);

			obj.setAttackHitSound2((String[]) p.getArray("ATTACK_HIT_SOUND2").toArray(new String[]{}));
			obj.setIdleFile2((String[]) p.getArray("IDLEFILE2").toArray(new String[]{}));

			// Same per-element [x, y] pattern, for the second idle animation.
			int[][] values9 = new int[p.getArray("IDLEOFFSET2").size()][];
			for (int i = 0; i < p.getArray("IDLEOFFSET2").size(); i++) {
				values9[i] = new int[2];
				values9[i][0] = ((Protocol) p.getArray("IDLEOFFSET2").get(i)).get("OFFSET").getInt("XOFF");
				values9[i][1] = ((Protocol) p.getArray("IDLEOFFSET2").get(i)).get("OFFSET").getInt("YOFF");
			}
			obj.setIdleOffset2(values9);

			obj.setExplosionFileZ(p.getBoolean("EXPLOSIONFILE_Z"));
			obj.setExplosionFile2(p.getString("EXPLOSIONFILE2"));
			obj.setExplosionFile2Z(p.getBoolean("EXPLOSIONFILE2_Z"));

			// AVAILABILITY and UNIT_CLASS are signed bytes; the costs and tier are ints.
			obj.setAvailability(p.getByte("AVAILABILITY"));
			obj.setPro((String[]) p.getArray("PRO").toArray(new String[]{}));
			obj.setCon((String[]) p.getArray("CON").toArray(new String[]{}));

			obj.setFlying(p.getBoolean("ISFLYING"));
			obj.setUnitClass(p.getByte("UNIT_CLASS"));
			obj.setGoldCost(p.getInt("GOLD_COST"));
			obj.setUnlockCost(p.getInt("UNLOCK_COST"));
			obj.setTier(p.getInt("TIER"));
			obj.setUseNewFilesystem(p.getBoolean("USE_NEW_FILESYSTEM"));
			list.add(obj);
		}
		gameHandler.setUnitDefinitions(list);
	}

	/**
	 * Passes the tutorial name unchanged.
	 */
	private final void handleStartTutorial(Protocol protocol) {
		String name = protocol.getString("TUTORIAL_NAME");
		gameHandler.startTutorial(name);
	}

	/**
	 * Builds one MenuEntry per mission, with its reward options, and sorts the list by id before
	 * setMissions.
	 */
	private final void handleMissionOverview(Protocol protocol) {
		List<MenuEntry> list = new ArrayList();
		for (Protocol p : (Vector<Protocol>) protocol.getArray("MISSION")) {
			int id = p.getInt("MISSION_ID");
			String name = p.getString("MISSION_NAME");
			String desc = p.getString("MISSION_DESCRIPTION");
			boolean isNew = p.getBoolean("MISSION_ISNEW");
			boolean isFinished = p.getBoolean("MISSION_ISFINISHED");
			MenuEntry.MenuOption[] groups = new MenuEntry.MenuOption[p.getArray("MISSION_REWARD").size()];
			int index = 0;
			for (Protocol option : (Vector<Protocol>) p.getArray("MISSION_REWARD")) {
				byte minValue = option.getByte("REWARD_TYPE");
				int maxValue = option.getInt("REWARD_DATA");
				groups[index++] = new MenuEntry.MenuOption(minValue, maxValue);
			}
			boolean first = p.getBoolean("MISSION_ISDONE");
			boolean second = p.getBoolean("MISSION_AVAILABLE");
			boolean third = false;
			// MISSION_ISNOSTART and MISSION_ISDAILY may be absent, and each defaults to false. The
			// other mission fields are read without a check.
			if (p.contains("MISSION_ISNOSTART")) {
				third = p.getBoolean("MISSION_ISNOSTART");
			}
			boolean fourth = false;
			if (p.contains("MISSION_ISDAILY")) {
				fourth = p.getBoolean("MISSION_ISDAILY");
			}
			MenuEntry entry = new MenuEntry(id, name, desc, isNew, isFinished, groups, first, second, third, fourth);
			list.add(entry);
		}
		// Compares ids with < and > instead of subtracting, which cannot overflow.
		// Collections.sort is stable, so entries with equal ids keep their message order. Ids 7, 2
		// and 5 end up as 2, 5, 7.
		Collections.sort(list, new Comparator() {

			public int compareEntries(MenuEntry entry1, MenuEntry entry2) {
				if (entry1.id < entry2.id) {
					return -1;
				} else if (entry1.id > entry2.id) {
					return 1;
				} else {
					return 0;
				}
			}

			public int compare(Object a, Object b) {
				return compareEntries((MenuEntry) a, (MenuEntry) b);
			}
		});
		gameHandler.setMissions(list);
	}

	/**
	 * Each CLASS_MATCH_INFO entry pairs its own UNIT_CLASS with the UNIT_CLASS bytes in its
	 * MATCH_LIST. Those elements must be Byte or the cast throws.
	 */
	private final void handleClassMatching(Protocol protocol) {
		List list = new ArrayList();
		for (Protocol p : (Vector<Protocol>) protocol.getArray("CLASS_MATCH_INFO")) {
			byte clas = p.getByte("UNIT_CLASS");
			List matches = new ArrayList();

			for (Object o : p.get("MATCH_LIST").getArray("UNIT_CLASS")) {
				matches.add((Byte) o);
			}
			list.add(new ClassMatch(clas, matches));
		}
		gameHandler.setClassMatches(list);
	}

	/**
	 * Uses the same parser as the nested block in the achievement message.
	 */
	private final void handleGeneralPlayerInfo(Protocol protocol) {
		PlayerState2 player = parsePlayerInfo(protocol);
		gameHandler.setProfile(player);
	}

	/**
	 * Required fields are read directly. TOPLIST_POINTS and TOPLIST_RANK default to 0 when absent.
	 * The three medal counts are read only when GOLD_MEDALS is present, and that expects
	 * SILVER_MEDALS and BRONZE_MEDALS to come with it.
	 */
	private final PlayerState2 parsePlayerInfo(Protocol p) {
		long gold_in_account = p.getLong("GOLD_IN_ACCOUNT");
		byte player_level = p.getByte("PLAYER_LEVEL");
		byte energy = p.getByte("ENERGY");
		long energy_time = p.getLong("ENERGY_TIME");
		long max_gold_storage = p.getLong("MAX_GOLD_STORAGE");
		long hc_amount = p.getLong("HC_AMOUNT");
		boolean hc_active = p.getBoolean("HC_ACTIVE");

		int toplistPoints = 0;
		if (p.contains("TOPLIST_POINTS")) {
			toplistPoints = p.getInt("TOPLIST_POINTS");
		}

		int toplistRank = 0;
		if (p.contains("TOPLIST_RANK")) {
			toplistRank = p.getInt("TOPLIST_RANK");
		}

		int gold_medals = 0;
		int silver_medals = 0;
		int bronze_medals = 0;
		if (p.contains("GOLD_MEDALS")) {
			gold_medals = p.getInt("GOLD_MEDALS");
			silver_medals = p.getInt("SILVER_MEDALS");
			bronze_medals = p.getInt("BRONZE_MEDALS");
		}


		long experience_boost_expiration = p.getLong("EXPERIENCEBOOSTEXPIRATION");
		long gold_boost_expiration = p.getLong("GOLDBOOSTEXPIRATION");

		// Field mapping: HC_AMOUNT goes to rubies, HC_ACTIVE to premiumEnabled,
		// EXPERIENCEBOOSTEXPIRATION to boost and GOLDBOOSTEXPIRATION to goldBonusUntil.
		// avatarImage is left for the caller to fill.
		PlayerState2 player = new PlayerState2();
		player.gold = gold_in_account;
		player.level = player_level;
		player.energy = energy;
		player.energyTime = energy_time;
		player.storageCapacity = max_gold_storage;
		player.rubies = hc_amount;
		player.boost = experience_boost_expiration;
		player.goldBonusUntil = gold_boost_expiration;
		player.premiumEnabled = hc_active;
		player.points = toplistPoints;
		player.rank = toplistRank;
		player.goldMedals = gold_medals;
		player.silverMedals = silver_medals;
		player.bronzeMedals = bronze_medals;
		return player;
	}

	/**
	 * The level is set before the specials, and showBarracks runs last. The view is therefore
	 * shown after this message's level and list have been handed over.
	 */
	private final void handleBarracksInformation(Protocol protocol) {
		byte level = protocol.getByte("BARRACKS_LEVEL");
		gameHandler.setBarracksLevel(level);

		List list = new ArrayList();
		for (Protocol p : (Vector<Protocol>) protocol.getArray("SPECIAL_INFORMATION")) {
			String btn_tag = p.getString("SPECIAL_NAME");
			String longlabel = p.getString("SPECIAL_IMAGE");
			String name = p.getString("SPECIAL_DESCRIPTION");
			// SPECIAL_DESCRIPTION is passed as the second argument and SPECIAL_IMAGE as the
			// fourth. The remaining arguments are fixed values.
			ActionDef def = new ActionDef(btn_tag, name, (byte) 0, longlabel, null, false, 0, false);
			list.add(def);
		}
		gameHandler.setUnitSpecs(list);
		gameHandler.showBarracks();
	}

	/**
	 * Each mine becomes a PlayerRecord. MINE_ID goes to timestamp, LEVEL to type and MINE_STORAGE
	 * to amount.
	 */
	private final void handleGoldOverview(Protocol protocol) {
		PlayerRecord[] list = new PlayerRecord[protocol.getArray("GOLDMINE_DATA").size()];
		int index = 0;
		for (Protocol p : (Vector<Protocol>) protocol.getArray("GOLDMINE_DATA")) {
			long id = p.getLong("MINE_ID");
			byte level = p.getByte("LEVEL");
			int count = p.getInt("MINE_STORAGE");
			PlayerRecord r = new PlayerRecord();
			r.timestamp = id;
			r.type = level;
			r.amount = count;
			// Stamps each record with the wall-clock milliseconds at parse time, so every record
			// in one message carries nearly the same time.
			r.value = System.currentTimeMillis();
			list[index++] = r;
		}
		// setRecords is skipped for an empty overview, so zero mines never reach the window
		// through this path.
		if (list.length > 0) {
			gameHandler.setRecords(list);
		}
	}

	/**
	 * Copies each numeric list into an array in message order. Lists declared as Byte are widened
	 * with sign, so each value lies in -128..127. An element of the wrong boxed type throws
	 * ClassCastException and the whole message is dropped.
	 */
	private final void handleGeneralMetaInformation(Protocol protocol) {
		byte mineMax = protocol.getByte("MINE_MAX_COUNT");
		byte mineLevel = protocol.getByte("MINE_MAX_LEVEL");
		int[] levelsCost = new int[protocol.getArray("LEVELS_COST").size()];
		int index = 0;
		for (Integer i : (Vector<Integer>) protocol.getArray("LEVELS_COST")) {
			int min = i;
			levelsCost[index++] = min;
		}
		int[] levelProduction = new int[protocol.getArray("PRODUCTION_PER_HOUR").size()];
		index = 0;
		for (Integer i : (Vector<Integer>) protocol.getArray("PRODUCTION_PER_HOUR")) {
			int min = i;
			levelProduction[index++] = min;
		}

		int[] mineUpgradeLevel = new int[protocol.getArray("MINE_UPGRADE_LEVEL").size()];
		index = 0;
		for (Byte i : (Vector<Byte>) protocol.getArray("MINE_UPGRADE_LEVEL")) {
			byte min = i;
			mineUpgradeLevel[index++] = min;
		}

		int[] mineLevelCost = new int[protocol.getArray("MINE_COUNT_LEVEL").size()];
		index = 0;
		for (Byte i : (Vector<Byte>) protocol.getArray("MINE_COUNT_LEVEL")) {
			byte min = i;
			mineLevelCost[index++] = min;
		}

		int[] barracksUpgradeCost = new int[protocol.getArray("BARRACKS_UPGRADE_COST").size()];
		index = 0;
		for (Integer i : (Vector<Integer>) protocol.getArray("BARRACKS_UPGRADE_COST")) {
			int min = i;
			barracksUpgradeCost[index++] = min;
		}

		int[] unitcount = new int[protocol.getArray("BARRACKS_UNIT_COUNT").size()];
		index = 0;
		for (Byte i : (Vector<Byte>) protocol.getArray("BARRACKS_UNIT_COUNT")) {
			byte min = i;
			unitcount[index++] = min;
		}

		int[] barracksUpgradeLevel = new int[protocol.getArray("BARRACKS_UPGRADE_LEVEL").size()];
		index = 0;
		for (Byte i : (Vector<Byte>) protocol.getArray("BARRACKS_UPGRADE_LEVEL")) {
			byte min = i;
			barracksUpgradeLevel[index++] = min;
		}

		int[] maxMoneyLevel = new int[protocol.getArray("MAX_MONEY_STEP").size()];
		index = 0;
		for (Integer i : (Vector<Integer>) protocol.getArray("MAX_MONEY_STEP")) {
			int min = i;
			maxMoneyLevel[index++] = min;
		}

		byte[] foodCounts = new byte[protocol.getArray("FOOD_COUNT_LEVEL").size()];
		index = 0;
		for (Byte i : (Vector<Byte>) protocol.getArray("FOOD_COUNT_LEVEL")) {
			byte min = i;
			foodCounts[index++] = min;
		}

		// Starts as an empty array, so offers is never null even when ACHIEVEMENT_CATEGORY is
		// absent, the only optional field here.
		NamedCount[] categories = new NamedCount[0];
		if (protocol.contains("ACHIEVEMENT_CATEGORY")) {
			categories = new NamedCount[protocol.getArray("ACHIEVEMENT_CATEGORY").size()];
			index = 0;
			for (Protocol p : (Vector<Protocol>) protocol.getArray("ACHIEVEMENT_CATEGORY")) {
				String name = p.getString("CATEGORY_NAME");
				int id = p.getInt("ACHIEVEMENT_CATEGORY_ID");
				NamedCount cat = new NamedCount(name, id);
				categories[index++] = cat;
			}
		}

		// Mapping: MINE_MAX_COUNT goes to maxLevel and MINE_MAX_LEVEL to startingCoins. The arrays
		// go in message-field order to levelXpThresholds, levelRewards, unitCosts, unitLimits,
		// chestPrices, upgradeCosts, repairCosts, moneyAmounts and minLevels.
		GameBalance balance = new GameBalance();
		balance.maxLevel = mineMax;
		balance.startingCoins = mineLevel;
		balance.levelXpThresholds = levelsCost;
		balance.levelRewards = levelProduction;
		balance.unitCosts = mineUpgradeLevel;
		balance.unitLimits = mineLevelCost;
		balance.chestPrices = barracksUpgradeCost;
		balance.upgradeCosts = unitcount;
		balance.repairCosts = barracksUpgradeLevel;
		balance.moneyAmounts = maxMoneyLevel;
		balance.minLevels = foodCounts;
		balance.offers = categories;
		gameHandler.setBalance(balance);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see base.module.Module#treat(base.module.Protocol)
	 */
	public void treat(final Protocol p) {
		/* NOOP - not used here */
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see base.module.Module#kill()
	 */
	public void kill() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see base.module.Module#getModuleID()
	 */
	public String getModuleID() {
		return moduleId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see base.module.Module#ignoreForReuseWindowCount()
	 */
	public boolean ignoreForReuseWindowCount() {
		return false;
	}

	public void prepare() {
		/* NOOP - not used here */
	}

	/**
	 * Sends at most once per connection. knockSent is set only after send returns, so if send
	 * throws, a later call tries again.
	 */
	public void onConnected() {
		if (knockSent) {
			return;
		}

		// May be null if no OTP parameter was given; it is sent as PASSWORD without a check.
		String otp = (String) params.get("OTP");

		// send KNOCK_ON_SERVER protocol
		Protocol p = protocol.newProtocol("KNOCK_ON_SERVER");
		// Uses the server nick, or the PlayerName parameter when the nick is null.
		p.setString("USER", server.getNick() != null ? server.getNick() : (String) params.get("PlayerName"));
		p.setString("PASSWORD", otp);
		// Carries the value parsed in onResourceReceived, or 0 if that has not run.
		p.setByte("REQUEST", requestType);
		connection.send(p);
		connection.setState(1L);
		knockSent = true;

	}

	public void cleanup() {
		/* NOOP - not used here */
	}

	public boolean makesLayoutChanges() {
		return true;
	}

	public void setConnected(boolean connected) {
	}
}
