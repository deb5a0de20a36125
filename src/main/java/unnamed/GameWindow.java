/*
 * Drives one game client window: it owns the frame and a fixed-size sprite stage, takes game-state
 * callbacks and server messages, and either passes them to the lobby/selection screen in
 * currentPhase or the battle view in gameView, or draws the end-of-game statistics itself. Many
 * callbacks rely on earlier ones: startLobby reads the map header from setMapHeader, the board
 * updates need the gameView that resetView creates, and startGame needs teamColors, the player
 * list and localPlayer. The players list, localPlayer and teamColors are shared by the lobby,
 * battle and statistics code, and chat input text is carried across screen switches through
 * chatText. Clicks on stage sprites arrive in actionPerformed, while closing the frame runs
 * windowClosed, which releases the connection, channel, sounds, caches and command observers.
 */
package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.AppletCommandObserver;
import base.CommonTextField;
import base.GroupChat;
import base.ImageBox;
import base.KImage;
import base.MessageListener;
import base.PrivateFrameParent;
import base.TextPanel;
import base.module.Channel;
import base.module.Protocol;
import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import telvotia.datastructures.MapHeader;

/**
 * Window for one game. startLobby opens the lobby, timer -2 switches to unit selection, resetView
 * starts the board view, and startGame shows the statistics. Server messages go to whichever of
 * these is active.
 */
public class GameWindow implements UpdateListener, WindowListener, MessageListener, ActionListener, AppletCommandObserver, ImageLoader
{
    private static final String statisticBackTag = "StatisticBack";
    public static final String clickTag = "Click";
    public static final long serialVersionUID = 1L;
    /**
     * Stage width in pixels; half of it, 504, is the x centre used by many absolute placements
     * below, such as the statistic backdrop, the team list and the XP bar drawn by refreshXpBar.
     */
    public static final int screenWidth = 1008;
    /**
     * Stage height in pixels; the statistic backdrop is centred at y 345, half of 691 rounded
     * down.
     */
    public static final int screenHeight = 691;
    public static final int tileSizeA = 75;
    public static final int tileSizeB = 65;
    public static final int MAX_WAIT_MS = 20000;
    /**
     * Several layers below equal these constants but are written as literals, for example 1500004
     * (MARKER_ID_D) for game-object sprites and 3000000 (ROOT_ID) for much of the statistic
     * screen, so changing a constant here does not move those sprites.
     */
    public static final int PANEL_ID = 2000001;
    public static final int HEADER_ID = 1999995;
    public static final int NAME_ID = 2000002;
    public static final int SHADOW_ID = 2000003;
    public static final int SHADE_ID = 2000004;
    public static final int MARKER_ID = 1500000;
    public static final int MARKER_ID_B = 1500001;
    public static final int MARKER_ID_C = 1500002;
    public static final int ALERT_ID = 1999999;
    public static final int DARK_ID = 2000000;
    public static final int MARKER_ID_D = 1500004;
    public static final int ROOT_ID = 3000000;
    public static final int FALLBACK_WIDTH = 550;
    private ProtocolSender gameClient;
    private Protocol protocol;
    private Stage stage;
    public static final String ALL_TILES = "ALL_TILES";
    public static final String ALL_DARK_TILES = "ALL_DARK_TILES";
    public static final String ALL_ATTACK_TILES = "ALL_ATTACK_TILES";
    public static final String SIGHT_TILES = "SIGHT_TILES";
    public static final String ALL_UI_TILES = "ALL_UI_TILES";
    public static final String ALL_LOBBY_TILES = "ALL_LOBBY_TILES";
    public static final String LOBBY_UNIT_STRIP = "LOBBY_UNIT_STRIP";
    public static final String LOBBY_PLAYER_JOIN = "LOBBY_PLAYER_JOIN";
    public static final String APPROVE = "APPROVE";
    public static final String DECLINE = "DECLINE";
    public static final String REMOVE = "REMOVE";
    public static final String READY_BUTTON_NAME = "READYBUTTON";
    public static final String TOGGLE_CHAT_STAY_VISIBLE = "TOGGLE_CHAT_STAY_VISIBLE";
    public static final String TOGGLE_TEAM_CHAT = "TOGGLE_TEAM_CHAT";
    public static final String OPEN_SBOX = "OPEN_SBOX";
    public static final String LOBBY_UNIT_INFO = "LOBBY_UNIT_INFO";
    public static final String ACTIVE_UNIT_INFO_NAME = "Active Unit Info";
    public static final String HOVER_UNIT_INFO_NAME = "Hover Unit Info";
    public static final String LEFT_NEXT_UNIT_BUTTON = "LEFTNEXTUNITBUTTON";
    public static final String RIGHT_NEXT_UNIT_BUTTON = "RIGHTNEXTUNITBUTTON";
    private static final String SWITCH_STATISTIC = "Switch Statistic";
    /**
     * Icons for "f:n" rewards in showLevelUpOverlay, picked at index n - 1, so n must be 1 to 5.
     */
    private static final String[] REWARD_ICON_NAMES = new String[] {"rewardicon_supplymax-400.png", "rewardicon_supplymax-700.png", "rewardicon_supplymax-1100.png", "rewardicon_supplymax-1800.png", "rewardicon_supplymax-3000.png"};
    private MapHeader mapHeader;
    /**
     * Hex step sizes in pixels, set to 36 and 25 in the constructor and read by hexToPixel.
     */
    private int hexWidth;
    private int hexHeight;
    /**
     * Which statistic page is showing: false while the StatisticBack group sits at x = stage width
     * (first page), true after Switch Statistic has moved it to x 0.
     */
    private boolean statisticCollapsed = false;
    private Map<String, KImage> imageCache;
    /**
     * Unit definitions keyed by their id narrowed to a byte; filled by setUnitTypes and read by
     * getUnitDefinition, the lost-unit and reward drawing, and updateAvailability.
     */
    private Map<Byte, UnitDefinition> unitsById;
    private Server server;
    /**
     * Static, so once startLobby sets it for the test nick it stays true for every later window in
     * the same JVM; nothing in this class resets it.
     */
    public static boolean privilegedUser = false;
    private String localNick;
    /**
     * Cached by getOrCreateLocalPlayer; the XP bar, the level-up overlay and the team-coloured
     * backgrounds read it directly, so it must be set before startGame runs.
     */
    private UnitType2 localPlayer;
    /**
     * Every known player, merged by key in setEnemies; lookups by nick or by playerId return the
     * first match.
     */
    private List<UnitType2> players;
    private byte numTeams;
    private int availablePoints;
    private byte maxUnits;
    private Map<Byte, GameObjectDefinition> gameObjects;
    private Channel channel;
    /**
     * The lobby or unit-selection screen; resetView sets it to null, after which updateLobby only
     * stores colours and receiveMessage takes the battle path.
     */
    private LobbyState currentPhase;
    /**
     * The battle view, null until resetView; the forwarding methods that do not check for null
     * must not run before that.
     */
    private EditorView gameView;
    /**
     * Last text of a type 13 message; isLocalTurn compares it with the local nick.
     */
    private String pendingMessage = null;
    /**
     * Cleared in windowClosed and reported by isRunning.
     */
    private boolean running = true;
    private SoundEffectCache soundPlayer;
    /**
     * Seat number from setPlayerId; setEnemies compares each new player's playerId with it to
     * recognise the local player, so it should arrive first, since the default is 0.
     */
    private byte localSeat;
    public static final int SLOT_COUNT = 10;
    public static final String SOUND_PATH = "pics/telvotia/sounds/";
    public static final int DETAIL_WIDTH = 212;
    private static final String SORT_LEVEL = "SortLevel";
    private static final String SORT_NAME = "SortName";
    private static final String SORT_POINTS = "SortPoints";
    private static final String SORT_TEAM = "SortTeam";
    private static final String SORT_XP = "SortXP";
    private static final String SORT_KILLS = "SortKills";
    private static final String SORT_DAMAGE = "SortDamage";
    private static final String SORT_HEALED = "SortHealed";
    private static final String SORT_DEATHS = "SortDeaths";
    public static final String CLOSE_OVERLAY = "Close Overlay";
    /**
     * Rows of the statistic table in display order, reordered in place by sortStatistics; rowsTop
     * is the header's y, and the rows are laid out from 36 px below it.
     */
    private List<StatisticRowSprite> statisticRows;
    private int rowsTop;
    /**
     * Chat input text saved whenever the screen changes and put back by buildChat, so a half-typed
     * line survives the switch.
     */
    private String chatText;
    /**
     * Set by a type 10 message whose text is "dontleave"; windowClosed then keeps the channel
     * instead of disposing it.
     */
    private boolean dontLeave = false;
    private JFrame frame;
    private CommonTextField chatField;
    /**
     * Column most recently sorted, or -1 after a reversal, so a third click on the same header
     * sorts in the comparator's own direction again.
     */
    private int sortColumn = -1;
    /**
     * Butler chat lines counted during battle by filterMessage; decrementUnreadButler lowers it
     * but never below 0.
     */
    private int unreadButlerMessages = 0;
    private Map<String, ActionDef> nicknameMap;
    private boolean built = false;
    /**
     * True when the first stat carries a Points value other than -1; it inserts a Points column at
     * index 3 and moves XP, Kills, Damage, Healed and Deaths one to the right.
     */
    private boolean hasPoints;
    private Map<Byte, ByteGroup> terrainInfos;
    private Map<Byte, ClassMatch> unitTraits;
    private SpriteFactory spriteBuilder;
    public static int staticCounter = 0;
    /**
     * Set from type 2 messages during battle; chooses the win or the loss intertitle on the
     * statistic screen.
     */
    private boolean playerWon = false;
    private List<PlayerLoadout> playerStats;
    /**
     * True while the level-up overlay is open; actionPerformed stops after its Close Overlay check
     * while it is set.
     */
    private boolean levelUpShown = false;
    private List<LostUnit> lostUnits;
    private long gameDurationMs;
    private int goldAmount;
    private String tutorialName;
    private TutorialThread tutorialThread;
    /**
     * XP gain shown on the statistic screen, fixed at the first build; after Close Overlay the
     * stats are rebuilt with a reduced XPGained, yet the gain text and the local row keep the
     * original gain.
     */
    private int xpGainShown = -1;
    /**
     * Level reward strings from startGame, read at index level + 1 by showLevelUpOverlay.
     */
    private String[] statisticArgs;
    private List<GridPosition> teamColors;
    /**
     * Byte from the last type 30 message, returned by getLocalPlayerId; -1 before one arrives.
     */
    private byte turnOwner = -1;
    private boolean specialStart = false;
    public static boolean soundEnabled = true;
    /**
     * Ten colours, matching SLOT_COUNT, indexed by a team's colour (GridPosition.colorCode).
     */
    public static final Color[] TEAM_COLOR_PALETTE = new Color[] {new Color(168, 160, 40), new Color(36, 163, 109), new Color(66, 69, 191), new Color(151, 48, 116), new Color(173, 19, 19), new Color(220, 85, 85), new Color(178, 135, 31), new Color(116, 149, 28), new Color(31, 139, 163), new Color(118, 28, 202)};

    /**
     * A null frame gets a new GameFrame; a reused frame loses its first content component, so it
     * must have one, or Container.remove throws. The four applet commands registered here are the
     * same four windowClosed removes, and from now on the channel hands its messages to
     * receiveMessage. hexWidth and hexHeight are the only inputs hexToPixel uses besides its
     * arguments.
     */
    public GameWindow(Server server, Channel channel, JFrame frame)
    {
        if (frame == null)
        {
            this.frame = new GameFrame();
        }
        else
        {
            frame.getContentPane().remove(0);
            this.frame = frame;
        }

        String title = "TelvoTia " + server.getNick();
        this.frame.setTitle(title);
        this.server = server;
        server.addAppletCommandObserver("forfeit", this);
        server.addAppletCommandObserver("smw2", this);
        server.addAppletCommandObserver("exit", this);
        server.addAppletCommandObserver("close", this);
        this.channel = channel;
        this.hexWidth = 36;
        this.hexHeight = 25;
        channel.setMessageListener(this);
        this.imageCache = new HashMap<>();
        this.players = new ArrayList<>();
        this.soundPlayer = new SoundEffectCache(server, 3);
    }

    /**
     * Replaces the whole map on each call. Ids are narrowed to a byte, so an id of 200 would be
     * stored under -56, and a later type with the same id replaces an earlier one. Each type's
     * sound files are requested from the sound cache as it is stored.
     */
    @Override
    public void setUnitTypes(List<UnitDefinition> unitTypes)
    {
        this.unitsById = new HashMap<>();

        for (UnitDefinition unitType : unitTypes)
        {
            this.unitsById.put((byte)unitType.getId(), unitType);
            this.playUnitSounds(unitType);
        }
    }

    /**
     * Empty sound names are skipped; the rest get the SOUND_PATH prefix, and the clip returned by
     * the cache is not kept here.
     */
    private final void playUnitSounds(UnitDefinition unitType)
    {
        for (String sound : unitType.getAllSounds())
        {
            if (sound.length() > 0)
            {
                this.soundPlayer.getClip("pics/telvotia/sounds/" + sound);
            }
        }
    }

    @Override
    public void setClient(ProtocolSender gameClient)
    {
        this.gameClient = gameClient;
    }

    @Override
    public void setProtocol(Protocol protocol)
    {
        this.protocol = protocol;
    }

    @Override
    public void startLobby(String nick, int availablePoints, byte maxUnits, byte numTeams)
    {
        // The test launcher's clients have no nick (no chat server answers their login).
        if ("testnick".equalsIgnoreCase(nick))
        {
            privilegedUser = true;
        }

        // These values back getAvailablePoints, getMaxUnits and getNumTeams, which are available
        // to the lobby screen once setContext attaches it below.
        this.localNick = nick;
        this.availablePoints = availablePoints;
        this.maxUnits = maxUnits;
        this.numTeams = numTeams;

        // Requires setMapHeader first. specialStart is set when each player of a map not made for
        // 2 players is a team of its own, or when there is a single team. So 4 teams of 4 players
        // set it, 2 of 2 do not, and 1 always does.
        if (numTeams == this.mapHeader.numPlayers && this.mapHeader.numPlayers != 2 || numTeams == 1)
        {
            this.specialStart = true;
        }

        this.currentPhase = new LobbyScreen();
        this.currentPhase.setContext(this);
    }

    @Override
    public void setMapHeader(MapHeader mapHeader)
    {
        this.mapHeader = mapHeader;
    }

    /**
     * Needs gameView, so it must come after resetView; the byte is passed on unchanged.
     */
    @Override
    public void setTeam(byte round)
    {
        this.gameView.setTeam(round);
    }

