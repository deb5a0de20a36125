// Stands in for the EvnoTix game server (not part of the project): keeps one player's meta game
// (gold mines, barracks, challenges, market, achievements, missions) loaded from the text file
// host/evnotix.txt on the classpath and answers the EvnoTix client:
//   KNOCK_ON_SERVER -> GENERAL_PLAYER_INFO, GENERAL_META_INFORMATION, UNIT_INFORMATION, CLASS_MATCHING,
//     MAP_INFORMATION and the overview of the screen REQUEST asks for (see SCREENS; the hall of fame gets
//     OPEN_ACHIEVEMENT_WINDOW before it), then what the config keys "tutorial", "popup" (with "popupId",
//     default 1) and "disconnect" ask for;
//   HARVEST_MINE, UPGRADE_MINE -> GENERAL_PLAYER_INFO, GOLD_OVERVIEW;
//   BARRACKS_ACTION -> GENERAL_PLAYER_INFO, UNIT_INFORMATION, BARRACKS_INFORMATION;
//   CHALLENGE_ACTION, CREATE_CHALLENGE_ACTION -> GENERAL_PLAYER_INFO, CHALLENGE_OVERVIEW;
//   MARKET_ACTION -> GENERAL_PLAYER_INFO, MARKET_OVERVIEW;
//   ACHIEVEMENT_ACTION -> ACHIEVEMENT_INFORMATION (a visit) or GENERAL_PLAYER_INFO and the player's own;
//   MISSION_ACTION -> GENERAL_PLAYER_INFO, and MISSION_OVERVIEW while the missions screen is the last one sent.
// A command the player's data does not allow is refused with DISPLAY_POPUP (type 1) and changes nothing.
// Chat lines the client sends to the channel (/smw ..., /showtoplist ...) are logged and kept.
// The player is an unpaid one: no setting, data line or method turns premium on (only a test does, by itself).
// The config keys "gold", "barracks" (level) and "finished" (mission ids) replace the data's values, so a
// tutorial further on in the game can be started (Tutorial3: gold=400 for the barracks and six Landwehr;
// Tutorial5: gold=500 barracks=1; Tutorial4: finished=0, the first mission done); "goldBonus" (hours)
// starts the player with a gold bonus that lasts that long (the gold mine shows its bonus info).
package host;

