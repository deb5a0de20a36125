// Stands in for the TelvoTia game server of the host platform (not part of the project): it answers
// the client's messages from the small data file host/telvotia-data.txt, with no game rules beyond
// what the client screens need to run. Knock → the data (units, classes, terrain, availability,
// team colours, map header, lobby) and the channel messages of the lobby (host nick 13, local player
// id 30, a join request 12), to the knocking client alone; a later knock joins the lobby while the
// map (players) has a free place, else gets INIT_CLIENT with TEAM_NUMBER -1 ("Game Full!"). The game
// is the first knocker's (the host's): other clients get the lobby's LOBBY_INFO, their commands are
// only logged. Lobby and unit selection commands (ACTION -1…-9, META_INFO 29,
// APPROVE_PLAYER, REMOVE_PLAYER) → the next LOBBY_INFO (in the unit selection with the own entry only;
// after a team change channel type 30 again) or the unit-selection timer (channel type 1
// "-2;time[;option]"); all ready → the battle (INIT_CLIENT with the tiles, INIT_ENEMYS (before
// NEW_UNITS: the board looks the owners up), NEW_UNITS, UPDATE_MOVES, INIT_CITIES, INIT_GAME_OBJECTS,
// UPDATE_SIGHT, UPDATE_DOMINATION, REINFORCEMENT_UPDATES, UPDATE_SPECIALS, channel type 7
// "initandstart", phase timers "0;time" / "1;time"); selections, moves, attacks and end of phase
// (Ready, or no own unit left that can act) → their updates; forfeit or the last enemy
// unit gone → GAME_STATISTIC. Team chat lines ("/t ...") are echoed into the chat panel; a "/forfeit"
// line the host did not take as a page command ends the game as ACTION -11 does.
// Launcher settings read: map (e.g. newTutorial3), players (the map's player slots, e.g. 4: the lobby
// then has team buttons), timerOption (tutorialUnitSelection, tutorialUnitSelection1), levelUp
// ("id1:id2": the statistic's XP gain reaches the next level; the host command "smw2 levelup" posts
// the unit chooser with these units at any time: closing the level-up overlay rebuilds the statistics
// and would take a chooser posted with them off the stage).
package host;