    /**
     * Timer -2 switches from the lobby to unit selection: the chat text is saved first because the
     * next screen's buildChat restores it, the old phase gets onEnter, and the new screen receives
     * setContext before its first updateTimer. Any other timer goes to the battle view and is
     * dropped while there is none.
     */
    @Override
    public void setTimer(byte timerId, long time, boolean force)
    {
        if (timerId == -2)
        {
            if (this.chatField != null)
            {
                this.setChatText(this.chatField.getText());
            }

            this.currentPhase.onEnter();
            this.currentPhase = new UnitSelectionScreen();
            this.currentPhase.setContext(this);
            this.currentPhase.updateTimer(time);
            return;
        }

        if (this.gameView != null)
        {
            this.gameView.setTimer(timerId, time, force);
        }
    }

    // Builds a lookup op that tints the colour channels and keeps alpha unchanged
    private final LookupOp createTintOp(short red, short green, short blue)
    {
        short[] identity = new short[256];
        short[] redTable = new short[256];
        short[] greenTable = new short[256];
        short[] blueTable = new short[256];

        for (short value = 0; value < 256; ++value)
        {
            identity[value] = value;
            // Worked example: with red 200, red / 128 is 1 in integer math, so entry v becomes
            // (200 + v) / 2, running from 100 at v 0 to 227 at v 255; with red 100 the quotient is
            // 0 and every entry is 50. The fourth table, the identity, is applied to the fourth
            // band of a four-band image, and all tables start at offset 0.
            redTable[value] = (short)((red + value * (red / 128)) / 2);
            greenTable[value] = (short)((green + value * (green / 128)) / 2);
            blueTable[value] = (short)((blue + value * (blue / 128)) / 2);
        }

        short[][] tables = new short[][] {redTable, greenTable, blueTable, identity};
        ShortLookupTable table = new ShortLookupTable(0, tables);
        return new LookupOp(table, null);
    }

    @Override
    public void addUnits(List<UnitUpdate> updates)
    {
        this.gameView.addUnits(updates);
    }

    /**
     * Blocks the calling thread until the image is fully loaded, so callers can read
     * getWidth(null) and getHeight(null) right away, as the panel and chat builders do. On
     * interruption the error is logged and the image is returned possibly still loading. A new
     * MediaTracker is made for each call.
     */
    @Override
    public KImage getImage(String path)
    {
        MediaTracker tracker = new MediaTracker(this.frame);
        String imagePath = path;
        KImage image = null;

        try
        {
            image = this.server.getImage(imagePath);
            tracker.addImage(image.getImage(), 0);
            tracker.waitForAll();
        }
        catch (InterruptedException exception)
        {
            this.server.log("getImageSW", exception, path);
        }

        return image;
    }

    /**
     * An empty label gives null without loading anything; otherwise the label is a file name under
     * the game-object folder.
     */
    private final KImage loadGameObjectImage(GameObjectDefinition gameObject)
    {
        return gameObject.label.length() > 0 ? this.getImage("pics/telvotia/gameobjects/" + gameObject.label) : null;
    }

    public void buildStage()
    {
        // Runs only once; later calls do nothing, so showDuplicateIpMessage and setStatusText can call it freely.
        if (!this.built)
        {
            // Closing the window disposes it, and windowClosed does the cleanup.
            this.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // The stage is sized to screenWidth by screenHeight and forced to that size with
            // scaling off, so the pixel positions in this class map one to one onto it; the
            // background colour is parsed from an RGB triple.
            this.stage = new Stage(this.server, screenWidth, screenHeight, 10000);
            this.stage.forceSize(screenWidth, screenHeight);
            this.stage.setScalingEnabled(false);
            this.stage.setBackground(FontFactory.parseColor("19,71,47"));
            this.stage.setDefaultCursor(Cursor.getDefaultCursor());
            this.stage.setFocusable(true);
            this.spriteBuilder = new SpriteFactory(this.stage);
            // The frame is placed around the stage, and only after that is the window listener
            // added, so windowClosed runs only for a window whose stage exists.
            WindowPlacer.place(this.frame, this.stage, screenWidth, screenHeight, false);
            this.frame.addWindowListener(this);
            this.built = true;
            // The static image loaders of these sprite classes run once per window, after the
            // stage exists, with this window as the loader.
            DisplayBox.loadImages(this);
            ReinforcementBoxSprite.loadImages(this);
            TipBubbleSprite.loadImages(this.getServer());
        }
    }

    @Override
    public void refreshTiles(List<TileInfo> updates)
    {
        this.gameView.refreshTiles(updates);
    }

    @Override
    public void updateTiles(List<TileInfo> updates)
    {
        this.gameView.setTiles(updates);
    }

    @Override
    public void updatePossibleMoves(Set<UnitKey> updates)
    {
        this.gameView.updatePossibleMoves(updates);
    }

    @Override
    public void updateMoves(List<MoveUpdate> updates)
    {
        this.gameView.updateMoves(updates);
    }

    @Override
    public void updateSight(Set<CellKey> updates)
    {
        this.gameView.updateSight(updates);
    }

    // Converts hex grid coordinates to stage pixel coordinates
    private final Point2D.Double hexToPixel(int column, int row)
    {
        Point cell = new Point(column, row);
        Point2D.Double position = new Point2D.Double();
        // Worked example with hexWidth 36 and hexHeight 25: ceil(25 * 1.5) is 38, so column 2, row
        // 3 gives x = 36 * 3 + 36 * 2 = 180 and y = 3 * 38 - 2 * 38 = 38. One step in column moves
        // right and up, one step in row moves right and down; the Point only holds column as x and
        // row as y.
        position.x = this.hexWidth * cell.y + this.hexWidth * cell.x;
        position.y = cell.y * Math.ceil(this.hexHeight * 1.5) - cell.x * Math.ceil(this.hexHeight * 1.5);
        return position;
    }

    @Override
    public void updatePossibleAttacks(List<SizePair> updates)
    {
        this.gameView.updatePossibleAttacks(updates);
    }

    @Override
    public void updateDamage(List<DamageUpdate> updates)
    {
        this.gameView.updateDamage(updates);
    }

    /**
     * Unlike most forwarders this one tolerates a missing battle view and then drops the actions.
     */
    @Override
    public void updateUnitActions(List<FlaggedCount> actions)
    {
        if (this.gameView != null)
        {
            this.gameView.updateUnitActions(actions);
        }
    }

    @Override
    public void setStatusText(String text)
    {
        // The status ("Game Full!") can come before any screen built the stage.
        this.buildStage();
        TextSprite status = new TextSprite(1, text, 34, 1, Color.BLACK, Color.WHITE);
        // Placed at the centre of the frame rather than the stage, on layer 1.
        status.addAnimationStep(new AnimationStep(this.frame.getWidth() / 2, this.frame.getHeight() / 2));
        this.stage.addSprite(status);
    }

    /**
     * Builds inline colour markup from a palette entry; a colour of 10, 20, 30 gives
     * "°[10,20,30]°". The index must lie inside GameConstants.PALETTE_COLORS.
     */
    public String colorTag(byte colorIndex)
    {
        Color[] colors = GameConstants.PALETTE_COLORS;
        return "°[" + colors[colorIndex].getRed() + "," + colors[colorIndex].getGreen() + "," + colors[colorIndex].getBlue() + "]°";
    }

    /**
     * The seat is stored before forwarding so setEnemies can match the local player by it;
     * gameView must already exist.
     */
    @Override
    public void setPlayerId(byte seat)
    {
        this.localSeat = seat;
        this.gameView.setPlayerId(seat);
    }

    /**
     * The body runs only while gameView is null, so repeated calls keep the same battle view. The
     * chat text is saved for the next buildChat, the phase gets onEnter, and currentPhase is
     * cleared so that later messages take the battle path in receiveMessage.
     */
    @Override
    public void resetView()
    {
        if (this.gameView == null)
        {
            if (this.currentPhase != null)
            {
                if (this.chatField != null)
                {
                    this.setChatText(this.chatField.getText());
                }

                this.currentPhase.onEnter();
                this.currentPhase = null;
            }

            this.gameView = new BattleScreen();
            this.gameView.setGame(this);
        }
    }