import base.module.Channel;
import base.module.Protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EvnoTixServer extends StandInServer {
	public static final String DATA = "evnotix.txt";
	/**
	 * The overview sent for each REQUEST value (the index). REQUEST is also the index of GameWindow2's first
	 * window size; the sizes fix 2, 3, 5 and 7, while 0/4 (757x606: gold mine, intro) and 1/6 (768x676:
	 * barracks, hall of fame) follow the order of GameWindow2's screen fields.
	 */
	public static final String[] SCREENS = { "GOLD_OVERVIEW", "BARRACKS_INFORMATION", "MISSION_OVERVIEW", "CHALLENGE_OVERVIEW",
			"SHOW_INTRO", "MARKET_OVERVIEW", "ACHIEVEMENT_INFORMATION", "OPEN_CONFIG_WINDOW" };
	/** GENERAL_META_INFORMATION lists the client reads as Byte elements; the others are Integer. */
	private static final List<String> BYTE_LISTS = Arrays.asList("MINE_UPGRADE_LEVEL", "MINE_COUNT_LEVEL",
			"BARRACKS_UNIT_COUNT", "BARRACKS_UPGRADE_LEVEL", "FOOD_COUNT_LEVEL");
	private static final long HOUR = 3600000L;

	private static class Mine {
		long id;
		int level;
		double stored;
		long since = System.currentTimeMillis();
	}

	private static class Unit {
		String[] f;
		int owned;
	}

	private static class Challenge {
		String[] f;
		final List<String> players = new ArrayList<String>();
	}

	private static class Achievement {
		String[] f;
		boolean achieved;
		int date;
	}

	private static class Mission {
		String[] f;
		boolean isNew, finished, done, started;
	}

	// the player
	private String nick = "Player";
	private long gold, storage, rubies, xpBoostUntil, goldBonusUntil;
	private int level, energy, points, rank, goldMedals, silverMedals, bronzeMedals;
	private String image;
	private long registered, playedMinutes, playedGames;
	private boolean premium;
	private int barracksLevel;

	private final Map<String, String[]> meta = new LinkedHashMap<String, String[]>();
	private final List<Mine> mines = new ArrayList<Mine>();
	private final List<String[]> specials = new ArrayList<String[]>();
	private final List<Unit> units = new ArrayList<Unit>();
	private final List<String[]> classMatches = new ArrayList<String[]>();
	private final List<String[]> maps = new ArrayList<String[]>();
	private final List<Challenge> challenges = new ArrayList<Challenge>();
	private final List<String[]> shopCategories = new ArrayList<String[]>();
	private final List<String[]> items = new ArrayList<String[]>();
	private final List<String[]> achievementCategories = new ArrayList<String[]>();
	private final List<Achievement> achievements = new ArrayList<Achievement>();
	private final List<String[]> friends = new ArrayList<String[]>();
	private final List<Mission> missions = new ArrayList<Mission>();

	/** The overview sent last, i.e. the screen the client shows. */
	private String screen;
	/** The tutorial last started, until the client ends it (Tutorial6 with its own CHALLENGE_ACTION). */
	private String tutorial;
	private final List<String> chatLines = new CopyOnWriteArrayList<String>();

	@Override
	public void start(String address, int port, Channel channel, Hashtable<String, Object> config) throws IOException {
		try (InputStream in = EvnoTixServer.class.getResourceAsStream(DATA)) {
			if (in == null) {
				throw new IOException("resource host/" + DATA + " missing");
			}
			load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		}
		gold = config.containsKey("gold") ? l((String) config.get("gold")) : gold;
		barracksLevel = config.containsKey("barracks") ? i((String) config.get("barracks")) : barracksLevel;
		goldBonusUntil = config.containsKey("goldBonus") ? System.currentTimeMillis() + l((String) config.get("goldBonus")) * HOUR : goldBonusUntil;
		for (String id : list((String) config.getOrDefault("finished", ""))) {
			mission(i(id)).finished = true;
		}
		channel.setOutgoing(line -> {
			chatLines.add(line);
			log("chat line: " + line);
		});
		super.start(address, port, channel, config);
	}

	private void load(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			String kind = f[0];
			if (kind.equals("player")) {
				gold = l(f[1]);
				level = i(f[2]);
				energy = i(f[3]);
				storage = l(f[4]);
				rubies = l(f[5]);
				points = i(f[6]);
				rank = i(f[7]);
				goldMedals = i(f[8]);
				silverMedals = i(f[9]);
				bronzeMedals = i(f[10]);
				image = f[11];
				registered = l(f[12]);
				playedMinutes = l(f[13]);
				playedGames = l(f[14]);
			} else if (kind.equals("meta")) {
				meta.put(f[1], f[2].split(","));
			} else if (kind.equals("mine")) {
				Mine m = new Mine();
				m.id = l(f[1]);
				m.level = i(f[2]);
				m.stored = i(f[3]);
				mines.add(m);
			} else if (kind.equals("barracks")) {
				barracksLevel = i(f[1]);
			} else if (kind.equals("special")) {
				specials.add(f);
			} else if (kind.equals("unit")) {
				Unit u = new Unit();
				u.f = f;
				u.owned = i(f[8]);
				units.add(u);
			} else if (kind.equals("classmatch")) {
				classMatches.add(f);
			} else if (kind.equals("map")) {
				maps.add(f);
			} else if (kind.equals("challenge")) {
				Challenge c = new Challenge();
				c.f = f;
				c.players.addAll(list(f[12]));
				challenges.add(c);
			} else if (kind.equals("shopcategory")) {
				shopCategories.add(f);
			} else if (kind.equals("item")) {
				items.add(f);
			} else if (kind.equals("achcategory")) {
				achievementCategories.add(f);
			} else if (kind.equals("achievement")) {
				Achievement a = new Achievement();
				a.f = f;
				a.achieved = z(f[8]);
				a.date = i(f[13]);
				achievements.add(a);
			} else if (kind.equals("friend")) {
				friends.add(f);
			} else if (kind.equals("mission")) {
				Mission m = new Mission();
				m.f = f;
				m.isNew = z(f[4]);
				m.finished = z(f[5]);
				m.done = z(f[6]);
				missions.add(m);
			} else {
				log("unknown data line: " + line);
			}
		}
	}

	private static int i(String s) {
		return Integer.parseInt(s.trim());
	}

	private static long l(String s) {
		return Long.parseLong(s.trim());
	}

	private static boolean z(String s) {
		return Boolean.parseBoolean(s.trim());
	}

	private static List<String> list(String s) {
		return s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split(","));
	}

	private int meta(String name, int index) {
		return i(meta.get(name)[index]);
	}

	// ---- for tests and the launcher ----

	/** Sends p to every connected client, logging its type. */
	@Override
	public void send(Protocol p) {
		log("sent " + p.getTypeName());
		super.send(p);
	}

	public synchronized void sendPopup(String text, int id) {
		Protocol p = protocol.newProtocol("DISPLAY_POPUP");
		p.setString("POPUP_TEXT", text);
		p.setByte("POPUP_ID", id);
		send(p);
	}

	public synchronized void sendDisconnect(String reason) {
		Protocol p = protocol.newProtocol("META_DISCONNECT");
		p.setString("DISCONNECT_REASON", reason);
		send(p);
	}

	/** START_TUTORIAL with the tutorial's simple class name (Tutorial1, GoldMineTutorial1, ...). */
	public synchronized void startTutorial(String name) {
		Protocol p = protocol.newProtocol("START_TUTORIAL");
		p.setString("TUTORIAL_NAME", name);
		send(p);
		tutorial = name;
	}

	/** The chat lines the client sent to the channel, in order. */
	public List<String> getChatLines() {
		return new ArrayList<String>(chatLines);
	}

	public synchronized long getGold() {
		return gold;
	}

	public synchronized long getRubies() {
		return rubies;
	}

	public synchronized int getEnergy() {
		return energy;
	}

	public synchronized int getBarracksLevel() {
		return barracksLevel;
	}

	/** How many units of the type the player owns, -1 while the type is locked. */
	public synchronized int getOwned(int unitId) {
		Unit u = unit(unitId);
		return u == null ? -1 : u.owned;
	}

	// ---- requests ----

	@Override
	protected void handle(Protocol p, Connection c) {
		String type = p.getTypeName();
		log("received " + p);
		if (type.equals("KNOCK_ON_SERVER")) {
			knock(p, c);
		} else if (type.equals("HARVEST_MINE")) {
			harvest(p.getLong("MINE_ID"), c);
		} else if (type.equals("UPGRADE_MINE")) {
			upgradeMine(p.getLong("MINE_ID"), c);
		} else if (type.equals("BARRACKS_ACTION")) {
			barracks(p.getByte("ACTION_TYPE"), p.getInt("DATA1"), c);
		} else if (type.equals("CHALLENGE_ACTION")) {
			challenge(p.getByte("ACTION_TYPE"), p.getString("TEXT_DATA"), c);
		} else if (type.equals("CREATE_CHALLENGE_ACTION")) {
			createChallenge(p, c);
		} else if (type.equals("MARKET_ACTION")) {
			buy(p.getInt("DATA1"), c);
		} else if (type.equals("ACHIEVEMENT_ACTION")) {
			achievement(p.getByte("ACTION_TYPE"), p.getString("TEXT_DATA"), c);
		} else if (type.equals("MISSION_ACTION")) {
			mission(p.getByte("ACTION_TYPE"), p.getInt("DATA1"), c);
		}
	}

	private void knock(Protocol p, Connection c) {
		if (p.getString("USER") != null) {
			nick = p.getString("USER");
		}
		reply(c, playerInfo());
		reply(c, metaInformation());
		reply(c, unitInformation());
		reply(c, classMatching());
		reply(c, mapInformation());
		int request = p.getByte("REQUEST");
		String type = request >= 0 && request < SCREENS.length ? SCREENS[request] : SCREENS[0];
		if (type.equals("ACHIEVEMENT_INFORMATION")) {
			// opens the hall of fame first, so a visit the client has queued (config "WHO") goes out
			reply(c, protocol.newProtocol("OPEN_ACHIEVEMENT_WINDOW"));
		}
		reply(c, overview(type));
		if (config.get("tutorial") != null) {
			startTutorial((String) config.get("tutorial"));
		}
		String popup = (String) config.get("popup");
		if (popup != null) {
			sendPopup(popup, Integer.parseInt((String) config.getOrDefault("popupId", "1")));
		}
		String disconnect = (String) config.get("disconnect");
		if (disconnect != null) {
			sendDisconnect(disconnect);
		}
	}

	private Protocol overview(String type) {
		screen = type;
		switch (type) {
		case "GOLD_OVERVIEW":
			return goldOverview();
		case "BARRACKS_INFORMATION":
			return barracksInformation();
		case "MISSION_OVERVIEW":
			return missionOverview();
		case "CHALLENGE_OVERVIEW":
			return challengeOverview();
		case "MARKET_OVERVIEW":
			return marketOverview();
		case "ACHIEVEMENT_INFORMATION":
			return achievementInformation(nick);
		case "OPEN_CONFIG_WINDOW":
			Protocol p = protocol.newProtocol(type);
			p.setLong("REG_DATE", registered);
			p.setLong("PLAYED_TIME", playedMinutes * 60000L);
			p.setLong("PLAYED_GAMES", playedGames);
			return p;
		default:
			return protocol.newProtocol(type);
		}
	}

	private void reply(Connection c, Protocol p) {
		log("sent " + p.getTypeName());
		c.send(p);
	}

	/** Refuses a command: a popup with the reason, nothing changed. */
	private void refuse(Connection c, String reason) {
		log("refused: " + reason);
		Protocol p = protocol.newProtocol("DISPLAY_POPUP");
		p.setString("POPUP_TEXT", reason);
		p.setByte("POPUP_ID", 1);
		reply(c, p);
	}

	// ---- gold mines ----

	private int production(Mine m) {
		return meta("PRODUCTION_PER_HOUR", m.level - 1);
	}

	/** The mine's gold now: production per hour since the last count (a quarter more under a gold bonus), up to ten hours of it. */
	private int stored(Mine m) {
		long now = System.currentTimeMillis();
		double rate = production(m) * (goldBonusUntil > now ? 1.25 : 1.0);
		m.stored = Math.min(production(m) * 10, m.stored + rate * (now - m.since) / HOUR);
		m.since = now;
		return (int) m.stored;
	}

	private Mine mine(long id) {
		for (Mine m : mines) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	/** A harvest carries at most half a mine's capacity (GoldMineTutorial1 asks for two harvests of a full level-1 mine) and what the gold storage holds. */
	private void harvest(long id, Connection c) {
		Mine m = mine(id);
		if (m == null) {
			refuse(c, "Diese Goldmine gibt es nicht.");
			return;
		}
		long amount = Math.min(stored(m), Math.min(production(m) * 5, Math.max(0, storage - gold)));
		m.stored -= amount;
		gold += amount;
		reply(c, playerInfo());
		reply(c, overview("GOLD_OVERVIEW"));
	}

	/** MINE_ID -1 buys a mine for LEVELS_COST[0]; otherwise the mine goes up one level for LEVELS_COST[level]. */
	private void upgradeMine(long id, Connection c) {
		if (id == -1) {
			int unlocked = 0;
			for (String s : meta.get("MINE_COUNT_LEVEL")) {
				if (i(s) <= level) {
					unlocked++;
				}
			}
			int cost = meta("LEVELS_COST", 0);
			if (mines.size() >= Math.min(unlocked, meta("MINE_MAX_COUNT", 0))) {
				refuse(c, "Du kannst im Moment keine weitere Goldmine kaufen.");
				return;
			} else if (gold < cost) {
				refuse(c, "Du hast nicht genug Gold.");
				return;
			}
			Mine m = new Mine();
			m.id = mines.isEmpty() ? 0 : mines.get(mines.size() - 1).id + 1;
			m.level = 1;
			mines.add(m);
			gold -= cost;
		} else {
			Mine m = mine(id);
			if (m == null || m.level >= meta("MINE_MAX_LEVEL", 0)) {
				refuse(c, "Diese Goldmine kann nicht weiter ausgebaut werden.");
				return;
			} else if (level < meta("MINE_UPGRADE_LEVEL", m.level)) {
				refuse(c, "Dafür brauchst du Level " + meta("MINE_UPGRADE_LEVEL", m.level) + ".");
				return;
			} else if (gold < meta("LEVELS_COST", m.level)) {
				refuse(c, "Du hast nicht genug Gold.");
				return;
			}
			stored(m);
			gold -= meta("LEVELS_COST", m.level);
			m.level++;
		}
		reply(c, playerInfo());
		reply(c, overview("GOLD_OVERVIEW"));
	}

	private Protocol goldOverview() {
		Protocol p = protocol.newProtocol("GOLD_OVERVIEW");
		for (Mine m : mines) {
			Protocol d = protocol.newProtocol("GOLDMINE_DATA");
			d.setLong("MINE_ID", m.id);
			d.setByte("LEVEL", m.level);
			d.setInt("MINE_STORAGE", stored(m));
			p.addToArray("GOLDMINE_DATA", d);
		}
		return p;
	}

	// ---- barracks ----

	private Unit unit(int id) {
		for (Unit u : units) {
			if (i(u.f[1]) == id) {
				return u;
			}
		}
		return null;
	}

	/** Units the barracks holds: the owned ones bought with gold, as BarracksScreen counts them. */
	private int unitCount() {
		int count = 0;
		for (Unit u : units) {
			if (u.owned > 0 && i(u.f[4]) != -1) {
				count += u.owned;
			}
		}
		return count;
	}

	/** ACTION_TYPE 0 builds or upgrades the barracks, 1 unlocks a locked unit type or buys one unit, 2 sells one. */
	private void barracks(int action, int unitId, Connection c) {
		Unit u = unit(unitId);
		if (action == 0) {
			if (barracksLevel >= meta.get("BARRACKS_UPGRADE_COST").length) {
				refuse(c, "Die Baracke ist schon voll ausgebaut.");
				return;
			} else if (level < meta("BARRACKS_UPGRADE_LEVEL", barracksLevel)) {
				refuse(c, "Dafür brauchst du Level " + meta("BARRACKS_UPGRADE_LEVEL", barracksLevel) + ".");
				return;
			} else if (gold < meta("BARRACKS_UPGRADE_COST", barracksLevel)) {
				refuse(c, "Du hast nicht genug Gold.");
				return;
			}
			gold -= meta("BARRACKS_UPGRADE_COST", barracksLevel);
			barracksLevel++;
		} else if (u == null || unitId < 0) {
			refuse(c, "Diese Einheit gibt es nicht.");
			return;
		} else if (action == 1 && u.owned == -1) {
			if (level < i(u.f[5])) {
				refuse(c, "Dafür brauchst du Level " + u.f[5] + ".");
				return;
			} else if (gold < i(u.f[7])) {
				refuse(c, "Du hast nicht genug Gold.");
				return;
			}
			gold -= i(u.f[7]);
			u.owned = 0;
		} else if (action == 1) {
			boolean rubyUnit = i(u.f[4]) == -1;
			if (barracksLevel == 0 || unitCount() >= meta("BARRACKS_UNIT_COUNT", barracksLevel - 1)) {
				refuse(c, "Deine Baracke ist voll.");
				return;
			} else if (rubyUnit && !premium) {
				refuse(c, "Diese Einheit gibt es nur mit Premium.");
				return;
			} else if ((rubyUnit ? rubies : gold) < i(u.f[6])) {
				refuse(c, rubyUnit ? "Du hast nicht genug Rubine." : "Du hast nicht genug Gold.");
				return;
			}
			if (rubyUnit) {
				rubies -= i(u.f[6]);
			} else {
				gold -= i(u.f[6]);
			}
			u.owned++;
		} else if (action == 2) {
			if (u.owned <= 0) {
				refuse(c, "Du hast keine Einheit " + u.f[2] + ".");
				return;
			}
			u.owned--;
			if (i(u.f[4]) != -1) {
				gold += i(u.f[6]) / 10;
			}
		}
		reply(c, playerInfo());
		reply(c, unitInformation());
		reply(c, overview("BARRACKS_INFORMATION"));
	}

	private Protocol barracksInformation() {
		Protocol p = protocol.newProtocol("BARRACKS_INFORMATION");
		p.setByte("BARRACKS_LEVEL", barracksLevel);
		for (String[] f : specials) {
			Protocol s = protocol.newProtocol("SPECIAL_INFORMATION");
			s.setString("SPECIAL_NAME", f[1]);
			s.setString("SPECIAL_IMAGE", f[2]);
			s.setString("SPECIAL_DESCRIPTION", f[3]);
			p.addToArray("SPECIAL_INFORMATION", s);
		}
		return p;
	}

	private Protocol offset(String name, int x, int y) {
		Protocol o = protocol.newProtocol(name);
		o.setInt("XOFF", x);
		o.setInt("YOFF", y);
		return o;
	}

	/** A Protocol holding an OFFSET, as the unit fields DYINGOFFSET ... DEFAULT_OFFSET are sent. */
	private Protocol offsetHolder(String name) {
		Protocol o = protocol.newProtocol(name);
		o.set("OFFSET", offset("OFFSET", 0, 0));
		return o;
	}

	private Protocol unitInformation() {
		Protocol p = protocol.newProtocol("UNIT_INFORMATION");
		for (Unit u : units) {
			String[] f = u.f;
			Protocol d = protocol.newProtocol("UNIT_INFO");
			d.setByte("UNIT_TYPE_ID", i(f[1]));
			d.setString("UNIT_NAME", f[2]);
			d.setByte("UNIT_CLASS", i(f[3]));
			d.setInt("TIER", i(f[4]));
			d.setByte("LEVEL", i(f[5]));
			d.setInt("GOLD_COST", i(f[6]));
			d.setInt("UNLOCK_COST", i(f[7]));
			d.setByte("AVAILABILITY", u.owned);
			d.setByte("DAMAGE_TYPE", i(f[9]));
			d.setInt("HITPOINTS", i(f[10]));
			d.setInt("DAMAGE", i(f[11]));
			Protocol range = protocol.newProtocol("RANGE");
			range.setByte("MIN_RANGE", i(f[12]));
			range.setByte("MAX_RANGE", i(f[13]));
			d.set("RANGE", range);
			d.setFloat("SIGHTPOINTS", i(f[14]));
			d.setFloat("MOVEMENTPOINTS", i(f[15]));
			d.setString("GRAPHICS", f[16]);
			d.setString("DESCRIPTION", f[2]);
			d.setFloat("ATTACKCOUNT", 1f);
			d.setFloat("MOVEMENTCOUNT", 1f);
			d.set("OFFSET", offset("OFFSET", 0, 0));
			for (String bonus : new String[] { "ATTACKBONUS", "ARMORBONUS" }) {
				Protocol b = protocol.newProtocol(bonus);
				for (int k = 0; k < 3; k++) {
					b.getArray("BONUS").add(Byte.valueOf((byte) 0));
				}
				d.set(bonus, b);
			}
			Protocol specialList = protocol.newProtocol("SPECIALS");
			for (String s : list(f[17])) {
				Protocol special = protocol.newProtocol("SPECIAL");
				special.setString("SPECIAL_NAME", s.split(":", -1)[0]);
				special.setString("PARAMETERS", s.indexOf(':') < 0 ? "" : s.split(":", -1)[1]);
				specialList.addToArray("SPECIAL", special);
			}
			d.set("SPECIALS", specialList);
			for (String name : new String[] { "DYINGOFFSET", "FOREST_OVERLAY_OFFSET", "WATER_OVERLAY_OFFSET", "FORMATION_SPACING",
					"OVERALL_OFFSET", "DEFAULT_OFFSET" }) {
				d.set(name, offsetHolder(name));
			}
			p.addToArray("UNIT_INFO", d);
		}
		return p;
	}

	private Protocol classMatching() {
		Protocol p = protocol.newProtocol("CLASS_MATCHING");
		for (String[] f : classMatches) {
			Protocol m = protocol.newProtocol("CLASS_MATCH_INFO");
			m.setByte("UNIT_CLASS", i(f[1]));
			Protocol matches = protocol.newProtocol("MATCH_LIST");
			for (String s : list(f[2])) {
				matches.getArray("UNIT_CLASS").add(Byte.valueOf((byte) i(s)));
			}
			m.set("MATCH_LIST", matches);
			p.addToArray("CLASS_MATCH_INFO", m);
		}
		return p;
	}

	// ---- player and meta data ----

	private Protocol playerInfo() {
		Protocol p = protocol.newProtocol("GENERAL_PLAYER_INFO");
		p.setLong("GOLD_IN_ACCOUNT", gold);
		p.setByte("PLAYER_LEVEL", level);
		p.setByte("ENERGY", energy);
		p.setLong("ENERGY_TIME", 0L);
		p.setLong("MAX_GOLD_STORAGE", storage);
		p.setLong("HC_AMOUNT", rubies);
		p.setBoolean("HC_ACTIVE", premium);
		p.setLong("EXPERIENCEBOOSTEXPIRATION", xpBoostUntil);
		p.setLong("GOLDBOOSTEXPIRATION", goldBonusUntil);
		p.setInt("TOPLIST_POINTS", points);
		p.setInt("TOPLIST_RANK", rank);
		p.setInt("GOLD_MEDALS", goldMedals);
		p.setInt("SILVER_MEDALS", silverMedals);
		p.setInt("BRONZE_MEDALS", bronzeMedals);
		return p;
	}

	/** What the hall of fame shows of a friend: level and toplist; the rest stays 0. */
	private Protocol playerInfo(String[] friend) {
		Protocol p = protocol.newProtocol("GENERAL_PLAYER_INFO");
		p.setByte("PLAYER_LEVEL", i(friend[3]));
		p.setInt("TOPLIST_POINTS", i(friend[4]));
		p.setInt("TOPLIST_RANK", i(friend[2]));
		return p;
	}

	private Protocol metaInformation() {
		Protocol p = protocol.newProtocol("GENERAL_META_INFORMATION");
		for (Map.Entry<String, String[]> e : meta.entrySet()) {
			if (e.getKey().equals("MINE_MAX_COUNT") || e.getKey().equals("MINE_MAX_LEVEL")) {
				p.setByte(e.getKey(), i(e.getValue()[0]));
				continue;
			}
			for (String s : e.getValue()) {
				p.getArray(e.getKey()).add(BYTE_LISTS.contains(e.getKey()) ? (Object) Byte.valueOf((byte) i(s)) : (Object) Integer.valueOf(i(s)));
			}
		}
		for (String[] f : achievementCategories) {
			Protocol cat = protocol.newProtocol("ACHIEVEMENT_CATEGORY");
			cat.setString("CATEGORY_NAME", f[2]);
			cat.setInt("ACHIEVEMENT_CATEGORY_ID", i(f[1]));
			p.addToArray("ACHIEVEMENT_CATEGORY", cat);
		}
		return p;
	}

	private Protocol mapInformation() {
		Protocol p = protocol.newProtocol("MAP_INFORMATION");
		for (String[] f : maps) {
			Protocol m = protocol.newProtocol("MAP_INFO");
			m.setString("MAP_NAME", f[1]);
			m.setByte("GAME_MODE", i(f[2]));
			for (String s : list(f[3])) {
				m.getArray("PLAYER_COUNT").add(Byte.valueOf((byte) i(s)));
			}
			m.setByte("TEAM_COUNT", i(f[4]));
			m.setBoolean("REINFORCEMENT", z(f[5]));
			p.addToArray("MAP_INFO", m);
		}
		return p;
	}

	// ---- challenges ----

	private Challenge challenge(String name) {
		for (Challenge ch : challenges) {
			if (ch.f[1].equals(name)) {
				return ch;
			}
		}
		return null;
	}

	/** Why the player cannot join, or null: the checks of GameListScreen.isJoinable and its tooltips, and one energy point. */
	private String joinRefusal(Challenge ch) {
		if (!z(ch.f[11])) {
			return "Dieses Spiel läuft bereits.";
		} else if (ch.players.size() >= i(ch.f[3])) {
			return "Dieses Spiel ist voll.";
		} else if (level < i(ch.f[5])) {
			return "Dein Level ist zu niedrig.";
		} else if (level > i(ch.f[6])) {
			return "Dein Level ist zu hoch.";
		} else if (z(ch.f[8]) && !z(ch.f[9])) {
			return "Der Spielbesitzer muss dich erst einladen.";
		} else if (energy <= 0) {
			return "Du hast keine Energie mehr.";
		}
		return null;
	}

	private void join(Challenge ch) {
		ch.players.add(nick + ":" + level);
		energy--;
	}

	/**
	 * ACTION_TYPE 0 lists the challenges, 1 joins the one named TEXT_DATA, 3 joins the first open one, 5
	 * reconnects to a running one; 2 is Tutorial6 joining its own training battle. While Tutorial6 runs, the
	 * list is the tutorial's own (it fills it on "Refresh"), so a refresh is not answered.
	 */
	private void challenge(int action, String name, Connection c) {
		if (action == 0 && "Tutorial6".equals(tutorial)) {
			log("refresh left to Tutorial6");
			return;
		} else if (action == 2) {
			log("Tutorial6 joins its training battle");
			tutorial = null;
			return;
		} else if (action == 1 || action == 3) {
			Challenge target = null;
			String reason = "Keine Herausforderung ist offen für dich.";
			for (Challenge ch : challenges) {
				if (action == 3 ? joinRefusal(ch) == null : ch.f[1].equals(name)) {
					target = ch;
					reason = joinRefusal(ch);
					break;
				}
			}
			if (target == null || reason != null) {
				refuse(c, target == null && action == 1 ? "Diese Herausforderung gibt es nicht mehr." : reason);
				return;
			}
			join(target);
		} else if (action == 5) {
			refuse(c, "Du bist in keinem laufenden Spiel.");
			return;
		} else if (action != 0) {
			log("unknown challenge action " + action);
			return;
		}
		reply(c, playerInfo());
		reply(c, overview("CHALLENGE_OVERVIEW"));
	}

	private void createChallenge(Protocol p, Connection c) {
		String name = p.getString("GAME_NAME");
		if (challenge(name) != null) {
			refuse(c, "Es gibt schon eine Herausforderung mit diesem Namen.");
			return;
		}
		Challenge ch = new Challenge();
		ch.f = new String[] { "challenge", name, "" + p.getInt("FOOD_COUNT"), "" + p.getByte("PLAYER_COUNT"), "" + p.getByte("GAME_MODE"),
				"" + p.getByte("MIN_LEVEL"), "" + p.getByte("MAX_LEVEL"), "" + p.getBoolean("REINFORCEMENT"), "" + p.getBoolean("LOCKED"),
				"false", p.getString("MAP_NAME"), "true", "" };
		ch.players.add(nick + ":" + level);
		challenges.add(ch);
		reply(c, playerInfo());
		reply(c, overview("CHALLENGE_OVERVIEW"));
	}

	private Protocol challengeOverview() {
		Protocol p = protocol.newProtocol("CHALLENGE_OVERVIEW");
		for (Challenge ch : challenges) {
			String[] f = ch.f;
			Protocol g = protocol.newProtocol("GAME_INFO");
			g.setString("GAME_NAME", f[1]);
			g.setInt("FOOD_COUNT", i(f[2]));
			g.setByte("MAX_PLAYERS", i(f[3]));
			g.setByte("GAME_MODE", i(f[4]));
			g.setByte("MIN_LEVEL", i(f[5]));
			g.setByte("MAX_LEVEL", i(f[6]));
			g.setBoolean("REINFORCEMENT", z(f[7]));
			g.setBoolean("LOCKED", z(f[8]));
			g.setBoolean("INVITED", z(f[9]));
			g.setString("MAP_NAME", f[10]);
			g.setBoolean("ISAVAILABLE", z(f[11]));
			for (String player : ch.players) {
				Protocol pl = protocol.newProtocol("PLAYER");
				pl.setString("PLAYER_NAME", player.split(":")[0]);
				pl.setByte("PLAYER_LEVEL", i(player.split(":")[1]));
				g.addToArray("PLAYER", pl);
			}
			p.addToArray("GAME_INFO", g);
		}
		return p;
	}

	// ---- market ----

	/** Buys item DATA1 for its price in rubies and applies its effect. */
	private void buy(int id, Connection c) {
		String[] item = null;
		for (String[] f : items) {
			if (i(f[1]) == id) {
				item = f;
			}
		}
		if (item == null) {
			refuse(c, "Diesen Gegenstand gibt es nicht.");
			return;
		} else if (rubies < i(item[4])) {
			refuse(c, item[2] + " kostet mehr Rubine als du besitzt.");
			return;
		}
		rubies -= i(item[4]);
		long now = System.currentTimeMillis();
		if (item[7].equals("energy")) {
			energy = Math.min(10, energy + i(item[8]));
		} else if (item[7].equals("xpboost")) {
			xpBoostUntil = Math.max(now, xpBoostUntil) + i(item[8]) * HOUR;
		} else if (item[7].equals("goldbonus")) {
			for (Mine m : mines) {
				stored(m);
			}
			goldBonusUntil = Math.max(now, goldBonusUntil) + i(item[8]) * HOUR;
		}
		reply(c, playerInfo());
		reply(c, overview("MARKET_OVERVIEW"));
	}

	private Protocol marketOverview() {
		Protocol p = protocol.newProtocol("MARKET_OVERVIEW");
		for (String[] f : shopCategories) {
			Protocol cat = protocol.newProtocol("SHOP_CATEGORY");
			cat.setString("CATEGORY_NAME", f[2]);
			cat.setByte("CATEGORY_ID", i(f[1]));
			p.addToArray("SHOP_CATEGORY", cat);
		}
		for (String[] f : items) {
			Protocol item = protocol.newProtocol("SHOP_ITEM");
			item.setInt("ITEM_ID", i(f[1]));
			item.setString("ITEM_NAME", f[2]);
			item.setString("ITEM_IMAGE", f[3]);
			item.setInt("ITEM_COST", i(f[4]));
			item.setInt("ITEM_ORDER", i(f[5]));
			item.setByte("ITEM_CATEGORY", i(f[6]));
			item.setString("ITEM_DESCRIPTION", f[9]);
			p.addToArray("SHOP_ITEM", item);
		}
		return p;
	}

	// ---- achievements ----

	/** ACTION_TYPE 0 shows the hall of fame of the player named TEXT_DATA, 1 claims the player's achievement with the id TEXT_DATA. */
	private void achievement(int action, String text, Connection c) {
		if (action == 0) {
			if (!text.equals(nick) && friend(text) == null) {
				refuse(c, "Den Spieler " + text + " gibt es nicht.");
				return;
			}
			screen = "ACHIEVEMENT_INFORMATION";
			reply(c, achievementInformation(text));
			return;
		}
		Achievement a = null;
		for (Achievement x : achievements) {
			if (x.f[1].equals(text)) {
				a = x;
			}
		}
		if (a == null || a.achieved || l(a.f[6]) < l(a.f[7])) {
			refuse(c, "Diese Errungenschaft kannst du nicht abholen.");
			return;
		}
		a.achieved = true;
		a.date = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		gold += i(a.f[5]);
		reply(c, playerInfo());
		reply(c, overview("ACHIEVEMENT_INFORMATION"));
	}

	private String[] friend(String name) {
		for (String[] f : friends) {
			if (f[1].equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** The hall of fame of the player (own data) or of a friend (only the achievements the friend's line lists as achieved). */
	private Protocol achievementInformation(String name) {
		Protocol p = protocol.newProtocol("ACHIEVEMENT_INFORMATION");
		String[] friend = name.equals(nick) ? null : friend(name);
		p.setString("PLAYERNAME", name);
		if (friend == null) {
			p.set("GENERAL_PLAYER_INFO", playerInfo());
			p.setString("ACHIEVEMENT_PLAYER_IMAGE", image);
		} else {
			p.set("GENERAL_PLAYER_INFO", playerInfo(friend));
			p.setString("ACHIEVEMENT_PLAYER_IMAGE", friend[5]);
		}
		for (Achievement a : achievements) {
			String[] f = a.f;
			boolean achieved = friend == null ? a.achieved : list(friend[6]).contains(f[1]);
			if (friend != null && !achieved) {
				continue;
			}
			Protocol d = protocol.newProtocol("ACHIEVEMENT_INFO");
			d.setInt("ACHIEVEMENT_ID", i(f[1]));
			d.setString("ACHIEVEMENT_NAME", f[2]);
			d.setString("ACHIEVEMENT_DESCRIPTION", f[3]);
			d.setString("ACHIEVEMENT_REWARD", f[4]);
			d.setLong("ACHIEVEMENT_PROGRESS", l(f[friend == null ? 6 : 7]));
			d.setLong("ACHIEVEMENT_GOAL", l(f[7]));
			d.setBoolean("ACHIEVEMENT_ISGATHERED", achieved);
			d.setInt("ACHIEVEMENT_CATEGORY_ID", i(f[9]));
			d.setInt("ACHIEVEMENT_GROUP_ID", i(f[10]));
			d.setInt("ACHIEVEMENT_ORDER", i(f[11]));
			d.setString("ACHIEVEMENT_IMAGE", f[12]);
			if (friend == null && a.date != -1) {
				d.setInt("ACHIEVEMENT_GATHER_DATE", a.date);
			}
			p.addToArray("ACHIEVEMENT_INFO", d);
		}
		if (friend == null) {
			for (String[] f : friends) {
				Protocol d = protocol.newProtocol("ACHIEVEMENT_FRIEND_INFO");
				d.setString("PLAYERNAME", f[1]);
				d.setInt("TOPLIST_RANK", i(f[2]));
				p.addToArray("ACHIEVEMENT_FRIEND_INFO", d);
			}
		}
		return p;
	}

	// ---- missions ----

	private Mission mission(int id) {
		for (Mission m : missions) {
			if (i(m.f[1]) == id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * ACTION_TYPE 1 starts mission DATA1 (-9: the intro was seen), 2 marks it finished (the tutorials send
	 * it), 3 takes its reward (REWARD_TYPE 0 gold, 1 rubies, 2 hours of experience boost: MarketTutorial1
	 * waits for the boost after claiming mission 15). A mission action that does not fit is only logged, as
	 * the tutorials send them from other screens.
	 */
	private void mission(int action, int id, Connection c) {
		Mission m = mission(id);
		if (action == 1 && id == -9) {
			log("intro seen");
			return;
		} else if (m == null) {
			log("no mission " + id);
			return;
		} else if (action == 1 && z(m.f[7]) && !m.started && !m.finished && !m.done && !z(m.f[8])) {
			m.started = true;
			m.isNew = false;
		} else if (action == 2 && !m.done) {
			m.finished = true;
		} else if (action == 3 && m.finished && !m.done) {
			m.done = true;
			for (String reward : list(m.f[10])) {
				int type = i(reward.split(":")[0]);
				int amount = i(reward.split(":")[1]);
				if (type == 0) {
					gold += amount;
				} else if (type == 1) {
					rubies += amount;
				} else {
					xpBoostUntil = Math.max(System.currentTimeMillis(), xpBoostUntil) + amount * HOUR;
				}
			}
		} else {
			log("mission " + id + ": action " + action + " does not fit");
			return;
		}
		reply(c, playerInfo());
		if ("MISSION_OVERVIEW".equals(screen)) {
			reply(c, overview("MISSION_OVERVIEW"));
		}
	}

	private Protocol missionOverview() {
		Protocol p = protocol.newProtocol("MISSION_OVERVIEW");
		for (Mission m : missions) {
			String[] f = m.f;
			Protocol d = protocol.newProtocol("MISSION");
			d.setInt("MISSION_ID", i(f[1]));
			d.setString("MISSION_NAME", f[2]);
			d.setString("MISSION_DESCRIPTION", f[3]);
			d.setBoolean("MISSION_ISNEW", m.isNew);
			d.setBoolean("MISSION_ISFINISHED", m.finished);
			d.setBoolean("MISSION_ISDONE", m.done);
			d.setBoolean("MISSION_AVAILABLE", z(f[7]) && !m.started);
			d.setBoolean("MISSION_ISNOSTART", z(f[8]));
			d.setBoolean("MISSION_ISDAILY", z(f[9]));
			for (String reward : list(f[10])) {
				Protocol r = protocol.newProtocol("MISSION_REWARD");
				r.setByte("REWARD_TYPE", i(reward.split(":")[0]));
				r.setInt("REWARD_DATA", i(reward.split(":")[1]));
				d.addToArray("MISSION_REWARD", r);
			}
			p.addToArray("MISSION", d);
		}
		return p;
	}
}