import base.module.Protocol;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TelvoTiaServer extends StandInServer {
	/** The six hex neighbours in the order of the client's side index (the PREDECESSOR byte). */
	private static final int[][] SIDES = {{0, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 0}, {-1, -1}};

	private static class Player {
		final String name;
		int team;
		boolean ready;
		final boolean bot;
		int level = 1;
		int xp;
		int xpToGo = 100;
		final List<Byte> units = new ArrayList<Byte>();
		final List<Byte> reinforcements = new ArrayList<Byte>();
		int kills;
		int damage;
		int deaths;
		/** The client's connection; null for the stand-in's own players. */
		Connection connection;

		Player(String name, int team, boolean ready, boolean bot) {
			this.name = name;
			this.team = team;
			this.ready = ready;
			this.bot = bot;
		}
	}

	private static class BattleUnit {
		final int id;
		final Player owner;
		final byte type;
		Point position;
		int health;
		boolean moved;
		boolean attacked;

		BattleUnit(int id, Player owner, byte type) {
			this.id = id;
			this.owner = owner;
			this.type = type;
		}
	}

	private final Properties data = new Properties();
	private final List<Player> players = new ArrayList<Player>();
	/** Colour code of each team. */
	private int[] teamColors;
	private final List<String> joinRequests = new ArrayList<String>();
	private Player local;
	/** The connection of the client that knocks, while its data are sent. */
	private Connection knocking;
	private String mapName;
	private String timerOption;
	/** lobby, selection, battle or over */
	private String state = "lobby";
	private final Map<Point, Byte> tiles = new LinkedHashMap<Point, Byte>();
	private final Map<Integer, BattleUnit> units = new LinkedHashMap<Integer, BattleUnit>();
	private int phase;
	private long battleStart;

	public TelvoTiaServer() throws IOException {
		InputStream in = TelvoTiaServer.class.getResourceAsStream("telvotia-data.txt");
		if (in == null) {
			throw new IOException("host/telvotia-data.txt is not on the classpath");
		}
		try {
			data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		for (int y = 0; data.containsKey("map.row." + y); y++) {
			String row = data.getProperty("map.row." + y).trim();
			for (int x = 0; x < row.length(); x++) {
				tiles.put(hexAt(x, y), Byte.valueOf((byte) (row.charAt(x) - '0')));
			}
		}
	}

	/**
	 * The hex of a map cell (column, row of the data file): the board lays its MAPSIZE_X × MAPSIZE_Y
	 * cells out in rows, every other row shifted by half a hex, and names them by the hex axes, where
	 * +x goes up right and +y down right (a row down is alternately +y and -x).
	 */
	static Point hexAt(int column, int row) {
		return new Point(column - Math.floorDiv(row, 2), column - Math.floorDiv(-row, 2));
	}

	private String get(String key) {
		return data.getProperty(key, "").trim();
	}

	private int num(String key) {
		return Integer.parseInt(get(key));
	}

	/** The setting from the launcher's config, else the data file's value. */
	private String setting(String key, String fallback) {
		Object value = config == null ? null : config.get(key);
		return value != null ? value.toString() : fallback;
	}

	private static List<String> list(String text, String separator) {
		List<String> parts = new ArrayList<String>();
		for (String part : text.split(separator)) {
			if (part.trim().length() > 0) {
				parts.add(part.trim());
			}
		}
		return parts;
	}

	/** Fields of unit id, or null: name;graphics;description;costs;damage;damageType;minRange;maxRange;armor;armorType;hitpoints;movement;sight;available;unitClass */
	private String[] unit(int id) {
		String text = data.getProperty("unit." + id);
		return text == null ? null : text.split(";");
	}

	private List<Integer> unitIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (int id = -128; id < 128; id++) {
			if (unit(id) != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	@Override
	public void start(String address, int port, base.module.Channel channel, java.util.Hashtable<String, Object> config) throws IOException {
		super.start(address, port, channel, config);
		mapName = setting("map", get("map.name"));
		timerOption = setting("timerOption", null);
		channel.setOutgoing(this::chatLine);
	}

	// ---- messages -----------------------------------------------------------------------------

	@Override
	protected void handle(Protocol p, Connection c) {
		log("received " + p);
		String type = p.getTypeName();
		if (type.equals("KNOCK_ON_SERVER")) {
			knock(p.getString("USER"), c);
		} else if (local == null || c != local.connection) {
			// the stand-in plays its host's game: the other clients' commands are only logged
		} else if (type.equals("ACTION")) {
			Protocol hex = p.get("HEX_POSITION");
			action(p.getInt("UNIT_ID"), hex == null ? 0 : hex.getInt("X_POSITION"), hex == null ? 0 : hex.getInt("Y_POSITION"));
		} else if (type.equals("META_INFO") && p.getByte("META_INFORMATION") == 29) {
			addBot(Integer.parseInt(p.getString("TEXT")));
			sendLobbyInfo(null);
		} else if (type.equals("APPROVE_PLAYER")) {
			String name = p.getString("USER");
			joinRequests.remove(name);
			if (p.getBoolean("APPROVE") && find(name) == null) {
				players.add(new Player(name, smallestTeam(), false, false));
			}
			sendLobbyInfo(null);
		} else if (type.equals("REMOVE_PLAYER")) {
			Player removed = find(p.getString("USER"));
			if (removed != null && removed != local) {
				players.remove(removed);
				sendLobbyInfo(removed);
			}
		} else if (type.equals("SPECIAL_COMMAND")) {
			log("special command of " + p.getString("USER") + ": " + p.getString("COMMAND"));
			if ("levelup".equals(p.getString("COMMAND")) && setting("levelUp", get("levelUp")).length() > 0) {
				// "smw2 levelup": the unit chooser on whatever screen is showing
				channel.post((byte) 17, setting("levelUp", get("levelUp")));
			}
		}
	}

	private void knock(String user, Connection c) {
		if (local != null) {
			if (players.size() < Integer.parseInt(setting("players", get("map.players")))) {
				// a free place: the player joins the lobby
				Player guest = new Player(user, smallestTeam(), false, false);
				guest.connection = c;
				players.add(guest);
				sendData(c);
				sendLobbyInfo(null);
			} else {
				// no free place left: the client shows "Game Full!"
				Protocol full = protocol.newProtocol("INIT_CLIENT");
				full.setByte("TEAM_NUMBER", -1);
				c.send(full);
			}
			return;
		}
		local = new Player(user, 0, false, false);
		local.connection = c;
		local.level = num("player.level");
		local.xp = num("player.xp");
		local.xpToGo = num("player.xpToGo");
		players.add(local);
		boolean tutorial = mapName.startsWith("newTutorial");
		if (!tutorial) {
			for (String name : list(get("lobby.players"), ",")) {
				players.add(new Player(name, smallestTeam(), true, false));
			}
		}
		teamColors = new int[num("map.teams")];
		List<String> colors = list(get("team.colors"), ",");
		for (int team = 0; team < teamColors.length; team++) {
			teamColors[team] = team < colors.size() ? Integer.parseInt(colors.get(team)) : team;
		}
		// the local player hosts the game: its nick and player id come before the lobby is built
		channel.post((byte) 13, user);
		channel.post((byte) 30, "0");
		sendData(c);
		sendLobbyInfo(null);
		if (!tutorial && get("lobby.joinRequest").length() > 0) {
			postLater((byte) 12, get("lobby.joinRequest"));
		}
	}

	/** The data a knock gets, to the knocking client alone. */
	private void sendData(Connection c) {
		knocking = c;
		sendUnitInformation();
		sendClassMatching();
		sendTerrainInformation();
		sendAvailability();
		sendTeamColors();
		sendMapHeader();
		knocking = null;
	}

	/**
	 * To the client that knocks while it gets its data; LOBBY_INFO in the lobby to every client with a
	 * place; everything else to the host's client alone.
	 */
	@Override
	public void send(Protocol p) {
		for (Player player : players) {
			if (player.connection != null && (knocking != null ? player.connection == knocking : player == local || state.equals("lobby") && p.getTypeName().equals("LOBBY_INFO"))) {
				player.connection.send(p);
			}
		}
	}

	private void action(int code, int x, int y) {
		if (code >= 0) {
			if (state.equals("battle")) {
				moveOrAttack(code, new Point(x, y));
			}
			return;
		}
		switch (code) {
		case -1: // team
			local.team = x;
			sendLobbyInfo(null);
			// the local player id again: the lobby rebuilds the colour cells in the new team
			postLater((byte) 30, String.valueOf(players.indexOf(local)));
			break;
		case -2: // unit selection: Y 0 remove slot, 1 add unit, 2 remove reinforcement slot, 3 add reinforcement
			if (state.equals("selection")) {
				changeUnits(x, y);
				sendLobbyInfo(null);
			} else {
				log("ACTION -2 in the " + state);
			}
			break;
		case -3: // ready
			if (!state.equals("lobby") && !state.equals("selection")) {
				log("ACTION -3 in the " + state);
				break;
			}
			local.ready = true;
			sendLobbyInfo(null);
			if (allReady()) {
				if (state.equals("lobby")) {
					startSelection();
				} else if (state.equals("selection")) {
					startBattle();
				}
			}
			break;
		case -4:
			if (state.equals("battle")) {
				nextPhase();
			} else if (local.team >= 0 && local.team < teamColors.length && !colorTaken(x, local.team)) {
				teamColors[local.team] = x;
				sendLobbyInfo(null);
			} else {
				sendLobbyInfo(null);
			}
			break;
		case -5: // the host starts
			if (state.equals("lobby")) {
				startSelection();
			} else {
				log("ACTION -5 in the " + state);
			}
			break;
		case -6: // the unit chosen in the lobby's chooser; in the battle a bubble click of player X
			if (state.equals("battle")) {
				log("bubble of player " + x);
			} else {
				unlock(x);
			}
			break;
		case -9: // the unit chosen in the game window's chooser
			unlock(x);
			break;
		case -7:
			if (state.equals("battle")) {
				if (y == 1 && units.containsKey(x)) {
					sendPossibleMoves(units.get(x));
					sendPossibleAttacks();
				}
			} else {
				addBots();
				sendLobbyInfo(null);
			}
			break;
		case -11: // forfeit
			endGame(false);
			break;
		case -12: // the board is built
			if (state.equals("battle")) {
				sendUnitActions();
				sendAllPossibleMoves();
				sendPossibleAttacks();
			}
			break;
		default: // -8 announce / hex move seen, and the rest: noted only
			log("ACTION " + code + " (" + x + "," + y + ") in the " + state);
		}
	}

	/** Chat lines the client sends; plain lines are already shown by the channel, team lines ("/t ...") are echoed to the panel. */
	private synchronized void chatLine(String line) {
		log("chat: " + line);
		if (line.startsWith("/t ")) {
			channel.getTextPanel().print("[Team] " + (local == null ? "" : local.name) + ": " + line.substring(3));
		} else if (line.equals("/forfeit")) {
			endGame(false);
		}
	}

	/** Posts on the channel after the messages sent before it had time to reach the client. */
	private void postLater(byte type, String text) {
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		channel.post(type, text);
	}

	// ---- lobby and unit selection ---------------------------------------------------------------

	private Player find(String name) {
		for (Player player : players) {
			if (player.name.equals(name)) {
				return player;
			}
		}
		return null;
	}

	private int smallestTeam() {
		int teams = num("map.teams");
		int best = 0;
		for (int team = 1; team < teams; team++) {
			if (members(team) < members(best)) {
				best = team;
			}
		}
		return best;
	}

	private int members(int team) {
		int count = 0;
		for (Player player : players) {
			if (player.team == team) {
				count++;
			}
		}
		return count;
	}

	private boolean colorTaken(int color, int team) {
		for (int other = 0; other < teamColors.length; other++) {
			if (other != team && teamColors[other] == color) {
				return true;
			}
		}
		return false;
	}

	private void addBot(int team) {
		int n = 1;
		while (find("Bot " + n) != null) {
			n++;
		}
		Player bot = new Player("Bot " + n, team, true, true);
		bot.level = -1;
		players.add(bot);
	}

	/** "smw2 bots": a bot in every team without players. */
	private void addBots() {
		for (int team = 0; team < num("map.teams"); team++) {
			if (members(team) == 0) {
				addBot(team);
			}
		}
	}

	private boolean allReady() {
		for (Player player : players) {
			if (!player.ready) {
				return false;
			}
		}
		return true;
	}

	private void startSelection() {
		state = "selection";
		for (Player player : players) {
			player.ready = player != local;
			if (player != local && player.units.isEmpty()) {
				for (String id : list(get("opponent.units"), ",")) {
					player.units.add(Byte.valueOf(id));
				}
			}
		}
		String time = get("selection.time");
		postLater((byte) 1, "-2;" + time + (timerOption != null ? ";" + timerOption : ""));
		sendLobbyInfo(null);
	}

	private int food(List<Byte> ids) {
		int sum = 0;
		for (Byte id : ids) {
			sum += Integer.parseInt(unit(id)[3]);
		}
		return sum;
	}

	private void changeUnits(int x, int y) {
		List<Byte> list = y < 2 ? local.units : local.reinforcements;
		if (y == 0 || y == 2) {
			if (x >= 0 && x < list.size()) {
				list.remove(x);
			}
		} else if (unit(x) != null) {
			boolean fits = food(list) + Integer.parseInt(unit(x)[3]) <= num("map.points");
			if (fits && (y == 3 || list.size() < num("map.maxUnits"))) {
				list.add(Byte.valueOf((byte) x));
			} else {
				log("unit " + x + " does not fit");
			}
		}
	}

	/** A unit chosen in the unit chooser becomes available. */
	private void unlock(int id) {
		log("unit chosen: " + id);
		Protocol p = protocol.newProtocol("AVAILABILITY_UPDATES");
		Protocol update = protocol.newProtocol("AV_UPDATE");
		update.setByte("UNIT_TYPE_ID", id);
		update.setByte("AVAILABILITY", 1);
		p.addToArray("AV_UPDATE", update);
		send(p);
	}

	// ---- data messages ------------------------------------------------------------------------

	private static Protocol offset(Protocol factory, int x, int y) {
		Protocol offset = factory.newProtocol("OFFSET");
		offset.setInt("XOFF", x);
		offset.setInt("YOFF", y);
		return offset;
	}

	/** The OFFSET wrapped once more, as DYINGOFFSET, FORMATION_SPACING … carry it. */
	private static Protocol wrapped(Protocol factory, String name) {
		Protocol wrapper = factory.newProtocol(name);
		wrapper.set("OFFSET", offset(factory, 0, 0));
		return wrapper;
	}

	private void sendUnitInformation() {
		Protocol p = protocol.newProtocol("UNIT_INFORMATION");
		for (int id : unitIds()) {
			String[] u = unit(id);
			Protocol info = protocol.newProtocol("UNIT_INFO");
			info.setByte("UNIT_TYPE_ID", id);
			info.setString("UNIT_NAME", u[0]);
			info.setString("GRAPHICS", u[1]);
			info.setString("DESCRIPTION", u[2]);
			info.set("OFFSET", offset(protocol, 0, 0));
			info.setString("SOUND", "");
			info.setString("WORLD", "");
			info.setString("SMILEYS", "");
			info.setByte("LEVEL", 1);
			info.setInt("COSTS", Integer.parseInt(u[3]));
			info.setByte("PARTS", 1);
			info.setInt("DAMAGE", Integer.parseInt(u[4]));
			info.setByte("DAMAGE_TYPE", Integer.parseInt(u[5]));
			Protocol range = protocol.newProtocol("RANGE");
			range.setByte("MIN_RANGE", Integer.parseInt(u[6]));
			range.setByte("MAX_RANGE", Integer.parseInt(u[7]));
			info.set("RANGE", range);
			info.setFloat("ATTACKCOUNT", 1f);
			info.setInt("ARMOR", Integer.parseInt(u[8]));
			info.setByte("ARMORTYPE", Integer.parseInt(u[9]));
			info.setInt("HITPOINTS", Integer.parseInt(u[10]));
			info.setInt("REGENERATION", 0);
			info.setFloat("MOVEMENTPOINTS", Integer.parseInt(u[11]));
			info.setFloat("MOVEMENTCOUNT", 1f);
			info.setBoolean("HITANDRUN", false);
			info.setFloat("SIGHTPOINTS", Integer.parseInt(u[12]));
			for (String name : new String[] {"ATTACKBONUS", "ARMORBONUS"}) {
				Protocol bonus = protocol.newProtocol(name);
				for (int i = 0; i < 3; i++) {
					bonus.getArray("BONUS").add(Byte.valueOf((byte) 0));
				}
				info.set(name, bonus);
			}
			Protocol specials = protocol.newProtocol("SPECIALS");
			info.set("SPECIALS", specials);
			for (String name : new String[] {"DYINGOFFSET", "FOREST_OVERLAY_OFFSET", "WATER_OVERLAY_OFFSET", "FORMATION_SPACING", "OVERALL_OFFSET", "DEFAULT_OFFSET"}) {
				info.set(name, wrapped(protocol, name));
			}
			// the board picks one of each sound list at random, so none may be empty
			for (String name : new String[] {"SELECT_MOVE_SOUND", "MOVE_START_SOUND", "SELECT_ATTACK_SOUND", "ATTACK_START_SOUND", "ATTACK_HIT_SOUND", "GETS_HIT_SOUND", "DYING_SOUND"}) {
				info.getArray(name).add("");
			}
			// the battle's shots start from one offset per hex side
			for (int side = 0; side < 6; side++) {
				info.addToArray("PROJECTILEOFFSET", wrapped(protocol, "PROJECTILEOFFSET"));
			}
			info.setByte("AVAILABILITY", Integer.parseInt(u[13]));
			info.setByte("UNIT_CLASS", Integer.parseInt(u[14]));
			info.setBoolean("USE_NEW_FILESYSTEM", false);
			p.addToArray("UNIT_INFO", info);
		}
		for (int i = 0; data.containsKey("special." + i); i++) {
			String[] s = get("special." + i).split(";");
			Protocol special = protocol.newProtocol("SPECIAL_INFORMATION");
			special.setString("SPECIAL_NAME", s[0]);
			special.setString("SPECIAL_IMAGE", s[1]);
			special.setString("SPECIAL_DESCRIPTION", s[2]);
			p.addToArray("SPECIAL_INFORMATION", special);
		}
		send(p);
	}

	private void sendClassMatching() {
		Protocol p = protocol.newProtocol("CLASS_MATCHING");
		for (int unitClass = 0; unitClass < 128; unitClass++) {
			if (data.containsKey("class." + unitClass)) {
				Protocol info = protocol.newProtocol("CLASS_MATCH_INFO");
				info.setByte("UNIT_CLASS", unitClass);
				Protocol matches = protocol.newProtocol("MATCH_LIST");
				for (String other : list(get("class." + unitClass), ",")) {
					matches.getArray("UNIT_CLASS").add(Byte.valueOf(other));
				}
				info.set("MATCH_LIST", matches);
				p.addToArray("CLASS_MATCH_INFO", info);
			}
		}
		send(p);
	}

	private void sendTerrainInformation() {
		Protocol p = protocol.newProtocol("TERRAIN_INFORMATION");
		for (int tile = 0; tile < 128; tile++) {
			if (data.containsKey("terrain." + tile)) {
				Protocol info = protocol.newProtocol("TERRAIN_INFO");
				info.setByte("TILE_ID", tile);
				for (String unitClass : list(get("terrain." + tile), ",")) {
					info.getArray("UNIT_CLASS").add(Byte.valueOf(unitClass));
				}
				p.addToArray("TERRAIN_INFO", info);
			}
		}
		send(p);
	}

	private void sendAvailability() {
		Protocol p = protocol.newProtocol("AVAILABILITY_UPDATES");
		for (int id : unitIds()) {
			Protocol update = protocol.newProtocol("AV_UPDATE");
			update.setByte("UNIT_TYPE_ID", id);
			update.setByte("AVAILABILITY", Integer.parseInt(unit(id)[13]));
			p.addToArray("AV_UPDATE", update);
		}
		send(p);
	}

	private void addTeamColors(Protocol p) {
		for (int team = 0; team < teamColors.length; team++) {
			Protocol color = protocol.newProtocol("TEAM_COLOR");
			color.setByte("TEAM_NUMBER", team);
			color.setByte("COLORCODE", teamColors[team]);
			p.addToArray("TEAM_COLOR", color);
		}
	}

	private void sendTeamColors() {
		Protocol p = protocol.newProtocol("TEAM_COLORS");
		addTeamColors(p);
		send(p);
	}

	private void sendMapHeader() {
		Protocol p = protocol.newProtocol("MAP_HEADER");
		p.setString("MAP_NAME", mapName);
		p.setByte("PLAYER_NUMBER", Integer.parseInt(setting("players", get("map.players"))));
		p.setByte("MIN_PLAYERS", 1);
		p.setByte("TEAM_NUMBER", num("map.teams"));
		p.setInt("AVAILABLE_POINTS", num("map.points"));
		p.setByte("MAX_UNITS", num("map.maxUnits"));
		p.setByte("GAME_MODE", num("map.gameMode"));
		int width = 0;
		int height = 0;
		for (Point point : tiles.keySet()) {
			width = Math.max(width, point.x + 1);
			height = Math.max(height, point.y + 1);
		}
		p.setByte("MAPSIZE_X", width);
		p.setByte("MAPSIZE_Y", height);
		p.setBoolean("HASREINFORCEMENT", Boolean.parseBoolean(get("map.reinforcement")));
		send(p);
	}

	/** The players as the lobby and the unit selection read them; removed (if any) with team -1. */
	private void sendLobbyInfo(Player removed) {
		Protocol p = protocol.newProtocol("LOBBY_INFO");
		addTeamColors(p);
		List<Player> listed = new ArrayList<Player>(players);
		if (removed != null) {
			listed.add(removed);
		}
		for (Player player : listed) {
			if (state.equals("selection") && player != local) {
				// the unit selection rebuilds its one roster from each entry: only the own one
				continue;
			}
			Protocol info = protocol.newProtocol("LOBBY_USER_INFO");
			info.setString("USER", player.name);
			info.setByte("TEAM_NUMBER", player == removed ? -1 : player.team);
			info.setInt("POINTS", num("map.points") - food(player.units));
			info.setByte("COLORCODE", indexInTeam(player));
			info.setBoolean("READY", player.ready);
			info.setByte("LEVEL", player.level);
			info.setInt("XP", player.xp);
			info.setInt("XP_TO_GO", player.xpToGo);
			for (Byte id : player.units) {
				info.getArray("UNIT_TYPE_ID").add(id);
			}
			Protocol reinforcements = protocol.newProtocol("REINFORCEMENTS");
			for (Byte id : player.reinforcements) {
				reinforcements.getArray("UNIT_TYPE_ID").add(id);
			}
			info.set("REINFORCEMENTS", reinforcements);
			p.addToArray("LOBBY_USER_INFO", info);
		}
		send(p);
	}

	/** The player's place in its team (the colour code of a player within the team colour). */
	private int indexInTeam(Player player) {
		int index = 0;
		for (Player other : players) {
			if (other == player) {
				return index;
			}
			if (other.team == player.team) {
				index++;
			}
		}
		return 0;
	}

	// ---- battle -------------------------------------------------------------------------------

	private static Protocol hex(Protocol factory, Point point) {
		Protocol hex = factory.newProtocol("HEX_POSITION");
		hex.setInt("X_POSITION", point.x);
		hex.setInt("Y_POSITION", point.y);
		return hex;
	}

	private void startBattle() {
		state = "battle";
		battleStart = System.currentTimeMillis();
		phase = 0;
		units.clear();
		Map<Integer, Integer> startIndex = new HashMap<Integer, Integer>();
		int serial = 1;
		for (Player player : players) {
			List<String> starts = list(get("map.start." + player.team), ";");
			for (Byte type : player.units) {
				BattleUnit unit = new BattleUnit(serial++, player, type.byteValue());
				unit.health = Integer.parseInt(unit(type)[10]);
				int index = startIndex.containsKey(player.team) ? startIndex.get(player.team) : 0;
				startIndex.put(player.team, index + 1);
				if (index < starts.size()) {
					String[] xy = starts.get(index).split(",");
					unit.position = hexAt(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
					units.put(unit.id, unit);
				}
			}
		}

		Protocol init = protocol.newProtocol("INIT_CLIENT");
		init.setByte("PLAYER_ID", players.indexOf(local));
		init.setByte("TEAM_NUMBER", local.team);
		for (Map.Entry<Point, Byte> tile : tiles.entrySet()) {
			Protocol update = protocol.newProtocol("TILE_UPDATE");
			update.set("HEX_POSITION", hex(protocol, tile.getKey()));
			update.setByte("TILE_ID", tile.getValue());
			init.addToArray("TILE_UPDATE", update);
		}
		send(init);

		// before NEW_UNITS: the board looks each unit's owner up among these players
		Protocol enemies = protocol.newProtocol("INIT_ENEMYS");
		for (Player player : players) {
			Protocol info = protocol.newProtocol("ENEMY_INFO");
			info.setString("USER", player.name);
			info.setByte("COLORCODE", indexInTeam(player));
			info.setByte("PLAYER_ID", players.indexOf(player));
			info.setByte("TEAM_NUMBER", player.team);
			info.setByte("LEVEL", player.level);
			info.setInt("XP", player.xp);
			info.setInt("XP_TO_GO", player.xpToGo);
			enemies.addToArray("ENEMY_INFO", info);
		}
		send(enemies);

		Protocol newUnits = protocol.newProtocol("NEW_UNITS");
		for (BattleUnit unit : units.values()) {
			Protocol update = protocol.newProtocol("UNIT_UPDATE");
			update.setInt("UNIT_ID", unit.id);
			update.setByte("PLAYER_ID", players.indexOf(unit.owner));
			update.setByte("TEAM_NUMBER", unit.owner.team);
			update.setByte("UNIT_TYPE_ID", unit.type);
			update.setByte("COLORCODE", teamColors[unit.owner.team]);
			newUnits.addToArray("UNIT_UPDATE", update);
		}
		send(newUnits);
		sendMoves(new ArrayList<BattleUnit>(units.values()));

		Protocol cities = protocol.newProtocol("INIT_CITIES");
		for (int i = 0; data.containsKey("map.city." + i); i++) {
			String[] c = get("map.city." + i).split(",");
			Protocol city = protocol.newProtocol("CITY_SETUP");
			city.setString("CITY_NAME", c[0]);
			Protocol position = protocol.newProtocol("CITY_POSITION");
			position.set("HEX_POSITION", hex(protocol, hexAt(Integer.parseInt(c[1]), Integer.parseInt(c[2]))));
			city.set("CITY_POSITION", position);
			city.setByte("SPAWN_COUNTER", 0);
			city.setByte("PLAYER_ID", Integer.parseInt(c[3]));
			city.setByte("CITY_TYPE", Integer.parseInt(c[4]));
			cities.addToArray("CITY_SETUP", city);
		}
		send(cities);

		Protocol objects = protocol.newProtocol("INIT_GAME_OBJECTS");
		for (int id = 0; id < 128; id++) {
			if (data.containsKey("map.object." + id)) {
				Protocol definition = protocol.newProtocol("GAME_OBJECT_DEFINITION");
				definition.setByte("OBJECT_TYPE_ID", id);
				definition.setString("GRAPHICS", get("map.object." + id));
				objects.addToArray("GAME_OBJECT_DEFINITION", definition);
			}
		}
		send(objects);
		sendSight();

		Protocol domination = protocol.newProtocol("UPDATE_DOMINATION");
		for (String zone : list(get("map.zones"), ";")) {
			String[] z = zone.split(",");
			Protocol entry = protocol.newProtocol("DOMINATION_ZONE");
			entry.set("HEX_POSITION", hex(protocol, hexAt(Integer.parseInt(z[0]), Integer.parseInt(z[1]))));
			entry.setByte("PLAYER_ID", Integer.parseInt(z[2]));
			domination.addToArray("DOMINATION_ZONE", entry);
		}
		send(domination);

		Protocol reinforcements = protocol.newProtocol("REINFORCEMENT_UPDATES");
		// the reinforcements picked in the unit selection, else those of the data file
		List<String> pairs = new ArrayList<String>();
		for (Byte id : local.reinforcements) {
			pairs.add(id + ",3");
		}
		if (pairs.isEmpty()) {
			pairs = list(get("reinforcements"), ";");
		}
		for (String pair : pairs) {
			String[] r = pair.split(",");
			Protocol update = protocol.newProtocol("REINFORCEMENT_UPDATE");
			update.setByte("UNIT_TYPE_ID", Integer.parseInt(r[0]));
			update.setByte("SPAWN_COUNTER", Integer.parseInt(r[1]));
			reinforcements.addToArray("REINFORCEMENT_UPDATE", update);
		}
		send(reinforcements);

		Protocol specials = protocol.newProtocol("UPDATE_SPECIALS");
		for (int i = 0; data.containsKey("special." + i); i++) {
			String[] s = get("special." + i).split(";");
			for (BattleUnit unit : units.values()) {
				if (unit.owner == local && unit.type == Byte.parseByte(s[3])) {
					Protocol special = protocol.newProtocol("SPECIAL_INFO");
					special.setString("SPECIAL_NAME", s[0]);
					special.setString("SPECIAL_DESCRIPTION", s[2]);
					special.setByte("SPECIAL_PARAMETER", 0);
					special.setString("SPECIAL_IMAGE", s[1]);
					special.setString("SPECIAL_OVERLAY", "");
					special.setBoolean("OVERLAY_UNDER", false);
					special.setInt("UNIT_ID", unit.id);
					special.setBoolean("ACTIVE", true);
					specials.addToArray("SPECIAL_INFO", special);
				}
			}
		}
		send(specials);

		sendUnitActions();
		sendAllPossibleMoves();
		sendPossibleAttacks();
		// selections are reported (ACTION -7), then the move phase starts
		postLater((byte) 18, "true");
		// the board's listeners and the HUD (handleGamePhase), then the move phase's timer
		channel.post((byte) 7, "initandstart");
		channel.post((byte) 1, "0;" + get("phase.time"));
	}

	private void sendMoves(List<BattleUnit> moved) {
		Protocol p = protocol.newProtocol("UPDATE_MOVES");
		for (BattleUnit unit : moved) {
			Protocol update = protocol.newProtocol("MOVE_UPDATE");
			update.setInt("UNIT_ID", unit.id);
			update.set("HEX_POSITION", hex(protocol, unit.position));
			update.setBoolean("VISIBILITY", true);
			p.addToArray("MOVE_UPDATE", update);
		}
		send(p);
	}

	/** The whole map is in sight (REMOVED = the fog is taken off the hex). */
	private void sendSight() {
		Protocol p = protocol.newProtocol("UPDATE_SIGHT");
		for (Point point : tiles.keySet()) {
			Protocol update = protocol.newProtocol("SIGHT_UPDATE");
			update.set("HEX_POSITION", hex(protocol, point));
			update.setBoolean("REMOVED", true);
			p.addToArray("SIGHT_UPDATE", update);
		}
		send(p);
	}

	private void sendUnitActions() {
		sendUnitActions(true);
	}

	/** Which local units can still act in this phase (open = false: none, the phase is over). */
	private void sendUnitActions(boolean open) {
		Protocol p = protocol.newProtocol("UPDATE_UNIT_ACTION");
		for (BattleUnit unit : units.values()) {
			if (unit.owner == local) {
				Protocol action = protocol.newProtocol("UNIT_ACTION");
				action.setInt("UNIT_ID", unit.id);
				action.setBoolean("ACTION_POSSIBLE", open && canAct(unit));
				p.addToArray("UNIT_ACTION", action);
			}
		}
		send(p);
	}

	/** In the move phase: not moved and a hex to go to; in the attack phase: not attacked and an enemy in range. */
	private boolean canAct(BattleUnit unit) {
		if (phase == 0) {
			return !unit.moved && !reachable(unit).isEmpty();
		}
		return !unit.attacked && !targets(unit).isEmpty();
	}

	/** The enemy units within the unit's range. */
	private List<BattleUnit> targets(BattleUnit unit) {
		List<BattleUnit> targets = new ArrayList<BattleUnit>();
		String[] u = unit(unit.type);
		for (BattleUnit enemy : units.values()) {
			int d = distance(unit.position, enemy.position);
			if (enemy.owner.team != unit.owner.team && d >= Integer.parseInt(u[6]) && d <= Integer.parseInt(u[7])) {
				targets.add(enemy);
			}
		}
		return targets;
	}

	/** After a move or an attack: when no local unit can act any more, the phase ends (the opponents have nothing to do). */
	private void endPhaseWhenDone() {
		for (BattleUnit unit : units.values()) {
			if (unit.owner == local && canAct(unit)) {
				return;
			}
		}
		nextPhase();
	}

	private BattleUnit unitAt(Point point) {
		for (BattleUnit unit : units.values()) {
			if (point.equals(unit.position)) {
				return unit;
			}
		}
		return null;
	}

	private static int distance(Point a, Point b) {
		int dx = b.x - a.x;
		int dy = b.y - a.y;
		return (Math.abs(dx) + Math.abs(dy) + Math.abs(dx - dy)) / 2;
	}

	/** Free hexes within the unit's movement (not water), each with the side its path comes from. */
	private Map<Point, Integer> reachable(BattleUnit unit) {
		Map<Point, Integer> from = new LinkedHashMap<Point, Integer>();
		Map<Point, Integer> steps = new HashMap<Point, Integer>();
		if (phase != 0 || unit.moved) {
			return from;
		}
		int movement = Integer.parseInt(unit(unit.type)[11]);
		ArrayDeque<Point> queue = new ArrayDeque<Point>();
		steps.put(unit.position, 0);
		queue.add(unit.position);
		while (!queue.isEmpty()) {
			Point point = queue.poll();
			if (steps.get(point) == movement) {
				continue;
			}
			for (int side = 0; side < SIDES.length; side++) {
				Point next = new Point(point.x + SIDES[side][0], point.y + SIDES[side][1]);
				Byte tile = tiles.get(next);
				if (tile == null || tile == 6 || steps.containsKey(next) || unitAt(next) != null) {
					continue;
				}
				steps.put(next, steps.get(point) + 1);
				// the side of next that faces point, i.e. the opposite side
				from.put(next, (side + 3) % 6);
				queue.add(next);
			}
		}
		return from;
	}

	private final Map<Integer, Map<Point, Integer>> sentMoves = new HashMap<Integer, Map<Point, Integer>>();

	/** The unit's reachable hexes; hexes sent before that are no longer reachable go with PREDECESSOR -1. */
	private void addPossibleMoves(Protocol p, BattleUnit unit) {
		Map<Point, Integer> moves = unit.owner == local ? reachable(unit) : new HashMap<Point, Integer>();
		Map<Point, Integer> before = sentMoves.get(unit.id);
		if (before != null) {
			for (Point point : before.keySet()) {
				if (!moves.containsKey(point)) {
					Protocol update = protocol.newProtocol("PATH_UPDATE");
					update.setInt("UNIT_ID", unit.id);
					update.set("HEX_POSITION", hex(protocol, point));
					update.setByte("PREDECESSOR", -1);
					p.addToArray("PATH_UPDATE", update);
				}
			}
		}
		for (Map.Entry<Point, Integer> move : moves.entrySet()) {
			Protocol update = protocol.newProtocol("PATH_UPDATE");
			update.setInt("UNIT_ID", unit.id);
			update.set("HEX_POSITION", hex(protocol, move.getKey()));
			update.setByte("PREDECESSOR", move.getValue());
			p.addToArray("PATH_UPDATE", update);
		}
		sentMoves.put(unit.id, moves);
	}

	private void sendPossibleMoves(BattleUnit unit) {
		Protocol p = protocol.newProtocol("UPDATE_POSSIBLE_MOVES");
		addPossibleMoves(p, unit);
		send(p);
	}

	private void sendAllPossibleMoves() {
		Protocol p = protocol.newProtocol("UPDATE_POSSIBLE_MOVES");
		for (BattleUnit unit : units.values()) {
			if (unit.owner == local) {
				addPossibleMoves(p, unit);
			}
		}
		send(p);
	}

	/** Every pair (own unit, enemy unit within its range) in the attack phase; the client rebuilds all links from it. */
	private void sendPossibleAttacks() {
		Protocol p = protocol.newProtocol("UPDATE_POSSIBLE_ATTACKS");
		if (phase == 1) {
			for (BattleUnit unit : units.values()) {
				if (unit.owner != local || unit.attacked) {
					continue;
				}
				for (BattleUnit enemy : targets(unit)) {
					Protocol update = protocol.newProtocol("ATTACK_UPDATE");
					update.setInt("UNIT_ID", unit.id);
					update.setInt("ENEMY_ID", enemy.id);
					p.addToArray("ATTACK_UPDATE", update);
				}
			}
		}
		send(p);
	}

	private void moveOrAttack(int id, Point target) {
		BattleUnit unit = units.get(id);
		if (unit == null || unit.owner != local) {
			log("no own unit " + id);
			return;
		}
		if (phase == 0) {
			if (!reachable(unit).containsKey(target)) {
				log("unit " + id + " cannot reach " + target);
				return;
			}
			unit.position = target;
			unit.moved = true;
			List<BattleUnit> moved = new ArrayList<BattleUnit>();
			moved.add(unit);
			sendMoves(moved);
			sendSight();
			sendUnitActions();
			// the other units' paths may have changed with this hex taken
			sendAllPossibleMoves();
			endPhaseWhenDone();
		} else {
			BattleUnit enemy = unitAt(target);
			String[] u = unit(unit.type);
			int d = enemy == null ? -1 : distance(unit.position, enemy.position);
			if (enemy == null || enemy.owner.team == local.team || unit.attacked || d < Integer.parseInt(u[6]) || d > Integer.parseInt(u[7])) {
				log("unit " + id + " cannot attack " + target);
				return;
			}
			int damage = Math.min(enemy.health, Integer.parseInt(u[4]));
			enemy.health -= damage;
			unit.attacked = true;
			local.damage += damage;
			Protocol p = protocol.newProtocol("UPDATE_DAMAGE");
			Protocol update = protocol.newProtocol("DAMAGE_UPDATE");
			update.setInt("UNIT_ID", enemy.id);
			update.setInt("DAMAGE", damage);
			update.setInt("ATTACKER", unit.id);
			update.set("HEX_POSITION", hex(protocol, enemy.position));
			update.setByte("DAMAGE_BONI", 0);
			p.addToArray("DAMAGE_UPDATE", update);
			send(p);
			if (enemy.health <= 0) {
				// the client takes a dead unit off the board itself at the next phase timer
				units.remove(enemy.id);
				local.kills++;
				enemy.owner.deaths++;
			}
			sendUnitActions();
			sendPossibleAttacks();
			if (!enemiesLeft()) {
				endGame(true);
			} else {
				endPhaseWhenDone();
			}
		}
	}

	private boolean enemiesLeft() {
		for (BattleUnit unit : units.values()) {
			if (unit.owner.team != local.team) {
				return true;
			}
		}
		return false;
	}

	/** End of the move phase → attack phase; end of the attack phase → the next round's move phase. */
	private void nextPhase() {
		// the ended phase's units can do nothing more: the phase timer finds them idle and offers Ready
		sendUnitActions(false);
		phase = 1 - phase;
		if (phase == 0) {
			for (BattleUnit unit : units.values()) {
				unit.moved = false;
				unit.attacked = false;
			}
		}
		postLater((byte) 1, phase + ";" + get("phase.time"));
		sendUnitActions();
		sendAllPossibleMoves();
		sendPossibleAttacks();
	}

	// ---- end of the game ----------------------------------------------------------------------

	private void endGame(boolean won) {
		if (state.equals("over")) {
			return;
		}
		if (!state.equals("battle")) {
			// the statistics are shown over the board: a game given up before the battle gets one
			startBattle();
		}
		state = "over";
		channel.post((byte) 2, won ? "win" : "lose");
		Protocol p = protocol.newProtocol("GAME_STATISTIC");
		for (int level = 0; level <= 21; level++) {
			p.getArray("LEVEL_UP_REWARD").add(get("reward." + level));
		}
		String levelUp = setting("levelUp", "");
		// with levelUp the local player gains the XP still missing to the next level: the statistics carry the level-up
		int gain = levelUp.length() > 0 ? local.xpToGo : num("stat.xpGained");
		for (Player player : players) {
			Protocol statistic = protocol.newProtocol("PLAYER_STATISTIC");
			statistic.setByte("PLAYER_ID", players.indexOf(player));
			stat(statistic, "Level", player.bot ? -1 : player.level);
			stat(statistic, "XPGained", player == local ? gain : 0);
			stat(statistic, "Kills", player.kills);
			stat(statistic, "DamageDone", player.damage);
			stat(statistic, "DamageHealed", 0);
			stat(statistic, "Deaths", player.deaths);
			p.addToArray("PLAYER_STATISTIC", statistic);
		}
		boolean tutorial = timerOption != null || mapName.startsWith("newTutorial");
		p.setBoolean("NEXT_TUTORIAL", tutorial);
		p.setBoolean("RETRY_TUTORIAL", false);
		p.setLong("GAME_TIME", System.currentTimeMillis() - battleStart);
		p.setInt("GOLD_GAINED", num("stat.gold"));
		// LOST_UNIT stays empty: the stand-in's opponents never attack
		send(p);
	}

	private void stat(Protocol statistic, String name, int value) {
		Protocol entry = protocol.newProtocol("STATISTIC");
		entry.setString("STAT_NAME", name);
		entry.setInt("STAT_VALUE", value);
		statistic.addToArray("STATISTIC", entry);
	}
}
