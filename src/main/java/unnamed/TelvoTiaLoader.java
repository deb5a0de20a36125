/*
 * Acts as the client module for a networked game. init builds a protocol transcoder from an
 * embedded spec and starts resource loading. The load callback schedules a Runnable through
 * FontFactory.runLater that loads images or a received resource stream and pads the load phase to
 * two seconds. It then creates the GameWindow view and a ProtocolSender, and connects. onConnected
 * sends one KNOCK_ON_SERVER login per sender, guarded by loginSent. handleProtocol routes each
 * incoming message by type name to a private handler, which unpacks nested Protocol fields into
 * value objects for the view while the view's Stage has painting paused.
 */
package unnamed;

import ani.Stage;

import base.GroupChat;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;

import telvotia.TelvoTiaModuleIntern$IOException;
import telvotia.datastructures.MapHeader;

public class TelvoTiaLoader implements ClientModule, Module, ResourceLoadListener {
    /**
     * Passed to Protocol.getTranscoder in init to build the transcoder used for every message sent
     * or read here. The message and field names used by the handlers below, such as TEAM_COLORS or
     * HEX_POSITION, appear in this text. Renaming a field here without changing the matching getX
     * call leaves that handler reading a name the transcoder does not know.
     */
    private static final String protocolSpec = "2055188895;20;PROTOCOL_HASH;CONFIRM_PROTOCOL_HASH;PROTOCOL_CONFIRMED;PROTOCOL_DATA;CHANGE_PROTOCOL;TERRAIN_INFO;TERRAIN_INFORMATION;TILE_ID;UNIT_CLASS;CLASS_MATCH_INFO;CLASS_MATCHING;MATCH_LIST;AV_UPDATE;AVAILABILITY_UPDATES;UNIT_TYPE_ID;AVAILABILITY;REINFORCEMENT_UPDATE;REINFORCEMENT_UPDATES;SPAWN_COUNTER;UNIT_INFO;SPECIAL_INFORMATION;UNIT_INFORMATION;UNIT_NAME;GRAPHICS;SOUND;DESCRIPTION;WORLD;SMILEYS;LEVEL;COSTS;PARTS;DAMAGE;DAMAGE_TYPE;RANGE;ATTACKCOUNT;ARMOR;ARMORTYPE;HITPOINTS;REGENERATION;MOVEMENTPOINTS;MOVEMENTCOUNT;HITANDRUN;SIGHTPOINTS;ATTACKBONUS;ARMORBONUS;SPECIALS;OFFSET;PROJECTILE;PROJECTILEOFFSET;IDLEFILE;IDLEOFFSET;MOVEFILE;MOVEOFFSET;ATTACKFILE;ATTACKOFFSET;BOUNCE_ALTITUDE;EXPLOSIONFILE;DYINGFILE;DYINGOFFSET;FOREST_OVERLAY;FOREST_OVERLAY_OFFSET;WATER_OVERLAY;WATER_OVERLAY_OFFSET;GRASS_SHADOW;WATER_SHADOW;FOREST_SHADOW;SHADOW;SELECT_MOVE_SOUND;MOVE_START_SOUND;MOVE_SOUND;MOVE_SOUND_LOOP;MOVE_ARRIVE_SOUND;SELECT_ATTACK_SOUND;ATTACK_START_SOUND;ATTACK_HIT_SOUND;GETS_HIT_SOUND;DYING_SOUND;PROJECTILE_ROTATION_ADAPTION;PROJECTILE_DELAY;ATTACK_IDLE_RESET;FORMATION_TYPE;FORMATION_SPACING;PROJECTILE_VANISH_DELAY;OVERALL_OFFSET;DEFAULT_OFFSET;ATTACKFILE2;ATTACKOFFSET2;ATTACK_HIT_SOUND2;IDLEFILE2;IDLEOFFSET2;EXPLOSIONFILE_Z;EXPLOSIONFILE2;EXPLOSIONFILE2_Z;PRO;CON;ISFLYING;USE_NEW_FILESYSTEM;MIN_RANGE;MAX_RANGE;OVER_MAX_RANGE;BONUS;SPECIAL;SPECIAL_NAME;PARAMETERS;XOFF;YOFF;SPECIAL_IMAGE;SPECIAL_DESCRIPTION;MAP_NAME;PLAYER_NUMBER;MIN_PLAYERS;TEAM_NUMBER;AVAILABLE_POINTS;MAX_UNITS;GAME_MODE;MAPSIZE_X;MAPSIZE_Y;HASREINFORCEMENT;MAP_HEADER;PLAYER_ID;TILE_UPDATE;INIT_CLIENT;HEX_POSITION;X_POSITION;Y_POSITION;ENEMY_INFO;INIT_ENEMYS;USER;COLORCODE;XP;XP_TO_GO;UNIT_UPDATE;NEW_UNITS;UNIT_ID;PATH_UPDATE;UPDATE_POSSIBLE_MOVES;PREDECESSOR;MOVE_UPDATE;UPDATE_MOVES;VISIBILITY;SIGHT_UPDATE;UPDATE_SIGHT;REMOVED;ATTACK_UPDATE;UPDATE_POSSIBLE_ATTACKS;ENEMY_ID;DAMAGE_UPDATE;UPDATE_DAMAGE;ATTACKER;DAMAGE_BONI;META_INFORMATION;TEXT;META_INFO;UNIT_ACTION;UPDATE_UNIT_ACTION;ACTION_POSSIBLE;GAME_OBJECT_DEFINITION;INIT_GAME_OBJECTS;OBJECT_TYPE_ID;CITY_SETUP;INIT_CITIES;CITY_NAME;CITY_POSITION;CITY_TYPE;DOMINATION_ZONE;UPDATE_DOMINATION;GAME_OBJECT_UPDATE;UPDATE_GAME_OBJECT;OBJECT_ID;SPECIAL_INFO;UPDATE_SPECIALS;SPECIAL_PARAMETER;SPECIAL_OVERLAY;OVERLAY_UNDER;ACTIVE;LEVEL_UP_REWARD;PLAYER_STATISTIC;NEXT_TUTORIAL;RETRY_TUTORIAL;GAME_TIME;GOLD_GAINED;LOST_UNIT;GAME_STATISTIC;STATISTIC;STAT_NAME;STAT_VALUE;COUNT;TEAM_COLOR;TEAM_COLORS;LOBBY_USER_INFO;LOBBY_INFO;REINFORCEMENTS;POINTS;READY;UPDATE_TILES;COMMAND;EDITOR_COMMAND_ANSWER;PASSWORD;KNOCK_ON_SERVER;ACTION;APPROVE;APPROVE_PLAYER;REMOVE_PLAYER;SPECIAL_COMMAND;GAME_OBJECT;SEND_MAP_TO_EDITOR;SEND_MAP_TO_SERVER;OBJECT_DATA;SAVE_MAP_ON_SERVER;EDITOR_COMMAND;;5;;20;;;9;;23;;27;11;28;12;;11;25;12;;2;;2;;28;31;;11;29;12;;11;28;12;;34;35;;11;32;12;;2;;2;;34;38;;11;36;12;;2;;34;42;43;44;45;46;47;48;49;50;51;52;53;54;55;56;57;58;59;60;61;62;63;64;65;66;67;11;68;12;11;69;12;11;70;12;11;71;12;11;72;12;11;73;12;11;74;12;75;76;77;78;79;80;81;82;83;84;85;86;11;87;12;11;88;12;89;90;11;91;12;11;92;12;11;93;12;11;94;12;11;95;12;11;96;12;97;98;99;100;101;102;103;104;11;105;12;11;106;12;11;107;12;11;108;12;11;109;12;110;111;112;35;11;113;12;11;114;12;115;28;116;;122;126;127;;11;39;12;11;40;12;;9;;9;;9;;9;;9;;9;;2;;4;;2;;4;;2;;117;118;119;;6;;4;;2;;4;;4;;6;;6;;1;;6;;11;120;12;;11;120;12;;11;121;12;;124;125;;9;;66;;9;;66;;9;;66;;9;;66;;4;;9;;9;;66;;9;;66;;9;;66;;9;;9;;9;;9;;9;;9;;9;;4;;9;;9;;9;;9;;9;;9;;1;;4;;4;;2;;66;;4;;66;;66;;9;;66;;9;;9;;66;;1;;9;;1;;9;;9;;1;;1;;2;;2;;2;;2;;122;45;123;;9;;9;;4;;4;;9;;9;;9;;2;;2;;2;;4;;2;;2;;2;;2;;1;;128;129;130;131;132;133;134;135;136;137;;2;;142;27;;139;131;11;140;12;;143;144;;4;;4;;147;148;139;131;48;149;150;;11;145;12;;9;;2;;4;;4;;153;139;131;34;148;;11;151;12;;4;;153;142;156;;11;154;12;;2;;153;142;159;;11;157;12;;1;;142;162;;11;160;12;;1;;153;165;;11;163;12;;4;;153;51;168;142;169;;11;166;12;;4;;2;;2;;9;;170;171;;153;175;;11;173;12;;1;;178;43;;11;176;12;;2;;181;182;38;139;183;;11;179;12;;9;;142;;2;;142;139;;11;184;12;;188;178;142;;11;186;12;;2;;122;127;191;126;192;193;153;194;;11;189;12;;2;;9;;1;;1;;9;;139;11;203;12;;1;;1;;5;;4;;34;206;;11;195;12;11;196;12;197;198;199;200;11;201;12;;204;205;;9;;4;;2;;131;148;;11;207;12;;147;11;34;12;211;131;212;148;48;149;150;213;;11;207;12;11;209;12;;11;34;12;;4;;1;;11;140;12;;9;;215;;9;;147;217;;153;142;;1;;147;220;;147;;147;215;;188;227;142;;138;11;131;12;11;140;12;11;224;12;;147;138;11;131;12;11;140;12;11;224;12;;9;;226;;147;215;;:;";