    @Override
    public void startGame(String[] levelRewards, List<PlayerLoadout> stats, boolean tutorial, boolean repeatTutorial, long duration, int gold, List<LostUnit> lostUnits, boolean delayed)
    {
        // Kept for showLevelUpOverlay, which reads the entry at level + 1 and splits it on commas.
        this.statisticArgs = levelRewards;
        // Removes a sprite left on the stage by the battle view, found by its name.
        this.stage.removeSprite("TargetLock");

        // In the unit-selection tutorial the first call starts the post-game tutorial thread. A
        // later call, such as the rebuild from Close Overlay, finds the thread and swaps the enemy
        // puppet-master name key for a fixed one mapped to -1. Rows are renamed separately in the
        // loop below, where the thread exists on the first call as well.
        if (this.tutorialThread == null && "tutorialUnitSelection".equals(this.tutorialName))
        {
            this.tutorialThread = new PostGameTutorial(this, this.stage, this);
            this.tutorialThread.start();
        }
        else if (this.tutorialThread != null && "tutorialUnitSelection".equals(this.tutorialName))
        {
            for (PlayerLoadout stat : stats)
            {
                if (stat.counts.containsKey("PlayerName:EnemyPuppetMaster"))
                {
                    stat.counts.remove("PlayerName:EnemyPuppetMaster");
                    stat.counts.put("PlayerName:Schurken", -1);
                }
            }
        }

        if (delayed)
        {
            try
            {
                // Delayed mode waits 1600 ms on the calling thread, ignores interruption, and
                // keeps the battle sprites underneath; without it the stage is cleared before
                // anything is drawn.
                Thread.sleep(1600L);
            }
            catch (InterruptedException exception)
            {
            }
        }

        if (!delayed)
        {
            this.stage.removeAll();
        }

        this.playerStats = stats;
        this.lostUnits = lostUnits;
        this.gameDurationMs = duration;
        this.goldAmount = gold;
        // Both statistic pages hang in this group. While it sits at x = stage width, children
        // placed at x = -width / 2 show centred; the team table at x 504 lies off to the right
        // until Switch Statistic moves the group to x 0.
        Sprite statisticGroup = this.stage.addGroup("StatisticBack");
        statisticGroup.addAnimationStep(new AnimationStep(0, this.stage.getDefaultWidth(), 0, 0));
        statisticGroup.addAnimationStep(new AnimationStep(2500, this.stage.getDefaultWidth(), 0));
        this.hasPoints = false;
        // Full-screen black rectangle centred at 504, 345, half of the 1008 by 691 stage.
        RectangleSprite back = new RectangleSprite(2999990, "back", Color.BLACK, new Rectangle(screenWidth, screenHeight));
        back.addAnimationStep(new AnimationStep(0, 504, 345, 1.0F, 0.0F, 64, false));
        this.stage.addSprite(back);
        // The header text carries inline markup and belongs to StatisticBack, so it moves with the
        // pages.
        this.setTopPanelWithHeader("##°+9002°°>CENTER<>{textborder}<16W°" + " _Spielstatistik°r°", "StatisticBack");
        // The Ready button made here ends the session: its "Ready" command disposes the frame in
        // actionPerformed, which then runs windowClosed.
        this.setBottomPanel("Spiel beenden", true);
        // Needs teamColors from setTeamColors and localPlayer already set. The player's team
        // picks the team entry, whose colour code selects one of the ten TEAM_COLOR_PALETTE
        // colours.
        TrendBackgroundSprite trend = new TrendBackgroundSprite(2999989, "ColorTrend", new Color[] {new Color(0, 0, 0), TEAM_COLOR_PALETTE[this.teamColors.get(this.localPlayer.team).colorCode]}, this.stage.getDefaultWidth(), this.stage.getDefaultHeight());
        trend.addAnimationStep(new AnimationStep(this.stage.getDefaultWidth() / 2, this.stage.getDefaultHeight() / 2));
        this.stage.addSprite(trend);

        if (tutorial)
        {
            // In tutorials an extra button, also named "Ready", sends "Nächstes Tutorial", whose
            // handler asks the server for the next tutorial and closes the window; repeatTutorial
            // changes only its label.
            ButtonSprite nextButton = new ButtonSprite(3000000, "Ready", "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 47, 15, repeatTutorial ? "Tutorial Wiederholen" : "Nächstes Tutorial", 16, Color.WHITE, Color.BLACK, "Nächstes Tutorial", false, true);
            nextButton.setGroupID(null);
            nextButton.setLayer(-3);
            nextButton.addAnimationStep(new AnimationStep(300 - nextButton.getWidth() / 2, this.stage.getDefaultSize().height - (61 - nextButton.getHeight() / 2)));
            nextButton.setMouseCursor(Cursor.getPredefinedCursor(12));
            this.stage.addSprite(nextButton);
        }

        // The battle view must exist here, so startGame can only follow resetView.
        this.gameView.hide();

        // Chat is rebuilt only when no tutorial thread is running.
        if (this.tutorialThread == null)
        {
            this.buildChat();
        }

        // The list height uses the same filter as the row loop below: known players other than the
        // two puppet-master keys.
        int playerCount = this.countActivePlayers(stats);
        PlayerListSprite team = new PlayerListSprite(3000002, "Team", playerCount, true, false, 770, this.getServer(), this.specialStart);
        team.addAnimationStep(new AnimationStep(504, 305));
        team.setGroupID(statisticGroup.getID());
        this.stage.addSprite(team);
        StatisticRowSprite header = new StatisticRowSprite(3000003, "StatisticHeader", this);

        // stats must not be empty. A missing Points entry, or -1, in the first stat means no
        // Points column for anyone.
        if (stats.get(0).counts.containsKey("Points") && stats.get(0).counts.get("Points").intValue() != -1)
        {
            this.hasPoints = true;
        }

        // Header texts and actions line up by index, nine with points and eight without; header
        // clicks send the Sort commands that actionPerformed maps back to column numbers.
        if (this.hasPoints)
        {
            header.setTexts("Stufe", "L:Spieler", "Team", "Punkte", "XP", "Zerstört", "Schaden", "Regenerierte +#Geheilte HP", "Verluste");
            header.setActions(new String[] {"SortLevel", "SortName", "SortTeam", "SortPoints", "SortXP", "SortKills", "SortDamage", "SortHealed", "SortDeaths"});
        }
        else
        {
            header.setTexts("Stufe", "L:Spieler", "Team", "XP", "Zerstört", "Schaden", "Regenerierte +#Geheilte HP", "Verluste");
            header.setActions(new String[] {"SortLevel", "SortName", "SortTeam", "SortXP", "SortKills", "SortDamage", "SortHealed", "SortDeaths"});
        }

        header.setHoverEnabled(true);
        header.setColors((Color[])null);
        header.setGroupID("Team");
        // rowsTop depends on the team list height; sortStatistics lays the rows out from rowsTop +
        // 36.
        this.rowsTop = 32 - team.getHeight() / 2;
        header.addAnimationStep(new AnimationStep(10, this.rowsTop));
        this.stage.addSprite(header);
        this.statisticRows = new ArrayList<>();
        this.stage.setActionListener(this);
        // Built before the rows so each numeric cell can be tested for highlighting as its row is
        // made.
        List<Set<Byte>> bestSets = this.buildSortSets(stats);
        int localXp = 0;

        for (PlayerLoadout stat : stats)
        {
            // Stats are matched to players by playerId; unknown ids and the puppet-master keys
            // produce no row. In the tutorial the enemy puppet master is first replaced by a new
            // UnitType2 built from it, before that key test.
            UnitType2 player = this.findPlayerByHandle((int)stat.id);

            if (this.tutorialThread != null && "tutorialUnitSelection".equals(this.tutorialName) && player != null && player.key.equals("EnemyPuppetMaster"))
            {
                player = new UnitType2("Schurken", player);
            }

            if (player != null && !player.key.equals("AlliedPuppetMaster") && !player.key.equals("EnemyPuppetMaster"))
            {
                String[] texts = new String[8 + (this.hasPoints ? 1 : 0)];
                Integer level = stat.counts.get("Level");
                // A negative Level marks a bot, which shows "Bot" instead of a level and "-"
                // instead of XP; every stat must carry a Level entry.
                boolean isHuman = level.intValue() >= 0;
                boolean isLocal = this.getOrCreateLocalPlayer().playerId == player.playerId;
                texts[0] = isHuman ? "" + level : "Bot";
                texts[1] = "L:" + player.key;
                texts[2] = "" + (player.team + 1);

                if (this.hasPoints)
                {
                    texts[3] = stat.counts.get("Points") + "";
                }

                // Column indices: without points, XP is 3, Kills 4, Damage 5, Healed 6 and Deaths
                // 7; with points, Points takes 3 and the rest move up by one.
                int xpColumn = 3 + (this.hasPoints ? 1 : 0);
                String xpText;

                if (isHuman)
                {
                    // For the local row after the first build, xpGainShown replaces XPGained; for
                    // example a gain of 800 that applyLevelUp cut down to 100 still shows as 800.
                    xpText = isLocal && this.xpGainShown != -1 ? this.xpGainShown + "" : stat.counts.get("XPGained") + "";
                }
                else
                {
                    xpText = "-";
                }

                texts[xpColumn] = xpText;
                texts[4 + (this.hasPoints ? 1 : 0)] = stat.counts.get("Kills") + "";
                texts[5 + (this.hasPoints ? 1 : 0)] = stat.counts.get("DamageDone") + "";
                texts[6 + (this.hasPoints ? 1 : 0)] = stat.counts.get("DamageHealed") + "";
                texts[7 + (this.hasPoints ? 1 : 0)] = stat.counts.get("Deaths") + "";
                Color[] colors = new Color[8 + (this.hasPoints ? 1 : 0)];

                // Level, name and team (columns 0 to 2) stay white; column c above 2 is tinted
                // when its player is in bestSets[c - 3], which lines up because buildSortSets
                // keeps the same order starting at column 3.
                for (int column = 0; column < colors.length; ++column)
                {
                    // Highlight the best value of each numeric column
                    if (column > 2 && bestSets.get(column - 3).contains(stat.id))
                    {
                        colors[column] = new Color(255, 193, 193);
                    }
                    else
                    {
                        colors[column] = Color.WHITE;
                    }
                }

                // The name cell takes its team's colour from PALETTE_COLORS, while the backgrounds
                // use TEAM_COLOR_PALETTE with the same colour code.
                colors[1] = GameConstants.PALETTE_COLORS[this.teamColors.get(player.team).colorCode];
                // Rows are named by playerId, and every row shares the header's layer and the Team
                // group.
                StatisticRowSprite row = new StatisticRowSprite(3000003, "Statistic:" + player.playerId, this);
                row.setGroupID("Team");
                row.setTexts(texts);
                row.setFontSize(12);
                row.setFontSizes(new int[] {11});
                row.setOutlineWidth(2);
                row.setOutlineWidths(new int[] {1});
                row.setColors(colors);
                this.stage.addSprite(row);
                this.statisticRows.add(row);

                // Matched by nick rather than by isLocal; the value becomes the gain animated by
                // buildStatisticScreen.
                if (player.key.equals(this.localNick))
                {
                    localXp = stat.counts.get("XPGained").intValue();
                }
            }
        }

        // Resetting sortColumn makes the first sort count as new. Sorting by team (2) and then by
        // column 3 without animation leaves the table ordered by Points, or by XP without points,
        // descending, with team order as the tie-break because Collections.sort is stable.
        this.sortColumn = -1;
        this.sortStatistics(2, 0);
        this.sortStatistics(3, 0);
        this.buildStatisticScreen(this.gameDurationMs, localXp, this.goldAmount, this.lostUnits, delayed);
        this.stage.repaint();
    }

    private final void buildStatisticScreen(long duration, int xpGain, int gold, List<LostUnit> lostUnits, boolean delayed)
    {
        // A taller top panel, 136 px high and offset by -width, sits on the first page.
        this.setTopPanel("", "StatisticBack", 136, -this.stage.getDefaultWidth());
        // The win or loss intertitle comes from playerWon and drops to y 59 with a bounce; delayed
        // mode starts it 1000 ms later.
        this.spriteBuilder.addImage(3000000, this.server.getImage("pics/telvotia/_interface/intertitles/" + (this.playerWon ? "you_won.png" : "you_lost.png")), null, "StatisticBack", -this.stage.getDefaultWidth() / 2, -100, null).addAnimationStep(new AnimationStep(delayed ? 1000 : 0, -this.stage.getDefaultWidth() / 2, 59).setTimeTransformer(new BounceTransformer(3, 500L, 0.1F, true)));
        // Two arrows both send Switch Statistic: one near the right edge of the first page at x
        // -52, the other near the left edge of the second page at x 52.
        this.spriteBuilder.addNamedImage(3000000, "ArrowSprite", this.server.getImage("pics/telvotia/_interface/buttons/righttriangle_button.png"), this.server.getImage("pics/telvotia/_interface/buttons/righttriangle_button_hover.png"), "StatisticBack", -52, this.stage.getDefaultHeight() / 2 - 46, "Switch Statistic").setMouseCursor(Cursor.getPredefinedCursor(12));
        Sprite backArrow = this.spriteBuilder.addImage(3000005, this.server.getImage("pics/telvotia/_interface/buttons/righttriangle_button.png"), this.server.getImage("pics/telvotia/_interface/buttons/righttriangle_button_hover.png"), "StatisticBack", 52, this.stage.getDefaultHeight() / 2 - 46, "Switch Statistic");
        backArrow.addAnimationStep(new TimedAnimationStep(0, Integer.MAX_VALUE, Integer.MAX_VALUE, -1.0F, 1.0F));
        backArrow.setIgnoreClipOffscreenSpritesEnabled(true);
        backArrow.setMouseCursor(Cursor.getPredefinedCursor(12));
        // Worked example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds.
        long minutes = duration / 1000L / 60L;
        long seconds = duration / 1000L - minutes * 60L;
        String durationText = "Schlachtdauer: " + minutes + " Min, " + seconds + " Sek";
        this.spriteBuilder.addNamedText(3000000, null, durationText, "StatisticBack", 16, 1, Color.WHITE, Color.BLACK, -this.stage.getDefaultWidth() / 2, 110);

        // Set only once, so later rebuilds keep showing the first gain.
        if (this.xpGainShown == -1)
        {
            this.xpGainShown = xpGain;
        }

        // The XP gain text appears only below level 20, the same cap the bar code uses.
        if (this.localPlayer.level < 20)
        {
            this.spriteBuilder.addImage(3000000, this.server.getImage("pics/telvotia/_interface/icons/icon-blackglow_xp.png"), null, "StatisticBack", -this.stage.getDefaultWidth() + 457, 174, null);
            Sprite xpText = this.spriteBuilder.addText(3000000, "+ " + this.xpGainShown + " XP", "StatisticBack", 16, 1, Color.WHITE, Color.BLACK, 0, 0);
            xpText.addAnimationStep(new AnimationStep(-this.stage.getDefaultWidth() + 472 + xpText.getWidth() / 2, 175));
        }

        // Three stacked rectangles, 542 by 6 black, 540 by 4 grey and 538 by 2 white, form a
        // bordered line; the same set is repeated at y 334, with the gold line between them.
        RectangleSprite upperBar = new RectangleSprite(3000000, "UpperBlackBar", Color.BLACK, new Rectangle(542, 6));
        upperBar.setGroupID("StatisticBack");
        upperBar.addAnimationStep(new AnimationStep(-this.stage.getDefaultWidth() / 2, 262));
        this.stage.addSprite(upperBar);
        RectangleSprite upperGrey = new RectangleSprite(3000001, null, FontFactory.parseColor("51,51,51"), new Rectangle(540, 4));
        upperGrey.setGroupID("UpperBlackBar");
        upperGrey.addAnimationStep(new AnimationStep(0, 0));
        this.stage.addSprite(upperGrey);
        RectangleSprite upperWhite = new RectangleSprite(3000001, null, Color.WHITE, new Rectangle(538, 2));
        upperWhite.setGroupID("UpperBlackBar");
        upperWhite.addAnimationStep(new AnimationStep(0, 0));
        this.stage.addSprite(upperWhite);
        RectangleSprite lowerBar = new RectangleSprite(3000000, "LowerBlackBar", Color.BLACK, new Rectangle(542, 6));
        lowerBar.setGroupID("StatisticBack");
        lowerBar.addAnimationStep(new AnimationStep(-this.stage.getDefaultWidth() / 2, 334));
        this.stage.addSprite(lowerBar);
        RectangleSprite lowerGrey = new RectangleSprite(3000001, null, FontFactory.parseColor("51,51,51"), new Rectangle(540, 4));
        lowerGrey.setGroupID("LowerBlackBar");
        lowerGrey.addAnimationStep(new AnimationStep(0, 0));
        this.stage.addSprite(lowerGrey);
        RectangleSprite lowerWhite = new RectangleSprite(3000001, null, Color.WHITE, new Rectangle(538, 2));
        lowerWhite.setGroupID("LowerBlackBar");
        lowerWhite.addAnimationStep(new AnimationStep(0, 0));
        this.stage.addSprite(lowerWhite);
        this.spriteBuilder.addImage(3000000, this.server.getImage("pics/telvotia/_interface/icons/icon-blackglow_gold.png"), null, "StatisticBack", -this.stage.getDefaultWidth() + 449, 301, null);
        String goldText = "+ " + gold + " Gold";

        // A negative gold value shows a fixed notice in place of an amount.
        if (gold < 0)
        {
            goldText = "Lager voll";
        }

        Sprite goldSprite = this.spriteBuilder.addText(3000000, goldText, "StatisticBack", 16, 1, Color.WHITE, Color.BLACK, 0, 0);
        goldSprite.addAnimationStep(new AnimationStep(-this.stage.getDefaultWidth() + 466 + goldSprite.getWidth() / 2, 299));
        this.spriteBuilder.addText(3000000, "Verlorene Einheiten:", "StatisticBack", 16, 1, Color.WHITE, Color.BLACK, -this.stage.getDefaultWidth() / 2, 373);
        // Lost units are laid 75 px apart, centred on the page: three units give offset 75 and x
        // positions -width/2 - 75, -width/2 and -width/2 + 75; two give offset 37, so -37 and +38
        // around the centre.
        int offset = 75 * (lostUnits.size() - 1) / 2;

        for (LostUnit lostUnit : lostUnits)
        {
            // The background tile is chosen by the team's colour code and the player's own colour
            // code.
            this.spriteBuilder.addImage(3000000, this.server.getImage("pics/telvotia/smileys/back_t" + this.teamColors.get(this.localPlayer.team).colorCode + "-p" + this.localPlayer.colorCode + ".png"), null, "StatisticBack", -this.stage.getDefaultWidth() / 2 - offset, 435, null);
            // min holds the unit id and max the stack count shown; the id must be known, or
            // unitType is null.
            UnitDefinition unitType = this.unitsById.get(lostUnit.min);
            Unit unit = new Unit(unitType, 0, 0, 0, false);
            SmileyUnitSprite unitSprite = new SmileyUnitSprite(3000002, null, unit, null, this);
            unitSprite.setMode(0, Anchor.BOTTOM_CENTER.getValue(), this, -1, false);
            unitSprite.initStack();
            unitSprite.setGroupID("StatisticBack");
            unitSprite.setStackCount(lostUnit.max);
            // The unit sprite is offset by the type's absolute position, while the shadow and the
            // lost-unit overlay use its overall offset, the overlay 6 px higher than the shadow.
            unitSprite.addAnimationStep(new AnimationStep(-this.stage.getDefaultWidth() / 2 - offset + unitType.getAbsolutePosition()[0], 445 + unitType.getAbsolutePosition()[1] - 4));
            this.stage.addSprite(unitSprite);
            UnitShadowSprite shadow = new UnitShadowSprite(3000001, null, unit, this.getServer());
            shadow.setGroupID("StatisticBack");
            shadow.addAnimationStep(new AnimationStep(-this.stage.getDefaultWidth() / 2 - offset + unitType.getOverallOffset()[0], 445 + unitType.getOverallOffset()[1] - 4));
            this.stage.addSprite(shadow);
            this.spriteBuilder.addImage(3000003, this.server.getImage("pics/telvotia/_interface/other/lost-unit_overlay.png"), null, "StatisticBack", -this.stage.getDefaultWidth() / 2 - offset + unitType.getOverallOffset()[0], 445 + unitType.getOverallOffset()[1] - 10, null);
            offset -= 75;
        }

        // The 274 px empty bar frames the 272 px XP bar, which is grouped to it and clipped from
        // -136 to +136 around its centre.
        KImage[] emptyImages = new KImage[3];
        emptyImages[0] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-whiteglow_empty_left.png");
        emptyImages[1] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-whiteglow_empty_center.png");
        emptyImages[2] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-whiteglow_empty_right.png");
        BarSprite emptyBar = new BarSprite(3000001, "EmptyXPBar", emptyImages, 274);
        emptyBar.setGroupID("StatisticBack");
        emptyBar.addAnimationStep(new AnimationStep(-this.stage.getDefaultWidth() / 2, 217));
        this.stage.addSprite(emptyBar);
        boolean maxLevel = this.localPlayer.level >= 20;
        int levelXp = this.xpRequiredForLevel(this.localPlayer.level);
        // The formulas treat xp as the XP total and xpToGo as the XP still missing to the
        // next level, with levelXp the total needed for the current level. Example: levelXp 1000,
        // xp 1300 and xpToGo 700 give a span of 1000 and fromRatio 0.3. A gain of 500
        // gives toRatio 0.8. A gain of 800 gives 1.1, which counts as a level-up and is clamped to
        // 1.0.
        float fromRatio = (float)(this.localPlayer.xp - levelXp) / (this.localPlayer.xp + this.localPlayer.xpToGo - levelXp);
        float toRatio = (float)(this.localPlayer.xp + xpGain - levelXp) / (this.localPlayer.xp + this.localPlayer.xpToGo - levelXp);

        // At the cap both ratios are 1, so the bar shows full and no counter is drawn.
        if (maxLevel)
        {
            fromRatio = 1.0F;
            toRatio = 1.0F;
        }

        boolean levelUp = false;

        if (toRatio >= 1.0F && !maxLevel)
        {
            levelUp = true;
            toRatio = 1.0F;
        }

        // The counter stops at the next threshold: xp 1300, xpToGo 700 and a gain of 800 count
        // from 1300 to 2000.
        if (xpGain >= this.localPlayer.xpToGo)
        {
            xpGain = this.localPlayer.xpToGo;
        }

        int barDuration = 2500;
        KImage[] xpImages = new KImage[3];
        xpImages[0] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_xp_left.png");
        xpImages[1] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_xp_center.png");
        xpImages[2] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_xp_right.png");
        BarSprite xpBar = new BarSprite(3000002, null, xpImages, 272);
        xpBar.setGroupID(emptyBar.getID());
        // fromRatio 0.3 clips the bar to 81 px, and toRatio 0.8 grows it to 217 px over 2500 ms.
        xpBar.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-136, -12, (int)(272.0F * fromRatio), 24)));
        xpBar.addAnimationStep(new TimedAnimationStep(barDuration, 0, 0, new Rectangle(-136, -12, (int)(272.0F * toRatio), 24)));
        this.stage.addSprite(xpBar);

        if (!maxLevel)
        {
            // Shows the XP total of the next level, xp + xpToGo, at the left end of the bar.
            TextSprite nextLevelXp = new TextSprite(3000002, "" + (this.localPlayer.xp + this.localPlayer.xpToGo), 11, 1, Color.WHITE, Color.BLACK);
            nextLevelXp.setGroupID("StatisticBack");
            nextLevelXp.addAnimationStep(new AnimationStep(-361 + nextLevelXp.getWidth() / 2, 218));
            this.stage.addSprite(nextLevelXp);
        }

        // The icon comes from levelIconImage, given the level value, and the level number is
        // printed on it.
        this.spriteBuilder.addNamedImage(3000002, "XPBackImage", this.levelIconImage((int)this.localPlayer.level), null, "StatisticBack", -664, 217, null);
        this.spriteBuilder.addText(3000003, this.localPlayer.level + "", "XPBackImage", 11, 1, Color.WHITE, Color.BLACK, 1, 0).setFontStyle(1);

        if (!maxLevel)
        {
            // Counts from xp to xp plus the capped gain over barDuration, starting at the bar's
            // current end.
            CountingSprite counter = new CountingSprite("countdown", 3000002, this.localPlayer.xp, this.localPlayer.xp + xpGain, barDuration, 11, 1, Color.WHITE, Color.BLACK, -1);
            counter.setGroupID(emptyBar.getID());
            counter.addAnimationStep(new AnimationStep(-136 + (int)(272.0F * fromRatio), 0));

            // Three cases: a run ending above 0.9 that starts below 0.8 pauses the counter at x
            // 81; one ending above 0.9 that starts at or above 0.8 shows the level-up overlay at
            // once if it levels up; any other run moves the counter to the bar's end in one step,
            // with the overlay after it.
            if (toRatio > 0.9)
            {
                if (fromRatio < 0.8)
                {
                    // Stop the counter before the label on the right, then let it jump to the end
                    int split = (int)((0.8F - fromRatio) / (toRatio - fromRatio) * barDuration);
                    // Worked example: fromRatio 0.3 and toRatio 1.0 give split (0.5 / 0.7) * 2500,
                    // 1785 ms to reach x 81, the 0.8 mark at -136 + 217.6; the remaining 715 ms
                    // cover the rest.
                    counter.addAnimationStep(new AnimationStep(split, 81, 0));
                    AnimationStep step = new AnimationStep(barDuration - split, -136 + (int)(272.0F * toRatio), 0, 0);

                    if (levelUp)
                    {
                        step.setStopObserver(this.createXpStopObserver());
                    }

                    counter.addAnimationStep(step);
                }
                else if (levelUp)
                {
                    this.showLevelUpOverlay();
                }
            }
            else
            {
                AnimationStep step = new AnimationStep(barDuration, -136 + (int)(272.0F * toRatio), 0);

                if (levelUp)
                {
                    step.setStopObserver(this.createXpStopObserver());
                }

                counter.addAnimationStep(step);
            }

            this.stage.addSprite(counter);
        }
    }

    private final AnimationStepStopObserver createXpStopObserver()
    {
        return new AnimationStepStopObserver()
        {
            public void animationStoped(Sprite sprite)
            {
                // When the counter's last step stops, the overlay opens only if no tutorial thread
                // exists.
                if (GameWindow.getTutorialThread(GameWindow.this) == null)
                {
                    GameWindow.this.showLevelUpOverlay();
                }
            }
        };
    }

    public void showLevelUpOverlay()
    {
        // Set first, so actionPerformed ignores further commands until Close Overlay.
        this.levelUpShown = true;
        // Centred on the first page, 30 px above the stage middle; the rest of the overlay is
        // grouped under this sprite's id.
        ImageSprite overlay = this.spriteBuilder.addNamedImage(3000012, "Level Up Back", this.server.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-achievements.png"), null, "StatisticBack", -this.stage.getDefaultWidth() / 2, this.stage.getDefaultHeight() / 2 - 30, null);
        // The backdrop grows into a 640 by 320 box in the team colour.
        TrendBackgroundSprite trend = new TrendBackgroundSprite(3000010, "Level Up Trendbox", new Color[] {new Color(0, 0, 0), TEAM_COLOR_PALETTE[this.teamColors.get(this.localPlayer.team).colorCode]}, this.stage.getDefaultWidth(), this.stage.getDefaultHeight());
        trend.setGroupID(overlay.getID());
        trend.addAnimationStep(new AnimationStep(0, 0, 30, 230));
        trend.addAnimationStep(new TimedAnimationStep(new Rectangle(-320, -190, 640, 320)));
        this.stage.addSprite(trend);
        this.spriteBuilder.addRectangle(3000011, overlay.getID(), false, Color.BLACK, new Rectangle(640, 320), 0, 0, null).addAnimationStep(new TimedAnimationStep(0, 64, false));
        this.spriteBuilder.addImage(3000001, this.server.getImage("pics/telvotia/_interface/buttons/righttriangle_overlayed.png"), null, overlay.getID(), this.stage.getDefaultWidth() / 2 - 52, -16, "Switch Statistic");
        this.spriteBuilder.addRectangle(3000011, overlay.getID(), false, Color.BLACK, new Rectangle(this.stage.getDefaultWidth(), 136), 0, -247, null).addAnimationStep(new TimedAnimationStep(0, 128, false));
        this.spriteBuilder.addRectangle(3000011, overlay.getID(), false, Color.BLACK, new Rectangle(this.stage.getDefaultWidth(), 79), 0, 336, null).addAnimationStep(new TimedAnimationStep(0, 128, false));
        KImage[] barImages = new KImage[3];
        barImages[0] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_xp_left.png");
        barImages[1] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_xp_center.png");
        barImages[2] = this.server.getImage("pics/telvotia/_interface/bars/bar-small-darkglow_xp_right.png");
        BarSprite bar = new BarSprite(3000013, null, barImages, 272);
        bar.setGroupID(overlay.getID());
        bar.addAnimationStep(new AnimationStep(0, -98));
        this.stage.addSprite(bar);
        // Timing: the emblem halves start at x -200 and 200 and bounce over 1500 ms, then take a
        // 500 ms step; the shine images, the full emblem and the level number hold a zero step and
        // then 1500 or 2000 ms steps before a 500 ms one, and the two beam images end with 120000
        // ms steps of 60 and -60.
        ImageSprite emblemLeft = this.spriteBuilder.addImage(3000014, this.server.getImage("pics/telvotia/_interface/other/level-emblem_big_01_left.png"), null, overlay.getID(), -200, -98, null);
        ImageSprite emblemRight = this.spriteBuilder.addImage(3000014, this.server.getImage("pics/telvotia/_interface/other/level-emblem_big_01_right.png"), null, overlay.getID(), 200, -98, null);
        TimedAnimationStep leftStep = new TimedAnimationStep(1500, 0, Integer.MAX_VALUE);
        leftStep.setTimeTransformer(new BounceTransformer(2, 500L, 0.1F, true));
        emblemLeft.addAnimationStep(leftStep);
        TimedAnimationStep rightStep = new TimedAnimationStep(1500, 0, Integer.MAX_VALUE);
        rightStep.setTimeTransformer(new BounceTransformer(2, 500L, 0.1F, true));
        emblemRight.addAnimationStep(rightStep);
        emblemLeft.addAnimationStep(new TimedAnimationStep(500, 0, true));
        emblemRight.addAnimationStep(new TimedAnimationStep(500, 0, true));
        ImageSprite shineCenter = this.spriteBuilder.addImage(3000014, this.server.getImage("pics/telvotia/_interface/other/burstshine_center.png"), null, overlay.getID(), 0, -98, null);
        ImageSprite shineBeams1 = this.spriteBuilder.addImage(3000014, this.server.getImage("pics/telvotia/_interface/other/burstshine_beams1.png"), null, overlay.getID(), 0, -98, null);
        ImageSprite shineBeams2 = this.spriteBuilder.addImage(3000014, this.server.getImage("pics/telvotia/_interface/other/burstshine_beams2.png"), null, overlay.getID(), 0, -98, null);
        shineBeams1.setIgnoreClipOffscreenSpritesEnabled(true);
        shineBeams2.setIgnoreClipOffscreenSpritesEnabled(true);
        shineCenter.addAnimationStep(new TimedAnimationStep(0, 0, false));
        shineBeams1.addAnimationStep(new TimedAnimationStep(0, 0, false));
        shineBeams2.addAnimationStep(new TimedAnimationStep(0, 0, false));
        shineCenter.addAnimationStep(new TimedAnimationStep(1500, 0, false));
        shineBeams1.addAnimationStep(new TimedAnimationStep(1500, 0, false));
        shineBeams2.addAnimationStep(new TimedAnimationStep(1500, 0, false));
        shineCenter.addAnimationStep(new TimedAnimationStep(500, -1, false));
        shineBeams1.addAnimationStep(new TimedAnimationStep(500, -1, false));
        shineBeams2.addAnimationStep(new TimedAnimationStep(500, -1, false));
        shineBeams1.addAnimationStep(new TimedAnimationStep(120000, 60.0F, false));
        shineBeams2.addAnimationStep(new TimedAnimationStep(120000, -60.0F, false));
        ImageSprite emblemFull = this.spriteBuilder.addImage(3000015, this.server.getImage("pics/telvotia/_interface/other/level-emblem_big_01_full.png"), null, overlay.getID(), 0, -98, null);
        emblemFull.addAnimationStep(new TimedAnimationStep(0, 0, false));
        emblemFull.addAnimationStep(new TimedAnimationStep(2000, 0, false));
        emblemFull.addAnimationStep(new TimedAnimationStep(500, -1, false));
        // Shows level + 1, because the level is raised only later, by applyLevelUp on Close
        // Overlay.
        TextSprite levelText = this.spriteBuilder.addText(3000016, this.localPlayer.level + 1 + "", overlay.getID(), 16, 1, Color.WHITE, Color.BLACK, 0, -98);
        levelText.addAnimationStep(new TimedAnimationStep(0, 0, false));
        levelText.addAnimationStep(new TimedAnimationStep(2000, 0, false));
        levelText.addAnimationStep(new TimedAnimationStep(500, -1, false));
        this.spriteBuilder.addText(3000013, "Neue Stufe erreicht!", overlay.getID(), 16, 1, Color.WHITE, Color.BLACK, 0, -45);
        this.spriteBuilder.addText(3000013, "Du erhältst folgende Belohnungen:", overlay.getID(), 12, 1, Color.WHITE, Color.BLACK, 0, -18);
        ButtonSprite closeButton = new ButtonSprite(3000013, null, "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 51, 45, "Schließen", 16, Color.WHITE, Color.BLACK, "Close Overlay", false, true);
        closeButton.setLayer(-3);
        closeButton.setMouseCursor(Cursor.getPredefinedCursor(12));
        closeButton.setGroupID(overlay.getID());
        closeButton.addAnimationStep(new AnimationStep(0, 118));
        this.stage.addSprite(closeButton);
        // The Ready button is disabled and it and the page arrow lose their hand cursor until
        // Close Overlay restores Ready; both sprites must exist on the stage.
        ButtonSprite readyButton = (ButtonSprite)this.stage.getSprite("Ready");
        readyButton.setEnabled(false);
        readyButton.setMouseCursor(null);
        this.stage.getSprite("ArrowSprite").setMouseCursor(null);
        // The reward entry for the new level is a comma list of "kind:value" items: u with a unit
        // id, g with c or l, b, or f with 1 to 5. An empty first item means no rewards are drawn.
        String[] rewards = this.statisticArgs[this.getLocalPlayer().level + 1].split(",");

        if (rewards != null && !rewards[0].isEmpty())
        {
            int index = 0;

            for (String reward : rewards)
            {
                String[] parts = reward.split(":");
                // Rewards are spaced 150 px apart: two give x -100 and 50, three give -175, -25
                // and 125.
                int x = -rewards.length * 150 / 2 + 150 * index + 50;

                if (parts[0].equals("u"))
                {
                    // The value is parsed as a byte; an unknown unit id draws nothing but still
                    // takes its slot.
                    UnitDefinition unitType = this.getUnitDefinition((int)Byte.parseByte(parts[1]));

                    if (unitType != null)
                    {
                        Unit unit = new Unit(unitType, 0, 0, 0, true);
                        SmileyUnitSprite unitSprite = new SmileyUnitSprite(3000013, "Unit Sprite", unit, null, this);
                        unitSprite.setMode(0, 4, this, -1, false);
                        unitSprite.setGroupID(overlay.getID());
                        unitSprite.addAnimationStep(new AnimationStep(x + unitType.getAbsolutePosition()[0], 60 + unitType.getAbsolutePosition()[1]));
                        this.stage.addSprite(unitSprite);
                        this.spriteBuilder.addText(3000013, unitType.getName() + "#Freischaltbar", unitSprite.getID(), 14, 1, Color.WHITE, Color.BLACK, 0, 75);
                    }
                }
                else if (parts[0].equals("g"))
                {
                    if (parts[1].equals("c"))
                    {
                        this.spriteBuilder.addNamedImage(3000013, "GoldMineCountImage", this.server.getImage("pics/telvotia/_interface/icons/rewardicon_mine-times.png"), null, overlay.getID(), x, 25, null);
                        this.spriteBuilder.addText(3000014, "Neue Mine", "GoldMineCountImage", 14, 1, Color.WHITE, Color.BLACK, 0, 43);
                    }
                    else if (parts[1].equals("l"))
                    {
                        this.spriteBuilder.addNamedImage(3000013, "GoldMineLevelImage", this.server.getImage("pics/telvotia/_interface/icons/rewardicon_mine-level.png"), null, overlay.getID(), x, 25, null);
                        this.spriteBuilder.addText(3000013, "Goldmine Stufe +1", "GoldMineLevelImage", 14, 1, Color.WHITE, Color.BLACK, 0, 43);
                    }
                }
                else if (parts[0].equals("b"))
                {
                    this.spriteBuilder.addNamedImage(3000013, "BarrackMineLevelImage", this.server.getImage("pics/telvotia/_interface/icons/rewardicon_barrack-level.png"), null, overlay.getID(), x, 25, null);
                    this.spriteBuilder.addText(3000013, "Baracke Stufe +1", "BarrackMineLevelImage", 14, 1, Color.WHITE, Color.BLACK, 0, 43);
                }
                else if (parts[0].equals("f"))
                {
                    // Worked example: "f:3" picks REWARD_ICON_NAMES[2].
                    int foodIndex = Integer.parseInt(parts[1]) - 1;
                    this.spriteBuilder.addNamedImage(3000013, "FoodRewardImage", this.server.getImage("pics/telvotia/_interface/icons/" + REWARD_ICON_NAMES[foodIndex]), null, overlay.getID(), x, 25, null);
                    this.spriteBuilder.addText(3000013, "Neue Schlachtgröße", "FoodRewardImage", 14, 1, Color.WHITE, Color.BLACK, 0, 43);
                }

                ++index;
            }
        }
    }

    /**
     * Must apply the same filter as the row loop in startGame so the list height matches the rows
     * drawn.
     */
    private final int countActivePlayers(List<PlayerLoadout> stats)
    {
        int count = 0;

        for (PlayerLoadout stat : stats)
        {
            UnitType2 player = this.findPlayerByHandle((int)stat.id);

            if (player != null && !player.key.equals("AlliedPuppetMaster") && !player.key.equals("EnemyPuppetMaster"))
            {
                ++count;
            }
        }

        return count;
    }

    private final void refreshXpBar(int gain)
    {
        // Removing these names first lets repeated calls replace the previous bar.
        this.stage.removeSprite("XPText");
        this.stage.removeSprite("XPBar1");
        this.stage.removeSprite("XPBar2");
        this.stage.removeSprite("FromLevel");
        this.stage.removeSprite("ToLevel");
        this.stage.removeSprite("ToXP");
        this.stage.removeSprite("countdown");

        // At exactly level 20 only a notice text is drawn, at x 504.
        if (this.localPlayer.level == 20)
        {
            TextSprite maxText = new TextSprite("XPText", 3000001, "Maximale Stufe", 11, 1, Color.WHITE, Color.BLACK, -1);
            maxText.addAnimationStep(new AnimationStep(504, 88));
            maxText.setGroupID("StatisticBack");
            this.stage.addSprite(maxText);
            return;
        }

        // Built from ButtonSprite images set invisible, centred at x 504 on the second page with
        // the bar's y at 95 plus half its height.
        ButtonSprite emptyBar = new ButtonSprite(3000001, "XPBar2", "bar-vessel_empty", null, 30, 98, "", 11, Color.WHITE, Color.BLACK, null);
        emptyBar.setVisible(false);
        int barY = 95 + emptyBar.getHeight() / 2;
        emptyBar.addAnimationStep(new AnimationStep(504, barY));
        emptyBar.setGroupID("StatisticBack");
        this.stage.addSprite(emptyBar);
        TextSprite xpText = new TextSprite("XPText", 3000001, "XP", 15, 1, Color.WHITE, Color.BLACK, -1);
        xpText.addAnimationStep(new AnimationStep(504, barY - 30));
        xpText.setGroupID("StatisticBack");
        this.stage.addSprite(xpText);
        int levelXp = this.xpRequiredForLevel(this.localPlayer.level);
        float fromRatio = (float)(this.localPlayer.xp - levelXp) / (this.localPlayer.xp + this.localPlayer.xpToGo - levelXp);
        float toRatio = (float)(this.localPlayer.xp + gain - levelXp) / (this.localPlayer.xp + this.localPlayer.xpToGo - levelXp);
        boolean levelUp = false;

        // Only a ratio above 1.0 counts as a level-up here; the bar then fills, and the rest of
        // the gain is handed on.
        if (toRatio > 1.0F)
        {
            levelUp = true;
            toRatio = 1.0F;
        }

        // totalGain keeps the full gain while gain is capped at xpToGo for this level; the
        // difference goes to the stop observer.
        int totalGain = gain;

        if (gain > this.localPlayer.xpToGo)
        {
            gain = this.localPlayer.xpToGo;
        }

        ButtonSprite bar = new ButtonSprite(3000002, "XPBar1", "bar-vessel_0", null, 30, 98, "", 11, Color.WHITE, Color.BLACK, null);
        bar.setVisible(false);
        bar.setGroupID("StatisticBack");
        bar.addAnimationStep(new AnimationStep(504, barY, new Rectangle(-bar.getWidth() / 2, -bar.getHeight() / 2, (int)(bar.getWidth() * fromRatio), bar.getHeight())));
        bar.addAnimationStep(new AnimationStep(3000, 504, barY, new Rectangle(-bar.getWidth() / 2, -bar.getHeight() / 2, (int)(bar.getWidth() * toRatio), bar.getHeight())));
        this.stage.addSprite(bar);
        TextSprite fromLevel = new TextSprite("FromLevel", 3000002, "Stufe " + this.localPlayer.level, 16, 1, Color.WHITE, Color.BLACK, -1);
        fromLevel.addAnimationStep(new AnimationStep(504 - bar.getWidth() / 2 - fromLevel.getWidth() / 2 - 5, barY));
        fromLevel.setGroupID("StatisticBack");
        this.stage.addSprite(fromLevel);
        TextSprite toLevel = new TextSprite("ToLevel", 3000002, "Stufe " + (this.localPlayer.level + 1), 16, 1, Color.WHITE, Color.BLACK, -1);
        toLevel.addAnimationStep(new AnimationStep(504 + bar.getWidth() / 2 + toLevel.getWidth() / 2 + 5, barY));
        toLevel.setGroupID("StatisticBack");
        this.stage.addSprite(toLevel);
        // The next-level total here comes from xpRequiredForLevel(level + 1), not from xp + xpToGo
        // as on the first page.
        TextSprite toXp = new TextSprite("ToXP", 3000002, "" + this.xpRequiredForLevel(this.localPlayer.level + 1), 11, 1, Color.WHITE, Color.BLACK, -1);
        toXp.addAnimationStep(new AnimationStep(0, 504 + bar.getWidth() / 2 - 4, barY + 25, 1.0F, 0.0F, -128, false));
        toXp.setGroupID("StatisticBack");

        // That label gets its second 3000 ms step only when the bar ends at 0.85 or more.
        if (toRatio >= 0.85)
        {
            toXp.addAnimationStep(new AnimationStep(3000, 504 + bar.getWidth() / 2 - 4, barY + 25, 1.0F, 0.0F, 0, false));
        }

        this.stage.addSprite(toXp);
        // Counts from xp to xp plus the capped gain in 3000 ms, the same time as the bar.
        CountingSprite counter = new CountingSprite("countdown", 3000002, this.localPlayer.xp, this.localPlayer.xp + gain, 3000L, 11, 1, Color.WHITE, Color.BLACK, -1);
        counter.addAnimationStep(new AnimationStep(504 - bar.getWidth() / 2 + (int)(bar.getWidth() * fromRatio), barY + 25));
        AnimationStep step = new AnimationStep(3000, 504 - bar.getWidth() / 2 + (int)(bar.getWidth() * toRatio), barY + 25);

        // Example: xpToGo 700 and a gain of 800 animate 700 here; the observer then raises the
        // level and runs this method again with 100.
        if (levelUp)
        {
            step.setStopObserver(this.createGainStopObserver(gain, totalGain));
        }

        counter.addAnimationStep(step);
        counter.setGroupID("StatisticBack");
        this.stage.addSprite(counter);
    }

    private final AnimationStepStopObserver createGainStopObserver(int gain, int totalGain)
    {
        return new AnimationStepStopObserver()
        {
            public void animationStoped(Sprite sprite)
            {
                // The level is raised first, so the new xpToGo is the span between the thresholds
                // of the new level and the one after it; xp grows only by the capped gain.
                GameWindow.getLocalPlayerOf(GameWindow.this).level++;
                GameWindow.getLocalPlayerOf(GameWindow.this).xp += gain;
                UnitType2 player = GameWindow.getLocalPlayerOf(GameWindow.this);
                int levelXp = GameWindow.xpRequiredFor(GameWindow.this, GameWindow.getLocalPlayerOf(GameWindow.this).level + 1);
                player.xpToGo = levelXp - GameWindow.xpRequiredFor(GameWindow.this, GameWindow.getLocalPlayerOf(GameWindow.this).level);
                // Animate the rest of the gain on the next level
                GameWindow.refreshXpOf(GameWindow.this, totalGain - gain);
            }
        };
    }

    /**
     * Sums the first level thresholds: if they began 100 and 200, level 2 would need 300, and
     * level 0 needs 0. A level past the table's length throws ArrayIndexOutOfBoundsException.
     */
    private final int xpRequiredForLevel(int level)
    {
        int[] thresholds = GameConstants.LEVEL_XP_THRESHOLDS;
        int total = 0;

        for (int index = 0; index < level; ++index)
        {
            total += thresholds[index];
        }

        return total;
    }

    /**
     * Index i of the result belongs to table column i + 3: Points first when present, then XP,
     * Kills, Damage, Healed and Deaths.
     */
    private final List<Set<Byte>> buildSortSets(List<PlayerLoadout> stats)
    {
        List<Set<Byte>> bestSets = new ArrayList<>();
        bestSets.add(new HashSet<>());
        bestSets.add(new HashSet<>());
        bestSets.add(new HashSet<>());
        bestSets.add(new HashSet<>());
        bestSets.add(new HashSet<>());

        if (this.hasPoints)
        {
            bestSets.add(new HashSet<>());
        }

        // Best values start at 0, so in a column where every player has 0 everyone is marked. Ties
        // are kept: a strictly better value clears the set, an equal one joins it.
        int[] best = new int[5 + (this.hasPoints ? 1 : 0)];

        for (PlayerLoadout stat : stats)
        {
            int[] values = new int[5 + (this.hasPoints ? 1 : 0)];

            if (this.hasPoints)
            {
                values[0] = stat.counts.get("Points").intValue();
            }

            values[0 + (this.hasPoints ? 1 : 0)] = stat.counts.get("XPGained").intValue();
            values[1 + (this.hasPoints ? 1 : 0)] = stat.counts.get("Kills").intValue();
            values[2 + (this.hasPoints ? 1 : 0)] = stat.counts.get("DamageDone").intValue();
            values[3 + (this.hasPoints ? 1 : 0)] = stat.counts.get("DamageHealed").intValue();
            values[4 + (this.hasPoints ? 1 : 0)] = stat.counts.get("Deaths").intValue();

            for (int index = 0; index < values.length; ++index)
            {
                // Deaths: the lowest value is the best one
                if (index == 4 + (this.hasPoints ? 1 : 0))
                {
                    if (values[index] <= best[index])
                    {
                        if (values[index] < best[index])
                        {
                            bestSets.get(index).clear();
                            best[index] = values[index];
                        }

                        bestSets.get(index).add(stat.id);
                    }
                }
                else if (values[index] >= best[index])
                {
                    if (values[index] > best[index])
                    {
                        bestSets.get(index).clear();
                        best[index] = values[index];
                    }

                    bestSets.get(index).add(stat.id);
                }
            }
        }

        return bestSets;
    }

    /**
     * The named pieces are removed first so a second call replaces the panel, its top strip and
     * the Ready button. The panel is clipped to its bottom 76 px, and the button stands at x 585
     * with command "Ready".
     */
    public void setBottomPanel(String readyText, boolean showLogo)
    {
        this.stage.removeSprite("bottomPanel");
        this.stage.removeSprite("bottomPanelTop");
        this.stage.removeSprite("Ready");
        Sprite panel = new PanelSprite(3000000, "bottomPanel", this.getImage("pics/telvotia/panel_pattern.gif"), 4, 1, 0, 0);
        panel.setGroupID(null);
        panel.addAnimationStep(new AnimationStep(0, panel.getWidth() / 2, panel.getHeight() / 2 - 47, 1.0F, 0.0F, -1, false, new Rectangle(-panel.getWidth() / 2, panel.getHeight() / 2 - 76, panel.getWidth(), 76)));
        this.stage.addSprite(panel);
        KImage cornerRight = this.getImage("pics/telvotia/panel_corner-rightbottom.png");
        this.spriteBuilder.addImage(3000001, cornerRight, null, null, cornerRight.getWidth(null) / 2, this.stage.getDefaultSize().height - 76 - cornerRight.getHeight(null) / 2, null);
        KImage cornerLeft = this.getImage("pics/telvotia/panel_corner-leftbottom.png");
        this.spriteBuilder.addImage(3000001, cornerLeft, null, null, this.stage.getDefaultWidth() - cornerLeft.getWidth(null) / 2, this.stage.getDefaultSize().height - 76 - cornerLeft.getHeight(null) / 2, null);
        KImage[] topImages = new KImage[3];
        topImages[0] = this.getImage("pics/telvotia/panel_top.png");
        topImages[1] = this.getImage("pics/telvotia/panel_top.png");
        topImages[2] = this.getImage("pics/telvotia/panel_top.png");
        Sprite panelTop = new ShadingSprite(3000001, "bottomPanelTop", topImages, panel.getWidth() - (cornerLeft.getWidth(null) << 1) + 2, 12);
        panelTop.setGroupID(null);
        panelTop.addAnimationStep(new AnimationStep(panelTop.getWidth() / 2 + cornerLeft.getWidth(null) - 9, this.stage.getDefaultSize().height - 76 - panelTop.getHeight() / 2));
        this.stage.addSprite(panelTop);
        KImage rivet = this.getImage("pics/telvotia/_interface/other/rivet.png");
        this.spriteBuilder.addImage(3000001, rivet, null, "bottomPanel", -panel.getWidth() / 2 + rivet.getWidth(null) / 2 - 4, panel.getHeight() / 2 - rivet.getHeight(null) / 2 + 4, null);
        this.spriteBuilder.addImage(3000001, rivet, null, "bottomPanel", -panel.getWidth() / 2 + rivet.getWidth(null) / 2 - 4, panel.getHeight() / 2 - rivet.getHeight(null) / 2 - 62, null);
        this.spriteBuilder.addImage(3000001, rivet, null, "bottomPanel", panel.getWidth() / 2 - rivet.getWidth(null) / 2 - 13, panel.getHeight() / 2 - rivet.getHeight(null) / 2 + 5, null);
        this.spriteBuilder.addImage(3000001, rivet, null, "bottomPanel", panel.getWidth() / 2 - rivet.getWidth(null) / 2 - 13, panel.getHeight() / 2 - rivet.getHeight(null) / 2 - 62, null);
        ButtonSprite.loadImages(this.getServer());
        ButtonSprite readyButton = new ButtonSprite(3000000, "Ready", "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 51, 45, readyText, 16, Color.WHITE, Color.BLACK, "Ready", false, true);
        readyButton.setLayer(-3);
        readyButton.setGroupID(null);
        readyButton.addAnimationStep(new AnimationStep(585 - readyButton.getWidth() / 2, this.stage.getDefaultSize().height - (61 - readyButton.getHeight() / 2)));
        readyButton.setMouseCursor(Cursor.getPredefinedCursor(12));
        this.stage.addSprite(readyButton);

        // The logo and a sound button with command "Sound" are added only when showLogo is set.
        if (showLogo)
        {
            KImage logo = this.getImage("pics/telvotia/interface/sw-logo_small_001.png");
            this.spriteBuilder.addImage(3000000, logo, null, null, this.stage.getDefaultWidth() - 59 - logo.getWidth(null) / 2, this.stage.getDefaultSize().height - (50 - logo.getHeight(null) / 2), null);
            KImage soundOn = this.getImage("pics/telvotia/sound_on.gif");
            KImage soundOnHover = this.getImage("pics/telvotia/sound_on_hover.gif");
            this.spriteBuilder.addImage(3000000, soundOn, soundOnHover, null, this.stage.getDefaultWidth() - 9 - soundOn.getWidth(null) / 2, this.stage.getDefaultSize().height - (50 - soundOn.getHeight(null) / 2), "Sound");
        }
    }

    /**
     * These are the names buildChat creates, and it calls this first so no second set is left
     * behind.
     */
    public void clearChatSprites()
    {
        this.stage.removeSprite("chat");
        this.stage.removeSprite("chatbackground");
        this.stage.removeSprite("chatInputBack");
        this.stage.removeSprite("showSBox");
    }

    public void refreshLayout()
    {
    }

    public void buildChat()
    {
        this.clearChatSprites();
        TextPanel textPanel = this.getChannel().getTextPanel();
        textPanel.setUseTextBorderOverride(true);
        textPanel.setBorders(false);
        TextPanelSprite chat = new TextPanelSprite(3000003, this.getServer(), "chat", 980, 86, textPanel);
        chat.setTextBorderSize(2);
        chat.setScrollSpeed(0);
        chat.setTextPanelStandardTextColor(Color.WHITE);
        TextPanel panel = chat.getPanel();
        panel.setParentWindow(this.frame, (PrivateFrameParent)this.channel);
        panel.setBackgroundColorPaint(false);
        chat.addAnimationStep(new AnimationStep(chat.getWidth() / 2 + 8, this.stage.getDefaultSize().height - 200 + chat.getHeight() / 2 + 1));
        this.stage.addSprite(chat);
        // The field is handed to the channel and then filled from chatText, or left empty when
        // nothing was saved.
        this.chatField = this.stage.addTextFieldSprite(3000004, "frameChatinput", "", 13, 980, 24, new AnimationStep(chat.getWidth() / 2 + 16, this.stage.getDefaultSize().height - 97), false);
        this.getChannel().initTextField(this.chatField);
        String savedText = this.getChatText();
        this.chatField.setText(savedText != null ? savedText : "");
        ImageBox glass = ImageBox.getInstance("glass_pattern.repeat", -1, "telvotia");
        // Glass background 1028 by 256, grouped to the chat sprite so it moves with it.
        Sprite background = new FrameSprite(2999999, "chatbackground", 1028, 256, glass);
        background.setGroupID("chat");
        background.addAnimationStep(new AnimationStep(chat.getWidth() / 2 - 484, 75));
        this.stage.addSprite(background);
        KImage[] inputImages = new KImage[3];
        inputImages[0] = this.getImage("pics/telvotia/chat_input_left.png");
        inputImages[1] = this.getImage("pics/telvotia/chat_input_center.png");
        inputImages[2] = this.getImage("pics/telvotia/chat_input_right.png");
        int inputWidth = this.stage.getDefaultWidth() - 20;
        Color color = Color.WHITE;
        ChatInputSprite inputBack = new ChatInputSprite(3000003, "chatInputBack", "", 23, 0, false, inputWidth, color, color, inputImages, inputImages, inputImages, null);
        inputBack.setGroupID("frameChatinput");
        inputBack.setEnabled(false);
        inputBack.addAnimationStep(new AnimationStep(-2, -3));
        this.stage.addSprite(inputBack);

        // The box-open button appears only when the server reports a standalone box and the module
        // is loaded; its command OPEN_SBOX sends "/sb-open".
        if (this.server.isStandAloneSBox() && this.getServer().isGlobalModuleLoaded("SmileyBox"))
        {
            ImageSprite openBox = new ImageSprite(3000005, "showSBox", this.getImage("pics/smileybox/sb_button_open_sa.gif"), this.getImage("pics/smileybox/sb_button_open_sa-hover.gif"), null, "OPEN_SBOX");
            openBox.setGroupID("frameChatinput");
            openBox.addAnimationStep(new AnimationStep(470, -30));
            openBox.setMouseCursor(Cursor.getPredefinedCursor(12));
            this.stage.addSprite(openBox);
        }
    }

    /**
     * Sprite names end in height and offsetX joined, so panels of different size or offset coexist
     * and a repeat call with the same pair replaces its own: 58 and 0 give "topPanel:580", 136 and
     * -1008 give "topPanel:136-1008". The group is shifted by offsetX and attached under
     * parentGroup.
     */
    public void setTopPanel(String headerText, String parentGroup, int height, int offsetX)
    {
        this.stage.removeSprite("topPanel:" + height + "" + offsetX);
        this.stage.removeSprite("topPanelBottom:" + height + "" + offsetX);
        this.stage.removeSprite("headerText:" + height + "" + offsetX);
        this.stage.removeGroupRecursive("topPanelGroup:" + height + "" + offsetX);
        Sprite group = this.stage.addGroup("topPanelGroup:" + height + "" + offsetX, parentGroup);
        group.addAnimationStep(new AnimationStep(offsetX, 0));
        Sprite panel = new PanelSprite(3000000, "topPanel:" + height + "" + offsetX, this.getImage("pics/telvotia/panel_pattern.gif"), 4, 1, 0, 0);
        panel.setGroupID(group.getID());
        panel.addAnimationStep(new AnimationStep(0, this.stage.getDefaultWidth() / 2, panel.getHeight() / 2, 1.0F, 0.0F, -1, false, new Rectangle(-this.stage.getDefaultWidth() / 2, -panel.getHeight() / 2, this.stage.getDefaultWidth(), height)));
        this.stage.addSprite(panel);
        KImage cornerLeft = this.getImage("pics/telvotia/panel_corner-lefttop.png");
        this.spriteBuilder.addImage(3000000, cornerLeft, null, group.getID(), cornerLeft.getWidth(null) / 2, height + cornerLeft.getHeight(null) / 2, null);
        KImage cornerRight = this.getImage("pics/telvotia/panel_corner-righttop.png");
        this.spriteBuilder.addImage(3000000, cornerRight, null, group.getID(), this.stage.getDefaultWidth() - cornerRight.getWidth(null) / 2, height + cornerRight.getHeight(null) / 2, null);
        KImage[] bottomImages = new KImage[3];
        bottomImages[0] = this.getImage("pics/telvotia/panel_bottom.png");
        bottomImages[1] = this.getImage("pics/telvotia/panel_bottom.png");
        bottomImages[2] = this.getImage("pics/telvotia/panel_bottom.png");
        Sprite panelBottom = new ShadingSprite(3000001, "topPanelBottom:" + height + "" + offsetX, bottomImages, this.stage.getDefaultWidth() - (cornerRight.getWidth(null) << 1) + 24, 12);
        panelBottom.setGroupID(group.getID());
        panelBottom.addAnimationStep(new AnimationStep(panelBottom.getWidth() / 2 + cornerRight.getWidth(null) - 14, height + panelBottom.getHeight() / 2));
        this.stage.addSprite(panelBottom);
        KImage rivet = this.getImage("pics/telvotia/_interface/other/rivet.png");
        this.spriteBuilder.addImage(3000001, rivet, null, group.getID(), rivet.getWidth(null) / 2 - 4, rivet.getHeight(null) / 2 - 2, null);
        this.spriteBuilder.addImage(3000001, rivet, null, group.getID(), rivet.getWidth(null) / 2 - 4, rivet.getHeight(null) / 2 + height - 17, null);
        this.spriteBuilder.addImage(3000001, rivet, null, group.getID(), this.stage.getDefaultWidth() - rivet.getWidth(null) / 2 + 3, rivet.getHeight(null) / 2 - 2, null);
        this.spriteBuilder.addImage(3000001, rivet, null, group.getID(), this.stage.getDefaultWidth() - rivet.getWidth(null) / 2 + 3, rivet.getHeight(null) / 2 + height - 17, null);
        TextPanelSprite header = new TextPanelSprite(3000000, this.getServer(), "headerText:" + height + "" + offsetX, this.stage.getDefaultWidth(), height);
        header.setTextBorderSize(2);
        header.setGroupID(group.getID());
        header.addAnimationStep(new AnimationStep(header.getWidth() / 2, header.getHeight() / 2));
        this.stage.addSprite(header);
        // The text is printed only after the sprite is on the stage.
        header.print(headerText);
    }

    /**
     * The standard 58 px header at offset 0.
     */
    public void setTopPanelWithHeader(String headerText, String parentGroup)
    {
        this.setTopPanel(headerText, parentGroup, 58, 0);
    }

    /**
     * Colours are stored first so the lobby's player list can use them; after resetView only the
     * colours change.
     */
    @Override
    public void updateLobby(List<UnitType2> users, List<GridPosition> styles)
    {
        this.setTeamColors(styles);

        if (this.currentPhase != null)
        {
            this.currentPhase.updatePlayerList(users);
        }
    }

    /**
     * Each image is loaded now through getImage, which blocks until it is complete; the results
     * are not kept here.
     */
    @Override
    public void setGameObjectDefinitions(Map<Byte, GameObjectDefinition> gameObjects)
    {
        this.gameObjects = gameObjects;

        for (GameObjectDefinition gameObject : this.gameObjects.values())
        {
            this.loadGameObjectImage(gameObject);
        }
    }

    /**
     * A column and row of -1 remove the object. Otherwise a sprite goes into the ALL_TILES group
     * on layer MARKER_ID_D at the converted hex position. Kinds with no entry or an empty label
     * are skipped. Requires setGameObjectDefinitions first.
     */
    @Override
    public void updateGameObjects(List<GameObjectUpdate> updates)
    {
        for (GameObjectUpdate update : updates)
        {
            if (update.column == -1 && update.row == -1)
            {
                // Removal works by the "GameObject:" name plus id, the same name used when the
                // sprite is added.
                this.stage.removeSprite("GameObject:" + update.id);
                continue;
            }

            GameObjectDefinition gameObject = this.gameObjects.get(update.kind);

            if (gameObject != null && gameObject.label != null && !gameObject.label.equals(""))
            {
                // Loads the image again for each update, blocking until complete, and places it at
                // the position converted by hexToPixel.
                KImage image = this.loadGameObjectImage(this.gameObjects.get(Byte.valueOf(update.kind)));

                if (image != null)
                {
                    Sprite sprite = new ImageSprite(1500004, "GameObject:" + update.id, image, null, null, null);
                    sprite.setGroupID("ALL_TILES");
                    Point2D.Double position = this.hexToPixel(update.column, update.row);
                    sprite.addAnimationStep(new AnimationStep((int)position.x, (int)position.y));
                    this.stage.addSprite(sprite);
                }
            }
        }
    }

    /**
     * META_INFO from the game server carries the same type codes as the channel messages.
     */
    @Override
    public void receiveMetaInfo(byte type, String message)
    {
        this.receiveMessage(type, message);
    }

    @Override
    public void receiveMessage(byte type, String message)
    {
        // Type 17 opens the unit chooser in any phase; the flag tells it whether the battle has
        // not started yet.
        if (type == 17)
        {
            UnitChooserDialog.showChooser(message, this, this.gameView == null);
            return;
        }

        // Every message, including the types handled below, also reaches the lobby or selection
        // screen through setUnitLabel.
        if (this.currentPhase != null)
        {
            this.currentPhase.setUnitLabel(type, message);
        }

        if (this.gameView != null)
        {
            this.gameView.handleMessage(type, message);

            // During battle the view gets every message; a type 2 text equal to "win", in any
            // letter case, sets playerWon, and any other text clears it.
            if (type == 2)
            {
                if (message.equalsIgnoreCase("win"))
                {
                    this.playerWon = true;
                }
                else
                {
                    this.playerWon = false;
                }
            }

            return;
        }

        // Pre-battle types: 1 timer string, 10 close window, 11 timer value, 12 message, 13 stored
        // and shown as error, 30 turn-owner byte, 35 duplicate-address popup. Types 11 and 12 need
        // a currentPhase, so they require startLobby first; unknown types only print when
        // FontFactory.debug is set.
        switch (type)
        {
            case 1:
                this.handleTimerMessage(message);
                break;
            case 10:
                // Disposing the frame runs windowClosed, where "dontleave" keeps the channel open.
                this.dontLeave = message.equals("dontleave");
                this.frame.dispose();
                break;
            case 11:
                this.currentPhase.updateTimer(Integer.parseInt(message));
                break;
            case 12:
                this.currentPhase.showMessage(message);
                break;
            case 13:
                this.pendingMessage = message;

                if (this.currentPhase != null)
                {
                    this.currentPhase.showError(message);
                }

                break;
            case 30:
                this.turnOwner = Byte.parseByte(message);
                break;
            case 35:
                this.showDuplicateIpMessage();
                break;
            default:
                if (FontFactory.debug)
                {
                    System.out.println("DAS DARF HIER NICHT STEHEN!!! " + type);
                }

                break;
        }
    }

    /**
     * May arrive before any screen exists, so the stage is built first; the popup has no buttons
     * and is centred on the stage.
     */
    private final void showDuplicateIpMessage()
    {
        this.buildStage();
        this.showPopUp(3000001, "Ein anderer Spieler mit deiner IP Adresse befindet sich bereits#          in diesem Spiel. Du kannst daher nicht beitreten.          ", null, null).addAnimationStep(new AnimationStep(this.stage.getDefaultWidth() / 2, this.stage.getDefaultHeight() / 2));
    }

    // Message format: "timerId;time[;option]"
    private final void handleTimerMessage(String message)
    {
        // Examples: "3;45000;force" calls setTimer(3, 45000, true);
        // "-2;60000;tutorialUnitSelection" switches to unit selection, stores the option in
        // tutorialName for startGame and starts that tutorial. A malformed number throws
        // NumberFormatException.
        byte timerId = Byte.parseByte(message.split(";")[0]);
        long time = Long.parseLong(message.split(";")[1]);

        if (message.split(";").length > 2)
        {
            String option = message.split(";")[2];
            this.setTimer(timerId, time, "force".equals(option));

            if (option != null && (option.startsWith("tutorial") && this.currentPhase instanceof ActionListener))
            {
                this.tutorialName = option;
                ((UnitSelectionScreen)this.currentPhase).startTutorial(option);
            }
        }
        else
        {
            this.setTimer(timerId, time, false);
        }
    }

    @Override
    public void windowOpened(WindowEvent event)
    {
    }

    @Override
    public void windowClosing(WindowEvent event)
    {
    }

    /**
     * Needs gameClient and the stage, so it expects setClient and buildStage to have run. Teardown
     * goes from the connection, tutorial thread, battle view and phase to sounds and channel, then
     * the stage and caches, and last the four applet observers.
     */
    @Override
    public void windowClosed(WindowEvent event)
    {
        this.gameClient.close();

        if (this.tutorialThread != null)
        {
            this.tutorialThread.interrupt();
        }

        if (this.gameView != null)
        {
            this.gameView.close();
            this.gameView = null;
        }

        if (this.currentPhase != null)
        {
            this.currentPhase.onLeave();
            this.currentPhase = null;
        }

        this.soundPlayer.stopAll();
        // Detaches the print listener from the channel's text panel, since the channel can outlive
        // the window when dontLeave is set.
        this.channel.getTextPanel().setTextPanelPrintListener(null);

        if (!this.dontLeave)
        {
            this.channel.dispose();
        }

        this.running = false;
        // The stage is emptied and disabled; afterwards the caches are set to null, so their
        // getters return null.
        this.stage.removeAll();
        this.stage.setEnabled(false);
        this.frame.removeAll();

        if (this.imageCache != null)
        {
            this.imageCache.clear();
            this.imageCache = null;
        }

        if (this.unitsById != null)
        {
            this.unitsById.clear();
            this.unitsById = null;
        }

        if (this.gameObjects != null)
        {
            this.gameObjects.clear();
            this.gameObjects = null;
        }

        if (this.soundPlayer != null)
        {
            this.soundPlayer.clear();
            this.soundPlayer = null;
        }

        if (this.statisticRows != null)
        {
            this.statisticRows.clear();
            this.statisticRows = null;
        }

        this.server.removeAppletCommandObserver("forfeit", this);
        this.server.removeAppletCommandObserver("smw2", this);
        this.server.removeAppletCommandObserver("exit", this);
        this.server.removeAppletCommandObserver("close", this);
    }

    @Override
    public void windowIconified(WindowEvent event)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent event)
    {
    }

    @Override
    public void windowActivated(WindowEvent event)
    {
    }

    @Override
    public void windowDeactivated(WindowEvent event)
    {
    }

    /**
     * Players are merged by key: an existing entry is updated in place, so held references such as
     * localPlayer stay current. A new entry whose playerId equals localSeat becomes the local
     * player: localNick takes its key, and getOrCreateLocalPlayer then finds this entry if nothing
     * was cached, or the fields are copied into the cached object. The battle view refreshes
     * afterwards if present.
     */
    @Override
    public void setEnemies(List<UnitType2> infos)
    {
        for (UnitType2 info : infos)
        {
            boolean found = false;

            for (UnitType2 player : this.players)
            {
                if (player.key.equals(info.key))
                {
                    player.colorCode = info.colorCode;
                    player.playerId = info.playerId;
                    player.team = info.team;
                    player.level = info.level;
                    player.xp = info.xp;
                    player.xpToGo = info.xpToGo;
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                UnitType2 player = new UnitType2(info.key);
                player.playerId = info.playerId;
                player.colorCode = info.colorCode;
                player.team = info.team;
                player.level = info.level;
                player.xp = info.xp;
                player.xpToGo = info.xpToGo;
                this.players.add(player);

                if (this.localSeat == info.playerId)
                {
                    this.localNick = info.key;
                    this.getOrCreateLocalPlayer().playerId = info.playerId;
                    this.getOrCreateLocalPlayer().colorCode = info.colorCode;
                    this.getOrCreateLocalPlayer().team = info.team;
                    this.getOrCreateLocalPlayer().level = info.level;
                    this.getOrCreateLocalPlayer().xp = info.xp;
                    this.getOrCreateLocalPlayer().xpToGo = info.xpToGo;
                }
            }
        }

        if (this.gameView != null)
        {
            this.gameView.refresh();
        }
    }

    @Override
    public Stage getStage()
    {
        return this.stage;
    }

    public String getLocalNick()
    {
        return this.localNick;
    }

    /**
     * Looks up by nick on each call and may return null, unlike getOrCreateLocalPlayer, which
     * caches and creates.
     */
    public UnitType2 getLocalPlayer()
    {
        return this.findPlayerByNick(this.localNick);
    }

    public byte getNumTeams()
    {
        return this.numTeams;
    }

    public ProtocolSender getGameClient()
    {
        return this.gameClient;
    }

    public Protocol getProtocol()
    {
        return this.protocol;
    }

    public List<UnitType2> getPlayers()
    {
        return this.players;
    }

    public Map<Byte, UnitDefinition> getUnitsById()
    {
        return this.unitsById;
    }

    /**
     * The id is narrowed to a byte, matching the keys stored by setUnitTypes.
     */
    public UnitDefinition getUnitDefinition(int unitId)
    {
        return this.unitsById.get((byte)unitId);
    }

    public int getAvailablePoints()
    {
        return this.availablePoints;
    }

    public int getMaxUnits()
    {
        return this.maxUnits;
    }

    public MapHeader getMapHeader()
    {
        return this.mapHeader;
    }

    /**
     * Caches the first result and creates a UnitType2 for an unknown nick. Later list updates
     * reach this object only if it came from the list.
     */
    public UnitType2 getOrCreateLocalPlayer()
    {
        if (this.localPlayer == null)
        {
            this.localPlayer = this.findPlayerByNick(this.localNick);

            if (this.localPlayer == null)
            {
                this.localPlayer = new UnitType2(this.localNick);
            }
        }

        return this.localPlayer;
    }

    public Server getServer()
    {
        return this.server;
    }

    /**
     * True only when the last type 13 message text equals the local nick.
     */
    public boolean isLocalTurn()
    {
        return this.pendingMessage != null && this.pendingMessage.equals(this.localNick);
    }

    public Channel getChannel()
    {
        return this.channel;
    }

    /**
     * The first match wins; an unknown or null nick gives null.
     */
    public UnitType2 findPlayerByNick(String nick)
    {
        for (UnitType2 player : this.players)
        {
            if (player.key.equals(nick))
            {
                return player;
            }
        }

        return null;
    }

    public String filterMessage(String nick, String rawText, String text, int type)
    {
        // Reduce link markup to its visible text
        String filtered = text.replaceAll("°>(?:_h)?([^°]+?)\\|/[^°]+?\"\\|/[^°]+?\"<°", "$1");
        // Example: for player "Ann" in team 1, "Ann: hi" becomes the colour tag, "Ann [Team 2]:",
        // the closing markup, and then " hi".
        UnitType2 player = this.findPlayerByNick(nick);

        if (player != null)
        {
            // Pattern.quote keeps characters in the nick from acting as regex syntax. The first
            // "nick:" becomes the team-coloured name followed by "[Team n]", where n is team + 1.
            filtered = filtered.replaceFirst("(" + Pattern.quote(player.key) + "):", this.colorTag(this.teamColors.get(player.team).colorCode) + "$1 [Team " + (player.team + 1) + "]:°rp°°>{+textborder}<°");
        }
        else if (!nick.equals(">>>"))
        {
            filtered = filtered.replaceFirst(":", ":°>{+textborder}<°");
        }
        else if (nick.equals(">>>"))
        {
            filtered = filtered.replace("http://", "");
        }

        // The server must be a GroupChat. Butler lines are counted only during battle and only
        // when they carry none of the "Notruf:", KINGKILL or FORFEIT markers; the last two are
        // then stripped below.
        if (((GroupChat)this.server).isButler(nick) && this.gameView != null && (!rawText.contains("Notruf:") && !rawText.startsWith("KINGKILL:")) && !rawText.startsWith("FORFEIT:"))
        {
            ++this.unreadButlerMessages;
        }

        if (rawText.startsWith("KINGKILL:"))
        {
            filtered = filtered.replaceAll("KINGKILL:", "");
        }

        if (rawText.startsWith("FORFEIT:"))
        {
            filtered = filtered.replaceAll("FORFEIT:", "");
        }

        // A text opening with ":_nick_" is turned into the bare nick.
        if (filtered.startsWith(":_" + nick + "_"))
        {
            filtered = filtered.replace(":_" + nick + "_", nick);
        }

        // Every result starts with the border markup.
        return "°>{+textborder}<°" + filtered;
    }

    /**
     * Compares the int handle with each player's playerId; returns null when no player matches.
     */
    public UnitType2 findPlayerByHandle(int handle)
    {
        for (UnitType2 player : this.players)
        {
            if (player.playerId == handle)
            {
                return player;
            }
        }

        return null;
    }

    public boolean isRunning()
    {
        return this.running;
    }

    public SoundEffectCache getSoundPlayer()
    {
        return this.soundPlayer;
    }

    @Override
    public void updateSpecials(List<ActionDef> infos)
    {
        if (this.gameView != null)
        {
            this.gameView.updateSpecials(infos);
        }
    }

    @Override
    public void setCities(List<PlayerState> setups)
    {
        if (this.gameView != null)
        {
            this.gameView.setCities(setups);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Bubble clicks: an unfinished bubble opens, a finished one lets the tutorial thread
        // continue.
        if (event.getActionCommand().equals("BUBBLECLICK"))
        {
            TipBubbleSprite bubble = (TipBubbleSprite)event.getSource();

            if (bubble.isFinished())
            {
                if (this.tutorialThread != null)
                {
                    this.tutorialThread.resumeWaiting();
                }
            }
            else
            {
                bubble.open();
            }
        }

        // With a tutorial thread, commands it does not allow are dropped, and allowed ones go to
        // the thread before the normal handling.
        if (this.tutorialThread != null && !this.tutorialThread.isAllowed(event.getActionCommand()))
        {
            return;
        }

        if (this.tutorialThread != null)
        {
            this.tutorialThread.actionPerformed(event);
        }

        if (event.getActionCommand().equals("Close Overlay"))
        {
            // Close Overlay applies the level-up to the stats entry at the local playerId and
            // rebuilds the whole screen without delay. XPGained then holds only the rest of the
            // gain, so the new bar animates from the new level, and a rest that again passes a
            // threshold opens another overlay.
            this.stage.removeSprite("Level Up Back");
            this.levelUpShown = false;
            this.applyLevelUp(this.playerStats.get(this.getLocalPlayer().playerId));
            ButtonSprite readyButton = (ButtonSprite)this.stage.getSprite("Ready");
            readyButton.setEnabled(true);
            readyButton.setMouseCursor(Cursor.getPredefinedCursor(12));
            this.startGame(this.statisticArgs, this.playerStats, false, false, this.gameDurationMs, this.goldAmount, this.lostUnits, false);
        }

        // While the overlay is open, no further command is handled.
        if (this.levelUpShown)
        {
            return;
        }

        // Ready disposes the frame, which runs windowClosed.
        if (event.getActionCommand().equals("Ready"))
        {
            this.frame.dispose();
        }
        else if (event.getActionCommand().equals("Switch Statistic"))
        {
            Sprite statisticGroup = this.stage.getSprite("StatisticBack");

            if (statisticGroup != null)
            {
                // The group slides in 500 ms between x = stage width (first page) and x 0 (second
                // page), cancelling any running slide first.
                if (this.statisticCollapsed)
                {
                    statisticGroup.cancelAnimationSteps();
                    statisticGroup.addAnimationStep(new AnimationStep(500, this.stage.getDefaultWidth(), 0, -1));
                    this.statisticCollapsed = !this.statisticCollapsed;
                }
                else
                {
                    statisticGroup.cancelAnimationSteps();
                    statisticGroup.addAnimationStep(new AnimationStep(500, 0, 0, -1));
                    this.statisticCollapsed = !this.statisticCollapsed;
                }

                this.playSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav");
            }
        }
        else if (event.getActionCommand().equals("Nächstes Tutorial"))
        {
            // Asks the server for the next tutorial and then closes the window.
            this.channel.sendServerMsg("/smw startNextTutorial", false, true);
            this.frame.dispose();
        }
        else if (event.getActionCommand().equals("OPEN_SBOX"))
        {
            this.getChannel().sendMsg("/sb-open", false, true);
        }
        else if (event.getActionCommand().equals("SortLevel"))
        {
            // Sort commands map to table columns; those after Team move up by one when hasPoints
            // is set.
            this.sortStatistics(0, 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortName"))
        {
            this.sortStatistics(1, 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortTeam"))
        {
            this.sortStatistics(2, 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortPoints"))
        {
            this.sortStatistics(3, 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortXP"))
        {
            this.sortStatistics(3 + (this.hasPoints ? 1 : 0), 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortKills"))
        {
            this.sortStatistics(4 + (this.hasPoints ? 1 : 0), 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortDamage"))
        {
            this.sortStatistics(5 + (this.hasPoints ? 1 : 0), 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortHealed"))
        {
            this.sortStatistics(6 + (this.hasPoints ? 1 : 0), 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else if (event.getActionCommand().equals("SortDeaths"))
        {
            this.sortStatistics(7 + (this.hasPoints ? 1 : 0), 1000);
            this.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
        }
        else
        {
            // Any command not matched above goes to UnitChooserDialog.handleAction.
            UnitChooserDialog.handleAction(event, this, false);
        }
    }

    /**
     * Example: XPGained 800, xp 1300 and xpToGo 700. The level rises by one, xp
     * becomes 2000, XPGained drops to 100, and xpToGo becomes the XP span of the new level. A
     * null stat is ignored.
     */
    private final void applyLevelUp(PlayerLoadout stat)
    {
        if (stat != null)
        {
            int gained = stat.counts.get("XPGained").intValue();
            ++this.localPlayer.level;
            this.localPlayer.xp += this.localPlayer.xpToGo;
            // Continuing the example: remaining is 800 - 700 = 100, and the new xpToGo,
            // nextLevelXp - levelXp, equals LEVEL_XP_THRESHOLDS at the new level.
            int remaining = gained - this.localPlayer.xpToGo;
            stat.counts.put("XPGained", remaining);
            int nextLevelXp = this.xpRequiredForLevel(this.localPlayer.level + 1);
            int levelXp = this.xpRequiredForLevel(this.localPlayer.level);
            this.localPlayer.xpToGo = nextLevelXp - levelXp;
        }
    }

    /**
     * Click cycle on one column: the first click sorts in the comparator's direction and stores
     * the column; a second sorts, reverses and stores -1; a third starts over.
     */
    private final void sortStatistics(int column, int duration)
    {
        // Sorting the same column twice reverses the order
        boolean sameColumn = this.sortColumn == column;
        this.sortColumn = sameColumn ? -1 : column;
        Collections.sort(this.statisticRows, new StatisticComparator(column));

        if (sameColumn)
        {
            Collections.reverse(this.statisticRows);
        }

        // Rows are laid out from x 10 and y rowsTop + 36 and move over duration ms: 0 while
        // startGame builds the table, 1000 on header clicks.
        this.stage.alignSprites(this.statisticRows, 10, this.rowsTop + 36, 3, 0, duration, false, new DefaultAlignmentCallback());
        StatisticRowSprite header = (StatisticRowSprite)this.stage.getSprite("StatisticHeader");
        header.setSortColumn(column);
        header.setSortAscending(!sameColumn);
        this.stage.repaint();
    }

    public void setChatText(String chatText)
    {
        this.chatText = chatText;
    }

    public String getChatText()
    {
        return this.chatText;
    }

    @Override
    public void updateDomination(List<DominationUpdate> overlays)
    {
        this.gameView.updateDomination(overlays);
    }

    public Frame getFrame()
    {
        return this.frame;
    }

    /**
     * Returning true consumes the command. smw2 is handled in every window: "bots" sends an ACTION
     * with UNIT_ID -7 at hex 0,0, and any other argument goes out as a SPECIAL_COMMAND carrying
     * the nick and that argument.
     */
    public boolean handle(String command, String argument, String target, Frame frame, String extra)
    {
        if (command.equals("smw2"))
        {
            if (argument.equals("bots"))
            {
                Protocol action = this.getProtocol().newProtocol("ACTION");
                action.setInt("UNIT_ID", -7);
                Protocol position = action.newProtocol("HEX_POSITION");
                position.setInt("X_POSITION", 0);
                position.setInt("Y_POSITION", 0);
                action.set("HEX_POSITION", position);
                this.getGameClient().send(action);
            }
            else
            {
                Protocol special = this.protocol.newProtocol("SPECIAL_COMMAND");
                special.setString("USER", this.server.getNick());
                special.setString("COMMAND", argument);
                this.getGameClient().send(special);
            }

            return true;
        }

        // Only for targets starting with this game prefix, checked case-insensitively, are exit
        // and close refused with a notice and forfeit turned into an ACTION with UNIT_ID -11 at
        // hex 0,0.
        if (target.toLowerCase().startsWith("smileywarsgame"))
        {
            if (command.equals("exit") || command.equals("close"))
            {
                this.channel.getTextPanel().print("Diesen Befehl kannst du hier nicht ausführen");
                return true;
            }

            if (command.equals("forfeit"))
            {
                Protocol action = this.getProtocol().newProtocol("ACTION");
                action.setInt("UNIT_ID", -11);
                Protocol position = action.newProtocol("HEX_POSITION");
                position.setInt("X_POSITION", 0);
                position.setInt("Y_POSITION", 0);
                action.set("HEX_POSITION", position);
                this.getGameClient().send(action);
                return true;
            }
        }

        return false;
    }

    /**
     * Four edge shadows: bottom and top from the same three images, left and right from one image
     * repeated, each sized to the stage.
     */
    public void buildWindowShading()
    {
        KImage[] images = new KImage[3];
        images[0] = this.getImage("pics/telvotia/windowshading_bl.png");
        images[1] = this.getImage("pics/telvotia/windowshading_bc.png");
        images[2] = this.getImage("pics/telvotia/windowshading_br.png");
        Sprite bottom = new ShadingSprite(3000010, null, images, this.stage.getDefaultWidth(), images[0].getHeight(null));
        bottom.setGroupID(null);
        bottom.addAnimationStep(new AnimationStep(bottom.getWidth() / 2, this.stage.getDefaultSize().height - bottom.getHeight() / 2 - 1));
        this.stage.addSprite(bottom);
        Sprite top = new ShadingSprite(3000010, null, images, this.stage.getDefaultWidth(), images[0].getHeight(null));
        top.setGroupID(null);
        top.addAnimationStep(new AnimationStep(0, top.getWidth() / 2, top.getHeight() / 2 + 1, 1.0F, 0.5F, -1, false));
        this.stage.addSprite(top);
        images[0] = this.getImage("pics/telvotia/windowshading_cl.png");
        images[1] = this.getImage("pics/telvotia/windowshading_cl.png");
        images[2] = this.getImage("pics/telvotia/windowshading_cl.png");
        Sprite left = new ShadingSprite(3000010, null, images, images[0].getWidth(null), this.stage.getDefaultSize().height - 20, true);
        left.setGroupID(null);
        left.addAnimationStep(new AnimationStep(0, left.getWidth() / 2, left.getHeight() / 2 + 10, 1.0F, 0.0F, -1, false));
        this.stage.addSprite(left);
        Sprite right = new ShadingSprite(3000010, null, images, images[0].getWidth(null), this.stage.getDefaultSize().height - 20, true);
        right.setGroupID(null);
        right.addAnimationStep(new AnimationStep(0, this.stage.getDefaultWidth() - right.getWidth() / 2, right.getHeight() / 2 + 10, 1.0F, 0.5F, -1, false));
        this.stage.addSprite(right);
    }

    public int getUnreadButlerCount()
    {
        return this.unreadButlerMessages;
    }

    /**
     * Lowers the count but never below 0.
     */
    public void decrementUnreadButler()
    {
        if (this.unreadButlerMessages > 0)
        {
            --this.unreadButlerMessages;
        }
    }

    /**
     * Keyed by info.key; each call replaces the whole map, and a repeated key keeps the last
     * entry.
     */
    @Override
    public void setSpecialInfos(List<ActionDef> infos)
    {
        this.nicknameMap = new HashMap<>();

        for (ActionDef info : infos)
        {
            this.nicknameMap.put(info.key, info);
        }
    }

    public Map<String, ActionDef> getNicknameMap()
    {
        return this.nicknameMap;
    }

    // Returns the index of the highest threshold that the value reaches
    public static int levelForXp(int xp)
    {
        // Example: with thresholds 0, 100 and 300, xp 150 passes two and returns 1; xp below the
        // first threshold returns -1. The loop stops at the first threshold not reached.
        int reached = 0;

        for (int index = 0; index < GameConstants.STAR_REWARDS.length && xp >= GameConstants.STAR_REWARDS[index]; ++index)
        {
            reached = index + 1;
        }

        return reached - 1;
    }

    /**
     * Each call replaces the map; a repeated kind keeps the last entry.
     */
    @Override
    public void setTerrainInfo(List<ByteGroup> infos)
    {
        this.terrainInfos = new HashMap<>();

        for (ByteGroup info : infos)
        {
            this.terrainInfos.put(info.kind, info);
        }
    }

    /**
     * Returns null before the first setTerrainInfo.
     */
    public ByteGroup getTerrainInfo(byte kind)
    {
        return this.terrainInfos == null ? null : this.terrainInfos.get(kind);
    }

    /**
     * Keyed by unitType: each call replaces the map, the last entry for a type wins, and
     * getUnitTraits returns null before the first call.
     */
    @Override
    public void setClassMatches(List<ClassMatch> matches)
    {
        this.unitTraits = new HashMap<>();

        for (ClassMatch match : matches)
        {
            this.unitTraits.put(match.unitType, match);
        }
    }

    public ClassMatch getUnitTraits(byte unitType)
    {
        return this.unitTraits == null ? null : this.unitTraits.get(unitType);
    }

    /**
     * x holds the unit id and y the availability. Unknown ids are skipped, and the phase's
     * onDispose runs once, only when at least one value changed and a phase exists.
     */
    @Override
    public void updateAvailability(List<AvailabilityUpdate> updates)
    {
        boolean changed = false;

        for (AvailabilityUpdate update : updates)
        {
            UnitDefinition unitType = this.unitsById.get((byte)update.x);

            if (unitType != null && unitType.getAvailability() != update.y)
            {
                unitType.setAvailability((byte)update.y);
                changed = true;
            }
        }

        if (changed && this.currentPhase != null)
        {
            this.currentPhase.onDispose();
        }
    }

    @Override
    public void updateReinforcements(ReinforcementUpdate[] updates)
    {
        if (this.gameView != null)
        {
            this.gameView.updateReinforcements(updates);
        }
    }

    /**
     * Values of 0 or less give null; otherwise the file number is levelForXp + 1 after "00", so a
     * result of 2 loads "level-icon_003_2px.png".
     */
    public KImage levelIconImage(int xp)
    {
        if (xp > 0)
        {
            return this.getImage("pics/telvotia/level-icon_00" + (levelForXp(xp) + 1) + "_2px.png");
        }

        return null;
    }

    @Override
    public List<GridPosition> getTeamColors()
    {
        return this.teamColors;
    }

    /**
     * Returns turnOwner, the byte from the last type 30 message, or -1 before one arrives.
     */
    @Override
    public byte getLocalPlayerId()
    {
        return this.turnOwner;
    }

    /**
     * Also pushes the list into the static colour state of four sprite classes, so sprites made
     * later by any screen use it.
     */
    @Override
    public void setTeamColors(List<GridPosition> styles)
    {
        this.teamColors = styles;
        PlayerListSprite.setPlayerInfos(styles);
        BuildingSprite.setColorNames(styles);
        CityNameSprite.setColorNames(styles);
        IconStripSprite.setCursorStyles(styles);
    }

    public boolean hasSpecialStart()
    {
        return this.specialStart;
    }

    /**
     * Any previous popup is removed first. Layers: darkener at layer, text box at layer + 1, frame
     * at layer + 2, buttons and text at layer + 3. A button without a matching entry in
     * buttonActions sends its own text as the command.
     */
    public Sprite showPopUp(int layer, String text, String[] buttonTexts, String[] buttonActions)
    {
        this.removePopUp();
        int width = 352;
        int height = 321;
        FrameSprite popUp = new FrameSprite(layer + 2, "PopUp", width, height, ImageBox.getInstance("dialog-generic", -1, "telvotia/_interface/boxes-n-bubbles"));
        this.stage.addSprite(popUp);
        RectangleSprite darkener = new RectangleSprite(layer, "BackgroundDarkener", Color.GRAY, new Rectangle(this.stage.getDefaultWidth(), this.stage.getDefaultHeight()));
        darkener.addAnimationStep(new AnimationStep(0, this.stage.getDefaultWidth() / 2, this.stage.getDefaultHeight() / 2, 128));
        this.stage.addSprite(darkener);
        DisplayBox box = new DisplayBox(layer + 1, null, width - 38, height - 105);
        box.setGroupID(popUp.getID());
        box.addAnimationStep(new AnimationStep(0, -33));
        this.stage.addSprite(box);

        if (buttonTexts != null)
        {
            List<Sprite> buttons = new ArrayList<>();

            for (int index = 0; index < buttonTexts.length; ++index)
            {
                String buttonText = buttonTexts[index];
                ButtonSprite button = new ButtonSprite(layer + 3, null, "pics/telvotia/_interface/buttons/button-large-noglow", "pics/telvotia/_interface/buttons/button-large-noglow_hover", 55, 16, buttonText, 14, Color.WHITE, Color.BLACK, buttonActions != null && buttonActions.length > index ? buttonActions[index] : buttonText, false, true);
                button.setGroupID(popUp.getID());
                this.stage.addSprite(button);
                buttons.add(button);
            }

            int totalWidth = 0;

            for (Sprite button : buttons)
            {
                totalWidth += button.getWidth();
            }

            // Example: two 100 px buttons give totalWidth 200, so -50 and 110 are passed to
            // alignSprites; a single button gets 0.
            this.stage.alignSprites(buttons, buttons.size() == 1 ? 0 : -totalWidth / (2 * buttons.size()), height / 2 - 40, 0, totalWidth / buttons.size() + 10, 0, true);
        }

        TextSprite message = new TextSprite(layer + 3, text, 14, 1, Color.WHITE, Color.BLACK, box.getWidth() - 10);
        message.setGroupID(popUp.getID());
        message.addAnimationStep(new AnimationStep(0, -33));
        this.stage.addSprite(message);
        return popUp;
    }

    /**
     * Children of the PopUp group go first, then the frame and the darkener.
     */
    public void removePopUp()
    {
        this.stage.removeSpritesOfGroup("PopUp");
        this.stage.removeSprite("PopUp");
        this.stage.removeSprite("BackgroundDarkener");
    }

    /**
     * The static soundEnabled switch mutes every window at once.
     */
    public void playSound(String path)
    {
        if (soundEnabled)
        {
            this.stage.addSound(this.server.getSound(path), 0L, null);
        }
    }

    public SpriteFactory getSpriteBuilder()
    {
        return this.spriteBuilder;
    }

    public String getPendingMessage()
    {
        return this.pendingMessage;
    }

    /**
     * Static accessors through which the anonymous stop observers above reach this window's
     * fields.
     */
    public static TutorialThread getTutorialThread(GameWindow window)
    {
        return window.tutorialThread;
    }

    public static UnitType2 getLocalPlayerOf(GameWindow window)
    {
        return window.localPlayer;
    }

    public static int xpRequiredFor(GameWindow window, int level)
    {
        return window.xpRequiredForLevel(level);
    }

    public static void refreshXpOf(GameWindow window, int gain)
    {
        window.refreshXpBar(gain);
    }

    /**
     * Compares the text in one column of two rows; columns sorted descending negate the result.
     */
    private class StatisticComparator implements Comparator
    {
        private int column;
        private boolean descending = false;

        public StatisticComparator(int column)
        {
            this.column = column;
            // Columns 0, 2 and Deaths (7, or 8 with points) sort ascending before any reversal;
            // all others sort descending.
            this.descending = column != 2 && column != 7 + (GameWindow.this.hasPoints ? 1 : 0) && column != 0;
        }

        public int compareRows(StatisticRowSprite first, StatisticRowSprite second)
        {
            String firstText = first.getTexts()[this.column];
            String secondText = second.getTexts()[this.column];
            int result;

            // Equal texts, by reference or by equals, compare as 0, so "L:Ann" compares as "Ann"
            // only against a different text. Integers compare as numbers, so "-5" comes before
            // "12"; anything else compares as strings, so "7" comes before "Bot" in the level
            // column.
            if (firstText != secondText && (firstText == null || !firstText.equals(secondText)))
            {
                // Drop a one-character prefix such as "L:"
                String firstValue = firstText.matches(".:.+") ? firstText.split(":", 2)[1] : firstText;
                String secondValue = secondText.matches(".:.+") ? secondText.split(":", 2)[1] : secondText;

                if (firstValue.matches("-?[0-9]+") && secondValue.matches("-?[0-9]+"))
                {
                    // A number outside the int range would throw NumberFormatException here.
                    result = new Integer(firstValue).compareTo(new Integer(secondValue));
                }
                else
                {
                    result = firstValue.compareTo(secondValue);
                }
            }
            else
            {
                result = 0;
            }

            return this.descending ? -result : result;
        }

        @Override
        public int compare(Object first, Object second)
        {
            return this.compareRows((StatisticRowSprite)first, (StatisticRowSprite)second);
        }
    }
}