    /**
     * Created inside the load callback's Runnable and stays null until then. onConnected sends the
     * login through it, and the view receives the same instance through setClient.
     */
    private ProtocolSender client;
    /**
     * Set only inside the load callback's Runnable. handleProtocol checks it for null before
     * reaching the Stage, but the handlers call it directly.
     */
    private UpdateListener view;
    /**
     * Configuration read by key: resourceURL, resourceFallbackURL, loadStartTime (a Long),
     * reuseJFrame (a JFrame), serverPort, OTP and PlayerName.
     */
    private Hashtable config;
    /**
     * Transcoder built from protocolSpec. It creates the outgoing login message and is handed to
     * both the sender and the view.
     */
    private Protocol protocol;
    private Server server;
    /**
     * Reset to false just before each new ProtocolSender is built, so each sender gets exactly one
     * login from onConnected.
     */
    private boolean loginSent = false;
    private String moduleID;
    private Channel channel;

    /**
     * Does nothing; all state is filled in by init and the load callback.
     */
    public TelvoTiaLoader() {
    }

    /**
     * Returns false only when a TelvoTiaModuleIntern$IOException escapes; any other exception
     * reaches the caller. The fields are set before loading starts because the loading callback
     * reads protocol, server, channel and config.
     */
    public boolean init(String moduleID, Server server, Channel channel, Protocol p, Hashtable config) {
        try {
            this.moduleID =moduleID;
            this.server = server;
            this.config = config;
            protocol = Protocol.getTranscoder(protocolSpec);
            this.channel = channel;
            // Both config values are cast to String, so a non-String entry throws
            // ClassCastException, which the catch below does not handle. The call goes on
            // synchronously to onResourceReceived on this instance, so the window build is
            // scheduled before init returns true.
            loadResourcesAndNotify(server, (String)config.get("resourceURL"),(String)config.get("resourceFallbackURL"), this);
            return true;
        } catch (TelvoTiaModuleIntern$IOException e) {
            return false;
        }
    }

    /**
     * Runs the same load path again. Once a first load has cleared the static loading flag, a
     * restart skips loadImageModule and schedules a fresh GameWindow and ProtocolSender straight
     * away.
     */
    @Override
    public void restartLoading(String controlURI, int timeout) {
        try {
            loadResourcesAndNotify(server, null,null,this);
        } catch (TelvoTiaModuleIntern$IOException ignored) {
        }
    }

    /**
     * Static and volatile, so every instance and thread shares one value. It starts true and is
     * cleared by the first Runnable that runs from onResourceReceived. loadResourcesAndNotify
     * reads it to decide whether the image module must be loaded before notifying.
     */
    public static volatile boolean loading = true;
    @Override
    public void onResourceReceived(final String resourcesName, final byte[] data, final String resourceChecksum) {
        try {
            FontFactory.runLater(new Runnable() {
                public void run() {
                    // A null name, as passed by loadResourcesAndNotify, skips resource handling
                    // and goes directly to clearing the flag and building the window.
                    if (resourcesName!=null) {
                        // A named resource that arrives without bytes falls back to the bundled
                        // image module. Non-empty bytes are parsed from memory by
                        // GroupChat.loadResourceFromStream, and a parse IOException is printed
                        // while the window is still built.
                        if(data == null || data.length == 0) {
                            loadImageModule(server);
                        } else {
                            try {
                                GroupChat.loadResourceFromStream(new ByteArrayInputStream(data));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Cleared before the window is built, so any later loadResourcesAndNotify call
                    // goes straight to the callback.
                    loading = false;
                    // elapsed loading time, nanoseconds to milliseconds
                    long diff = FontFactory.nanoTime() - (Long) config.get("loadStartTime");
                    // loadStartTime must be stored as a Long in the same nanosecond units as
                    // FontFactory.nanoTime. A missing entry makes the unboxing throw
                    // NullPointerException.
                    diff /= 1000000;
                    // keep the loading phase at least two seconds long
                    if (diff < 2000L) {
                        try {
                            // Pads the phase to two seconds. For example, 500,000,000 ns elapsed
                            // gives diff 500, so the thread sleeps 1500 ms; at 2000 ms or more
                            // there is no sleep. An interrupt is printed and the window is then
                            // built early.
                            Thread.sleep(2000L-diff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The window is built after the wait, on whatever thread runs this Runnable,
                    // reusing the JFrame stored under reuseJFrame.
                    view = new GameWindow(server,channel,(JFrame)config.get("reuseJFrame"));
                    String host = server.getHost();
                    // Concatenating with an empty string accepts an Integer or a String entry. For
                    // example, Integer 4000 becomes "4000" and then 4000. A missing entry becomes
                    // "null", and parseInt throws NumberFormatException.
                    int port = Integer.parseInt(""+config.get("serverPort"));
                    loginSent = false;
                    // The single port is wrapped in a one-element array. TelvoTiaLoader.this names
                    // the loader, not the anonymous Runnable. The field is assigned before
                    // connect() so that onConnected, which sends through this field, finds it set.
                    client = new ProtocolSender(protocol, host, new int[] {port}, TelvoTiaLoader.this,true);
                    client.connect();
                    // The view gets the client and protocol only after connect() has been called,
                    // so anything the connection triggers before these two calls sees a view
                    // without them.
                    view.setClient(client);
                    view.setProtocol(protocol);
                }
            });
        } catch (TelvoTiaModuleIntern$IOException e) {
        }
    }
    /**
     * Both branches notify the listener with a null name, data and checksum, so onResourceReceived
     * skips its resource branch. While loading is true, the image module is loaded synchronously
     * first. Afterwards the listener is notified directly.
     */
    public static void loadResourcesAndNotify(Server server, String resourcesName, String resourceChecksum, ResourceLoadListener listener) {
        if(loading) {
            loadImageModule(server);
            listener.onResourceReceived(null, null, null);
        } else {
            listener.onResourceReceived(null, null, null);
        }
    }
    /**
     * Loads the image module class by name through reflection and hands it to
     * server.loadResources. Any Exception, including ClassNotFoundException, is logged under the
     * tag SMWImgs and does not reach the caller.
     */
    public static void loadImageModule(Server server) {
        try {
            server.loadResources(Class.forName("smileywarsimages.TelvoTiaImageModule"));
        } catch (Exception exc) {
            server.log("SMWImgs", exc, "");
        }
    }
    /**
     * Registers this class itself as the source for server.loadResources.
     */
    @Override
    public void loadOwnResources(Server server) {
        try {
            server.loadResources(this.getClass());
        } catch (TelvoTiaModuleIntern$IOException e) {
        }
    }

    /**
     * The lifecycle hooks prepare, cleanup and kill do nothing in this module.
     */
    @Override
    public void prepare() {}
    @Override
    public void cleanup() {}
    /**
     * Left empty; incoming messages are decoded in handleProtocol.
     */
    @Override
    public void treat(Protocol protocol) {}
    @Override
    public void kill() {}

    /**
     * Turns each TEAM_COLOR entry into a GridPosition of team number and color code, in message
     * order. The whole list goes to the view at once.
     */
    private final void handleTeamColors(Protocol msg) {
        try {
            List<GridPosition> styles = new ArrayList<GridPosition>();
            for(Protocol attrs: (Vector<Protocol>) msg.getArray("TEAM_COLOR")) {
                styles.add(new GridPosition(attrs.getByte("TEAM_NUMBER"),attrs.getByte("COLORCODE")));
            }
            view.setTeamColors(styles);
        } catch (TelvoTiaModuleIntern$IOException e) {
        }
    }
    /**
     * The array is sized from the REINFORCEMENT_UPDATE count and then filled in the same order by
     * a second getArray call. For example, three entries produce an array of length 3 filled at
     * indices 0, 1 and 2.
     */
    private final void handleReinforcementUpdates(Protocol msg) {
        try {
            ReinforcementUpdate[] updates
                    = new ReinforcementUpdate[msg.getArray("REINFORCEMENT_UPDATE").size()];
            int i = 0;
            for(Protocol attrs: (Vector<Protocol>) msg.getArray("REINFORCEMENT_UPDATE")) {
                ReinforcementUpdate update = new ReinforcementUpdate(attrs.getByte("UNIT_TYPE_ID"),attrs.getByte("SPAWN_COUNTER"));
                updates[i++] = update;
            }
            view.updateReinforcements(updates);
        } catch (TelvoTiaModuleIntern$IOException e) {
        }
    }
    /**
     * Decodes unit-type availability pairs. An empty AV_UPDATE array leaves the view untouched,
     * whereas most other handlers pass even an empty list.
     */
    private final void handleAvailabilityUpdates(Protocol msg) {
        List<AvailabilityUpdate> updates = new ArrayList<AvailabilityUpdate>();
        for(Protocol attrs : (Vector<Protocol>) msg.getArray("AV_UPDATE")) {
            updates.add(new AvailabilityUpdate(attrs.getByte("UNIT_TYPE_ID"),attrs.getByte("AVAILABILITY")));
        }
        if(updates.size()>0) {
            view.updateAvailability(updates);
        }
    }
    /**
     * Each CLASS_MATCH_INFO entry holds a single UNIT_CLASS byte. Its matching classes sit under a
     * nested MATCH_LIST, where UNIT_CLASS is an array, so the same field name appears once as a
     * scalar and once as an array.
     */
    private final void handleClassMatching(Protocol msg) {
        try {
            List<ClassMatch> matches = new ArrayList<ClassMatch>();
            for (Protocol attrs : (Vector<Protocol>) msg.getArray("CLASS_MATCH_INFO")) {
                byte unit_class = attrs.getByte("UNIT_CLASS");
                List<Byte> list = new ArrayList<Byte>();
                for (Byte unitClass : (Vector<Byte>) attrs.get("MATCH_LIST").getArray("UNIT_CLASS")) {
                    list.add(unitClass);
                }
                matches.add(new ClassMatch(unit_class, list));
            }
            view.setClassMatches(matches);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    /**
     * Unlike handleClassMatching, the UNIT_CLASS array sits directly on each TERRAIN_INFO entry
     * next to its TILE_ID, with no nested list. Each tile id is paired with its classes in a
     * ByteGroup.
     */
    private final void handleTerrainInformation(Protocol msg) {
        try {
            List<ByteGroup> infos = new ArrayList<ByteGroup>();
            for (Protocol attrs : (Vector<Protocol>) msg.getArray("TERRAIN_INFO")) {
                byte tile_id = attrs.getByte("TILE_ID");
                List<Byte> list = new ArrayList<Byte>();
                for (Byte unitClass : (Vector<Byte>) attrs.getArray("UNIT_CLASS")) {
                    list.add(unitClass);
                }
                infos.add(new ByteGroup(tile_id, list));
            }
            view.setTerrainInfo(infos);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    /**
     * Each zone's coordinates come from the nested HEX_POSITION, and PLAYER_ID becomes the zone's
     * controller.
     */
    private final void handleDominationZones(Protocol msg) {
        try {
            List<DominationUpdate> zones = new ArrayList<DominationUpdate>();
            for (Protocol attrs : (Vector<Protocol>) msg.getArray("DOMINATION_ZONE")) {
                Protocol hex_position = attrs.get("HEX_POSITION");
                int x_position = hex_position.getInt("X_POSITION");
                int y_position = hex_position.getInt("Y_POSITION");
                byte controller = attrs.getByte("PLAYER_ID");
                zones.add(new DominationUpdate(x_position, y_position, controller));
            }
            view.updateDomination(zones);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    /**
     * The position is nested two levels deep, CITY_POSITION then HEX_POSITION. The values go into
     * PlayerState through setters whose names differ from the fields: x into setWidth, y into
     * setHeight, SPAWN_COUNTER into setType, PLAYER_ID into setMode and CITY_TYPE into setState.
     */
    private final void handleCitySetup(Protocol msg) {
        try {
            List<PlayerState> setups = new ArrayList<PlayerState>();
            for (Protocol attrs : (Vector<Protocol>) msg.getArray("CITY_SETUP")) {
                Protocol pos = attrs.get("CITY_POSITION");
                pos = pos.get("HEX_POSITION");
                int x_position = pos.getInt("X_POSITION");
                int y_position = pos.getInt("Y_POSITION");
                PlayerState update = new PlayerState();
                update.setTitle(attrs.getString("CITY_NAME"));
                update.setWidth(x_position);
                update.setHeight(y_position);
                update.setType(attrs.getByte("SPAWN_COUNTER"));
                update.setMode(attrs.getByte("PLAYER_ID"));
                update.setState(attrs.getByte("CITY_TYPE"));
                setups.add(update);
            }
            view.setCities(setups);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    /**
     * An empty TILE_UPDATE array skips refreshTiles entirely. Otherwise each entry's nested
     * HEX_POSITION becomes a Point paired with its TILE_ID.
     */
    private final void handleTileUpdates(Protocol msg) {
        List<TileInfo> updates = new ArrayList<TileInfo>();
        Vector tileUpdates = msg.getArray("TILE_UPDATE");
        if(!tileUpdates.isEmpty()) {
            for(Protocol attrs : (Vector<Protocol>) tileUpdates) {
                Protocol hex_position = attrs.get("HEX_POSITION");
                Point location = new Point(hex_position.getInt("X_POSITION"), hex_position.getInt("Y_POSITION"));
                updates.add(new TileInfo(location, attrs.getByte("TILE_ID")));
            }
            view.refreshTiles(updates);
        }
    }
    /**
     * Each SPECIAL_INFO entry supplies all eight ActionDef arguments, including the owning UNIT_ID
     * and whether the special is ACTIVE. The list is passed even when empty.
     */
    private final void handleSpecials(Protocol msg) {
        List<ActionDef> infos = new ArrayList<ActionDef>();
        for(Protocol attrs : (Vector<Protocol>) msg.getArray("SPECIAL_INFO")) {
            infos.add(new ActionDef(attrs.getString("SPECIAL_NAME"),attrs.getString("SPECIAL_DESCRIPTION"),
                    attrs.getByte("SPECIAL_PARAMETER"),
                    attrs.getString("SPECIAL_IMAGE"),attrs.getString("SPECIAL_OVERLAY"),
                    attrs.getBoolean("OVERLAY_UNDER"),
                    attrs.getInt("UNIT_ID"),attrs.getBoolean("ACTIVE")));
        }
        view.updateSpecials(infos);
    }
    private final void handleGameObjectUpdates(Protocol msg) {
        try {
            List<GameObjectUpdate> updates = new ArrayList<GameObjectUpdate>();
            for (Protocol attr : (Vector<Protocol>) msg.getArray("GAME_OBJECT_UPDATE")) {
                // HEX_POSITION is looked up separately for x and y; both reads target the same
                // nested record.
                updates.add(new GameObjectUpdate(attr.getByte("OBJECT_ID"),
                        attr.getByte("OBJECT_TYPE_ID"),
                        attr.get("HEX_POSITION").getInt("X_POSITION"),
                        attr.get("HEX_POSITION").getInt("Y_POSITION")));
            }
            view.updateGameObjects(updates);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    /**
     * Definitions are keyed by each one's code field. Two entries with an equal code leave only
     * the later one in the map.
     */
    private final void handleGameObjectDefinitions(Protocol msg) {
        Map<Byte, GameObjectDefinition> defs = new HashMap<Byte, GameObjectDefinition>();
        for (Protocol attr : (Vector<Protocol>) msg.getArray("GAME_OBJECT_DEFINITION")) {
            GameObjectDefinition goDef = new GameObjectDefinition(attr.getByte("OBJECT_TYPE_ID"),attr.getString("GRAPHICS"));
            defs.put(goDef.code, goDef);
        }
        view.setGameObjectDefinitions(defs);

    }
    /**
     * Team colors are decoded the same way as in handleTeamColors. Each LOBBY_USER_INFO entry then
     * fills a UnitType2 field by field from its user name.
     */
    private final void handleLobbyInfo(Protocol msg) {
        List<UnitType2> users = new ArrayList<UnitType2>();
        List<GridPosition> teamCols = new ArrayList<GridPosition>();
        for(Protocol team_color : (Vector<Protocol>) msg.getArray("TEAM_COLOR")) {
            teamCols.add(new GridPosition(team_color.getByte("TEAM_NUMBER"),team_color.getByte("COLORCODE")));
        }
        for(Protocol attrs : (Vector<Protocol>) msg.getArray("LOBBY_USER_INFO")) {
            UnitType2 user = new UnitType2(attrs.getString("USER"));
            user.team = attrs.getByte("TEAM_NUMBER");
            user.points = attrs.getInt("POINTS");
            user.colorCode = attrs.getByte("COLORCODE");
            user.ready = attrs.getBoolean("READY");
            user.level = attrs.getByte("LEVEL");
            user.xp = attrs.getInt("XP");
            user.xpToGo = attrs.getInt("XP_TO_GO");
            // UNIT_TYPE_ID values read directly from the entry go to unitIds. The ones nested
            // under REINFORCEMENTS go to reinforcementIds.
            for(Byte cost : (Vector<Byte>) attrs.getArray("UNIT_TYPE_ID")) {
                user.unitIds.add(cost);
            }
            // REINFORCEMENTS must be present on every user entry; the get result is used without a
            // check.
            for(Byte cost : (Vector<Byte>) attrs.get("REINFORCEMENTS").getArray("UNIT_TYPE_ID")) {
                user.reinforcementIds.add(cost);
            }
            users.add(user);
        }
        view.updateLobby(users, teamCols);
    }
    private final void handleGameStatistics(Protocol msg) {
        try {
            // Every LEVEL_UP_REWARD element is cast to String, so a non-String element throws
            // ClassCastException, which handleProtocol logs.
            String[] levelUpRewards = new String[msg.getArray("LEVEL_UP_REWARD").size()];
            int i = 0;
            for (Object name : msg.getArray("LEVEL_UP_REWARD")) {
                levelUpRewards[i++] = (String) name;
            }

            List<PlayerLoadout> statistics = new ArrayList<PlayerLoadout>();
            for (Protocol attribs : (Vector<Protocol>) msg.getArray("PLAYER_STATISTIC")) {
                PlayerLoadout statistic = new PlayerLoadout(attribs.getByte("PLAYER_ID"));
                // Each player's nested STATISTIC entries are stored as name-to-value pairs in the
                // loadout's counts.
                for (Protocol attributes : (Vector<Protocol>) attribs.getArray("STATISTIC")) {
                    statistic.counts.put(attributes.getString("STAT_NAME"), attributes.getInt("STAT_VALUE"));
                }
                statistics.add(statistic);
            }
            boolean nextTutorial = msg.getBoolean("NEXT_TUTORIAL");
            // RETRY_TUTORIAL is read with a default of false and may be left out of the message;
            // NEXT_TUTORIAL has no default.
            boolean retry = msg.getBoolean("RETRY_TUTORIAL", false);
            long gameTime = msg.getLong("GAME_TIME");
            int goldGained = msg.getInt("GOLD_GAINED");
            List<LostUnit> lostUnits = new ArrayList<LostUnit>();
            for (Protocol attr : (Vector<Protocol>) msg.getArray("LOST_UNIT")) {
                lostUnits.add(new LostUnit(attr.getByte("UNIT_TYPE_ID"), attr.getByte("COUNT")));
            }
            // The collected results go to the view in one call, and the final argument is always
            // true.
            view.startGame(levelUpRewards, statistics, nextTutorial, retry, gameTime, goldGained, lostUnits, true);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    private final void handleUnitActions(Protocol msg) {
        try {
            List<FlaggedCount> actions = new ArrayList<FlaggedCount>();
            for (Protocol attr : (Vector<Protocol>) msg.getArray("UNIT_ACTION")) {
                // Pairs each unit id with whether an action is currently possible for it.
                actions.add(new FlaggedCount(attr.getInt("UNIT_ID"), attr.getBoolean("ACTION_POSSIBLE")));
            }
            view.updateUnitActions(actions);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    private final void handleDamageUpdates(Protocol msg) {
        try {
            List<DamageUpdate> updates = new ArrayList<DamageUpdate>();
            for (Protocol attr : (Vector<Protocol>) msg.getArray("DAMAGE_UPDATE")) {
                DamageUpdate update = new DamageUpdate(attr.getInt("UNIT_ID"), attr.getInt("DAMAGE"),
                        attr.getInt("ATTACKER"),
                        attr.get("HEX_POSITION").getInt("X_POSITION"),
                        attr.get("HEX_POSITION").getInt("Y_POSITION"));
                // DAMAGE_BONI is applied through a setter after construction, not through the
                // constructor.
                update.setDamageBonus(attr.getByte("DAMAGE_BONI"));
                updates.add(update);
            }
            view.updateDamage(updates);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    private final void handlePossibleAttacks(Protocol msg) {
        List<SizePair> updates = new ArrayList<SizePair>();
        for (Protocol attr : (Vector<Protocol>) msg.getArray("ATTACK_UPDATE")) {
            // Pairs each unit id with one enemy it may attack. A unit with several targets arrives
            // as several entries.
            updates.add(new SizePair(attr.getInt("UNIT_ID"),attr.getInt("ENEMY_ID")));
        }
        view.updatePossibleAttacks(updates);
    }
    private final void handlePossibleMoves(Protocol msg) {
        try {
            // A HashSet keeps neither the order in which PATH_UPDATE entries arrive nor entries
            // that UnitKey's equals treats as duplicates.
            Set<UnitKey> updates = new HashSet<UnitKey>();
            for (Protocol attr : (Vector<Protocol>) msg.getArray("PATH_UPDATE")) {
                Protocol hex_position = attr.get("HEX_POSITION");
                Point p = new Point(hex_position.getInt("X_POSITION"), hex_position.getInt("Y_POSITION"));
                // Each reachable position carries the PREDECESSOR byte read from its PATH_UPDATE
                // entry.
                updates.add(new UnitKey(attr.getInt("UNIT_ID"), p,
                        attr.getByte("PREDECESSOR")));
            }
            view.updatePossibleMoves(updates);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    private final void handleSightUpdates(Protocol msg) {
        try {
            // Points are built only to carry the coordinates; each CellKey stores x, y and whether
            // the cell was REMOVED from sight.
            Set<CellKey> updates = new HashSet<CellKey>();
            for (Protocol attr : (Vector<Protocol>) msg.getArray("SIGHT_UPDATE")) {
                Protocol hex_position = attr.get("HEX_POSITION");
                Point p = new Point(hex_position.getInt("X_POSITION"), hex_position.getInt("Y_POSITION"));
                updates.add(new CellKey(p.x, p.y, attr.getBoolean("REMOVED")));
            }
            view.updateSight(updates);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    private final void handleMoveUpdates(Protocol msg) {
        // A LinkedList keeps the MOVE_UPDATE entries in arrival order, unlike the sets in the
        // possible-move and sight handlers.
        List<MoveUpdate> updates = new LinkedList<MoveUpdate>();
        for (Protocol attr : (Vector<Protocol>) msg.getArray("MOVE_UPDATE")) {
            Protocol hex_position = attr.get("HEX_POSITION");
            Point p = new Point(hex_position.getInt("X_POSITION"), hex_position.getInt("Y_POSITION"));
            updates.add(new MoveUpdate(attr.getInt("UNIT_ID"), p.x, p.y, attr.getBoolean("VISIBILITY")));
        }
        view.updateMoves(updates);
    }
    private final void handleNewUnits(Protocol msg) {
        List<UnitUpdate> updates = new ArrayList<UnitUpdate>();
        for (Protocol attr : (Vector<Protocol>) msg.getArray("UNIT_UPDATE")) {
            updates.add(new UnitUpdate(attr.getInt("UNIT_ID"),attr.getByte("PLAYER_ID"),
                    attr.getByte("TEAM_NUMBER"),attr.getByte("UNIT_TYPE_ID"),
                    attr.getByte("COLORCODE")));
        }
        // The view is reset before the new units are added, even when the list is empty. Swapping
        // these two calls would clear the units just added.
        view.resetView();
        view.addUnits(updates);
    }
    private final void handleInitClient(Protocol msg) {
        try {
            // A TEAM_NUMBER of -1 signals that the game is full: only the status text changes, and
            // no tiles are read. Otherwise the view is reset, given the player and team ids, and
            // receives the full tile set through updateTiles, not the refreshTiles used for later
            // changes.
            if (msg.getByte("TEAM_NUMBER") != -1) {
                view.resetView();
                view.setPlayerId(msg.getByte("PLAYER_ID"));
                view.setTeam(msg.getByte("TEAM_NUMBER"));
                List<TileInfo> updates = new ArrayList<TileInfo>();
                for (Protocol attr : (Vector<Protocol>) msg.getArray("TILE_UPDATE")) {
                    Protocol hex_position = attr.get("HEX_POSITION");
                    Point p = new Point(hex_position.getInt("X_POSITION"), hex_position.getInt("Y_POSITION"));
                    updates.add(new TileInfo(p, attr.getByte("TILE_ID")));
                }
                view.updateTiles(updates);
            } else {
                view.setStatusText("Game Full!");
            }
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    private final void handleEnemyInfo(Protocol msg) {
        try {
            List<UnitType2> infos = new ArrayList<UnitType2>();
            for (Protocol attr : (Vector<Protocol>) msg.getArray("ENEMY_INFO")) {
                // Each enemy is decoded into UnitType2 through the full constructor rather than
                // the field-by-field style of handleLobbyInfo.
                infos.add(new UnitType2(attr.getString("USER"), attr.getByte("COLORCODE"),
                        attr.getByte("PLAYER_ID"), attr.getByte("TEAM_NUMBER"),
                        attr.getByte("LEVEL"),
                        attr.getInt("XP"), attr.getInt("XP_TO_GO")));
            }
            view.setEnemies(infos);
        } catch(TelvoTiaModuleIntern$IOException e) {

        }
    }
    private final void handleMapHeader(Protocol msg) {
        MapHeader header = new MapHeader();
        header.mapName = msg.getString("MAP_NAME");
        header.numPlayers = msg.getByte("PLAYER_NUMBER");
        header.numTeams = msg.getByte("TEAM_NUMBER");
        // The map size arrives as bytes, so each side is stored from a signed byte value.
        header.xSize = msg.getByte("MAPSIZE_X");
        header.ySize = msg.getByte("MAPSIZE_Y");
        header.gameMode = msg.getByte("GAME_MODE");
        int points = msg.getInt("AVAILABLE_POINTS");
        byte maxUnits = msg.getByte("MAX_UNITS");
        header.maxUnits = maxUnits;
        header.hasReinforcement = msg.getBoolean("HASREINFORCEMENT");
        view.setMapHeader(header);
        // The lobby starts only when points are positive. The same TEAM_NUMBER byte stored as
        // numTeams is also passed as the last startLobby argument.
        if(points>0) {
            // If the nick is null, startLobby receives null.
            view.startLobby(server.getNick(), points, maxUnits,
                    msg.getByte("TEAM_NUMBER"));
        }
    }
    private final void handleUnitInformation(Protocol msg) {
        List<UnitDefinition> updates = new ArrayList<UnitDefinition>();
        for (Protocol attr : (Vector<Protocol>) msg.getArray("UNIT_INFO")) {
            UnitDefinition update = new UnitDefinition();
            // The byte id is widened to int with its sign kept, so a negative byte stays negative.
            update.setId((int) attr.getByte("UNIT_TYPE_ID"));
            update.setName(attr.getString("UNIT_NAME"));
            update.setGraphics(attr.getString("GRAPHICS"));
            int[] loc1 = new int[2];
            loc1[0] = attr.get("OFFSET").getInt("XOFF");
            loc1[1] = attr.get("OFFSET").getInt("YOFF");
            update.setOffset(loc1);
            update.setSound(attr.getString("SOUND"));
            update.setDescription(attr.getString("DESCRIPTION"));
            update.setWorld(attr.getString("WORLD"));
            // SMILEYS arrives as a single string and is wrapped in a one-element array.
            update.setSmileys(new String[]{attr.getString("SMILEYS")});
            update.setLevel(attr.getByte("LEVEL"));
            update.setCost(attr.getInt("COSTS"));
            update.setParts(attr.getByte("PARTS"));
            update.setDamage(attr.getInt("DAMAGE"));
            update.setDamageType(attr.getByte("DAMAGE_TYPE"));
            // Range
            boolean hasOverMax = attr.get("RANGE").contains("OVER_MAX_RANGE");
            // The third slot falls back to MAX_RANGE when OVER_MAX_RANGE is absent. For example,
            // MIN 1, MAX 3 and no over-range give {1, 3, 3}; with OVER_MAX_RANGE 5 they give {1,
            // 3, 5}.
            update.setRange(new int[]{
                    attr.get("RANGE").getByte("MIN_RANGE"),
                    attr.get("RANGE").getByte("MAX_RANGE"),
                    hasOverMax?attr.get("RANGE").getByte("OVER_MAX_RANGE")
                                :attr.get("RANGE").getByte("MAX_RANGE")
            });
            update.setAttackCount(attr.getFloat("ATTACKCOUNT"));
            update.setArmor(attr.getInt("ARMOR"));
            update.setArmorType(attr.getByte("ARMORTYPE"));
            update.setHitpoints(attr.getInt("HITPOINTS"));
            update.setRegeneration(attr.getInt("REGENERATION"));
            update.setMovementPoints(attr.getFloat("MOVEMENTPOINTS"));
            update.setMovementCount(attr.getFloat("MOVEMENTCOUNT"));
            update.setHitAndRun(attr.getBoolean("HITANDRUN"));
            update.setSightPoints(attr.getFloat("SIGHTPOINTS"));
            // Bonuses
            int[] bonuses = new int[3];
            // Reads exactly three BONUS bytes. A shorter array makes Vector.get throw
            // ArrayIndexOutOfBoundsException, which handleProtocol logs, so no unit of this
            // message reaches the view.
            for (int i = 0; i < 3; i++) {
                bonuses[i] = (Byte) attr.get("ATTACKBONUS").getArray("BONUS").get(i);
            }
            update.setAttackBonus(bonuses);
            bonuses = new int[3];
            for (int i = 0; i < 3; i++) {
                bonuses[i] = (Byte) attr.get("ARMORBONUS").getArray("BONUS").get(i);
            }
            update.setArmorBonus(bonuses);
            List<String> specials = new ArrayList<String>();
            for (Protocol bonus : (Vector<Protocol>) attr.get("SPECIALS").getArray("SPECIAL")) {
                String name = bonus.getString("SPECIAL_NAME");
                String params = bonus.getString("PARAMETERS");
                // Each special is flattened to name, colon, parameters. For example, SPECIAL_NAME
                // heal with PARAMETERS 2 becomes "heal:2".
                specials.add(name + ':' + params);
            }
            update.setSpecials(specials.toArray(new String[0]));
            update.setProjectile(attr.getString("PROJECTILE"));
            // Builds one {XOFF, YOFF} row per PROJECTILEOFFSET entry from its nested OFFSET. No
            // entries give an empty outer array. The idle, move and attack offset blocks below
            // follow the same pattern.
            int[][] offsets = new int[attr.getArray("PROJECTILEOFFSET").size()][];
            for (int i = 0; i < attr.getArray("PROJECTILEOFFSET").size(); i++) {
                offsets[i] = new int[2];
                offsets[i][0] = ((Protocol) attr.getArray("PROJECTILEOFFSET").get(i)).get("OFFSET").getInt("XOFF");
                offsets[i][1] = ((Protocol) attr.getArray("PROJECTILEOFFSET").get(i)).get("OFFSET").getInt("YOFF");
            }
            update.setProjectileOffset(offsets);
            update.setIdleFile(((Vector<String>) attr.getArray("IDLEFILE")).toArray(new String[0]));
            int[][] loc2 = new int[attr.getArray("IDLEOFFSET").size()][];
            for (int i = 0; i < attr.getArray("IDLEOFFSET").size(); i++) {
                loc2[i] = new int[2];
                loc2[i][0] = ((Protocol) attr.getArray("IDLEOFFSET").get(i)).get("OFFSET").getInt("XOFF");
                loc2[i][1] = ((Protocol) attr.getArray("IDLEOFFSET").get(i)).get("OFFSET").getInt("YOFF");
            }
            update.setIdleOffset(loc2);
            update.setMoveFile(((Vector<String>) attr.getArray("MOVEFILE")).toArray(new String[0]));
            int[][] loc3 = new int[attr.getArray("MOVEOFFSET").size()][];
            for (int i = 0; i < attr.getArray("MOVEOFFSET").size(); i++) {
                loc3[i] = new int[2];
                loc3[i][0] = ((Protocol) attr.getArray("MOVEOFFSET").get(i)).get("OFFSET").getInt("XOFF");
                loc3[i][1] = ((Protocol) attr.getArray("MOVEOFFSET").get(i)).get("OFFSET").getInt("YOFF");
            }
            update.setMoveOffset(loc3);
            update.setAttackFile(((Vector<String>) attr.getArray("ATTACKFILE")).toArray(new String[0]));
            int[][] loc4 = new int[attr.getArray("ATTACKOFFSET").size()][];
            for (int i = 0; i < attr.getArray("ATTACKOFFSET").size(); i++) {
                loc4[i] = new int[2];
                loc4[i][0] = ((Protocol) attr.getArray("ATTACKOFFSET").get(i)).get("OFFSET").getInt("XOFF");
                loc4[i][1] = ((Protocol) attr.getArray("ATTACKOFFSET").get(i)).get("OFFSET").getInt("YOFF");
            }
            update.setAttackOffset(loc4);
            update.setBounceAltitude(attr.getInt("BOUNCE_ALTITUDE"));
            update.setExplosionFile(attr.getString("EXPLOSIONFILE"));
            update.setDyingFile(attr.getString("DYINGFILE"));
            // Single offsets such as DYINGOFFSET wrap the record once more, so x and y are read
            // through DYINGOFFSET then OFFSET.
            update.setDyingOffset(new int[]{attr.get("DYINGOFFSET").get("OFFSET").getInt("XOFF"),
            attr.get("DYINGOFFSET").get("OFFSET").getInt("YOFF")});
            update.setForestOverlay(attr.getString("FOREST_OVERLAY"));
            update.setForestOverlayOffset(new int[]{attr.get("FOREST_OVERLAY_OFFSET").get("OFFSET").getInt("XOFF"),
            attr.get("FOREST_OVERLAY_OFFSET").get("OFFSET").getInt("YOFF")});
            update.setWaterOverlay(attr.getString("WATER_OVERLAY"));
            update.setWaterOverlayOffset(new int[]{attr.get("WATER_OVERLAY_OFFSET").get("OFFSET").getInt("XOFF"),
                    attr.get("WATER_OVERLAY_OFFSET").get("OFFSET").getInt("YOFF")});
            update.setGrassShadow(attr.getString("GRASS_SHADOW"));
            update.setWaterShadow(attr.getString("WATER_SHADOW"));
            update.setForestShadow(attr.getString("FOREST_SHADOW"));
            update.setShadow(attr.getString("SHADOW"));
            update.setSelectMoveSound(((Vector<String>) attr.getArray("SELECT_MOVE_SOUND")).toArray(new String[0]));
            update.setMoveStartSound(((Vector<String>) attr.getArray("MOVE_START_SOUND")).toArray(new String[0]));
            update.setMoveSound(attr.getString("MOVE_SOUND"));
            update.setMoveSoundLoop(attr.getInt("MOVE_SOUND_LOOP"));
            update.setSelectAttackSound(((Vector<String>) attr.getArray("SELECT_ATTACK_SOUND")).toArray(new String[0]));
            update.setAttackStartSound(((Vector<String>) attr.getArray("ATTACK_START_SOUND")).toArray(new String[0]));
            update.setAttackHitSound(((Vector<String>) attr.getArray("ATTACK_HIT_SOUND")).toArray(new String[0]));
            update.setGetsHitSound(((Vector<String>) attr.getArray("GETS_HIT_SOUND")).toArray(new String[0]));
            update.setDyingSound(((Vector<String>) attr.getArray("DYING_SOUND")).toArray(new String[0]));
            update.setProjectileRotationAdaption(attr.getBoolean("PROJECTILE_ROTATION_ADAPTION"));
            update.setProjectileDelay(attr.getInt("PROJECTILE_DELAY"));
            update.setAttackIdleReset(attr.getInt("ATTACK_IDLE_RESET"));
            update.setFormationType(attr.getByte("FORMATION_TYPE"));
            int[] loc5 = new int[2];
            loc5[0] = attr.get("FORMATION_SPACING").get("OFFSET").getInt("XOFF");
            loc5[1] = attr.get("FORMATION_SPACING").get("OFFSET").getInt("YOFF");
            update.setFormationSpacing(loc5);
            update.setProjectileVanishDelay(attr.getInt("PROJECTILE_VANISH_DELAY"));
            update.setOverallOffset(new int[]{attr.get("OVERALL_OFFSET").get("OFFSET").getInt("XOFF"),
                    attr.get("OVERALL_OFFSET").get("OFFSET").getInt("YOFF")});
            update.setDefaultOffset(new int[]{attr.get("DEFAULT_OFFSET").get("OFFSET").getInt("XOFF"),
                    attr.get("DEFAULT_OFFSET").get("OFFSET").getInt("YOFF")});
            update.setAttackFile2(((Vector<String>) attr.getArray("ATTACKFILE2")).toArray(new String[0]));
            // The secondary attack and idle offsets are built row by row, exactly like the primary
            // ones above.
            int[][] loc6 = new int[attr.getArray("ATTACKOFFSET2").size()][];
            for (int i = 0; i < attr.getArray("ATTACKOFFSET2").size(); i++) {
                loc6[i] = new int[2];
                loc6[i][0] = ((Protocol) attr.getArray("ATTACKOFFSET2").get(i)).get("OFFSET").getInt("XOFF");
                loc6[i][1] = ((Protocol) attr.getArray("ATTACKOFFSET2").get(i)).get("OFFSET").getInt("YOFF");
            }
            update.setAttackOffset2(loc6);
            update.setAttackHitSound2(((Vector<String>) attr.getArray("ATTACK_HIT_SOUND2")).toArray(new String[0]));
            update.setIdleFile2(((Vector<String>) attr.getArray("IDLEFILE2")).toArray(new String[0]));
            int[][] loc7 = new int[attr.getArray("IDLEOFFSET2").size()][];
            for (int i = 0; i < attr.getArray("IDLEOFFSET2").size(); i++) {
                loc7[i] = new int[2];
                loc7[i][0] = ((Protocol) attr.getArray("IDLEOFFSET2").get(i)).get("OFFSET").getInt("XOFF");
                loc7[i][1] = ((Protocol) attr.getArray("IDLEOFFSET2").get(i)).get("OFFSET").getInt("YOFF");
            }
            update.setIdleOffset2(loc7);
            update.setExplosionFileZ(attr.getBoolean("EXPLOSIONFILE_Z"));
            update.setExplosionFile2(attr.getString("EXPLOSIONFILE2"));
            update.setExplosionFile2Z(attr.getBoolean("EXPLOSIONFILE2_Z"));

            update.setAvailability(attr.getByte("AVAILABILITY"));
            update.setPro(((Vector<String>) attr.getArray("PRO")).toArray(new String[0]));
            update.setCon(((Vector<String>) attr.getArray("CON")).toArray(new String[0]));
            // ISFLYING and UNIT_CLASS are optional. When they are absent, the setter is not called
            // and the UnitDefinition keeps its own default.
            if (attr.contains("ISFLYING")) {
                update.setFlying(attr.getBoolean("ISFLYING"));
            }
            if (attr.contains("UNIT_CLASS")) {
                update.setUnitClass(attr.getByte("UNIT_CLASS"));
            }
            update.setUseNewFilesystem(attr.getBoolean("USE_NEW_FILESYSTEM"));
            updates.add(update);
        }
        // Unit types reach the view before the special descriptions decoded from the same message.
        view.setUnitTypes(updates);
        List<ActionDef> infos = new ArrayList<ActionDef>();
        for (Protocol attr : (Vector<Protocol>) msg.getArray("SPECIAL_INFORMATION")) {
            String title = attr.getString("SPECIAL_NAME");
            String image = attr.getString("SPECIAL_IMAGE");
            String desc = attr.getString("SPECIAL_DESCRIPTION");
            // This message carries only name, image and description for each special, so the other
            // ActionDef arguments get fixed values: parameter 0, no overlay, not under, unit 0 and
            // inactive.
            infos.add(new ActionDef(title, desc,(byte)0,image,null,false,0,false));
        }
        view.setSpecialInfos(infos);
    }

    @Override
    public String getModuleID() {
        // Null until init has run.
        return moduleID;
    }

    @Override
    public boolean ignoreForReuseWindowCount() {
        return false;
    }

    @Override
    public boolean makesLayoutChanges() {
        return true;
    }

    @Override
    public void setConnected(boolean connected) {}

    /**
     * Called once the connection is up. It sends a single KNOCK_ON_SERVER per sender. The user
     * name is the server nick, or the configured PlayerName when the nick is null, and the
     * password is the OTP entry. The client state is set to 1 after sending, and the flag blocks
     * further logins until a new sender is built.
     */
    public void onConnected() {
        if (!loginSent) {
            String otp = (String) config.get("OTP");
            Protocol p = protocol.newProtocol("KNOCK_ON_SERVER");
            p.setString("USER", server.getNick() != null ? server.getNick()
                    : (String) config.get("PlayerName"));
            p.setString("PASSWORD", otp);
            client.send(p);
            client.setState(1L);
            loginSent = true;
        }
    }

    /**
     * Painting on the view's Stage is paused (argument 100) while a message is decoded. The
     * finally block resumes the same Stage even when a handler throws. Type names are compared one
     * by one and the first match runs.
     */
    public void handleProtocol(Protocol p) {
        Stage stage = null;
        if (view != null) {
            stage = view.getStage();
            if (stage != null) {
                stage.pausePainting(100);
            }
        }
        try {
            if (p.getTypeName().equals("TEAM_COLORS")) {
                handleTeamColors(p);
            } else if (p.getTypeName().equals("REINFORCEMENT_UPDATES")) {
                handleReinforcementUpdates(p);
            } else if (p.getTypeName().equals("AVAILABILITY_UPDATES")) {
                handleAvailabilityUpdates(p);
            } else if (p.getTypeName().equals("UPDATE_DOMINATION")) {
                handleDominationZones(p);
            } else if (p.getTypeName().equals("CLASS_MATCHING")) {
                handleClassMatching(p);
            } else if (p.getTypeName().equals("TERRAIN_INFORMATION")) {
                handleTerrainInformation(p);
            } else if (p.getTypeName().equals("UPDATE_SPECIALS")) {
                handleSpecials(p);
            } else if (p.getTypeName().equals("UNIT_INFORMATION")) {
                handleUnitInformation(p);
            } else if (p.getTypeName().equals("MAP_HEADER")) {
                handleMapHeader(p);
            } else if (p.getTypeName().equals("INIT_CLIENT")) {
                handleInitClient(p);
            } else if (p.getTypeName().equals("NEW_UNITS")) {
                handleNewUnits(p);
            } else if (p.getTypeName().equals("UPDATE_MOVES")) {
                handleMoveUpdates(p);
            } else if (p.getTypeName().equals("UPDATE_SIGHT")) {
                handleSightUpdates(p);
            } else if (p.getTypeName().equals("UPDATE_POSSIBLE_MOVES")) {
                handlePossibleMoves(p);
            } else if (p.getTypeName().equals("UPDATE_POSSIBLE_ATTACKS")) {
                handlePossibleAttacks(p);
            } else if (p.getTypeName().equals("UPDATE_DAMAGE")) {
                handleDamageUpdates(p);
            } else if (p.getTypeName().equals("UPDATE_UNIT_ACTION")) {
                handleUnitActions(p);
            } else if (p.getTypeName().equals("GAME_STATISTIC")) {
                handleGameStatistics(p);
            } else if (p.getTypeName().equals("LOBBY_INFO")) {
                handleLobbyInfo(p);
            } else if (p.getTypeName().equals("INIT_GAME_OBJECTS")) {
                handleGameObjectDefinitions(p);
            } else if (p.getTypeName().equals("UPDATE_GAME_OBJECT")) {
                handleGameObjectUpdates(p);
            } else if (p.getTypeName().equals("META_INFO")) {
                // META_INFO is handled inline: the META_INFORMATION byte and the TEXT string go
                // straight to receiveMetaInfo.
                view.receiveMetaInfo(p.getByte("META_INFORMATION"), p.getString("TEXT"));
            } else if (p.getTypeName().equals("INIT_ENEMYS")) {
                handleEnemyInfo(p);
            } else if (p.getTypeName().equals("UPDATE_TILES")) {
                handleTileUpdates(p);
            } else if (p.getTypeName().equals("INIT_CITIES")) {
                handleCitySetup(p);
            } else {
                // Unmatched type names are printed to standard output and not forwarded to the
                // view.
                System.out.println(p.getTypeName());
            }
        } catch (Exception e) {
            // Any exception from a handler, such as a missing field or a failed cast, is logged
            // under the tag SMW with the nick and the message type. The rest of that message is
            // not applied, and later messages are handled normally.
            server.log("SMW",e,server.getNick()+" error in MessageType "+p.getTypeName());
        } finally {
            if (stage!=null) {
                stage.resumePainting();
            }
        }
    }
}
