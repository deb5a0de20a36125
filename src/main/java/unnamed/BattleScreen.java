/*
 * Runs a hex-grid battle view on a Stage. setGame builds the board groups, side panels and chat;
 * setTiles lays out terrain sprites, and addUnits gives each unit a sprite group named by its id.
 * Server updates arrive through the update methods and the typed text messages of handleMessage.
 * These change the Unit and Tile state in unitsById and tilesByPoint and queue animation steps.
 * Input handlers, registered in the init phase of handleGamePhase, send ACTION protocols whose
 * UNIT_ID is a unit serial or a negative command code. Sprites find each other by string IDs such
 * as "x:y", "x:yS" and "Unit:<serial>".
 */
package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.CommonTextField;
import base.GroupChat;
import base.ImageBox;
import base.KImage;
import base.TextPanel;
import base.Timeoutable;
import base.module.Protocol;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

/**
 * One instance serves one battle. setGame must run before any other method, because it creates the
 * collections and the stage contents that the rest of the class reads.
 */
public class BattleScreen implements EditorView, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener {
    private static final int DEFAULT_DELAY_MS = 2000;
    /** resource path of large empty-state button image */
    private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
    private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
    /** resource path of large green empty-state button image */
    private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";
    /** 'previous unit' button label */
    private static final String previousLabel = "Vorherige";
    private static final String nextLabel = "N\u00e4chste";
    /**
     * Copied once from ColorUtil.debugMode when the class loads. It adds the unit id to the name
     * in showUnitInfo, prints clicked tiles in handleMouseRelease and enables the debug keys in
     * keyReleased.
     */
    public static boolean debugMode = ColorUtil.debugMode;
    /**
     * Enabled and disabled image pairs, each with a hover variant, for the team-chat and
     * sticky-chat toggles. toggleTeamChat, toggleChatStayVisible and refresh pick the pair that
     * matches the current flag.
     */
    private static final String CHAT_TEAM_ENABLED_ICON = "pics/telvotia/chat_toggle_team-enabled.png";
    private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
    private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
    private static final String CHAT_TEAM_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-disabled_hover.png";
    private static final String CHAT_STICKY_ENABLED_ICON = "pics/telvotia/chat_toggle_sticky-enabled.png";
    private static final String CHAT_STICKY_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-enabled_hover.png";
    private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";
    private static final String CHAT_STICKY_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-disabled_hover.png";
    /**
     * Click function of the action icons made in showUnitInfo. mouseMoved compares a hovered
     * sprite's click function with it to decide whether to show that sprite's tooltip.
     */
    private static final String TEMPORARY_SPECIAL_KEY = "TemporarySpecial";
    /**
     * Click function given to each player icon in buildKillKingHud. updateCursor matches it and
     * reads the player id after the colon of the sprite ID.
     */
    private static final String KILL_KING_OBJECTIVE = "kill the king player";
    private static final int CHAT_PANEL_WIDTH = 609;
    private static final int CHAT_PANEL_HEIGHT = 225;
    /**
     * showUnitInfo places the "Active Unit Info" group at x = stage width minus FOOD_PANEL_X and y
     * = PANEL_WIDTH, so this value acts as a vertical coordinate there.
     */
    private static final int PANEL_WIDTH = 345;
    /**
     * Also the base x offset in buildLayout for the logo (220 + 594 = 814, plus half the image
     * width) and for the sound toggle (220 + 736).
     */
    private static final int FOOD_PANEL_X = 220;
    /**
     * Board viewport size in pixels. boardBounds is built with the same 781 by 647 at y 43, and
     * clampAndApplyView uses both values to keep the map inside that area.
     */
    private static final int MAP_WIDTH = 781;
    private static final int MAP_HEIGHT = 647;
    /**
     * Sprite IDs of the chat panel and chat input made in setupChat. showGameResult removes both,
     * and showChat, hideChat and cancelChatAnimations look up the same literal strings.
     */
    private static final String CHAT_GROUP_ID = "chat";
    private static final String chatInputId = "chatinput";
    private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
    private static final String[] OWNER_SUFFIXES = new String[]{"_own.png", "_enemy.png"};
    private static final String[] TEAM_COLORS = new String[]{"infantry-light", "infantry-heavy", "cavalry-light", "cavalry-heavy", "artillery-light", "artillery-heavy"};
    private static final String infoUnitClassLabel = "Info Unit Class:";
    public static final String[] ACTION_KEYS = new String[]{"Leichte Infanterie", "Schwere Infanterie", "Leichte Kavallerie", "Schwere Kavallerie", "Leichte Artillerie", "Schwere Artillerie"};
    private static final String[] TERRAIN_NAMES = new String[]{"plain", "path", "forest", "mountain", "alps", "water", "castle"};
    private static final String[] TERRAIN_IMAGE_EXTENSIONS = new String[]{"gif", "gif", "png", "gif", "gif", "gif", "gif"};
    private static final String[] COMPASS_DIRECTIONS = new String[]{"nw", "ne", "e", "se", "sw", "w"};
    /** image variant by position: PALETTE_TABLE[(y + 600) % 6][(x + 300) % 3] **/
    private static final byte[][] PALETTE_TABLE = new byte[][]{{8, 1, 7}, {2, 3, 9}, {4, 5, 6}, {7, 8, 1}, {3, 9, 2}, {6, 4, 5}};
    private static final String[] CORNER_NAMES = new String[]{"tl", "tr", "r", "br", "bl", "l"};
    private static final int[][] EMPTY_GRID = new int[][]{{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
    public static final String BUBBLE_CLICK_ID = "BUBBLECLICK";
    private static final String UI_BACKGROUND_TILES_GROUP = "ALL_UI_BACKGROUND_TILES";
    private static final String READY_BUTTON_NAME = "Ready Button";
    private static final String LEFT_NEXT_UNIT_BUTTON_NAME = "Left Next Unit Button";
    private static final String RIGHT_NEXT_UNIT_BUTTON_NAME = "Right Next Unit Button";
    private static final String FORFEIT_BUTTON_NAME = "Forfeit";
    private static final int CHAT_WIDTH = 740;
    private static final int CHAT_HEIGHT = 85;
    private static final int CHAT_PADDING = 10;
    private static final int CHAT_INPUT_HEIGHT = 18;
    private static final String RANGE_TILES_NAME = "Range Tiles";
    private static final int NO_SELECTION = 0;
    public static final String ARROW_TYPE = "ARROW";
    public static final String ARROW_SPRITES_TYPE = "ARROWSPRITES";
    public static final String ARROW_SPRITES_ABSOLUTE_TYPE = "ARROWSPRITES_ABSOLUTE";
    private static final Object HAMMER_UNIT_TYPE = "Hamminger";
    private static final Object COMMANDER_UNIT_TYPE = "Priester";
    private static final long CLICK_DELAY_MS = 1000L;
    private static final boolean DEFAULT_FALSE_FLAG = false;
    private static final Color HIGHLIGHT_COLOR = new Color(186, 255, 0);
    private static final String FOOD_INFO_CLICK_ID = "Food Info Click";
    private static final String REINFORCEMENT_INFO_CLICK_ID = "Reinforcement info click";
    private long lastActionTime = 0L;
    /** main game object */
    public GameWindow game;
    /** the stage to use for displaying this map */
    private Stage stage;
    /** maps for units */
    private Map<Integer, Unit> unitsById;
    private Set<Unit> selectedUnits;
    /** store tiles by position on the hexgrid */
    private LinkedHashMap<Point, Tile> tilesByPoint;
    /** The image for showing a tile that is not within a unit's line of sight */
    private KImage sightImage;
    /** width of the hex cells in pixels */
    private int tileWidth;
    /** height of the hex cells in pixels */
    private int tileHeight;
    /** first array index is terrain type - 1 */
    private KImage[][] tileImages;
    private KImage[][] overlayImages;
    private Sprite[] markerSprites;
    private KImage[] borderImages;
    private ShapeSprite lineOverlay;
    private Sprite activeInfoSprite;
    private byte localPlayerId = -1;
    private byte localTeam;
    private MinimapSprite mapLayer;
    private boolean animateUnits;
    /** The x offset when drawing the tiles. */
    private int viewOffsetX;
    /** The y offset when drawing the tiles. */
    private int viewOffsetY;
    private float zoom = 1.0F;
    private Sprite cameraSprite;
    private ButtonSprite movePhaseBar;
    private ButtonSprite forfeitButton;
    private Point bannerPosition = new Point(1002, 593);
    private ButtonSprite readyButton;
    private TextSprite bannerSprite;
    private boolean canMove;
    private boolean boardEnabled;
    /** Currently selected unit */
    private Unit selectedUnit;
    /* current phase: 0 = move phase, 1 = attack phase */
    private byte mode;
    private boolean canEndTurn;
    private boolean actionAllowed;
    private boolean dragging;
    private int mouseX;
    private int mouseY;
    private Point2D lastMousePoint;
    private boolean dragging2;
    private List<PathStep> messages;
    private boolean clickBlocked;
    private Tile hoveredTile;
    /** units that are still movable or attackable this turn */
    private Queue<Unit> pendingUnits;
    /** units already handled this turn */
    private List<Unit> clearedUnits;
    /**
     * True only until the first updateMoves batch has run.
     */
    private boolean chatEnabled = true;
    private CommonTextField chatInput;
    private boolean chatVisible = false;
    private boolean chatFocused = false;
    private boolean chatStayVisible = false;
    private final int MAX_ALPHA = 255;
    private int chatCenterX;
    private int chatCenterY;
    private int chatInputX;
    private int chatInputY;
    private TextPanelSprite chatPanel;
    private Rectangle boardBounds = new Rectangle();
    private ButtonSprite previousUnitButton;
    private ButtonSprite nextUnitButton;
    private KImage[] arrowImages;
    private int[] arrowOffsetX;
    private int[] arrowOffsetY;
    private Unit[] hotkeyUnits = new Unit[10];
    private AudioClip ambientSound;
    private boolean skipFirstChange = true;
    private IconStripSprite cursorInfoSprite;
    private Map<Point, BuildingSprite> cityTiles = new HashMap<>();
    private boolean chatEnabled2 = false;
    private List<HexMove> effects = new ArrayList<>();
    private boolean animating = false;
    private Frame frame;
    private boolean rangeDisplayOn = false;
    private int hoverRange = 0;
    private boolean teamChatEnabled = true;
    private Unit attackerUnit;
    private Unit defenderUnit;
    /**
     * Units moved in the latest updateMoves batch.
     */
    private Set<Unit> highlightedUnits = new HashSet<>();
    private SoundEffectCache battleModel;
    /** Units that have been killed. */
    private Stack<Unit> deadUnits;
    private boolean firstChatEdit = true;
    private boolean controlEnabled = false;
    private ShapeSprite maxRangeOutline;
    private ShapeSprite menuButton;
    private long lastClickTime;
    private ShapeSprite destinationSprite;
    private ShapeSprite minRangeOutline;
    private TextSprite statusDisplay;
    private int currentPlayer = 0;
    private Map<String, WinningZone> flagSprites;
    private int[] flagCounts;
    public byte[] playerIds = new byte[5];
    private SpriteFactory spriteFactory;
    private int foodBonus = 0;
    private int bonusCount = 0;
    private ImageSprite targetLockSprite;
    private BarSprite camera;
    private TextSprite dialogPanel;
    private ReinforcementUpdate[] regions;
    private boolean foodInfoExpanded = false;
    private boolean needsLayout = false;
    private Sprite foodInfoBox;
    private ReinforcementBoxSprite reinforcementInfoSprite;
    /** food left over after the placed units, set by updateFoodBar */
    private int cursorX;
    /** number of placed units counted by updateFoodBar */
    private int cursorY;
    private TextSprite foodBonusLabel;
    private TextSprite foodSurplusLabel;
    private TextSprite reinforcementBonusLabel;
    private TextSprite bottomPanel;
    private ImageSprite reinforcementInfoButton;
    private ImageSprite foodInfoButton;
    private byte pendingPopupAction = (byte)-1;
    private boolean gameOver = false;
    private byte forfeitCount = 0;
    private boolean pendingSelect = false;
    private boolean busy = false;
    /** units whose death shows a knockback effect */
    private Set<Integer> knockbackTypes = new HashSet<>();
    private boolean hasWinner = false;
    private long lastTickTime = 0L;
    private static int[] ADJACENT_DIRECTION_MAP = new int[]{0, -1, 4, 2, 3, -2, 5};
    private static int[] DIRECTION_REMAP = new int[]{0, 0, 2, 3, 4, 0, 5};

    /** Adds a sprite to the battle stage when run. */
    class SpriteAdder implements Runnable {
        private final Sprite sprite;

        public SpriteAdder(Sprite sprite) {
            this.sprite = sprite;
        }

        @Override
        public void run() {
            try {
                BattleScreen.this.stage.addSprite(this.sprite);
            } catch (TelvoTiaGameManagerImpl$Exception e) {
            }

        }
    }

    @Override
    public void setGame(GameWindow game) {
        try {
            this.game = game;
            this.frame = game.getFrame();
            this.battleModel = this.game.getSoundPlayer();
            this.deadUnits = new Stack<>();
            this.flagSprites = new HashMap<>();
            this.unitsById = Collections.synchronizedMap(new HashMap<>());
            this.selectedUnits = new HashSet<>();
            this.pendingUnits = new LinkedBlockingQueue<>();
            this.clearedUnits = new ArrayList<>();
            this.messages = new ArrayList<>();
            this.canMove = true;
            this.canEndTurn = true;
            this.actionAllowed = true;
            this.boardEnabled = true;
            this.animateUnits = false;
            ShadedSprite.setEnabled(true);
            ShadedSprite.setHidden(false);
            this.game.buildStage();
            this.setupBattlefield();
        } catch (TelvoTiaGameManagerImpl$Exception e) {
        }
    }

    private final void setupBattlefield() {
        try {
            this.stage = this.game.getStage();
            this.stage.setBackground(Color.BLACK);
            this.stage.setClipOffscreenSpritesEnabled(true);
            this.spriteFactory = new SpriteFactory(this.stage);
            this.stage.removeAll();
            this.tileWidth = 36;
            this.tileHeight = 25;
            this.arrowOffsetX = new int[]{this.tileWidth / 2, -this.tileWidth / 2, -this.tileWidth, -this.tileWidth / 2, this.tileWidth / 2, this.tileWidth};
            this.arrowOffsetY = new int[]{this.tileHeight / 2, this.tileHeight / 2, 0, -this.tileHeight / 2, -this.tileHeight / 2, 0};
            this.boardBounds = new Rectangle(0, 43, 781, 647);
            BuildingSprite.loadImages(this.game);
            this.setupBoard();
            this.setupWindowShading();
            this.buildLayout(true);
            this.setupChat();
        } catch (TelvoTiaGameManagerImpl$Exception e) {
        }
    }

    private final void reset() {
    }

    private final void setupChat() {
        TextPanel panel = this.game.getChannel().getTextPanel();
        this.chatPanel = new TextPanelSprite(3000000, this.game.getServer(), "chat", 740, 85, panel);
        this.chatPanel.setScrollSpeed(0);
        this.chatPanel.setTextPanelStandardTextColor(Color.WHITE);
        this.chatPanel.setReceiveMouseEventsEnabled(false);
        this.chatPanel.setChangeListener(this);
        this.chatCenterX = 2 + this.chatPanel.getWidth() / 2;
        this.chatCenterY = this.stage.getDefaultSize().height - 116 + this.chatPanel.getHeight() / 2;
        this.chatPanel.addAnimationStep(new AnimationStep(this.chatCenterX, this.chatCenterY));
        this.chatPanel.addAnimationStep(new TimedAnimationStep(0, 1, false));
        this.stage.addSprite(this.chatPanel);
        this.chatInputX = this.chatPanel.getWidth() / 2 + 10;
        this.chatInputY = this.stage.getDefaultSize().height - 18;
        this.chatInput = this.stage.addTextFieldSprite(3000001, "chatinput", "", 15, 740, 24, new AnimationStep(0, this.chatInputX, this.chatInputY, 1.0F, 0.0F, 1, false), true);
        this.game.getChannel().initTextField(this.chatInput);
        this.chatInput.setEditable(false);
        this.game.getChannel().setMessageModifier(new TeamChatModifier(this));
        FrameSprite fs = new FrameSprite(2999999, "chatbackground", 1024, 256, ImageBox.getInstance("glass_pattern.repeat", -1, "telvotia"));
        fs.setTitle("CHAT");
        fs.setGroupID("chat");
        fs.addAnimationStep(new AnimationStep(0, 75));
        this.stage.addSprite(fs);
        KImage[] chatImages = new KImage[]{this.game.getImage("pics/telvotia/chat_input_left.png"), this.game.getImage("pics/telvotia/chat_input_center.png"), this.game.getImage("pics/telvotia/chat_input_right.png")};
        Color col = Color.WHITE;
        Sprite s = new ChatInputSprite(3000000, "", "", 23, 0, false, 750, col, col, chatImages, chatImages, chatImages, null);
        s.setGroupID("chatinput");
        s.addAnimationStep(new AnimationStep(0, 0));
        this.stage.addSprite(s);
        ImageSprite separator = new ImageSprite(3000000, "seperatorLine", this.game.getImage("pics/telvotia/chat_vlinefading.png"), null, null, null);
        separator.addAnimationStep(new AnimationStep(this.chatPanel.getWidth() / 2 + 14, -8));
        separator.setGroupID("chat");
        this.stage.addSprite(separator);
        ImageSprite stayVisibleToggle = new ImageSprite(3000000, "toggleChatStayVisible", this.game.getImage("pics/telvotia/chat_toggle_sticky-disabled.png"), this.game.getImage("pics/telvotia/chat_toggle_sticky-disabled_hover.png"), null, "TOGGLE_CHAT_STAY_VISIBLE");
        stayVisibleToggle.setGroupID("chat");
        stayVisibleToggle.setTooltipSprite(new TipBubbleSprite(3000001, "toggleChatStayVisibleTooltip", "Chat bleibt im\nVordergrund\n(Strg+P)", (byte)0, 11, 1, new Rectangle(0, 0)));
        stayVisibleToggle.addAnimationStep(new AnimationStep(this.chatPanel.getWidth() / 2 + 28, -30));
        stayVisibleToggle.setMouseCursor(Cursor.getPredefinedCursor(12));
        this.stage.addSprite(stayVisibleToggle);
        if (this.game.getServer().isStandAloneSBox() && this.game.getServer().isGlobalModuleLoaded("SmileyBox")) {
            ImageSprite sboxButton = new ImageSprite(3000000, "showSBox", this.game.getImage("pics/smileybox/sb_button_open_sa.gif"), this.game.getImage("pics/smileybox/sb_button_open_sa-hover.gif"), null, "OPEN_SBOX");
            sboxButton.setGroupID("chat");
            sboxButton.addAnimationStep(new AnimationStep(this.chatPanel.getWidth() / 2 + 20, -55));
            sboxButton.setMouseCursor(Cursor.getPredefinedCursor(12));
            this.stage.addSprite(sboxButton);
        }

    }

    private final void setupWindowShading() {
        try {
            KImage[] tiles = new KImage[]{this.game.getImage("pics/telvotia/windowshading_bl.png"), this.game.getImage("pics/telvotia/windowshading_bc.png"), this.game.getImage("pics/telvotia/windowshading_br.png")};
            ShadingSprite ss = new ShadingSprite(3000010, null, tiles, this.stage.getDefaultWidth(), tiles[0].getHeight(null));
            ss.setGroupID("ALL_UI_TILES");
            ss.addAnimationStep(new AnimationStep(ss.getWidth() / 2, this.stage.getDefaultSize().height - ss.getHeight() / 2 - 1));
            this.stage.addSprite(ss);
            ss = new ShadingSprite(3000010, null, tiles, this.stage.getDefaultWidth(), tiles[0].getHeight(null));
            ss.setGroupID("ALL_UI_TILES");
            ss.addAnimationStep(new AnimationStep(0, ss.getWidth() / 2, ss.getHeight() / 2 + 1, 1.0F, 0.5F, -1, false));
            this.stage.addSprite(ss);
            tiles[0] = this.game.getImage("pics/telvotia/windowshading_cl.png");
            tiles[1] = this.game.getImage("pics/telvotia/windowshading_cl.png");
            tiles[2] = this.game.getImage("pics/telvotia/windowshading_cl.png");
            ss = new ShadingSprite(3000010, null, tiles, tiles[0].getWidth(null), this.stage.getDefaultSize().height - 22, true);
            ss.setGroupID("ALL_UI_TILES");
            ss.addAnimationStep(new AnimationStep(0, ss.getWidth() / 2, ss.getHeight() / 2 + 11, 1.0F, 0.0F, -1, false));
            this.stage.addSprite(ss);
            ss = new ShadingSprite(3000010, null, tiles, tiles[0].getWidth(null), this.stage.getDefaultSize().height - 22, true);
            ss.setGroupID("ALL_UI_TILES");
            ss.addAnimationStep(new AnimationStep(0, this.stage.getDefaultWidth() - ss.getWidth() / 2, ss.getHeight() / 2 + 12, 1.0F, 0.5F, -1, false));
            this.stage.addSprite(ss);
        } catch (TelvoTiaGameManagerImpl$Exception e) {
        }

    }
    
    private void updateFoodBar() {
        if(camera != null) {
            int usedFood = 0;
            int unitsPlaced = 0;
            Unit[] unitsToCheck = unitsById.values().toArray(new Unit[0]);
            for(Unit unitToCheck: unitsToCheck) {
                if(unitToCheck.flying && unitToCheck.isAlive() && unitToCheck.getUnitType().getId() >= 0) {
                    usedFood += unitToCheck.getUnitType().getCost();
                    unitsPlaced++;
                }
            }
            final float widthAvailable = ((float)game.getAvailablePoints()) + foodBonus;
            final float widthUsed = (widthAvailable - (float)usedFood) / widthAvailable;
            cursorX = (int) (widthAvailable - usedFood);
            cursorY = unitsPlaced;
            camera.addAnimationStep(new TimedAnimationStep(new Rectangle(-camera.getWidth() / 2, -camera.getHeight() / 2, (int) (camera.getWidth() * widthUsed), camera.getHeight())));
            dialogPanel.setText((int) (widthAvailable - usedFood) + "");
            refreshReinforcementLabels();
        }
    }
    
    private void refreshReinforcementLabels() {
        if(foodBonusLabel != null && foodSurplusLabel != null &&
           reinforcementBonusLabel != null && bottomPanel != null) {
           foodBonusLabel.setText("+" + foodBonus);
           foodBonusLabel.addAnimationStep(new AnimationStep(44 - (foodBonusLabel.getWidth() / 2), -1));
           foodSurplusLabel.setText(cursorX + "");
           foodSurplusLabel.addAnimationStep(new AnimationStep(44 - (foodSurplusLabel.getWidth() / 2), 23));
           reinforcementBonusLabel.setText("+" + (bonusCount));
           reinforcementBonusLabel.addAnimationStep(new AnimationStep(74 - (reinforcementBonusLabel.getWidth() / 2), -1));
           bottomPanel.setText("" + (bonusCount + game.getMaxUnits() - cursorY));
           bottomPanel.addAnimationStep(new AnimationStep(74 - (bottomPanel.getWidth() / 2), 23));
        }
    }
    
    /**
     * Collects each entry's player id into a row indexed by its team, keeping the iteration
     * order of getPlayers. Teams with no entries stay null, and a team at or above numTeams
     * throws ArrayIndexOutOfBoundsException, which is not caught here. If the library exception is
     * thrown, null is returned.
     */
    private byte[][] groupUnitBytesByTeam() {
        try {
            final byte[][] groupedUnits = new byte[game.getMapHeader().numTeams][];
            for(UnitType2 unitType: game.getPlayers()) {
                final int rank = unitType.team;
                if(groupedUnits[rank] == null) {
                    groupedUnits[rank] = new byte[] { unitType.playerId };
                }
                else {
                    final int byteLength = groupedUnits[rank].length;
                    groupedUnits[rank] = Arrays.copyOf(groupedUnits[rank], byteLength + 1);
                    groupedUnits[rank][byteLength] = unitType.playerId;
                }
            }
            return groupedUnits;
        } catch (TelvoTiaGameManagerImpl$Exception e) {
        }
        return null;
    }
    
    private final void buildLayout(final boolean containable) {
        ButtonSprite.loadImages(game.getServer());
        stage.addGroup("ALL_UI_BACKGROUND_TILES", "ALL_UI_TILES");
        stage.removeSpritesOfGroup("ALL_UI_BACKGROUND_TILES");
        stage.getSprite("ALL_UI_BACKGROUND_TILES").addAnimationStep(new AnimationStep(0, 0));
        if (!containable) {
            return;
        }
        
        // panel background tiles
        final PanelSprite panel = new PanelSprite(3000000, "uiback", game.getImage("pics/telvotia/panel_pattern.gif"), 4, 1, 0, 0);
        panel.setGroupID("ALL_UI_BACKGROUND_TILES");
        final Area panelArea = new Area(new Rectangle(-panel.getWidth() / 2, -panel.getHeight() / 2, panel. getWidth(), 43));
        
        // construct infoPanelArea
        final Area infoPanelArea = new Area(new Rectangle(-panel.getWidth() / 2 + (MAP_WIDTH), -panel.getHeight() / 2 + 43, 227, panel.getHeight() - 43));
        panelArea.add(infoPanelArea);
        panel.addAnimationStep(new AnimationStep(panel.getWidth() / 2, panel.getHeight() / 2, panelArea));
        stage.addSprite(panel);
        final KImage imageVr = game.getImage("pics/telvotia/panel_vr.png");
        
        // vertical divider bars
        spriteFactory.addImage(3000001, imageVr, null, "ALL_UI_BACKGROUND_TILES", 283, -21, null);
        spriteFactory.addImage(3000001, imageVr, null, "ALL_UI_BACKGROUND_TILES", 780, -21, null);
        
        // horizontal divider bars
        final KImage imageHr = game.getImage("pics/telvotia/panel_hr.png");
        final PanelSprite horizontalResize = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize.setIgnoreClipOffscreenSpritesEnabled(true);
        horizontalResize.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99,  43, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize);
        
        // horizontal divider bars
        final PanelSprite horizontalResize2 = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize2.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize2.setIgnoreClipOffscreenSpritesEnabled(true);
        horizontalResize2.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99, 191, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize2);
        
        // horizontal divider bars
        final PanelSprite horizontalResize3 = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize3.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize3.setIgnoreClipOffscreenSpritesEnabled(true);
        horizontalResize3.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99, 317, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize3);
        
        // horizontal divider bars
        final PanelSprite horizontalResize4 = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize4.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize4.setIgnoreClipOffscreenSpritesEnabled(true);
        horizontalResize4.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99, 573, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize4);

        addHeaderSprites();
        final KImage logoImage = game.getImage("pics/telvotia/sw_logo_small.png");
        spriteFactory.addImage(3000001, logoImage, null, "ALL_UI_BACKGROUND_TILES", FOOD_PANEL_X + 594 + logoImage.getWidth(null) / 2, 9 + logoImage.getHeight(null) / 2, null);
        
        // 'sound on/off' image
        final KImage soundImage = game.getImage("pics/telvotia/sound_" + (GameWindow.soundEnabled ? "on" : "off") + ".gif");
        spriteFactory.addImage(3000001, soundImage, game.getImage("pics/telvotia/sound_" + (GameWindow.soundEnabled ? "on" : "off") + "_hover.gif"), "ALL_UI_BACKGROUND_TILES", FOOD_PANEL_X + 736 + soundImage.getWidth(null) / 2, 657 + soundImage.getHeight(null) / 2, "SOUNDCLICK");
        if(GameWindow.soundEnabled) {
            battleModel.setMuted(false);
        } else {
            battleModel.setMuted(true);
        }
        
        // buttons
        readyButton = new ButtonSprite(3000001, "Ready Button", buttonLargePath, "pics/telvotia/_interface/buttons/button-large-noglow_hover", 47, 83, "Bereit!", 11, Color.WHITE, Color.BLACK, "READYBUTTON", false, true);
        readyButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        readyButton.setLayer(-2);
        readyButton.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 225 + (readyButton.getWidth() / 2), 609 + (readyButton.getHeight() / 2)));
        readyButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stage.addSprite(readyButton);
        
        previousUnitButton = new ButtonSprite(3000001, "Left Next Unit Button", buttonLargePath, "pics/telvotia/_interface/buttons/button-large-noglow_hover", 45, 5, previousLabel, 11, Color.WHITE, Color.BLACK, "LEFTNEXTUNITBUTTON", false, true);
        previousUnitButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        previousUnitButton.setLayer(-2);
        previousUnitButton.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 223 + (previousUnitButton.getWidth() / 2), 524 + (previousUnitButton.getHeight() / 2)));
        previousUnitButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stage.addSprite(previousUnitButton);
        
        nextUnitButton = new ButtonSprite(3000001, "Right Next Unit Button", buttonLargePath, "pics/telvotia/_interface/buttons/button-large-noglow_hover", 45, 5, "N\u00e4chste", 11, Color.WHITE, Color.BLACK, "RIGHTNEXTUNITBUTTON", false, true);
        nextUnitButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        nextUnitButton.setLayer(-2);
        nextUnitButton.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 81 + (nextUnitButton.getWidth() / 2), 524 + (nextUnitButton.getHeight() / 2)));
        nextUnitButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stage.addSprite(nextUnitButton);
        
        // layout labels
        final TextSprite dialogPanelText = new TextSprite(3000001, "Verfügbare Einheiten", 11, 1, Color.WHITE, Color.BLACK);
        dialogPanelText.setGroupID("ALL_UI_BACKGROUND_TILES");
        dialogPanelText.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 113, 507 + (dialogPanelText.getHeight() / 2)));
        stage.addSprite(dialogPanelText);
        
        statusDisplay = new TextSprite(3000001, "" + 88 + "/" + 88, 11, 1, Color.WHITE, Color.BLACK);
        statusDisplay.setGroupID("ALL_UI_BACKGROUND_TILES");
        statusDisplay.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 100 - (statusDisplay.getWidth() / 2), 535 + (statusDisplay.getHeight() / 2)));
        stage.addSprite(statusDisplay);
        
        final ImageSprite topUnitBar = new ImageSprite(3000001, game.getImage("pics/telvotia/displaybox-ingame_units.png"), null, null, null);
        topUnitBar.setGroupID("ALL_UI_BACKGROUND_TILES");
        topUnitBar.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 220 + topUnitBar.getWidth() / 2, 329 + topUnitBar.getHeight() / 2));
        stage.addSprite(topUnitBar);
        
        movePhaseBar = new ButtonSprite(3000002, "bar", "bar-vessel_0", null, 30, 45, "Bewegungsphase", 11, Color.GREEN, Color.BLACK, null);
        movePhaseBar.setGroupID("ALL_UI_BACKGROUND_TILES");
        movePhaseBar.setVisible(DEFAULT_FALSE_FLAG);
        Rectangle imageDimensions = new Rectangle(-movePhaseBar.getWidth() / 2, -movePhaseBar.getHeight() / 2, movePhaseBar.getWidth(), movePhaseBar.getHeight());
        movePhaseBar.addAnimationStep(new AnimationStep(bannerPosition.x - (movePhaseBar.getWidth() / 2), bannerPosition.y, imageDimensions));
        stage.addSprite(movePhaseBar);
        
        forfeitButton = new ButtonSprite(3000001, "bar1", "bar-vessel_empty", null, 30, 45, "Bewegungsphase", 11, Color.WHITE, Color.BLACK, null);
        forfeitButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        forfeitButton.setVisible(DEFAULT_FALSE_FLAG);
        imageDimensions = new Rectangle(-forfeitButton.getWidth() / 2, -forfeitButton.getHeight() / 2, forfeitButton.getWidth(), forfeitButton.getHeight());
        forfeitButton.addAnimationStep(new AnimationStep(bannerPosition.x - (forfeitButton.getWidth() / 2), bannerPosition.y, imageDimensions));
        stage.addSprite(forfeitButton);
        
        final DisplayBox forfeitBox = new DisplayBox(3000001, "ForfeitBox", 27, 27);
        forfeitBox.setGroupID("ALL_UI_BACKGROUND_TILES");
        forfeitBox.addAnimationStep(new AnimationStep(259, 20));
        stage.addSprite(forfeitBox);
        
        final ImageSprite forfeitIcon = new ImageSprite(3000002, game.getImage("pics/telvotia/_interface/icons/forfeit.gif"), null, null, null);
        forfeitIcon.setGroupID("ALL_UI_BACKGROUND_TILES");
        forfeitIcon.addAnimationStep(new AnimationStep(259, 20));
        stage.addSprite(forfeitIcon);
        
        BoxSprite forfeitClick = new BoxSprite(3000003, null, Color.BLUE, new Rectangle(27, 27), true, "Forfeit");
        forfeitClick.setGroupID("ALL_UI_BACKGROUND_TILES");
        forfeitClick.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        forfeitClick.setFilled(true);
        forfeitClick.addAnimationStep(new AnimationStep(259, 20));
        stage.addSprite(forfeitClick);
        
        final DisplayBox foodBox = new DisplayBox(3000001, "FoodBox", 152, 27);
        foodBox.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodBox.addAnimationStep(new AnimationStep(431, 20));
        stage.addSprite(foodBox);
        
        foodInfoButton = new ImageSprite(3000003, game.getImage("pics/telvotia/_interface/buttons/dropdown_button-down.png"), null, null, "Food Info Click");
        foodInfoButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodInfoButton.addAnimationStep(new AnimationStep(431, 43));
        stage.addSprite(foodInfoButton);
        
        final ImageSprite foodIcon = new ImageSprite(3000002, game.getImage("pics/telvotia/_interface/icons/icon-whiteglow_food.png"), null, null, null);
        foodIcon.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodIcon.addAnimationStep(new AnimationStep(370, 20));
        stage.addSprite(foodIcon);
        
        final KImage foodBarLeftBack = game.getImage("pics/telvotia/_interface/bars/bar-small_empty_left.png");
        final KImage foodBarCenterBack = game.getImage("pics/telvotia/_interface/bars/bar-small_empty_center.png");
        final KImage foodBarRightBack = game.getImage("pics/telvotia/_interface/bars/bar-small_empty_right.png");
        
        final KImage[] foodBackImages = new KImage[] { foodBarLeftBack, foodBarCenterBack, foodBarRightBack};
        
        final BarSprite foodBarBack = new BarSprite(3000002, "FoodBarBack", foodBackImages, 119);
        foodBarBack.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodBarBack.addAnimationStep(new AnimationStep(439, 20));
        stage.addSprite(foodBarBack);
        
        // foodBar
        final KImage foodBarLeft = game.getImage("pics/telvotia/_interface/bars/bar-small_green_left.png");
        final KImage foodBarCenter = game.getImage("pics/telvotia/_interface/bars/bar-small_green_center.png");
        final KImage foodBarRight = game.getImage("pics/telvotia/_interface/bars/bar-small_green_right.png");
        
        final KImage[] images = new KImage[] { foodBarLeft, foodBarCenter, foodBarRight};
        
        camera = new BarSprite(3000002, "FoodBar", images, 119);
        camera.setGroupID("ALL_UI_BACKGROUND_TILES");
        imageDimensions = new Rectangle(-camera.getWidth() / 2, -camera.getHeight() / 2, camera.getWidth(), camera.getHeight());
        camera.addAnimationStep(new AnimationStep(439, 20, imageDimensions));
        stage.addSprite(camera);
        
        dialogPanel = new TextSprite(3000003, game.getAvailablePoints() + "", 12, 1, Color.WHITE, Color.BLACK);
        dialogPanel.setGroupID("ALL_UI_BACKGROUND_TILES");
        dialogPanel.addAnimationStep(new AnimationStep(439, 20));
        stage.addSprite(dialogPanel);
        
        BoxSprite foodInfoClick = new BoxSprite(3000004, "FoodInfoClick", Color.BLUE, new Rectangle(152, 27), true, "Food Info Click");
        foodInfoClick.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodInfoClick.setFilled(true);
        foodInfoClick.addAnimationStep(new AnimationStep(431, 20));
        stage.addSprite(foodInfoClick);
        updateFoodBar();
        
        final DisplayBox foodBox2 = new DisplayBox(3000001, "ReinforcementBack", 247, 27);
        foodBox2.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodBox2.addAnimationStep(new AnimationStep(646, 20));
        stage.addSprite(foodBox2);
        
        stage.removeSpritesOfGroup("FoodInfoBox");
        foodInfoBox = new ImageSprite(3000002, "FoodInfoBox", game.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-topbar-capacities.png"), null, null, null);
        foodInfoBox.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodInfoBox.addAnimationStep(new AnimationStep(0, 431, 82, 0));
        if(foodInfoExpanded) {
            foodInfoBox.addAnimationStep(new TimedAnimationStep(0, -1, DEFAULT_FALSE_FLAG));
        }
        stage.addSprite(foodInfoBox);

        final Color grey = ColorUtil.parseColor("212,212,212");
        
        final TextSprite maximumDisplay = new TextSprite(3000003, "Maximum:", 11, 1, grey, Color.black);
        maximumDisplay.setGroupID(foodInfoBox.getID());
        maximumDisplay.setFontStyle(1);
        maximumDisplay.addAnimationStep(new AnimationStep(-40, -17));
        stage.addSprite(maximumDisplay);
        
        final TextSprite sichtweiteDisplay = new TextSprite(3000003, "Festungen:", 11, 1, grey, Color.black);
        sichtweiteDisplay.setGroupID(foodInfoBox.getID());
        sichtweiteDisplay.setFontStyle(1);
        sichtweiteDisplay.addAnimationStep(new AnimationStep(-42, -1));
        stage.addSprite(sichtweiteDisplay);
        
        final KImage dlImage = game.getImage("pics/telvotia/panel_hr.png");
        final PanelSprite divider = new PanelSprite(3000003, null, dlImage, 2, 1, 0, 0);
        divider.setGroupID(foodInfoBox.getID());
        imageDimensions = new Rectangle(-77, -1, 154, 2);
        divider.addAnimationStep(new AnimationStep(0, 12, imageDimensions));
        stage.addSprite(divider);
        
        final TextSprite totalDisplay = new TextSprite(3000003, "Frei:", 11, 1, grey, Color.BLACK);
        totalDisplay.setGroupID(foodInfoBox.getID());
        totalDisplay.setFontStyle(1);
        totalDisplay.addAnimationStep(new AnimationStep(-23, 23));
        stage.addSprite(totalDisplay);
        
        final KImage barIcon = game.getImage("pics/telvotia/_interface/other/char-blackoutline2px_food.png");
        spriteFactory.addImage(3000003, barIcon, null, foodInfoBox.getID(), 8, -17, null);
        spriteFactory.addImage(3000003, barIcon, null, foodInfoBox.getID(), 8, -1, null);
        spriteFactory.addImage(3000003, barIcon, null, foodInfoBox.getID(), 8, 23, null);
        
        final TextSprite leftBar = new TextSprite(3000003, "/", 11, 1, Color.WHITE, Color.BLACK);
        leftBar.setFontStyle(1);
        leftBar.setGroupID(foodInfoBox.getID());
        leftBar.addAnimationStep(new AnimationStep(51, -17));
        stage.addSprite(leftBar);
        
        final TextSprite barSeparator = new TextSprite(3000003, "/", 11, 1, Color.WHITE, Color.BLACK);
        barSeparator.setFontStyle(1);
        barSeparator.setGroupID(foodInfoBox.getID());
        barSeparator.addAnimationStep(new AnimationStep(51, -1));
        stage.addSprite(barSeparator);
        
        final TextSprite batteryLife = new TextSprite(3000003, "/", 11, 1, Color.WHITE, Color.BLACK);
        batteryLife.setFontStyle(1);
        batteryLife.setGroupID(foodInfoBox.getID());
        batteryLife.addAnimationStep(new AnimationStep(51, 23));
        stage.addSprite(batteryLife);
                
        final TextSprite maximumField = new TextSprite(3000003, game.getAvailablePoints() + "", 11, 1, Color.WHITE, Color.BLACK);
        maximumField.setFontStyle(1);
        maximumField.setGroupID(foodInfoBox.getID());
        maximumField.addAnimationStep(new AnimationStep(44 - maximumField.getWidth() / 2, -17));
        stage.addSprite(maximumField);
        
        final TextSprite festungenField = new TextSprite(3000003, "+" + (foodBonus), 11, 1, Color.WHITE, Color.BLACK);
        festungenField.setFontStyle(1);
        festungenField.setGroupID(foodInfoBox.getID());
        festungenField.addAnimationStep(new AnimationStep(44 - festungenField.getWidth() / 2, -1));
        stage.addSprite(festungenField);
        foodBonusLabel = festungenField;
        
        final TextSprite freiField = new TextSprite(3000003, cursorX + "", 11, 1, Color.WHITE, Color.BLACK);
        freiField.setFontStyle(1);
        freiField.setGroupID(foodInfoBox.getID());
        freiField.addAnimationStep(new AnimationStep(44 - freiField.getWidth() / 2, 23));
        stage.addSprite(freiField);
        foodSurplusLabel = freiField;
        
        final TextSprite mapSizeField = new TextSprite(3000003, game.getMaxUnits() + "", 11, 1, Color.WHITE, Color.BLACK);
        mapSizeField.setFontStyle(1);
        mapSizeField.setGroupID(foodInfoBox.getID());
        mapSizeField.addAnimationStep(new AnimationStep(74 - mapSizeField.getWidth() / 2, -17));
        stage.addSprite(mapSizeField);
        
        final TextSprite bonusOutput = new TextSprite(3000003, "+" + bonusCount, 11, 1, Color.WHITE, Color.BLACK);
        bonusOutput.setFontStyle(1);
        bonusOutput.setGroupID(foodInfoBox.getID());
        bonusOutput.addAnimationStep(new AnimationStep(74 - bonusOutput.getWidth() / 2, -1));
        stage.addSprite(bonusOutput);
        reinforcementBonusLabel = bonusOutput;
        
        final TextSprite placedUnitsField = new TextSprite(3000003, "" + (bonusCount + game.getMaxUnits() - cursorY), 11, 1, Color.WHITE, Color.BLACK);
        placedUnitsField.setFontStyle(1);
        placedUnitsField.setGroupID(foodInfoBox.getID());
        placedUnitsField.addAnimationStep(new AnimationStep(74 - placedUnitsField.getWidth() / 2, 23));
        stage.addSprite(placedUnitsField);
        bottomPanel = placedUnitsField;

        final BoxSprite reinforcementInfoClick = new BoxSprite(3000004, null, Color.BLUE, new Rectangle(247, 27), true, "Reinforcement info click");
        reinforcementInfoClick.setGroupID("ALL_UI_BACKGROUND_TILES");
        reinforcementInfoClick.setFilled(true);
        reinforcementInfoClick.addAnimationStep(new AnimationStep(646, 20));
        stage.addSprite(reinforcementInfoClick);
        
        reinforcementInfoSprite = new ReinforcementBoxSprite(3000002, "ReinforcementQueueBox", 165);
        reinforcementInfoSprite.setGroupID("ALL_UI_BACKGROUND_TILES");
        reinforcementInfoSprite.addAnimationStep(new AnimationStep(0, 745, 35 + (reinforcementInfoSprite.getHeight() / 2), 0));
        stage.addSprite(reinforcementInfoSprite);
        if(needsLayout) {
            reinforcementInfoSprite.addAnimationStep(new TimedAnimationStep(0, -1, DEFAULT_FALSE_FLAG));
        }
        
        reinforcementInfoButton = new ImageSprite(3000003, game.getImage("pics/telvotia/_interface/buttons/dropdown_button-down.png"), null, null, "Reinforcement info click");
        reinforcementInfoButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        reinforcementInfoButton.addAnimationStep(new AnimationStep(745, 43));
        stage.addSprite(reinforcementInfoButton);
        
        if(controlEnabled && game.getMapHeader().gameMode == 1) {
            buildKillKingHud();
        }
        else if(controlEnabled && game.getMapHeader().gameMode == 2) {
            buildDominationHud();
        }
    }

	private final void addHeaderSprites() {

		try {

			// rivets

			KImage rivetImage = game.getImage("pics/telvotia/_interface/other/rivet.png");

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 - 5, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 - 5, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 269, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 269, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 279, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 279, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 765, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 765, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 777, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 29, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 29, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 42, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 42, null);

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 176, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 176, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 190, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 190, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 301, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 301, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 314, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 314, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 558, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 558, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 571, null);
			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 571, null);

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 777, rivetImage.getHeight(null) / 2 + 677, null);

			spriteFactory.addImage(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 677, null);

			KImage mapImage = game.getImage("pics/telvotia/displaybox-temp_unitscreen_unit-map.png");

			spriteFactory.addImage(3000001, mapImage, null, "ALL_UI_BACKGROUND_TILES", stage.getDefaultWidth() - 220 + mapImage.getWidth(null) / 2, 55 + mapImage.getHeight(null) / 2, null);

		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void setupBoard() {
		try {
			markerSprites = new Sprite[0];

			// create a group for all the tiles
			stage.addGroup("ALL_TILES");
			cameraSprite = stage.getSprite("ALL_TILES");

			stage.addGroup("ALL_UI_TILES");

			stage.addGroup("ARROWSPRITES", "ALL_TILES");

			stage.addGroup("ARROWSPRITES_ABSOLUTE", "ALL_UI_TILES");

			stage.getSprite("ARROWSPRITES").addAnimationStep(new AnimationStep(0, 0));
			stage.getSprite("ARROWSPRITES_ABSOLUTE").addAnimationStep(new AnimationStep(0, 0));

			// large "attack" intertitle
			ImageSprite attackSprite = new ImageSprite(3000000, "PhaseChangeSprite", game.getImage("pics/telvotia/_interface/intertitles/attack.png"),
					null, null, null);

			// start the phase change sprite offscreen so it can slide in
			attackSprite.addAnimationStep(new AnimationStep(-attackSprite.getWidth(), 323));

			stage.addSprite(attackSprite);

			bannerSprite = new TextSprite("metaInfoBar", 3000000, "", 14, 1, Color.WHITE, Color.BLACK, stage.getDefaultWidth() / 2);
			bannerSprite.setGroupID("ALL_UI_TILES");

			bannerSprite.addAnimationStep(new AnimationStep(0, 504, 45 + bannerSprite.getHeight() / 2, 1.0f, 0.0f, 0, false));

			stage.addSprite(bannerSprite);

			BoxSprite metaInfoBarBackground = new BoxSprite(2999999, null, Color.BLACK, new Rectangle(stage.getDefaultWidth() / 2, bannerSprite.getHeight() + 4));

			metaInfoBarBackground.setGroupID("metaInfoBar");
			metaInfoBarBackground.addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, -128, false));

			stage.addSprite(metaInfoBarBackground);

			// attack cooldown indicator
			BoxSprite aBox = new BoxSprite(3000000, "AttackCooldownIndicator", Color.GREEN, new Rectangle(20, 20));
			aBox.setGroupID("ALL_UI_TILES");
			stage.addSprite(aBox);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	@Override
	/** redraws the passed tiles. */
	public void refreshTiles(List<TileInfo> tilesToUpdate) {
		try {
			for (TileInfo ti : tilesToUpdate) {
				Tile tile = tilesByPoint.get(ti.position);
				tile.terrain = ti.id;

				// remove the tile sprite from the stage first
				stage.removeSprite(tile.position.x + ":" + tile.position.y);
				// then remove the sight image
				boolean drawSight = stage.removeSprite(tile.position.x + ":" + tile.position.y + "S") != null;

				// add the sprites of the tile again

				addTileSprites(ti, tileImages, drawSight);

				stage.addAllDelayedSprites();

				removeBorders(tile);
				addBorders(tile);
			}

			stage.addAllDelayedSprites();
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	@Override
	public void setTiles(List<TileInfo> tiles) {
		try {
			showLoadingScreen();
			tilesByPoint = new LinkedHashMap<Point, Tile>();

			// remove all sprites from the ALL_TILES group
			stage.removeSpritesOfGroup("ALL_TILES");

			stage.addGroup("ALL_DARK_TILES", "ALL_TILES");

			// group for the sight tiles
			stage.addGroup("SIGHT_TILES", "ALL_TILES");
			stage.getSprite("SIGHT_TILES").addAnimationStep(new AnimationStep(0, 0));

			// group for the attack tiles
			stage.addGroup("ALL_ATTACK_TILES", "ALL_TILES");

			stage.getSprite("ALL_ATTACK_TILES").addAnimationStep(new AnimationStep(0, 0));

			stage.getSprite("ALL_TILES").addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));

			// image for tiles out of sight
			sightImage = game.getImage("pics/telvotia/outofsight_center.png");

			loadTileImages();

			long t = 0;

			// add a dummy tile on every out-of-bounds position near the map
			int distanceFromBorder = 2;

			List<TileInfo> dummies = new LinkedList<TileInfo>();

			for (int x = -distanceFromBorder; x < this.game.getMapHeader().xSize + distanceFromBorder; x++) {
				for (int y = -distanceFromBorder; y < this.game.getMapHeader().ySize + distanceFromBorder; y++) {
					if (x < 0 || y < 0 || x >= this.game.getMapHeader().xSize || y >= this.game.getMapHeader().ySize) {
						dummies.add(new TileInfo(gridPoint(x, y), (byte) 5));
					}
				}
			}

			tiles.addAll(dummies);

			// create the tile board
			for (TileInfo ti : tiles) {
				Tile tile = new Tile(ti.position.x, ti.position.y, ti.id);
				if (!dummies.contains(ti)) {
					tilesByPoint.put(tile.position, tile);
				}

				addTileSprites(ti, tileImages, true);
				t++;
			}
			stage.addAllDelayedSprites();

			markerSprites = new Sprite[20];
			arrowImages = new KImage[6];
			for (int a = 0; a < arrowImages.length; a++) {
				arrowImages[a] = game.getImage("pics/telvotia/patharrow_" + COMPASS_DIRECTIONS[a] + ".png");
			}
			for (int i = 0; i < markerSprites.length; i++) {
				markerSprites[i] = createPathSprite(tilesByPoint.get(new Point(0, 0)), Color.BLUE, i, game.getTeamColors().get(game.getOrCreateLocalPlayer().team).colorCode);
			}
			this.destinationSprite = createHexOutline("path end marker", "ALL_TILES", 1500002, HIGHLIGHT_COLOR);

			// link map tiles
			for (Tile c : tilesByPoint.values()) {
				linkNeighbors(c);
			}

			assignTileColors();

			hideLoadingScreen();

			stage.getSprite("ALL_TILES").addAnimationStep(new AnimationStep(tileWidth, tileHeight));

			stage.getSprite("ALL_DARK_TILES").addAnimationStep(new AnimationStep(0, 0));

			activeInfoSprite = createTileSprite(tilesByPoint.get(new Point(0, 0)), Color.RED, (byte) 0, "UnitHighlighter");

			// selection marker under and over the unit
			Sprite uSprite = new ImageSprite(2000000, game.getImage("pics/telvotia/playerselected_under.png"), null, null, null);
			uSprite.setGroupID("UnitHighlighter");
			uSprite.addAnimationStep(new AnimationStep(0, -20));
			stage.addSprite(uSprite);

			uSprite = new ImageSprite(2000003, game.getImage("pics/telvotia/playerselected_over.png"), null, null, null);
			uSprite.setGroupID("UnitHighlighter");
			uSprite.addAnimationStep(new AnimationStep(0, -20));
			stage.addSprite(uSprite);

			// localPlayerId and localTeam are bytes passed by value, so later changes to these
			// fields are not seen by the minimap.
			mapLayer = new MinimapSprite(3000001, game.getMapHeader(), tilesByPoint, unitsById, game, localPlayerId, localTeam);
			mapLayer.setGroupID("ALL_UI_BACKGROUND_TILES");
			// The minimap sits 217 px from the right edge and 63 px from the top, which is 3 px
			// right of and 8 px below the frame placed at 220 and 55 in addHeaderSprites.
			mapLayer.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 217 + mapLayer.getWidth() / 2, 63 + mapLayer.getHeight() / 2));

			stage.addSprite(mapLayer);

			// one range image per color
			Color[] colors = game.hasSpecialStart() ? GameConstants.PALETTE_COLORS : GameConstants.PLAYER_COLORS;
			borderImages = new KImage[colors.length];
			for (int a = 0; a < colors.length; a++) {
				borderImages[a] = game.getImage("pics/telvotia/range_center_" + a + ".png");
			}
			stage.addGroup("Range Tiles", "ALL_TILES");
			stage.getSprite("Range Tiles").addAnimationStep(new AnimationStep(0, 0));

		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void hideLoadingScreen() {
		try {
			stage.removeGroupRecursive("LoadingScreen");
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void showLoadingScreen() {
		try {
			int screenCenterX = stage.getDefaultWidth() / 2;

			int screenCenterY = stage.getDefaultHeight() / 2;

			int logoCenterX = screenCenterX;
			int logoCenterY = screenCenterY - 60;

			int imageCenterX = screenCenterX;
			int imageCenterY = screenCenterY + 15;

			int barCenterX = screenCenterX;

			int barCenterY = screenCenterY + 90;

			int textCenterX = screenCenterX;
			int textCenterY = screenCenterY + 55;

			stage.addGroup("LoadingScreen").addAnimationStep(new AnimationStep(0, 0));

			spriteFactory.addImage(0, game.getImage("pics/telvotia/loading_bg_001.jpg"), null, "LoadingScreen", screenCenterX, screenCenterY, null);

			// logo
			spriteFactory.addImage(1, game.getImage("pics/telvotia/loading_logo_001.gif"), null, "LoadingScreen", logoCenterX, logoCenterY, null);

			// soldiers
			spriteFactory.addImage(2, game.getImage("pics/telvotia/loading_march-ani_001.gif"), null, "LoadingScreen", imageCenterX, imageCenterY, null);

			// progress bar
			spriteFactory.addImage(3, game.getImage("pics/telvotia/loading_bar_001.gif"), null, "LoadingScreen", barCenterX, barCenterY, null);

			// write text about loading process
			spriteFactory.addText(4, "wird geladen...", "LoadingScreen", 12, 1, Color.WHITE, Color.BLACK, textCenterX, textCenterY);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	/**
	 * @return a hexagonal outline around a map tile, to mark it
	 */
	private final ShapeSprite createHexOutline(String s, String spriteGroupID, int spriteID, Color color) {
		try {
			ShapeSprite sprite = new ShapeSprite(s, spriteID, color);
			sprite.setGroupID(spriteGroupID);

			Set<Shape> lineshapes = new HashSet<Shape>();
			// add lines, in clockwise order starting at the top
			lineshapes.add(new Line2D.Double(0, -tileHeight, tileWidth, -tileHeight / 2));
			lineshapes.add(new Line2D.Double(tileWidth, -tileHeight / 2, tileWidth, tileHeight / 2));
			lineshapes.add(new Line2D.Double(tileWidth, tileHeight / 2, 0, tileHeight));
			lineshapes.add(new Line2D.Double(0, tileHeight, -tileWidth, tileHeight / 2));
			lineshapes.add(new Line2D.Double(-tileWidth, tileHeight / 2, -tileWidth, -tileHeight / 2));
			lineshapes.add(new Line2D.Double(-tileWidth, -tileHeight / 2, 0, -tileHeight));
			sprite.setLines(lineshapes);

			stage.addSprite(sprite);
			return sprite;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
		return null;
	}

	/** loads the tile images and the border images */
	private final void loadTileImages() {
		try {
			tileImages = new KImage[7][];
			overlayImages = new KImage[7][];

			for (int a = 0; a < tileImages.length; a++) {
				tileImages[a] = new KImage[9];
				for (int b = 0; b < 9; b++) {
					tileImages[a][b] = game.getImage("pics/telvotia/tiles/tile-basic_" + TERRAIN_NAMES[a] + "_" + (b + 1) + "." + TERRAIN_IMAGE_EXTENSIONS[a]);
				}

				overlayImages[a] = new KImage[6];
				for (int b = 0; b < 6; b++) {
					if (!(EMPTY_GRID[a][b] < 0)) {
						overlayImages[a][b] = game.getImage("pics/telvotia/tiles/tile-border_" + TERRAIN_NAMES[a] + "_" + CORNER_NAMES[b] + "." + TERRAIN_IMAGE_EXTENSIONS[a]);
					}
				}

			}
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	/** gives every group of connected tiles of the same terrain its image variants, then adds the borders */
	private final void assignTileColors() {
		try {
			List<Tile> assignedTiles = new ArrayList<Tile>();
			List<List<Tile>> groups = new ArrayList<List<Tile>>();
			for (Tile t : tilesByPoint.values()) {
				// non-assigned tile has been found
				if (!assignedTiles.contains(t)) {
					List<Tile> currentList = new ArrayList<Tile>();
					t.highlight = (byte) (1 + (new Random()).nextInt(8));
					applyTileImage(t);
					assignedTiles.add(t);
					currentList.add(t);
					floodFillGroup(t, currentList, assignedTiles);
					groups.add(currentList);
				}
			}

			for (List<Tile> group : groups) {
				for (Tile t : group) {
					addBorders(t);
				}
			}
			stage.addAllDelayedSprites();
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	/** removes all borders for this tile on the stage */
	private final void removeBorders(Tile tile) {
		try {
			for (int a = 0; a < 6; a++) {
				stage.removeSprite("Border:" + tile.position.x + ":" + tile.position.y + ":" + a);
			}
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	/** add borders to all edges of this tile where a border should be drawn */
	private final void addBorders(Tile tile) {
		for (Tile neighbourTile : tile.neighbors.values()) {
			Sprite oldTileSprite = stage.getSprite(tile.position.x + ":" + tile.position.y);
			// borders are only drawn between tiles of different terrain
			if (oldTileSprite != null && neighbourTile.terrain != tile.terrain) {
				int direction = Anchor.direction(tile.position, neighbourTile.position);
				if (direction == -1) {
					throw new RuntimeException("Tile " + tile.position + " and tile " + neighbourTile.position + " are not neighbours.");
				} else {
					// edges without a border image are skipped
					if (overlayImages[tile.terrain - 1][direction] != null) {
						if (BorderRule.canConnect(tile, neighbourTile)) {
							ImageSprite sprite = new ImageSprite(tileIndexAt(tile.position.x, tile.position.y, tile.terrain, direction, neighbourTile), "Border:"
								+ tile.position.x + ":" + tile.position.y + ":" + direction, overlayImages[tile.terrain - 1][direction], null, null, null);
							sprite.setGroupID(oldTileSprite.getID());
							sprite.addAnimationStep(new AnimationStep(0, 0));
							stage.addSpriteDelayed(sprite);
						}
					}
				}
			}
		}
	}

	/** update the sprite to use the current highlight of the tile as an image index */
	private final void applyTileImage(Tile tile) {
		ImageSprite currentSprite = (ImageSprite) stage.getSprite(tile.position.x + ":" + tile.position.y);
		if (currentSprite != null) {
			currentSprite.setImage(tileImages[tile.terrain - 1][tile.highlight - 1]);
		}
	}

	private final void floodFillGroup(Tile startTile, List<Tile> currentList, List<Tile> assignedTiles) {
		for (Tile t2 : startTile.neighbors.values()) {
			if (t2.terrain == startTile.terrain && !currentList.contains(t2) && !assignedTiles.contains(t2)) {
				t2.highlight = pickTileVariant(startTile, t2);
				applyTileImage(t2);
				currentList.add(t2);
				assignedTiles.add(t2);
				floodFillGroup(t2, currentList, assignedTiles);
			}
		}
	}

	/**
	 * picks the image variant of t2 from its position
	 */
	private final byte pickTileVariant(Tile startTile, Tile t2) {
		try {
			Point altPos = altGridPoint(t2.position.x, t2.position.y);

			int offsetX = altPos.x;
			int offsetY = altPos.y;

			int xPos = (offsetX + 3 * 100) % 3;
			int yPos = (offsetY + 6 * 100) % 6;
			return PALETTE_TABLE[yPos][xPos];
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
		return 0;
	}

	/** links given tile to its neighbors */
	private final void linkNeighbors(Tile tile) {
		int x = tile.position.x;
		int y = tile.position.y;
		Tile newNeighbour;
		for (int a = -1; a <= 1; a++) {
			for (int b = -1; b <= 1; b++) {
				// skip the undesired tiles
				if (a == -1 && b == 1) {
					continue;
				}
				if (a == 0 && b == 0) {
					continue;
				}
				if (a == 1 && b == -1) {
					continue;
				}
				// look up neighbour
				newNeighbour = tilesByPoint.get(new Point(x + a, y + b));
				if (newNeighbour != null) {
					byte d = (byte) Anchor.direction(tile.position, newNeighbour.position);
					if (d != -1) {
						tile.neighbors.put(d, newNeighbour);
					} else {
						throw new RuntimeException("Tile " + tile.position + " and tile " + newNeighbour.position + " are not neighbours.");
					}
				}
			}
		}
	}

	/** creates a hex sprite with the given ID and color in the tile group and returns it. */
	private final Sprite createTileSprite(Tile tile, Color col, byte direction, String spriteGroupID) {
		try {
			HexSprite sprite = new HexSprite(1500002, spriteGroupID, col);
			sprite.setGroupID("ALL_TILES");
			stage.addSprite(sprite);
			return sprite;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
		return null;
	}

	private final Sprite createPathSprite(Tile tile, Color color, int pathID, byte direction) {
		try {
			Sprite pathSprite = new ImageSprite(2000012, "PathSprite:" + pathID, this.arrowImages[0], null, null, null);

			KImage tileImage = this.game.getImage("pics/telvotia/path_" + direction + ".png");
			Sprite tileSprite = new ImageSprite(1500000, "PathTile:" + pathID, tileImage, null, null, null);

			tileSprite.setGroupID(pathSprite.getID());
			tileSprite.addAnimationStep(new AnimationStep(0, 0));
			pathSprite.setGroupID("ALL_TILES");

			stage.addSprite(pathSprite);
			stage.addSprite(tileSprite);
			return pathSprite;
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	private final void addTileSprites(TileInfo tileInfo, KImage[][] tileImages, boolean createLayer) {
		Point2D.Double position = this.pointToPixel(tileInfo.position);

		ImageSprite tileSprite = new ImageSprite(tileIndex(tileInfo.position.x, tileInfo.position.y, tileInfo.id),
				tileInfo.position.x + ":" + tileInfo.position.y, tileImages[tileInfo.id - 1][0], null, null, "Click");
		tileSprite.addAnimationStep(new AnimationStep((int) position.x, (int) position.y));
		tileSprite.setGroupID("ALL_TILES");

		stage.addSpriteDelayed(tileSprite);
		if (createLayer) {
			ImageSprite layerSprite = new ImageSprite(1500000, tileInfo.position.x + ":" + tileInfo.position.y + "S",
					sightImage, null, null, null);
			layerSprite.addAnimationStep(new AnimationStep(0, (int) position.x, (int) position.y, 1.0F, 0.0F, -1, false));
			layerSprite.setGroupID("SIGHT_TILES");

			stage.addSpriteDelayed(layerSprite);

		}
	}

	// Drawing order of a tile, from its grid position and terrain
	public int tileIndex(int x, int y, int terrain) {
		int transformedX = y + x;
		int transformedY = y - x;
		int index = this.game.getMapHeader().xSize * 10 * transformedY + transformedX;

		if (terrain == 6) {
			index = index + (-20 * this.game.getMapHeader().xSize * this.game.getMapHeader().xSize);
		} else if (terrain >= 1 && terrain <= DIRECTION_REMAP.length) {
			index = index + (DIRECTION_REMAP[terrain - 1] * this.game.getMapHeader().xSize);
		}
		return index;
	}

	public int tileIndexAt(int bottomLeftTileX, int bottomLeftTileY, int terrain, int orientation, Tile tile) {
		if (terrain == Terrain.PLAINS.getId()) {
			if (Anchor.TOP_LEFT.ordinal() == orientation)
				bottomLeftTileY -= 1;
			else if (Anchor.TOP_RIGHT.ordinal() == orientation)
				bottomLeftTileX += 1;
		}

		int transformedX = bottomLeftTileY + bottomLeftTileX;
		int transformedY = bottomLeftTileY - bottomLeftTileX;
		int index = this.game.getMapHeader().xSize * 30
				+ this.game.getMapHeader().xSize * 10 * transformedY + transformedX;

		if (terrain >= 1 && terrain <= ADJACENT_DIRECTION_MAP.length) {
			index = index + (ADJACENT_DIRECTION_MAP[terrain - 1] * this.game.getMapHeader().xSize);
		}
		return index;
	}

	private final Point gridPoint(int pixelX, int pixelY) {
		try {
			return new Point((int) (pixelX - Math.floor(pixelY / 2.0D)),
					(int) (pixelX + Math.ceil(pixelY / 2.0D)));
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	private final Point altGridPoint(int pixelX, int pixelY) {
		try {
			return new Point((int) (Math.floor((pixelX + pixelY)) / 2.0D), pixelY - pixelX);
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	private final Point2D.Double pointToPixel(Point p) {
		try {
			return gridToPixel(p.x, p.y);
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	private final Point2D.Double gridToPixel(int row, int col) {
		try {
			Point p = new Point(row, col);
			Point2D.Double closestPoint = new Point2D.Double();
			closestPoint.x = (this.tileWidth * p.y + this.tileWidth * p.x);
			closestPoint.y = (p.y * Math.ceil(this.tileHeight * 1.5D) - p.x * Math.ceil(this.tileHeight * 1.5D));
			return closestPoint;
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	@Override
	public void addUnits(List<UnitUpdate> specials) {
		UnitHealthBarSprite.loadImages(this.game.getServer());
		for (UnitUpdate update : specials) {
			// localPlayerId is -1 until setPlayerId runs, so before that no unit belongs to the player.
			boolean belongsToPlayer = (update.owner == this.localPlayerId);

			UnitDefinition unitDefinition = this.game.getUnitDefinition((int) update.type);
			Unit unit = new Unit(unitDefinition, update.owner, update.team, update.id, belongsToPlayer);

			this.unitsById.put(Integer.valueOf(update.id), unit);

			KImage shadowImage = this.game.getImage("pics/telvotia/smileys/back_player"
					+ this.game.getTeamColors().get(update.team).colorCode + ".png");
			if (!game.hasSpecialStart()) {
				shadowImage = this.game.getImage(
						"pics/telvotia/smileys/back_t" + this.game.getTeamColors().get(update.team).colorCode
								+ "-p" + this.game.findPlayerByHandle((int) update.owner).colorCode + ".png");
			}

			ImageSprite unitBacker = new ImageSprite(1999995, update.id + "", shadowImage, null, null, null);
			unitBacker.setGroupID("ALL_TILES");
			stage.addSpriteDelayed(unitBacker);

			SmileyUnitSprite unitSprite = new SmileyUnitSprite(2000001, "Unit:" + update.id, unit, null, this.game);
			unitSprite.setMode(1, Anchor.BOTTOM_LEFT.getValue(), this.game, -1, false);
			unitSprite.setGroupID(update.id + "");
			unitSprite.addAnimationStep(new AnimationStep(0 + unitDefinition.getAbsolutePosition()[0],
					10 + unitDefinition.getAbsolutePosition()[1]));
			stage.addSpriteDelayed(unitSprite);

			UnitShadowSprite unitShadow = new UnitShadowSprite(1999996, "UnitShadow:" + update.id, unit,
					this.game.getServer());
			unitShadow.setGroupID(update.id + "");
			unitShadow.addAnimationStep(
					new AnimationStep(0 + unitDefinition.getOverallOffset()[0], 10 + unitDefinition.getOverallOffset()[1]));
			stage.addSpriteDelayed(unitShadow);

			UnitHealthBarSprite healthBar = new UnitHealthBarSprite(2000002, this.unitsById.get(Integer.valueOf(update.id)),
					belongsToPlayer, (update.team == this.localTeam), this);
			healthBar.setGroupID(update.id + "");
			healthBar.addAnimationStep(new AnimationStep(-3, 24 - healthBar.getHeight() / 2));
			stage.addSpriteDelayed(healthBar);

			UnitType2 p = this.game.findPlayerByHandle((int) update.owner);

			byte area = 0;
			if (p != null) {
				area = p.level;
			}

			CityNameSprite nameSprite = new CityNameSprite(2000003, null, update.owner, area, belongsToPlayer,
					this.game, this.game.hasSpecialStart(), CityNameSprite.TileKind.UNIT);
			nameSprite.setGroupID(update.id + "");
			nameSprite.addAnimationStep(new AnimationStep(0, 24 - nameSprite.getHeight() / 2));
			stage.addSpriteDelayed(nameSprite);

			KImage disposedSignImage = this.game.getImage("pics/telvotia/smileys/back_player_disposed.png");
			KImage whiteImage = this.game.getImage("pics/telvotia/smileys/back_player_white.png");

			ShadedSprite translucencyLayer = new ShadedSprite(2000000, disposedSignImage, whiteImage, unit);
			translucencyLayer.setGroupID(update.id + "");
			translucencyLayer.addAnimationStep(new AnimationStep(0, 0));
			stage.addSpriteDelayed(translucencyLayer);

			if (this.localPlayerId >= 0 && unit.getLevel() == this.localPlayerId) {
				this.selectedUnits.add(unit);
			}

			if (!controlEnabled) {
				unit.finish();
			}

		}

		this.stage.addAllDelayedSprites();
		updateFoodBar();
	}

	// Keeps the sprite blinking until the unit is finished
	private final AnimationStepStopObserver createStopObserver(final Unit unit) {
		try {
			return new AnimationStepStopObserver() {
				public void animationStoped(Sprite sprite) {
					if (!unit.isFinished()) {
						sprite.addAnimationStep(new TimedAnimationStep(250, 8, false));
						AnimationStep step = new TimedAnimationStep(250, -1, false);
						step.setStopObserver(createStopObserver(unit));
						sprite.addAnimationStep(step);
					}
				}
			};
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	@Override
	public void setPlayerId(byte player) {
		this.localPlayerId = player;

		for (Unit unit : this.unitsById.values()) {
			if (unit.getLevel() == this.localPlayerId) {
				// selectedUnits is a set, so units already added in addUnits are not duplicated.
				// Units of an earlier team are not removed.
				this.selectedUnits.add(unit);

				UnitHealthBarSprite healthBar = (UnitHealthBarSprite) stage.getSprite(unit.getSerial() + ":Info");
				healthBar.setFriendly(true);
			}
		}
	}

	@Override
	public void setTeam(byte team) {
		try {
			this.localTeam = team;
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	@Override
	public void handleMessage(byte type, String text) {
		try {
			switch (type) {
			case 0:
				setTeamChatEnabled(text);
				break;
			case 1:
				applyUnitEffect(text);
				break;
			case 2:
				showGameResult(text);
				break;
			case 3:
				updateBanner(text);
				break;
			case 4:
				showSpeechBubble(text);
				break;
			case 5:
				setBoardEnabled(text);
				break;
			case 6:
				handleCenterOnHex(text);
				break;
			case 7:
				handleGamePhase(text);
				break;
			case 8:
				setCanEndTurn(text);
				break;
			case 9:
				setActionAllowed(text);
				break;
			case 14:
				checkTeamPoints(text);
				break;
            case 10:
                this.game.getFrame().dispose();
                break;
			case 16:
				setUnitDisplayName(text);
				break;
			case 18:
				this.chatEnabled2 = text.toLowerCase().equals("true");
				break;
			case 19:
				queueHexMove(text);
				break;
			case 20:
				handleUnitAction(text);
				break;
			case 21:
				updateTutorialArrow(text);
				break;
			case 22:
				selectUnitById(text);
				break;
			case 23:
				toggleReadyArrow(text);
				break;
			case 24:
				setAttackMode(text);
				break;
			case 26:
				fadeTeamText(text);
				break;
			case 27:
				markKingDead(text);
				break;
			case 28:
				setMaxPoints(text);
				break;
			case 31:
				setPendingPopupAction(text);
				break;
			case 32:
				upgradePlayerCities(text);
				break;
			case 33:
				addKnockbackType(text);
			}
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void addKnockbackType(String text) {
		try {
			int number = Integer.parseInt(text);
			this.knockbackTypes.add(Integer.valueOf(number));
		} catch (TelvoTiaGameManagerImpl$Exception ignored) {
		}
	}

	private final void upgradePlayerCities(String text) {
		try {
			UnitType2 player = this.game.findPlayerByHandle(Integer.parseInt(text));
			if (player != null) {
				for (BuildingSprite city : this.cityTiles.values()) {
					if (city.getOwner() != null && city.getOwner().playerId == player.playerId)
						city.upgradeState();
				}
			}
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void setPendingPopupAction(String text) {
		try {
			this.pendingPopupAction = Byte.parseByte(text);
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void setMaxPoints(String text) {
		try {
			int maxPoints = Integer.parseInt(text);
			this.game.getMapHeader().maxPoints = maxPoints;
		} catch (TelvoTiaGameManagerImpl$Exception ignored) {
		}
	}

	private final void markKingDead(String text) {
		Sprite icon = stage.getSprite("TeamImage:" + text);
		if (icon != null) {
			ImageSprite overlay = this.spriteFactory.addImage(3000001,
					this.game.getImage("pics/telvotia/icon_killtheking_dead.png"), null, icon.getID(), 0, 0, null);
			overlay.addAnimationStep(new TimedAnimationStep(0, 8.0F));
			TimedAnimationStep fade = new TimedAnimationStep(750, 1.0F);
			fade.setTimeTransformer(new EaseInTransformer());
			overlay.addAnimationStep(fade);
			overlay.addAnimationStep(new TimedAnimationStep(500, true));

			((ImageSprite) icon).setImage(this.game.getImage("pics/telvotia/icon_killtheking_dead.png"));
		}
		upgradePlayerCities(text);
	}

	private final void fadeTeamText(String text) {
		Sprite textSprite = stage.getSprite("TeamText:" + text);
		if (textSprite != null) {
			textSprite.addAnimationStep(new TimedAnimationStep(500, 128, false));
		}
	}

	private final void setAttackMode(String text) {
		try {
			if (text.startsWith("On")) {
				ShadedSprite.setHidden(true);
				if (text.split(":").length > 1)
					;
			} else {
				this.game.getServer().cancelTimeoutable("AttackCooldown");
				ShadedSprite.setHidden(false);
				showTargetLockEffect();
				stage.removeSprite("AttackLine");
			}
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void toggleReadyArrow(String text) {
		if ((text.equals("true") || text.equals("on")) && stage.getSprite("ReadyArrow") == null) {
			ImageSprite arrowSprite = new ImageSprite(3000005, "ReadyArrow",
					this.game.getImage("pics/telvotia/_interface/other/arrow_tut-sw_001.gif"), null, null, null);
			arrowSprite.setGroupID("ARROWSPRITES_ABSOLUTE");
			arrowSprite.addAnimationStep(new AnimationStep(
					stage.getDefaultWidth() - 225 + this.readyButton.getWidth() / 2,
					609 + this.readyButton.getHeight() / 2 - 30));
			stage.addSprite(arrowSprite);
		} else if (!text.equals("true") && !text.equals("on")) {
			stage.removeSprite("ReadyArrow");
		}
	}

	private final void selectUnitById(String text) {
		try {
			Byte unitId = Byte.valueOf(Byte.parseByte(text));
			if (unitId.byteValue() == -1) {
				selectUnit2((Unit) null);
			} else {
				Unit unit = this.unitsById.get(Integer.valueOf(unitId.byteValue()));
				if (unit != null)
					selectUnit2(unit);
			}
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void updateTutorialArrow(String text) {
		String[] majorTokens = text.split(":");
		String id = majorTokens[0];
		if (id.equals("remove")) {
			stage.removeSpritesOfGroup("ARROWSPRITES");
			stage.removeSpritesOfGroup("ARROWSPRITES_ABSOLUTE");
			this.mapLayer.clearMarkers();
			this.mapLayer.markDirty();
		} else if (majorTokens.length > 1) {
			stage.removeSprite("ARROW" + id);
			this.mapLayer.removeMarker(id);
			this.mapLayer.markDirty();
			if (!majorTokens[1].equals("remove")) {
				int x = Integer.parseInt(majorTokens[1].split(",")[0]);
				int y = Integer.parseInt(majorTokens[1].split(",")[1]);
				String direction = "sw";
				int deltaX = 25;
				int deltaY = -35;
				if (majorTokens.length > 2 && majorTokens[2].toLowerCase().matches("ne|nw|se|sw")) {
					direction = majorTokens[2].toLowerCase();
					if (direction.equals("se")) {
						deltaX = -25;
                        deltaY = -35;
					} else if (direction.equals("ne")) {
						deltaX = -25;
                        deltaY = 35;
					} else if (direction.equals("nw")) {
                        deltaX = 25;
                        deltaY = 35;
					}
				}
                // "a" as fourth token: position is in screen pixels, not grid coordinates
                boolean absolute = majorTokens.length > 3 && majorTokens[3].equalsIgnoreCase("a");
                int spriteID = (absolute) ? 3000005 : 2000006;
                KImage arrowImage = this.game
					.getImage("pics/telvotia/_interface/other/arrow_tut-" + direction + "_001.gif");
			    ImageSprite arrowSprite = new ImageSprite(spriteID, "ARROW" + id, arrowImage, null, null, null);
				if (!absolute) {
                    this.mapLayer.addMarker(id, new Point(x, y));
                    Point2D.Double pixel = gridToPixel(x, y);
                    x = (int) pixel.x;
                    y = (int) pixel.y;
				}
                arrowSprite.setGroupID(absolute ? "ARROWSPRITES_ABSOLUTE" : "ARROWSPRITES");
                arrowSprite.addAnimationStep(new AnimationStep(x + deltaX, y + deltaY));
				stage.addSprite(arrowSprite);
			}
		}
	}

	private final void handleUnitAction(String text) {
		int unitId = Integer.parseInt(text.split(":")[0]);
		int x = Integer.parseInt(text.split(":")[1].split(",")[0]);
		int y = Integer.parseInt(text.split(":")[1].split(",")[1]);
		Unit unit = this.unitsById.get(Integer.valueOf(unitId));
		if (unit != null && unit.getPosition() != null) {
			Point target = new Point(x, y);
			issueUnitAction(unit, target);
		}
	}

	private final void queueHexMove(String text) {
		int unitId = Integer.parseInt(text.split(":")[0]);
		int x = Integer.parseInt(text.split(":")[1].split(",")[0]);
		int y = Integer.parseInt(text.split(":")[1].split(",")[1]);
		HexMove effect = new HexMove(unitId, x, y);
		if (!trySendHexMove(effect)) {
			this.effects.add(effect);
		}
	}

	private final void setUnitDisplayName(String text) {
		String tokens[] = text.split("#", 2);
		byte unitId = Byte.parseByte(tokens[0]);
		String name = tokens[1];
		Unit unit = this.unitsById.get(Integer.valueOf(unitId));
		if (unit != null) {
			unit.setDisplayName(name);
		}
	}

	private final void checkTeamPoints(String text) {
		if (this.game.getMapHeader().gameMode == 2 || this.game.getMapHeader().mapName.startsWith("Tutorial - Lektion 5")) {
			updateTeamPoints(text);
		}
	}

	private final String replacePlayerColors(String text) {
		for (UnitType2 player : this.game.getPlayers()) {
			// Each "|PLAYERCOLOR:<defense>|" token becomes the chat colour of that player's team.
			String token = "|PLAYERCOLOR:" + player.playerId + "|";
			text = text.replace(token,
					this.game.colorTag(this.game.getTeamColors().get(player.team).colorCode));
		}
		return text;
	}

	private final void setActionAllowed(String text) {
		if (text.equals("true")) {
			this.actionAllowed = true;
			this.readyButton.addAnimationStep(
					new AnimationStep(stage.getDefaultWidth() - 225 + this.readyButton.getWidth() / 2, 609
							+ this.readyButton.getHeight() / 2));
			this.lastActionTime = ColorUtil.nanoTime();
		} else if (text.equals("false")) {
			this.actionAllowed = false;
			this.readyButton.addAnimationStep(
					new AnimationStep(0, stage.getDefaultWidth() - 225 + this.readyButton.getWidth() / 2, 609
							+ this.readyButton.getHeight() / 2, 1.0F, 0.0F, 0, false));
		}
	}

	private final void setCanEndTurn(String text) {
		if (text.equals("true")) {
			this.canEndTurn = true;
		} else if (text.equals("false")) {
			this.canEndTurn = false;
		}
	}

	private final void handleCenterOnHex(String text) {
		try {
			int x = Integer.parseInt(text.split("#")[0]);
			int y = Integer.parseInt(text.split("#")[1]);
			centerOnHex(x, y);
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void setBoardEnabled(String text) {
		try {
			if (text.equals("true")) {
				this.boardEnabled = true;
				ShadedSprite.setEnabled(true);
			} else if (text.equals("false")) {
				this.boardEnabled = false;
				selectUnit2((Unit) null);
				ShadedSprite.setEnabled(false);
			}
			if (this.mapLayer != null)
				this.mapLayer.setEnabled(this.boardEnabled);
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void selectUnit(Unit unit) {
		synchronized (this) {
			if (this.selectedUnit != null)
				this.selectedUnit.setBurning(false);
			this.selectedUnit = unit;
			if (this.selectedUnit != null)
				this.selectedUnit.setBurning(true);
			if (unit != null && unit.flying) {
				unit.finish();
			}

			if (this.cursorInfoSprite != null)
				this.cursorInfoSprite.clearIcons();
			if (this.mode == 1 && !this.clickBlocked)
				showAttackTiles(unit);
			updateAuraHighlight(this.defenderUnit, this.selectedUnit);
			stage.removeSpritesOfGroup("Active Unit Info");
			if (unit != null && this.canEndTurn) {
				showUnitInfo(unit);
			} else {
				setInfoUnit(unit);
				if (this.mode == 0) {
					resetSprites();
				}

				if (this.activeInfoSprite != null) {
					this.activeInfoSprite.addAnimationStep(new AnimationStep(0, 0, 0, 1.0F, 0.0F, 0, false));
				}
			}
		}
	}

	private final void updateAuraHighlight(Unit formerDefender, Unit defender) {
		Sprite aura;
		if (formerDefender != null) {
			aura = stage.getSprite("Unit:" + formerDefender.getSerial() + ":Aura");
			if (aura != null) {
				aura.addAnimationStep(new TimedAnimationStep(0, 0, false));
			}
		}

		if (defender != null) {
			aura = stage.getSprite("Unit:" + defender.getSerial() + ":Aura");
			if (aura != null) {
				aura.addAnimationStep(new TimedAnimationStep(0, -1, false));
			}
		}
	}

  
  private final void showUnitInfo(final Unit unit) {
    final UnitType2 player = game.findPlayerByHandle(unit.getLevel());
    
    String groupName = "Active Unit Info";
    
    updateAuraHighlight(defenderUnit, unit);
    setInfoUnit(unit);
    stage.removeSpritesOfGroup(groupName);
    stage.addGroup(groupName, "ALL_UI_BACKGROUND_TILES");
    stage.getSprite(groupName).addAnimationStep(new AnimationStep(stage.getDefaultWidth() - FOOD_PANEL_X, PANEL_WIDTH));
    
    if (player == null) {
      return;
    }

    ImageSprite sprite = new ImageSprite(3000001, game.getImage("pics/telvotia/displaybox-ingame_unit_filled.png"), null, null, null);
    sprite.setGroupID(groupName);
    sprite.addAnimationStep(new AnimationStep(sprite.getWidth() / 2, sprite.getHeight() /2 - 16));
    stage.addSprite(sprite);
    
    // Owner name

    Color unitColor = GameConstants.PALETTE_COLORS[game.getTeamColors().get(player.team).colorCode];
    
    if (!player.key.equals("AlliedPuppetMaster") && !player.key.equals("EnemyPuppetMaster")) {
      TextSprite ownerName = new TextSprite(3000002, player.key, 11, 1, unitColor, Color.BLACK);
      ownerName.setGroupID(groupName);
      ownerName.setFontStyle(1);
      ownerName.addAnimationStep(new AnimationStep(106, -5));
      stage.addSprite(ownerName);
    }
    
    // Unit name
    TextSprite name = new TextSprite(3000002, unit.getDisplayName() + (debugMode ? " id: " + unit.getSerial() : ""), 11, 1, unitColor, Color.BLACK);
    name.setGroupID(groupName);
    name.setFontStyle(1);
    name.addAnimationStep(new AnimationStep(106, 14));
    stage.addSprite(name);
    
    // Unit description
    if (unit.getUnitType().getGraphics() != null && !unit.getUnitType().getGraphics().equals("")) {
      RectangleSprite subName = new RectangleSprite(3000002, "Info Unit Description:" + unit.getUnitType().getGraphics(), Color.BLACK, new Rectangle(-name.getWidth() / 2, -name.getHeight() / 2, name.getWidth(), name.getHeight()), true, "UnitDescription");
      subName.setGroupID(groupName);
      subName.setInteractive(true);
      subName.addAnimationStep(new AnimationStep(106, 14));
      stage.addSprite(subName);
    }
    
    // Unit smiley
    KImage backImage = game.getImage("pics/telvotia/smileys/back_player" + game.getTeamColors().get(unit.getTeam()).colorCode + ".png");
    
    if (!game.hasSpecialStart()) {
      backImage = game.getImage("pics/telvotia/smileys/back_t" + game.getTeamColors().get(unit.getTeam()).colorCode + "-p" + player.colorCode + ".png");
    }
    
    spriteFactory.addImage(3000001, backImage, null, groupName, 21 + 17, 35 + 25, null);
    
    SmileyUnitSprite smiley = new SmileyUnitSprite(3000002, null, unit, null, game);
    smiley.setMode(0, Anchor.BOTTOM_CENTER.getValue(), game, -1, false);
    smiley.setGroupID(groupName);
    smiley.addAnimationStep(new AnimationStep(21 + 17 + unit.getUnitType().getAbsolutePosition()[0], 35 + 35 + unit.getUnitType().getAbsolutePosition()[1]));
    
    stage.addSprite(smiley);
    
    UnitShadowSprite shadow = new UnitShadowSprite(3000001, null, unit, game.getServer());
    shadow.setGroupID(groupName);
    shadow.addAnimationStep(new AnimationStep(21 + 17 + unit.getUnitType().getOverallOffset()[0], 35 + 35 + unit.getUnitType().getOverallOffset()[1]));
    
    stage.addSprite(shadow);
    
    // Attack distance
    String[] attackIcons = { "attackdistance-1", "attackdistance-2", "attackdistance-3", "heal"};
    // getDamageType is used as an index into a four-entry table and must be 0 to 3.
    KImage attackOverviewIcon = game.getImage("pics/telvotia/icons_skills_"+attackIcons[unit.getUnitType().getDamageType()]+".png");
    spriteFactory.addNamedImage(3000002, "Info Attack Distance", attackOverviewIcon, null, groupName, 146 + attackOverviewIcon.getWidth(null) / 2, 37 + attackOverviewIcon.getHeight(null) / 2, "Info");
    
    int minDistance = unit.getUnitType().getRange()[0];
    int maxDistance = unit.getUnitType().getRange()[1];
    String distanceString = minDistance == maxDistance ? "" + minDistance : minDistance + "-" + maxDistance;
    
    TextSprite attackOverview = new TextSprite(3000002, distanceString, 11, 1, Color.WHITE, Color.BLACK);
    attackOverview.setGroupID(groupName);
    attackOverview.setFontStyle(1);
    attackOverview.addAnimationStep(new AnimationStep(204 - attackOverview.getWidth()/2, 40 + attackOverview.getHeight() / 2));
    
    stage.addSprite(attackOverview);
    
    // Sight distance
    
    KImage lineOfSightOverviewIcon = game.getImage("pics/telvotia/icons_skills_sightdistance.png");
    spriteFactory.addNamedImage(3000002, "Info Sight Distance", lineOfSightOverviewIcon, null, groupName, 146 + lineOfSightOverviewIcon.getWidth(null) / 2, 57 + lineOfSightOverviewIcon.getHeight(null) / 2, "Info");
    
    TextSprite lineOfSightOverview = new TextSprite(3000002, ("" + unit.getUnitType().getSightPoints()).replace(".5", "\u00bd").replace(".0", ""), 11, 1, Color.WHITE, Color.BLACK);
    lineOfSightOverview.setGroupID(groupName);
    lineOfSightOverview.setFontStyle(1);
    lineOfSightOverview.addAnimationStep(new AnimationStep(204 - lineOfSightOverview.getWidth()/2, 61 + lineOfSightOverview.getHeight() / 2));
    
    stage.addSprite(lineOfSightOverview);
    
    // Attack type
    
    String[] strengthIcons = { "attack-1", "attack-2", "attack-3", "heal"};
    KImage attackTypeIcon = game.getImage("pics/telvotia/icons_skills_"+strengthIcons[unit.getUnitType().getDamageType()]+".png");
    spriteFactory.addNamedImage(3000002, "Info Attack Type", attackTypeIcon, null, groupName, 82 + attackTypeIcon.getWidth(null) / 2, 37 + attackTypeIcon.getHeight(null) / 2, "Info");
    
    TextSprite attackStrengthOverview = new TextSprite(3000002, ""+ (unit.getUnitType().getDamage() > 0 ? unit.getUnitType().getDamage() : ""), 11, 1, Color.WHITE, Color.BLACK);
    attackStrengthOverview.setGroupID(groupName);
    attackStrengthOverview.setFontStyle(1);
    attackStrengthOverview.addAnimationStep(new AnimationStep(144 - attackStrengthOverview.getWidth()/2, 40 + attackStrengthOverview.getHeight() / 2));
       
    stage.addSprite(attackStrengthOverview);
    
    if (unit.getUnitType().getAttackCount() != 1f) {
      TextSprite attackFactorOverview = new TextSprite(3000002, (int) unit.getUnitType().getAttackCount() + " \u00d7", 11, 1, ColorUtil.parseColor("193,193,193"), Color.BLACK);
      attackFactorOverview.setGroupID(groupName);
      attackFactorOverview.setFontStyle(1);
      attackFactorOverview.addAnimationStep(new AnimationStep(130 - attackFactorOverview.getWidth(), 38 + attackStrengthOverview.getHeight() / 2));
      
      stage.addSprite(attackFactorOverview);
    }
    
    // Movement
    
    KImage movementOverviewIcon = game.getImage("pics/telvotia/icons_skills_move.png");
    spriteFactory.addNamedImage(3000002, "Info Movement", movementOverviewIcon, null, groupName, 82 + movementOverviewIcon.getWidth(null) / 2, 60 + movementOverviewIcon.getHeight(null) / 2, "Info");
    
    TextSprite movementOverview = new TextSprite(3000002, ("" + unit.getUnitType().getMovementPoints()).replace(".5", "\u00bd").replace(".0", ""), 11, 1, Color.WHITE, Color.BLACK);
    movementOverview.setGroupID(groupName);
    movementOverview.setFontStyle(1);
    movementOverview.addAnimationStep(new AnimationStep(144 - movementOverview.getWidth()/2, 62 + movementOverview.getHeight() / 2));

    stage.addSprite(movementOverview);
    
    if (unit.getUnitType().getMovementCount() != 1f) {
      TextSprite movementFactorOverview = new TextSprite(3000002, (int) unit.getUnitType().getMovementCount() + " \u00d7", 11, 1, ColorUtil.parseColor("193,193,193"), Color.BLACK);
      movementFactorOverview.setGroupID(groupName);
      movementFactorOverview.setFontStyle(1);
      movementFactorOverview.addAnimationStep(new AnimationStep(130 - movementFactorOverview.getWidth(), 62 + movementOverview.getHeight() / 2));
      
      stage.addSprite(movementFactorOverview);
    }
    
    List<Sprite> actionSprites = new ArrayList<>();
    for (final Action action : unit.getActions().toArray(new Action[unit.getActions().size()])) {
      ImageSprite actionSprite = new ImageSprite(3000002, "TemporarySpecial:" + action.name, game.getImage("pics/telvotia/" + action.description) , null, null, "TemporarySpecial"); 
      actionSprite.setGroupID(groupName);
      actionSprites.add(actionSprite);
      stage.addSprite(actionSprite);
    }
    
    stage.alignSprites(actionSprites, 87 + 6, 111 + 19, 0,3);
    
    // Life bar  
    ButtonSprite currentHP = new ButtonSprite(3000003, null, "bar-vessel_0", null, 30, 28, ""+unit.getHealth(), 11, Color.WHITE, Color.BLACK, null, true);
    currentHP.setGroupID(groupName);
    currentHP.setHoverEnabled(false);
    int barWidth = (int) (currentHP.getWidth() * ((float) unit.getHealth() / unit.getUnitType().getHitpoints()));
    int centerX = currentHP.getWidth() / 2;
    int centerY = 29+55 + currentHP.getHeight() / 2;
    currentHP.addAnimationStep(new AnimationStep(centerX, centerY, new Rectangle(-currentHP.getWidth() / 2, -currentHP.getHeight() / 2, barWidth, currentHP.getHeight())));
    
    currentHP.setTextStyle(1);
    stage.addSprite(currentHP);  
    
    ButtonSprite maxHP = new ButtonSprite(3000002, null, "bar-vessel_empty", null, 30, 28, ""+unit.getHealth(), 11, Color.WHITE, Color.BLACK, null, true);
    maxHP.setGroupID(groupName);
    maxHP.setHoverEnabled(false);
    maxHP.addAnimationStep(new AnimationStep(centerX, centerY));
    
    maxHP.setTextStyle(1);
    stage.addSprite(maxHP);  

    byte unitClass = unit.getUnitType().getUnitClass();
    String iconPath = classIconPath(unitClass, false);
    String className = unitClassName(unitClass);

    ImageSprite classSprite = new ImageSprite(3000002, className, game.getImage(iconPath), null, null, "Info");
    classSprite.setGroupID(groupName);
    classSprite.addAnimationStep(new AnimationStep(111 - classSprite.getWidth()/2, 115 - classSprite.getHeight() / 2));
    stage.addSprite(classSprite);
    
    TextSprite text = new TextSprite(3000002, "gut#gegen", 11, 1, Color.WHITE);
    text.setBorderColor(Color.BLACK);
    text.setGroupID(groupName);
    text.addAnimationStep(new AnimationStep(150 - text.getWidth()/2, 115 - text.getHeight() / 2));
    stage.addSprite(text);
    
    final ClassMatch classMatch = game.getUnitTraits(unitClass);
    int classOffsetX = 137 + text.getWidth() / 2;
    for (Byte targetClass : classMatch.traits) {
      String targetIconPath = classIconPath(targetClass, true);
      String targetClassName = unitClassName(targetClass);
      ImageSprite targetClassSprite = new ImageSprite(3000002, targetClassName, game.getImage(targetIconPath), null, null, "Info");
      targetClassSprite.setGroupID(groupName);
      targetClassSprite.addAnimationStep(new AnimationStep(classOffsetX + targetClassSprite.getWidth() / 2, 115 - targetClassSprite.getHeight() / 2));
      stage.addSprite(targetClassSprite);
      classOffsetX += targetClassSprite.getWidth() - 2;
    }
  }
  
  public static String unitClassName(byte unitClass) {
    try {
      // ACTION_KEYS is indexed directly by the class byte.
      return "Info Unit Class:" + ACTION_KEYS[unitClass];
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
      return null;
    }
  }
  
  public static String classIconPath(byte unitClass, boolean targetIcon) {
    return COMMAND_ICON_PREFIX + TEAM_COLORS[unitClass] + OWNER_SUFFIXES[targetIcon ? 1 : 0];
  }

  private final void setInfoUnit(final Unit unit) {
    if (defenderUnit != null) {
      defenderUnit.setShowingInfo(false);
    }
    defenderUnit = unit;
    if (defenderUnit != null) {
      defenderUnit.setShowingInfo(true);
    }
  }

  private final void resetSprites() {
    try {
      for (final Sprite sprite : markerSprites) {
        sprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
      }
      destinationSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
  }



  private final void showAttackTiles(Unit attacker) {
    stage.removeSpritesOfGroup("ALL_ATTACK_TILES");
    if (attacker != null) {
      synchronized (this) {
        for (Unit target : attacker.getChildren()) {
          if (target.getPosition() != null) {
            Color color = HIGHLIGHT_COLOR;
            byte markAlpha = -128;
            if (attackerUnit != null && attackerUnit.getSerial() == target.getSerial()) {
              markAlpha = -1;
              ShapeSprite targetMark = createHexOutline(target.getSerial() + "O", "ALL_ATTACK_TILES", 2000000, Color.RED);
              Point2D.Double targetPixel = pointToPixel(target.getPosition());
              targetMark.addAnimationStep(new AnimationStep(0, (int) targetPixel.x, (int) targetPixel.y, 255));
            }
            
            Sprite attackMark = createAttackMark(tilesByPoint.get(target.getPosition()), color, markAlpha, target.getSerial() + "E");
            attackMark.setGroupID("ALL_ATTACK_TILES");
            stage.addSprite(attackMark);
          }
        }
      }      
    }
    stage.repaint();
  }
  
  public int tileDistance(Point p1, Point p2) {
    try {
      int dx = p1.x - p2.x;
      int dy = p1.y - p2.y;
  
      if (Math.signum(dx) == Math.signum(dy)) {
        return Math.max(Math.abs(dx), Math.abs(dy));
      } else {
        return Math.abs(dx) + Math.abs(dy);
      }
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
    
    return 0;
  }
  
  private final Sprite createAttackMark(Tile cell, Color color, byte alpha, String name) {
    try {
      // Replace the tile's range mark with an attack mark
      final String id = cell.position.x + ":" + cell.position.y + ":rangemark";
      stage.removeSprite(id);
      
      final Point2D.Double pixel = pointToPixel(cell.position); 
      HexSprite attackMark = new HexSprite(1999999, name, color);
      attackMark.addAnimationStep(new AnimationStep(0, (int) pixel.x, (int) pixel.y, 1.0F, 0.0F, alpha, false));
      attackMark.setGroupID("ALL_ATTACK_TILES");
      stage.addSprite(attackMark);
      return attackMark;      
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
    
    return null;
  }

  private final void updateUnitEffects(final boolean active, final byte timeline) {
    for (final Unit unit : unitsById.values()) {
      unit.setActive(active);

      if (unit.isSelected() && unit.hasAction("Entrench") && !unit.hasMoved() && timeline == 1) {
        String entrenchName = "Special:" + unit.getSerial() + ":Entrench";
        if (stage.getSprite(entrenchName) == null) {
          ImageSprite entrenchEffectSprite = new ImageSprite(2000000, entrenchName, game.getImage("pics/telvotia/_units/effects/befestigt/effect_befestigt_001.png"), null, null, null);
          entrenchEffectSprite.setGroupID("" + unit.getSerial());
          entrenchEffectSprite.addAnimationStep(new AnimationStep(0, 0));

          stage.addSprite(entrenchEffectSprite);
        }
      }
    }
  }

  private final void showSpeechBubble(final String contents) {
    final String[] parts = contents.split("#");
    if (parts.length > 1) {
      final String target = parts[1];
      if (parts[0].equals("")) {
        final SpeechBubbleSprite sprite = (SpeechBubbleSprite) stage.getSprite(target + ":Bubble");
        if (sprite != null) {
          sprite.setLocked(true);
          sprite.getGroup().cancelAnimationSteps();
          sprite.getGroup().addAnimationStep(new TimedAnimationStep(0,0,true));
        }
      } else if (stage.getSprite("" + target) != null) {
        stage.removeSprite(target + ":Bubble");
        Integer time = null;
        if (parts.length > 3 && parts[3].matches("[0-9]+")) {
          time = new Integer(parts[3]);
        }
        int direction = 0;
        if (parts.length > 4) {
          if ("left".equals(parts[4])) {
            direction = 3;
          } else if ("right".equals(parts[4])) {
            direction = 1;
          } else if ("bottom".equals(parts[4])) {
            direction = 2;
          }
        }
       
        int offset = 0;
        int xOffset = 0;
        int yOffset = 0;
        if (parts.length > 5 && parts[5].matches("-?[0-9]+")) {
          offset = Integer.parseInt(parts[5]);
        }
        if (offset != 0) {
          if (direction == 0 || direction == 2) {
            xOffset = offset;
          } else {
            yOffset = offset;
          }
        }
        
        UnitDefinition def = null;
        int xp = 0;
        if (target.matches("[0-9]+")) {
          final Unit u = unitsById.get(new Integer(target));
          if (u != null) {
            def = u.getUnitType();
            xp = u.getExperience();
          }
        }
        boolean cut = parts.length > 2 && Integer.parseInt(parts[2]) > 0 ? false : true;
        SpeechBubbleSprite sprite = new SpeechBubbleSprite(2999990, target + ":Bubble", parts[0], (byte) direction, 14, 1, new Rectangle(36,25 + (direction == 0 ? 15 : 0)), def, game.getServer(), this, cut);
        sprite.setOffset(xOffset, yOffset);
        if (time != null) {
          sprite.setDisplayTime(time.intValue());
          // A display time of 0 also drops the fade, so the bubble shows at once.
          if (time.intValue() == 0) {
            sprite.setDuration(0);
          }
        }
        sprite.addAnimationStep(new AnimationStep(0,0));
        sprite.setGroupID(target);
        sprite.setClickFunction("BUBBLECLICK");
        stage.addSprite(sprite);
        sprite.setExperience(xp);

        if (parts.length > 2) {
          int lifetime = Integer.parseInt(parts[2]);
          sprite.setLifetime(lifetime);
          if (lifetime > 0) {
            sprite.setTimed(true);
          }
        }
      }
    }
    
  }

  @Override
  public Rectangle getBounds() {
    try {
      final Rectangle rect = new Rectangle(boardBounds);
      rect.translate(-viewOffsetX, -viewOffsetY);
      return rect;
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
      return null;
    }
  }
  
  private final void updateBanner(final String contents) {
    bannerSprite.cancelAnimationSteps();
    if (!contents.equals("")) {
      if (contents.split("#").length > 1) {
        bannerSprite.setText(contents.split("#")[0]);
        bannerSprite.addAnimationStep(new AnimationStep(504, 45 + bannerSprite.getHeight() / 2));
        bannerSprite.addAnimationStep(new AnimationStep(Integer.parseInt(contents.split("#")[1]), 504, 45 + bannerSprite.getHeight() / 2, 1.0F, 0.0F, -1, false));        

        bannerSprite.addAnimationStep(new AnimationStep(50, 504, 45 + bannerSprite.getHeight() / 2, 1.0F, 0.0F, 0, false));        
      } else {
        bannerSprite.setText(contents);
        bannerSprite.addAnimationStep(new AnimationStep(504, 45 + bannerSprite.getHeight() / 2));
      }
    } else {
      bannerSprite.addAnimationStep(new AnimationStep(0, 504, 45 + bannerSprite.getHeight() / 2, 1.0F, 0.0F, 0, false));
    }
  }

  private final void showGameResult(String contents) {
    stage.getSprite("ALL_UI_TILES").addAnimationStep(new AnimationStep(0, 0, 0, 0f, 0f, 0, false));
    
    final ImageSprite spot = (ImageSprite) stage.getSprite("PhaseChangeSprite");
    if (contents.equals("Win")) {
      spot.setImage(game.getImage("pics/telvotia/_interface/intertitles/you_won.png"));
      game.playSound("pics/telvotia/_sounds/combat/jingle_fightWon_Alex.mid");
    } else {
      spot.setImage(game.getImage("pics/telvotia/_interface/intertitles/you_lost.png"));
      game.playSound("pics/telvotia/_sounds/combat/jingle_fightLost_Alex.mid");
    }
    
    final float factor1 = 1.1f;
    final float factor2 = .83f;
    spot.addAnimationStep(new AnimationStep(0, frame.getWidth() / 2, -spot.getHeight(), 1f, 0f, -1, false));
    spot.addAnimationStep(new AnimationStep(400, frame.getWidth() / 2, frame.getHeight() / 2, 1f, 0f, -1, false));
    spot.addAnimationStep(new TimedAnimationStep(100, frame.getWidth() / 2, -6 + frame.getHeight() / 2 + (int) (spot.getHeight() - spot.getHeight() * factor2), factor1, factor2));
    spot.addAnimationStep(new TimedAnimationStep(70, frame.getWidth() / 2, frame.getHeight() / 2, 1f, 1f));
    spot.addAnimationStep(new TimedAnimationStep(1000));
    spot.addAnimationStep(new AnimationStep(500, frame.getWidth() / 2, frame.getHeight() / 2, 1f, 0f, 0, true));

    boardEnabled = false;
    selectUnit((Unit) null);
    // Remove overlay listeners
    stage.removeMouseListener(this);
    stage.removeMouseMotionListener(this);
    stage.removeKeyListener(this);
    stage.removeSprite(chatInputId);
    stage.removeSprite(CHAT_GROUP_ID);
    chatPanel.setReceiveMouseEventsEnabled(false);
    chatInput.setEditable(false);
  }

  private final void applyUnitEffect(final String entry) {
    try {
      byte type = Byte.parseByte(entry.split(";")[0]);
      long unitKey = Long.parseLong(entry.split(";")[1]);
      if (entry.split(";").length > 2) {
        setTimer(type, unitKey, entry.split(";")[2].equals("force"));
      } else {
        setTimer(type, unitKey, false);
      }
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
  }

  private final void setTeamChatEnabled(final String entry) {
    try {
      if ("true".equals(entry)) {
        this.canMove = true;
      } else if ("false".equals(entry)) {
        this.canMove = false;
        moveBanner(-1L);
      }
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
  }

	private final void handleGamePhase(String phase) {
		if (phase.startsWith("init")) {
			if (game.getMapHeader().xSize * this.tileWidth > 2016
					|| game.getMapHeader().ySize * this.tileHeight > 1382) {
				stage.addSprite(this.mapLayer);
			}

			this.mapLayer.setChangeListener(this);

			this.lineOverlay = new ShapeSprite("outline sprite", 2000000,
					HIGHLIGHT_COLOR);
			this.lineOverlay.addAnimationStep(new AnimationStep(0, 0));
			lineOverlay.setGroupID("ALL_TILES");

			stage.addSprite(this.lineOverlay);

			this.minRangeOutline = new ShapeSprite("minrangeoutline sprite",
					2000000, Color.WHITE);
			this.minRangeOutline.setGroupID("ALL_TILES");
			this.minRangeOutline.addAnimationStep(new AnimationStep(0, 0, 0,
					128));
			stage.addSprite(this.minRangeOutline);

			this.maxRangeOutline = new ShapeSprite("maxrangeoutline sprite",
					2000000, Color.WHITE);
			this.maxRangeOutline.addAnimationStep(new AnimationStep(0, 0, 0,
					128));
			this.maxRangeOutline.setGroupID("ALL_TILES");
			stage.addSprite(this.maxRangeOutline);

			this.menuButton = new ShapeSprite("overmaxrangeoutline sprite",
					2000000, Color.WHITE);
			this.menuButton.addAnimationStep(new AnimationStep(0, 0, 0, 128));
			menuButton.setGroupID("ALL_TILES");
			stage.addSprite(this.menuButton);

			stage.addMouseListener(this);
			stage.addMouseMotionListener(this);
			stage.addKeyListener(this);

			stage.setActionListener(this);
			cursorInfoSprite = new IconStripSprite(3000010, "Mouse Infos",
					false);
			stage.addSprite(cursorInfoSprite);

			animateUnits = true;
			if (this.mapLayer != null) {
				this.recenterView();
				this.mapLayer.setLocalPlayer(this.localPlayerId);
				this.mapLayer.setEnabled(this.boardEnabled);
			}

			stage.getSprite("ALL_UI_TILES").addAnimationStep(
					new AnimationStep(0, 0));
			GroupChat.out("Starting Game!");
			if (!this.selectedUnits.isEmpty()) {
				this
						.focusUnitIfNeeded(this.selectedUnits.iterator()
								.next(), true);
			}

			this.ambientSound = this.game.getServer().getSound(
					"pics/telvotia/sounds/environment-loop_001.au");

			refreshState();

			this.sendInitialAction();

			if ("initandstart".equals(phase)) {
				this.handleGamePhase("start");
			}
		} else if ("start".equals(phase)) {
			if (game.getMapHeader().gameMode == 1) {
				buildKillKingHud();
			} else if (game.getMapHeader().gameMode == 2
					|| game.getMapHeader().mapName
							.startsWith("Tutorial - Lektion 5")) {
				buildDominationHud();
			}
			flagCounts = new int[10];
			this.controlEnabled = true;
			if (game.getMapHeader().gameMode != 3) {
				hasWinner = true;
			}
		}
	}

	private final void buildDominationHud() {
		byte[][] unitsPerTeamBytes = this.groupUnitBytesByTeam();
		int[][] offsets = { { 25, 55 }, { 10, 40, 70 }, { 5, 30, 55, 80 },
				{ 0, 22, 44, 66, 88 }, };
		int x = 795;
		int y = 210;
		int teams = 0;
		List teamList = new ArrayList();
		for (int i = 0; i < unitsPerTeamBytes.length; i++) {
			if (unitsPerTeamBytes[i] != null) {
				teams++;
				teamList.add(Integer.valueOf(i));
			}
		}
		int[] offs = offsets[teams - 2];
		KImage bullet = this.game
				.getImage("pics/telvotia/bullet-small.png");
		KImage bar = this.game
				.getImage("pics/telvotia/bar-domination_ownteam-empty.png");
		KImage fullBar = this.game
				.getImage("pics/telvotia/bar-domination_ownteam.png");
		KImage enemyBar = this.game
				.getImage("pics/telvotia/bar-domination_enemy-empty.png");
		KImage enemyFullBar = this.game
				.getImage("pics/telvotia/bar-domination_enemy.png");
		KImage exclamationMark = this.game
				.getImage("pics/telvotia/icon_domination-tobe.png");
		KImage dominationBackground = this.game
				.getImage("pics/telvotia/interface/displaybox_joingame_map.gif");
		this.stage.removeSprite("DominationBackground");
		this.spriteFactory.addNamedImage(3000000, "DominationBackground",
				dominationBackground, null, "ALL_UI_BACKGROUND_TILES",
				this.stage.getDefaultWidth() - 220
						+ dominationBackground.getWidth(null) / 2,
				198 + dominationBackground.getHeight(null) / 2, null);
		for (int i = 0; i < teams; i++) {
			Integer currentTeam = (Integer) teamList.get(i);
			boolean ownTeam = this.game.getOrCreateLocalPlayer().team == currentTeam
					.intValue();
			Sprite marker = new ImageSprite(3000001, "BulletImage:"
					+ unitsPerTeamBytes[i], bullet, null, null, null);
			marker.setGroupID("ALL_UI_BACKGROUND_TILES");
			marker.addAnimationStep(new AnimationStep(x, y + offs[i]));
			this.stage.removeSprite(marker.getID());
			this.stage.addSprite(marker);
			TextSprite markerText = new TextSprite("TeamText:" + currentTeam,
					3000001, "Team " + ((currentTeam.intValue()) + 1),
					12, 1,
					GameConstants.PALETTE_COLORS[game.getTeamColors().get(currentTeam
							.intValue()).colorCode], Color.BLACK, -1);
			markerText.setGroupID(marker.getID());
			markerText
					.addAnimationStep(new AnimationStep(
							(marker.getWidth() / 2) + markerText.getWidth() / 2
									+ 2, 0));
			this.stage.removeSprite(markerText.getID());
			this.stage.addSprite(markerText);
			byte teamColor = game.getTeamColors().get(currentTeam).colorCode;
			Sprite flag = new ImageSprite(3000001, "TeamFlag:" + currentTeam,
					this.game
							.getImage("pics/telvotia/_interface/other/domination_flag_color-"
									+ teamColor + ".gif"), null, null, null);
			flag.setGroupID(markerText.getID());
			flag.addAnimationStep(new AnimationStep(markerText.getWidth() / 2
					+ flag.getWidth() / 2 + 5, 0));
			this.stage.removeSprite(flag.getID());
			this.stage.addSprite(flag);
			TextSprite flagCount = new TextSprite("TeamFlagCount:"
					+ currentTeam, 3000001, "\u00d7 0", 12, 1,
					Color.WHITE, Color.BLACK, -1);
			flagCount.setGroupID(flag.getID());
			flagCount.addAnimationStep(new AnimationStep(flag.getWidth() / 2
					+ flagCount.getWidth() / 2 + 2, 0));
			this.stage.removeSprite(flagCount.getID());
			this.stage.addSprite(flagCount);
			ImageSprite barImage = new ImageSprite(3000001, "EmptyTeamBar:"
					+ currentTeam, ownTeam ? bar : enemyBar, null, null, null);
			barImage.setGroupID(flagCount.getID());
			barImage.addAnimationStep(new AnimationStep(flagCount.getWidth()
					/ 2 + barImage.getWidth() / 2 + 5, 0));
			this.stage.removeSprite(barImage.getID());
			this.stage.addSprite(barImage);
			ImageSprite domBar = new ImageSprite(3000002, "FullTeamBar:"
					+ currentTeam, ownTeam ? fullBar : enemyFullBar, null,
					null, null);
			domBar.setGroupID(flagCount.getID());
			domBar
					.addAnimationStep(new AnimationStep(flagCount.getWidth()
							/ 2 + domBar.getWidth() / 2 + 5, 0, new Rectangle(
							-domBar.getWidth() / 2, -domBar.getHeight() / 2, 0,
							domBar.getHeight())));
			this.stage.removeSprite(domBar.getID());
			this.stage.addSprite(domBar);
			ImageSprite exclamation = new ImageSprite(3000001,
					"ExclamationMark:" + currentTeam, exclamationMark, null,
					null, null);
			exclamation.setGroupID(barImage.getID());
			exclamation.addAnimationStep(new AnimationStep(0, barImage
					.getWidth()
					/ 2 + exclamation.getWidth() / 2 - 4, 0, 0));
			this.stage.removeSprite(exclamation.getID());
			this.stage.addSprite(exclamation);
			TextSprite points = new TextSprite("TeamPointText:" + currentTeam,
					3000003, "0", 11, 1, Color.WHITE, Color.BLACK,
					-1);
			points.setGroupID(barImage.getID());
			points.addAnimationStep(new AnimationStep(0, 0));
			this.stage.removeSprite(points.getID());
			this.stage.addSprite(points);
			TextSprite pointsInfo = new TextSprite(
					"TeamPointsNextRound:" + currentTeam, 3000003, "",
					11, 1, Color.GRAY, Color.BLACK, -1);
			pointsInfo.setGroupID(barImage.getID());
			pointsInfo.addAnimationStep(new AnimationStep(0, 0));
			this.stage.removeSprite(pointsInfo.getID());
			this.stage.addSprite(pointsInfo);
		}
	}

	private final void buildKillKingHud() {
		byte[][] unitsPerTeamBytes = this.groupUnitBytesByTeam();
		int[][][] offsets = { { { 40, 30 }, { 40, 50 } },
				{ { 40, 20 }, { 40, 40 }, { 40, 60 } },
				{ { 40, 10 }, { 40, 30 }, { 40, 50 }, { 40, 70 } },
				{ { 40, 5 }, { 40, 25 }, { 40, 45 }, { 40, 65 }, { 40, 85 } },
				{ { 15, 5 }, { 15, 25 }, { 15, 45 }, { 15, 65 },
						{ 15, 85 }, { 115, 5 } },
				{ { 15, 5 }, { 15, 25 }, { 15, 45 }, { 15, 65 },
						{ 15, 85 }, { 115, 5 }, { 115, 25 } },
				{ { 15, 5 }, { 15, 25 }, { 15, 45 }, { 15, 65 },
						{ 15, 85 }, { 115, 5 }, { 115, 25 }, { 115, 45 } },
				{ { 15, 5 }, { 15, 25 }, { 15, 45 }, { 15, 65 },
						{ 15, 85 }, { 115, 5 }, { 115, 25 }, { 115, 45 },
						{ 115, 65 } },
				{ { 15, 5 }, { 15, 25 }, { 15, 45 }, { 15, 65 },
						{ 15, 85 }, { 115, 5 }, { 115, 25 }, { 115, 45 },
						{ 115, 65 }, { 115, 85 } }, };

		int x = 815;
		int y = 210;
		int teams = 0;
		List teamList = new ArrayList();
		for (int i = 0; i < unitsPerTeamBytes.length; i++) {
			if (unitsPerTeamBytes[i] != null) {
				teams++;
				teamList.add(Integer.valueOf(i));
			}
		}

		int[][] offs = offsets[teams - 2];

		KImage bullet = this.game
				.getImage("pics/telvotia/bullet-small.png");
		KImage icon_killtheking_alive = this.game
				.getImage("pics/telvotia/icon_killtheking_alive.png");
		for (int i = 0; i < teams; i++) {
			Integer currentTeam = (Integer) teamList.get(i);
			Sprite marker = new ImageSprite(3000000, "BulletImage:"
					+ unitsPerTeamBytes[i], bullet, null, null, null);
			marker.setGroupID("ALL_UI_BACKGROUND_TILES");
			marker.addAnimationStep(new AnimationStep(x + offs[i][0]
					- (unitsPerTeamBytes[currentTeam.intValue()].length * (int) (icon_killtheking_alive
							.getWidth(null) * 0.35)), y + offs[i][1]));
			this.stage.addSprite(marker);
			TextSprite markerText = new TextSprite("TeamText:" + currentTeam,
					3000000, "Team " + ((currentTeam.intValue()) + 1),
					12, 1, GameConstants.PALETTE_COLORS[game.getTeamColors()
							.get(currentTeam.intValue()).colorCode], Color.BLACK, -1);
			markerText.setGroupID(marker.getID());
			markerText.addAnimationStep(new AnimationStep(marker.getWidth()
					/ 2 + markerText.getWidth() / 2 + 5, 0));
			this.stage.addSprite(markerText);
			for (int j = 0; j < unitsPerTeamBytes[currentTeam.intValue()].length; j++) {
				ImageSprite unitImage = new ImageSprite(3000000,
						"TeamImage:"
								+ unitsPerTeamBytes[currentTeam.intValue()][j],
						icon_killtheking_alive, null, null,
						"kill the king player");
				unitImage.setGroupID(markerText.getID());
				unitImage.addAnimationStep(new AnimationStep(markerText
						.getWidth()
						/ 2
						+ unitImage.getWidth()
						/ 2
						+ (int) (unitImage.getWidth() * 0.75 * j), 4));
				this.stage.addSprite(unitImage);
			}
		}

	}

	private final void sendInitialAction() {
		try {
			Protocol action = this.game.getProtocol().newProtocol("ACTION");
			action.setInt("UNIT_ID", -12);
			Protocol pos = action.newProtocol("HEX_POSITION");
			pos.setInt("X_POSITION", 0);
			pos.setInt("Y_POSITION", 0);
			action.set("HEX_POSITION", pos);
			this.game.getGameClient().send(action);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void recenterView() {
		try {
			clampAndApplyView(0);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void clampAndApplyView(int duration) {
		try {
			if (!this.animateUnits) {
				return;
			}

			if (viewOffsetX > tileWidth * zoom)
				viewOffsetX = (int) (tileWidth * zoom);
			if (viewOffsetY > tileHeight * zoom + 83.0f)
				viewOffsetY = (int) (tileHeight * zoom) + 83;

			if (game.getMapHeader().xSize < MAP_WIDTH
					/ ((tileWidth << 1) * zoom))
				viewOffsetX = (int) (tileWidth * zoom);
			else if (viewOffsetX - MAP_WIDTH < -(game.getMapHeader().xSize
					* ((tileWidth << 1) * zoom)))
				viewOffsetX = -(game.getMapHeader().xSize
						* (int) ((tileWidth << 1) * zoom) - MAP_WIDTH);

			double minVisibleRows = (double) MAP_HEIGHT
					/ (tileHeight * 1.75 * zoom);
			if (game.getMapHeader().ySize < minVisibleRows)
				viewOffsetY = (int) (tileHeight * 1.75 * zoom) << 1;
			else if (viewOffsetY - MAP_HEIGHT < -(game.getMapHeader().ySize
					* (int) (tileHeight * 1.5f * zoom))
					- tileHeight * 3 * zoom + 78.0f)
				viewOffsetY = -(game.getMapHeader().ySize
						* (int) (tileHeight * 1.5f * zoom) - MAP_HEIGHT)
						- (int) (tileHeight * 3 * zoom) + 78;

			this.cameraSprite.addAnimationStep(new AnimationStep(duration,
					viewOffsetX, viewOffsetY, zoom, 0.0f, -1, false));

			Iterator it = this.effects.iterator();
			while (it.hasNext()) {
				HexMove d = (HexMove) it.next();
				if (this.trySendHexMove(d)) {
					// effect visible, done
					it.remove();
				}
			}

			int firstMinimapX = (int) -(viewOffsetX / (tileWidth * zoom));
			int firstMinimapY = (int) -(viewOffsetY / (tileHeight * zoom));
			int minimapSizeX = (int) (boardBounds.width / ((tileWidth) * zoom));
			int minimapSizeY = (int) (boardBounds.height / ((tileHeight) * zoom)) + 2;
			this.mapLayer.setViewport(new Rectangle(firstMinimapX,
					firstMinimapY, minimapSizeX, minimapSizeY));
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final boolean trySendHexMove(HexMove effect) {
		try {
			Point2D.Double draw = this.gridToPixel(effect.x, effect.y);
			draw.x *= this.zoom;
			draw.y *= this.zoom;
			draw.x += this.viewOffsetX;
			draw.y += this.viewOffsetY;
			if (this.boardBounds.contains(draw)) {
				Protocol action = game.getProtocol().newProtocol("ACTION");
				action.setInt("UNIT_ID", -8);
				Protocol pos = action.newProtocol("HEX_POSITION");
				pos.setInt("X_POSITION", effect.id);
				pos.setInt("Y_POSITION", 0);
				action.set("HEX_POSITION", pos);
				this.game.getGameClient().send(action);
				return true;
			}

			return false;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return false;
		}

	}

	public void focusUnit(Unit unit) {
		try {
			this.focusUnitIfNeeded(unit, false);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	public void focusUnitIfNeeded(Unit unit, boolean forceFocus) {
		if (unit.getPosition() != null) {
			Point2D.Double neededView = this.pointToPixel(unit.getPosition());
			neededView.x *= this.zoom;
			neededView.y *= this.zoom;
			neededView.x += this.viewOffsetX;
			neededView.y += this.viewOffsetY;
			if (!this.boardBounds.contains(neededView) || forceFocus) {
				this.centerOnHex(unit.getPosition().x, unit.getPosition().y);
			}
		}
	}

	public void centerOnHex(int x, int y) {
		try {
			Point2D.Double pos = this.gridToPixel(x, y);
			this.panToScreenPoint((int) pos.x, (int) pos.y);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	public void panToScreenPoint(int x, int y) {
		try {
			this.cameraSprite.cancelAnimationSteps();
			this.viewOffsetX = -(x - (this.boardBounds.x + this.boardBounds.width / 2));
			this.viewOffsetY = -(y - (this.boardBounds.y + this.boardBounds.height / 2));
			this.clampAndApplyView(500);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void pausePainting() {
		if (this.stage != null) {
			this.stage.pausePainting(100);
		}
	}

	private final void resumePainting() {
		if (this.stage != null) {
			this.stage.resumePainting();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		this.pausePainting();
		if (!this.animating && !this.dragging && this.boardEnabled) {
			if (this.chatVisible
					&& !stage.getSpritesAtSortedByDistance(e.getX(),
							e.getY(), "CHAT").isEmpty()) {
				return;
			}

			this.stage.setDefaultCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			this.viewOffsetX += e.getX() - this.mouseX;
			this.viewOffsetY += e.getY() - this.mouseY;
			this.busy = true;
			this.recenterView();
		}
		this.mouseMoved(e);
		this.resumePainting();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		this.pausePainting();
		try {
			if (this.lastMousePoint != null
					&& !this.animating
					&& this.dragging
					&& this.boardBounds.contains(e.getPoint())
					&& e.getPoint().distance(this.lastMousePoint) > 20
					&& !this.dragging2) {
				dragging = false;

			}
			this.mouseX = e.getX();
			this.mouseY = e.getY();

			Tile over = this.findTileAt(e.getPoint());
			if (this.animateUnits && this.canEndTurn) {
				this
						.updateHoveredUnit(this.boardBounds
								.contains(e.getPoint()) ? over : null);
			}

			if (this.selectedUnit != null) {
				if (over != null && this.mode == 1
						&& this.selectedUnit.isReady()
						&& this.selectedUnit.isAlive()
						&& !this.selectedUnit.isActed()) {
					this.moveUnitShadow(this.selectedUnit, over);
					if (over.getUnit() != null) {
						if (this.selectedUnit.getChildren().contains(
								over.getUnit())) {
							this.showUnitMarkers(over.getUnit());
						}
					}
				}

			}

			if (this.rangeDisplayOn && this.selectedUnit != null
					&& over != null) {
				this.hoverRange = Anchor.distance(this.selectedUnit.getPosition(),
						over.position);
				this.showRangeAtDistance(selectedUnit, hoverRange, false);
			}

			spriteFactory.hideTooltip();
			if (!this.boardBounds.contains(e.getPoint())) {
				Vector stratSprites = this.stage.getSpritesAtWithSomeClick(e
						.getX(), e.getY());
				if (stratSprites.size() > 0) {
					Sprite strat = (Sprite) stratSprites.get(0);
					if (strat.getClickFunction()
							.equals(TEMPORARY_SPECIAL_KEY)) {
						this.showInfoTooltip(strat, e);
					} else if (strat.getID() != null
							&& strat.getID().startsWith("Info")) {
						this.showInfoTooltip(strat, e);
					}
				}
			} else if (!this.clickBlocked) {
				this.updatePath(over);
			}
			this.updateCursor(e);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.resumePainting();
	}

	private final void updateCursor(MouseEvent e) {
		this.cursorInfoSprite.clearIcons();
		if (this.selectedUnit != null && this.boardBounds.contains(e.getPoint())) {
			if (this.mode == 0) {
				if (this.selectedUnit.isReady()) {
					Tile target = this.findTileAt(e.getPoint());
					if (target == null
							|| (this.selectedUnit.getTiles().containsKey(target.position) && target
									.getUnit() == null)) {
						// Flying unit types show the cloud. Others show the shield when the tile's
						// group lists the unit's class.
						if (this.selectedUnit.getUnitType().isFlying()) {
							cursorInfoSprite.addIcon(game
									.getImage("pics/telvotia/cursor_cloud.gif"));

						} else if (target != null) {
							ByteGroup traits = this.game
									.getTerrainInfo(target.terrain);
							byte targetClass = this.selectedUnit.getUnitType()
									.getUnitClass();
							if (traits != null
									&& traits.values.contains(targetClass)) {
								cursorInfoSprite.addIcon(game
										.getImage("pics/telvotia/cursor_shield.gif"));
							}
						}
					}
				}
			} else if (this.mode == 1) {
				if (this.selectedUnit.isReady()) {
					Tile target = this.findTileAt(e.getPoint());
					if (target != null) {
						if (target.getUnit() != null) {
							if (this.selectedUnit.getChildren().contains(
									target.getUnit())) {
								byte targetClass = this.selectedUnit
										.getUnitType().getUnitClass();
								ClassMatch traits = this.game
										.getUnitTraits(targetClass);

								byte terrainClass = target.getUnit()
										.getUnitType().getUnitClass();
								Action rangeBonus = this.selectedUnit
										.findAction("RangeBonus");
								byte rangeModifier = 0;
								if (rangeBonus != null) {
									rangeModifier = rangeBonus.cost;
								}

								if (this.selectedUnit.getUnitType().getName()
										.equals(COMMANDER_UNIT_TYPE)) {
									cursorInfoSprite
											.addIcon(game
													.getImage("pics/telvotia/cursor_heart.gif"));
								} else if (this.tileDistance(this.selectedUnit
										.getPosition(), target.position) > ((this.selectedUnit
										.getUnitType().getRange()[1]) + rangeModifier)) {
									if (traits != null
											&& traits.traits
													.contains(terrainClass)) {
										cursorInfoSprite.addIcon(game
												.getImage("pics/telvotia/cursor_sword_broken_green.gif"));
									} else {
										cursorInfoSprite.addIcon(game
												.getImage("pics/telvotia/cursor_sword_broken.gif"));
									}
								} else if (traits != null
										&& traits.traits
												.contains(terrainClass)) {
									cursorInfoSprite.addIcon(game
											.getImage("pics/telvotia/cursor_sword_green.gif"));
								} else {
									cursorInfoSprite.addIcon(game
											.getImage("pics/telvotia/cursor_sword.gif"));
								}
							}
						}
					}
				}
			}
			cursorInfoSprite
					.addAnimationStep(new AnimationStep(e.getX(), e.getY()));
		} else if (!boardBounds.contains(e.getPoint())) {
			Vector stratSprites = this.stage
					.getSpritesAtWithSomeClick(e.getX(), e.getY());
			if (stratSprites.size() > 0) {
				Sprite strat = (Sprite) stratSprites.get(0);
				if (strat.getClickFunction().equals("kill the king player")) {
					// Takes the text after the first colon of the sprite ID as an int and passes
					// it to findPlayerByHandle. A non-numeric ID throws NumberFormatException.
					int teamNumber = Integer.parseInt(strat.getID().split(":")[1]);
					UnitType2 king = game.findPlayerByHandle(teamNumber);

					// No tooltip when findPlayerByHandle returns null.
					if (king != null) {
						cursorInfoSprite.setTooltip(king, game.levelIconImage((int) king.level));
						cursorInfoSprite.addAnimationStep(new AnimationStep(e
								.getX(), e.getY()));
					}
				}
			}
		}
	}

	private final void showUnitMarkers(final Unit unit) {
		final Sprite selectedMarkerSprite = stage.getSprite(unit.getSerial() + "E");
		if (selectedMarkerSprite != null) {
			selectedMarkerSprite.addAnimationStep(new TimedAnimationStep(0, 192, false));
		}
		final Sprite attackTilesShape = createHexOutline(unit.getSerial() + "O", "ALL_ATTACK_TILES", 2000000, Color.RED);
		final Point2D.Double destination = pointToPixel(unit.getPosition());
		attackTilesShape.addAnimationStep(new AnimationStep(0, (int) destination.x, (int) destination.y, 255));
	}

	private final void hideUnitMarkers(final Unit unit) {
		if (unit != null) {
			final Sprite selectedMarkerSprite = stage.getSprite(unit.getSerial() + "E");
			if (selectedMarkerSprite != null) {
				selectedMarkerSprite.addAnimationStep(new TimedAnimationStep(0, 128, false));
			}
			stage.removeSprite(unit.getSerial() + "O");
		}
	}

	private final void issueUnitAction(final Unit unit, final Point targetPosition) {
		final SmileyUnitSprite unitSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + unit.getSerial());
		if (unitSprite != null) {
			final Anchor shortestDirection = Anchor.between(unit.getPosition(), targetPosition);

			if (shortestDirection != null) {
				final int dir = shortestDirection.getValue();
				unitSprite.setMode(1, dir, game, -1, false);

				if (rangeDisplayOn && (selectedUnit == unit)) {
					showRangeAtDistance(unit, dir, false);
				}
			}
		}
	}

	private final void showInfoTooltip(final Sprite sprite, final MouseEvent evt) {
		try {
			spriteFactory.hideTooltip();
			String toolTip = sprite.getID();
			if (sprite.getID().startsWith(infoUnitClassLabel)) {
				toolTip = sprite.getID().split(infoUnitClassLabel)[1];
			} else if (sprite.getID().startsWith("Info Unit Description:")) {
				toolTip = sprite.getID().split("Info Unit Description:")[1];
			} else if (sprite.getID().startsWith("TemporarySpecial:")) {
				toolTip = sprite.getID().split("TemporarySpecial:")[1];
			} else if (sprite.getID().equals("Info Attack Type")) {
				toolTip = "Schadensart";
			} else if (sprite.getID().equals("Info Attack Distance")) {
				toolTip = "Reichweite";
			} else if (sprite.getID().equals("Info Regeneration")) {
				toolTip = "Lebensregeneration";
			} else if (sprite.getID().equals("Info Armor Type")) {
				toolTip = "R\u00fcstungstyp und R\u00fcstungswert";
			} else if (sprite.getID().equals("Info Movement")) {
				toolTip = "Bewegungspunkte";
			} else if (sprite.getID().equals("Info Sight Distance")) {
				toolTip = "Sichtpunkte";
			}
			spriteFactory.showTooltip(evt.getPoint(), toolTip);
		} catch (final TelvoTiaGameManagerImpl$Exception exn) {
		}
	}

	@Override
	public void mouseClicked(final MouseEvent evt) {
		pausePainting();

		if (animateUnits && boardEnabled && boardBounds.contains(evt.getPoint())) {
			if (evt.getButton() == MouseEvent.BUTTON1) {
				if (!pendingSelect) {
					final Tile tile = findTileAt(evt.getPoint());
					if (tile != null) {
						if (tile.getUnit() == null) {
							synchronized (this) {
								selectUnit2(null);
								setInfoUnit(null);
							}
						}
					}
				}
			}

			pendingSelect = false;

			resumePainting();
			return;
		}
	}

	@Override
	public void mouseEntered(final MouseEvent evt) {
		try {
			pausePainting();

			resumePainting();
		} catch (final TelvoTiaGameManagerImpl$Exception exn) {
		}
	}

	@Override
	public void mouseExited(final MouseEvent evt) {
		try {
			pausePainting();

			resumePainting();
		} catch (final TelvoTiaGameManagerImpl$Exception exn) {
		}
	}

	@Override
	public void mousePressed(final MouseEvent evt) {
		pausePainting();

		try {
			handleMousePress(evt);
		} finally {
			resumePainting();
		}

		return;
	}

	private final void handleMousePress(final MouseEvent evt) {
		try {
			if (!controlEnabled) {
				return;
			}
			if (boardBounds.contains(evt.getPoint())) {

				if (evt.getButton() == MouseEvent.BUTTON1) {

					busy = false;

					final Tile tile = findTileAt(evt.getPoint());
					if (tile != null) {
						hoveredTile = tile;

						dragging = true;

						lastMousePoint = evt.getPoint();
					}

					// remember whether the chat was clicked:
					if (chatVisible) {
						final Vector sprites = stage.getSpritesAt(evt.getPoint().x, evt.getPoint().y);
						if ((sprites.size() > 0) && ("chat".equals(((Sprite) sprites.get(0)).getID()))) {
							animating = true;
						}
					}
				} else if (evt.getButton() == MouseEvent.BUTTON3) {
					// right mouse button click
					final Tile tile = findTileAt(evt.getPoint());
					if (tile != null) {
						hoveredTile = tile;
					}

					dragging = true;
					dragging2 = true;
				}
			} else {
				dragging = true;
			}
		} catch (final TelvoTiaGameManagerImpl$Exception exn) {
		}
	}

	@Override
	public void mouseReleased(final MouseEvent evt) {
		pausePainting();

		try {
			handleMouseRelease(evt);
		} finally {
			resumePainting();
		}
	}

	public void handleMouseRelease(final MouseEvent evt) {
		if (!controlEnabled) {
			return;
		}

		pausePainting();

		stage.setDefaultCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		final TipBubbleSprite bubble;
		if (evt.getButton() == MouseEvent.BUTTON1) {
			if ((bubble = findBubbleAt(evt.getPoint())) != null) {

				if (!bubble.isFinished()) {
					bubble.open();
				} else {
					final byte playerNumber = Byte.parseByte(bubble.getID().split(":")[0]);

					final Protocol req = game.getProtocol().newProtocol("ACTION");
					req.setInt("UNIT_ID", -6);
					final Protocol req2 = req.newProtocol("HEX_POSITION");
					req2.setInt("X_POSITION", playerNumber);
					req2.setInt("Y_POSITION", 0);
					req.set("HEX_POSITION", req2);

					game.getGameClient().send(req);
				}

				return;
			}
		}

		if (animateUnits && boardEnabled) {
			if (boardBounds.contains(evt.getPoint())) {
				final Tile tile = findTileAt(evt.getPoint());
				if (debugMode && tile != null) {
					System.out.println("tile clicked: " + tile);
					if (tile.getUnit() != null) {
						if (tile.getUnit().isDirty()) {
							System.out.println("is looping");
						}
					}
				}
				if (evt.getButton() == MouseEvent.BUTTON1) {
					if (tile != null) {
						if (tile.equals(hoveredTile)) {
							onTileClicked(tile);
						}
					}

				} else if (evt.getButton() == MouseEvent.BUTTON3) {
					// right mouse button click
					tryMoveOrAttack(tile);
					dragging2 = false;
				}

			}

			// general clean up:
			dragging = false;
			animating = false;

			return;
		}
	}

	@Override
	public void keyPressed(final KeyEvent evt) {
	}

	@Override
	public void keyReleased(final KeyEvent evt) {
		pausePainting();

		final boolean shift = ((evt.getModifiers() & KeyEvent.SHIFT_MASK) != 0);
		final boolean alt = ((evt.getModifiers() & KeyEvent.ALT_MASK) != 0);
		final boolean ctrl = ((evt.getModifiers() & KeyEvent.CTRL_MASK) != 0);

		// Enter toggles the chat input:
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			if (chatVisible) {
				hideChat(true, true, true);
			} else {
				if (firstChatEdit) {
					chatInput.setText(game.getChatText());
					firstChatEdit = false;
				}
				showChat(true, true);
			}
		}

		// deselect stuff:
		if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
			selectUnit2(null);
		}

		if ((evt.getKeyCode() == KeyEvent.VK_T) && ctrl && !alt && !shift) {
			toggleTeamChat();
		}

		if ((evt.getKeyCode() == KeyEvent.VK_P) && ctrl && !alt && !shift) {
			toggleChatStayVisible();
		}

		if (debugMode) {
			if (evt.getKeyCode() == KeyEvent.VK_F2) {

				final Protocol req = game.getProtocol().newProtocol("ACTION");
				req.setInt("UNIT_ID", -2);
				final Protocol req2 = req.newProtocol("HEX_POSITION");
				req2.setInt("X_POSITION", 0);
				req2.setInt("Y_POSITION", 0);
				req.set("HEX_POSITION", req2);

				game.getGameClient().send(req);

			}

			// cheats:
			if ((evt.getKeyCode() == KeyEvent.VK_D) && ctrl) {
				stage.setDebug(!stage.isDebug());
			}
			if ((evt.getKeyCode() == KeyEvent.VK_F) && ctrl) {
				rangeDisplayOn = !rangeDisplayOn;
				showRangeAtDistance(selectedUnit, hoverRange, false);
			}
			if (rangeDisplayOn && ((evt.getKeyChar() >= '0') && (evt.getKeyChar() <= '9'))) {
				hoverRange = new Integer(Character.toString(evt.getKeyChar())).intValue();
				showRangeAtDistance(selectedUnit, hoverRange % 8, false);
			}
			if ((evt.getKeyCode() == KeyEvent.VK_TAB) && shift && ctrl) {
				final Protocol req = game.getProtocol().newProtocol("ACTION");
				req.setInt("UNIT_ID", -5);
				final Protocol req2 = req.newProtocol("HEX_POSITION");
				req2.setInt("X_POSITION", 0);
				req2.setInt("Y_POSITION", 0);
				req.set("HEX_POSITION", req2);

				game.getGameClient().send(req);
			}
			if (evt.getKeyCode() == KeyEvent.VK_MINUS) {
				zoom /= 2;
				stage.getSprite("ALL_TILES").addAnimationStep(
						new AnimationStep(500, viewOffsetX / 2,
								viewOffsetY / 2, zoom, 0f, -1, false));
				viewOffsetX /= 2;
				viewOffsetY /= 2;
			}
			if (evt.getKeyCode() == KeyEvent.VK_PLUS) {
				zoom *= 2;
				stage.getSprite("ALL_TILES").addAnimationStep(
						new AnimationStep(500, viewOffsetX << 1,
								viewOffsetY << 1, zoom, 0f, -1, false));
				viewOffsetX = viewOffsetX << 1;
				viewOffsetY = viewOffsetY << 1;
			}
		}

		if (!chatVisible && boardEnabled) {
			if (evt.getKeyCode() == KeyEvent.VK_SPACE) {
				if (System.currentTimeMillis() > lastTickTime) {
					currentPlayer++;
					selectNextUnit();
				}
			}

			// Ctrl + digit stores the selected unit as hotkey, a digit alone recalls it:
			if (evt.isControlDown() && (evt.getKeyCode() >= KeyEvent.VK_0) && (evt.getKeyCode() <= KeyEvent.VK_9)) {
				final int index = evt.getKeyCode() - KeyEvent.VK_0;
				if ((selectedUnit == null) || ((selectedUnit != null) && (selectedUnit.getLevel() == game.getOrCreateLocalPlayer().playerId))) {
					if (hotkeyUnits[index] != null) {
						hotkeyUnits[index].setFacing((byte) -1);
					}
					hotkeyUnits[index] = selectedUnit;
					if (selectedUnit != null) {
						selectedUnit.setFacing((byte) index);
					}
				}
			} else if ((evt.getKeyCode() >= KeyEvent.VK_0) && (evt.getKeyCode() <= KeyEvent.VK_9)) {
				final int index = evt.getKeyCode() - KeyEvent.VK_0;
				if (hotkeyUnits[index] != null) {
					if ((selectedUnit != null) && (selectedUnit.getSerial() == hotkeyUnits[index].getSerial())) {
						focusUnit(selectedUnit);
					} else {
						selectUnit2(hotkeyUnits[index]);
					}
				}
			}

			resumePainting();
			return;
		}
	}

	private final void selectUnit2(final Unit unit) {
		if (chatEnabled2 && unit != null) {

			if (selectedUnit != null) {
				// deselect old unit:
				final Protocol req = game.getProtocol().newProtocol("ACTION");
				req.setInt("UNIT_ID", -7);
				final Protocol req2 = req.newProtocol("HEX_POSITION");
				req2.setInt("X_POSITION", selectedUnit.getSerial());
				req2.setInt("Y_POSITION", 0);
				req.set("HEX_POSITION", req2);

				game.getGameClient().send(req);
			}

			// select new unit:
			final Protocol req = game.getProtocol().newProtocol("ACTION");
			req.setInt("UNIT_ID", -7);
			final Protocol req2 = req.newProtocol("HEX_POSITION");
			req2.setInt("X_POSITION", unit.getSerial());
			req2.setInt("Y_POSITION", 1);
			req.set("HEX_POSITION", req2);

			game.getGameClient().send(req);

		} else if (chatEnabled2 && unit == null && selectedUnit != null) {
			// deselect old unit:
			final Protocol req = game.getProtocol().newProtocol("ACTION");
			req.setInt("UNIT_ID", -7);
			final Protocol req2 = req.newProtocol("HEX_POSITION");
			req2.setInt("X_POSITION", selectedUnit.getSerial());
			req2.setInt("Y_POSITION", 0);
			req.set("HEX_POSITION", req2);

			game.getGameClient().send(req);
		}

		selectUnit(unit);

		if (unit == null) {
			if (lineOverlay != null) {
				lineOverlay.cancelAnimationSteps();
				lineOverlay.addAnimationStep(new TimedAnimationStep(500, 0, false));
			}
			if (controlEnabled) {
				resetRangeMarkers();
			}
			stage.removeSpritesOfGroup("Range Tiles");
			resetSprites();
			if (mode == 1) { // attack?
				showAttackTiles(null);
			}
		} else if (!clickBlocked) {
			if (mode == 0) {
				highlightReachableTiles(selectedUnit);
				lineOverlay.addAnimationStep(new TimedAnimationStep(500, -1, false));
				resetRangeMarkers();
			} else if (mode == 1) {

				// show all tiles that can be attacked by the unit:
				showAttackTiles(selectedUnit);
				// fade in all the range markers:
				showRangeMarkers(selectedUnit);
				minRangeOutline.cancelAnimationSteps();
				minRangeOutline.addAnimationStep(new TimedAnimationStep(500, 128, false));
				maxRangeOutline.cancelAnimationSteps();
				maxRangeOutline.addAnimationStep(new TimedAnimationStep(500, 128, false));
				menuButton.cancelAnimationSteps();
				menuButton.addAnimationStep(new TimedAnimationStep(500, 128, false));
			}
		}

		if (unit != null) {
			hasWinner = true;
		}
	}

	private final void resetRangeMarkers() {
		try {
			stage.removeSpritesOfGroup(maxRangeOutline.getID());
			minRangeOutline.cancelAnimationSteps();
			minRangeOutline.addAnimationStep(new TimedAnimationStep(500, 0, false));
			maxRangeOutline.cancelAnimationSteps();
			maxRangeOutline.addAnimationStep(new TimedAnimationStep(500, 0, false));
			menuButton.cancelAnimationSteps();
			menuButton.addAnimationStep(new TimedAnimationStep(500, 0, false));
		} catch (final TelvoTiaGameManagerImpl$Exception exn) {
		}
	}

	private final void showRangeMarkers(final Unit unit) {
		stage.removeSpritesOfGroup(maxRangeOutline.getID());
		final int[] levels = unit.getUnitType().getRange();
		final Action rangeBonusAction = unit.findAction("RangeBonus");
		byte rangeBonus = 0;

		if (rangeBonusAction != null) {
			rangeBonus = rangeBonusAction.cost;
		}

		final Set<Tile> maxRangeAllTiles = getTilesWithinRange(unit.getPosition(), levels[1] + rangeBonus);
		drawBorderEdges(maxRangeAllTiles, maxRangeOutline);

		final Set<Tile> maxRangeTiles = maxRangeAllTiles;

		// cut out the tiles within the minimum range:
		if ((levels[0] != levels[1]) && (levels[0] > 1)) {
			final Set<Tile> minRangeTiles = getTilesWithinRange(unit.getPosition(), levels[0]);
			maxRangeTiles.removeAll(minRangeTiles);
			drawBorderEdges(minRangeTiles, minRangeOutline);
		} else {
			minRangeOutline.cancelAnimationSteps();
			minRangeOutline.addAnimationStep(new TimedAnimationStep(500, 0, false));
			minRangeOutline.setLines(new HashSet<>());
		}
		addRangeSprites(maxRangeTiles, 128, "pics/telvotia/maxrange_marker.png");

		// mark the tiles beyond the maximum range up to levels[2]:
		final Set<Tile> maxRangeAndBonusTiles = getTilesWithinRange(unit.getPosition(), levels[1] + rangeBonus);
		if (!((levels[1] + rangeBonus) == levels[2])) {
			final Set<Tile> maxBonusRangeTiles = getTilesWithinRange(unit.getPosition(), levels[2]);

			drawBorderEdges(maxBonusRangeTiles, menuButton);

			maxBonusRangeTiles.removeAll(maxRangeAndBonusTiles);
			addRangeSprites(maxBonusRangeTiles, 128, "pics/telvotia/overmaxrange_marker.png");
		} else {
			menuButton.cancelAnimationSteps();
			menuButton.addAnimationStep(new TimedAnimationStep(500, 0, false));
			menuButton.setLines(new HashSet<>());
		}
	}

	private final void addRangeSprites(final Set<Tile> tiles, final int transparency, final String imagePath) {
		try {
			final KImage image = game.getImage(imagePath);

			// create the sprites for each free hex cell within range:
			for (final Tile tile : tiles) {
				if (tile.getUnit() == null) {
					final Point2D.Double dest = pointToPixel(tile.position);
					final String newSpriteId = tile.position.x + ":" + tile.position.y + ":rangemark";
					final ImageSprite rangeMarker = new ImageSprite(2000000, newSpriteId, image, null, null, null);
					rangeMarker.setGroupID(maxRangeOutline.getID());
					rangeMarker.addAnimationStep(new AnimationStep(0, (int) dest.x, (int) dest.y, transparency));
					stage.addSprite(rangeMarker);
				}
			}
		} catch (final TelvoTiaGameManagerImpl$Exception exn) {
		}
	}

	private final void drawBorderEdges(final Set<Tile> tiles, final ShapeSprite shape) {
		try {
			final Iterator<Tile> iter = tiles.iterator();
			final HashSet lines = new HashSet<>();
			while (iter.hasNext()) {
				final Tile child = iter.next();
				for (final Tile neighbor : child.neighbors.values()) {
					// A neighbor outside the set means this side of the cell is a border edge:
					if (!tiles.contains(neighbor)) {
						addBorderLine(lines, child.position, neighbor.position);
					}
				}
			}
			// finally, store the lines in the given shape:
			shape.setLines(lines);
		} catch (final TelvoTiaGameManagerImpl$Exception exn) {
		}
	}

	private final Set<Tile> getTilesWithinRange(Point location, final int range) {
		final Set<Tile> tilesUsed = new HashSet<Tile>();
		Set<Tile> neighbors = new HashSet<Tile>();
		final Tile tile = tilesByPoint.get(location);

		if (tile != null) {
			neighbors.add(tile);
			for (int step = 0; step <= range; step++) {
				final Set<Tile> newNeighbors = new HashSet<Tile>();
				for (final Iterator<Tile> iter = neighbors.iterator(); iter.hasNext();) {
					final Tile neighborTile = iter.next();
					newNeighbors.addAll(neighborTile.neighbors.values());
					tilesUsed.add(neighborTile);
					iter.remove();
				}
				neighbors = newNeighbors;
			}
		}
		return tilesUsed;
	}

	@Override
	public void keyTyped(final KeyEvent evt) {
	}

	/** Selects the next ready unit of the active team.
	 */
	private final void selectNextUnit() {

		if (clearedUnits.isEmpty()) {
			collectReadyUnits();
		}

		if (currentPlayer < 0) {
			currentPlayer = clearedUnits.size() - 1;
		} else if (currentPlayer + 1 > clearedUnits.size()) {
			currentPlayer = 0;
		}
		// check for available units and get next one:
		if (clearedUnits.size() > 0) {
			Unit activeUnit = clearedUnits.get(currentPlayer);

			while (((activeUnit != null) && (!activeUnit.isAlive() || !activeUnit.isReady())) && (!clearedUnits.isEmpty())) {
				clearedUnits.remove(currentPlayer);
				currentPlayer--;
				if (currentPlayer < 0) {
					currentPlayer = 0;
				}
				activeUnit = clearedUnits.isEmpty() ? null : clearedUnits.get(currentPlayer);
			}
			if ((activeUnit != null) && (activeUnit.isReady() && (activeUnit.getPosition() != null))) {
				focusUnit(activeUnit);

				selectUnit2(activeUnit);
			}
		}

		refreshState();
	}

	private final void refreshState() {

		int numberComputerUnits = 0;
		synchronized (unitsById) {
			final Iterator<Unit> unitIter = this.unitsById.values().iterator();
			while (unitIter.hasNext()) {
				final Unit unit = unitIter.next();
				if ((unit.getLevel() == localPlayerId) && unit.isReady() && unit.isAlive()) {
					numberComputerUnits++;
				}
			}
		}

		statusDisplay.setText(currentPlayer
				+ (numberComputerUnits > 0 ? 1 : 0) + "/" + numberComputerUnits);
	}

	private final void collectReadyUnits() {

		synchronized (unitsById) {
			final Iterator<Unit> unitIter = this.unitsById.values().iterator();
			while (unitIter.hasNext()) {
				final Unit unit = unitIter.next();
				if ((unit.getLevel() == localPlayerId) && unit.isReady() && unit.isAlive()) {
					pendingUnits.offer(unit);
					clearedUnits.add(unit);
				}
			}
			currentPlayer = 0;
		}
	}

	private final boolean tryMoveOrAttack(final Tile tile) {

		if (selectedUnit != null) {
			synchronized (selectedUnit) {
				if ((mode == 0) && (tile != null) && (hoveredTile != null)
						&& tile.equals(hoveredTile)
						&& selectedUnit.getTiles().containsKey(tile.position)) {
					// move:
					final Protocol req = game.getProtocol().newProtocol("ACTION");
					req.setInt("UNIT_ID", selectedUnit.getSerial());
					final Protocol req2 = req.newProtocol("HEX_POSITION");
					req2.setInt("X_POSITION", tile.position.x);
					req2.setInt("Y_POSITION", tile.position.y);
					req.set("HEX_POSITION", req2);

					game.getGameClient().send(req);

					showTargetLock(tile.position);
					return true;
				} else if ((mode == 1)
						&& (tile != null)
						&& (hoveredTile != null)
						&& tile.equals(hoveredTile)
						&& (findUnitAt(selectedUnit.getChildren(), tile.position) != null)) {
					// attack:
					final Protocol req = game.getProtocol().newProtocol("ACTION");
					req.setInt("UNIT_ID", selectedUnit.getSerial());
					final Protocol req2 = req.newProtocol("HEX_POSITION");
					req2.setInt("X_POSITION", tile.position.x);
					req2.setInt("Y_POSITION", tile.position.y);
					req.set("HEX_POSITION", req2);

					game.getGameClient().send(req);

					showTargetLock(tile.position);
					return true;
				}
			}
		}

		return false;
	}

	private final Unit findUnitAt(final List<Unit> units, final Point position) {
		for (final Unit unit : units) {
			if (unit.getPosition().equals(position)) {
				return unit;
			}
		}
		return null;
	}

	private final void showTargetLock(final Point position) {
		final boolean animate = (mode == 1) && GameOptions.isAnimationEnabled();
		final String imagePath = "pics/telvotia/interface/targetlock-" + (animate ? "fix" : "contract") + "_white...alwayscopy.gif";
		if (targetLockSprite == null) {
			targetLockSprite = new ImageSprite(3000000, "TargetLock", game.getImage(imagePath), null, null, null);
			targetLockSprite.setIgnoreClipOffscreenSpritesEnabled(true);
			targetLockSprite.setGroupID("ALL_TILES");
			stage.addSprite(targetLockSprite);
		}
		targetLockSprite.setImage(game.getImage(imagePath));
		final Point2D.Double dest = pointToPixel(position);
		targetLockSprite.cancelAnimationSteps();
		targetLockSprite.addAnimationStep(new AnimationStep((int) dest.x, (int) dest.y));

		if (animate) {
			targetLockSprite.addAnimationStep(new TimedAnimationStep(5400, 3.0f, false));
		} else {
			showTargetLockEffect();
		}
	}

    private final void showTargetLockEffect() {
        if (targetLockSprite != null) {
            targetLockSprite.setImage(game.getImage("pics/telvotia/interface/targetlock-contract_white...alwayscopy.gif"));
            targetLockSprite.cancelAnimationSteps(false);
            targetLockSprite.addAnimationStep(new TimedAnimationStep(60));
            targetLockSprite.addAnimationStep(new TimedAnimationStep(160, 0, false));
        }
    }

    private final void onTileClicked(final Tile tile) {
        // clicks are ignored for two seconds after lastClickTime
        if (FontFactory.nanoTime() - lastClickTime < 2000000000L)
            return;
        synchronized (this) {
            final Unit unit = tile.getUnit();
            if (unit != null && unit == selectedUnit) {
                selectUnit2(null);
            } else if ((unit != null) && unit.isAlive()
                    && (unit.getPosition().equals(tile.position))
                    && (unit.getLevel() == localPlayerId)) {
                selectUnit2(unit);
                if ((unit.getUnitType().getSound() != null)
                        && unit.isReady()) {
                    final AudioClip2 clip = battleModel
                            .getClip("pics/telvotia/sounds/"
                                    + ((mode == 0) ? unit.getUnitType().pickSelectMoveSound() : unit.getUnitType().pickSelectAttackSound()));
                    if (clip != null)
                        clip.play();
                }
            } else if ((unit != null) && unit.isAlive()
                    && ((selectedUnit == null)
                    || (selectedUnit.getLevel() != localPlayerId)
                    || (mode == 0))) {
                selectUnit2(null);
                showUnitInfo(unit);
            } else if ((!busy) && tryMoveOrAttack(tile)) {
                pendingSelect = true;
            }
        }
    }

    private final void highlightReachableTiles(final Unit unit) {
        stage.pausePainting(500);
        stage.removeSpritesOfGroup("Range Tiles");
        if (rangeDisplayOn) {
            showRangeAtDistance(unit, hoverRange, true);
        }
        final HashSet<Line2D.Double> set = new HashSet<Line2D.Double>();
        synchronized (this) {
            for (final PathStep pathStep : unit.getTiles().values()) {
                if ((tilesByPoint.get(pathStep.position).getUnit() == null)
                        || (tilesByPoint.get(pathStep.position).getUnit() == selectedUnit)) {
                    addRangeSprite(pathStep);
                    // outline edges towards tiles that are out of reach or hold another unit
                    for (final Tile tile : tilesByPoint
                            .get(pathStep.position).neighbors.values()) {
                        if (unit.getTiles().get(tile.position) == null
                                || tile.getUnit() != null
                                && (tile.getUnit() != selectedUnit && tile
                                .getUnit().isSelected())) {
                            addBorderLine(set, pathStep.position,
                                    tile.position);
                        }
                    }
                }
            }
        }
        stage.addAllDelayedSprites();
        stage.resumePainting();
        lineOverlay.setLines(set);
    }

    // adds the hex edge of point that faces point2
    private final void addBorderLine(final Set<Line2D.Double> hashSet,
                                     final Point point, final Point point2) {
        try {
            final Line2D.Double e = new Line2D.Double();

            final Point2D.Double point3 = pointToPixel(point);
            switch (Anchor.direction(point, point2)) {

                case 0: {
                    e.setLine(point3.x - tileWidth, point3.y - tileHeight / 2,
                            point3.x, point3.y - tileHeight);
                }
                break;

                case 1: {
                    e.setLine(point3.x, point3.y - tileHeight, point3.x
                            + tileWidth, point3.y - tileHeight / 2);
                }
                break;

                case 2: {
                    e.setLine(point3.x + tileWidth, point3.y - tileHeight / 2,
                            point3.x + tileWidth, point3.y + tileHeight / 2);
                }
                break;

                case 3: {
                    e.setLine(point3.x + tileWidth, point3.y + tileHeight / 2,
                            point3.x, point3.y + tileHeight);
                }
                break;

                case 4: {
                    e.setLine(point3.x, point3.y + tileHeight, point3.x
                            - tileWidth, point3.y + tileHeight / 2);
                }
                break;

                case 5: {
                    e.setLine(point3.x - tileWidth, point3.y + tileHeight / 2,
                            point3.x - tileWidth, point3.y - tileHeight / 2);
                }
                break;

                default: {
                    return;
                }

            }
            hashSet.add(e);
        } catch (final TelvoTiaGameManagerImpl$Exception ex) {}
    }

    private final void showRangeAtDistance(final Unit unit, final int n, final boolean b) {
        if (unit != null) {
            if (!b) {
                stage.pausePainting(500);
                stage.removeSpritesOfGroup("Range Tiles");
            }
            final Iterator<Tile> iterator = tilesByPoint.values().iterator();
            while (iterator.hasNext()) {
                final Tile next = iterator.next();
                if (Anchor.distance(unit.getPosition(), next.position) == n)
                    addRangeSprite(new PathStep(next.position, null));
            }
            if (!b) {
                stage.addAllDelayedSprites();
                stage.resumePainting();
            }
        }
    }

    private final void updatePath(final Tile tile) {
        if ((selectedUnit != null) && (tile != null)
                && (tile.getUnit() == null) && (mode == 0)) {
            final List<PathStep> tracePath = tracePath(selectedUnit.getTiles(),
                    tile.position.x, tile.position.y);
            if (tracePath.size() > 0) {
                final int distance = Anchor.distance(selectedUnit.getPosition(),
                        tracePath.get(tracePath.size() - 1).position);
                if (distance != -1) {
                    ((SmileyUnitSprite) stage.getSprite("Unit:"
                            + selectedUnit.getSerial())).refreshWith(
                            distance, game);
                }
            }
            Tile tile2 = tilesByPoint.get(selectedUnit.getPosition());
            for (int i = tracePath.size(); i >= 0; --i) {
                if (i >= tracePath.size()) {
                    markerSprites[i].addAnimationStep(new TimedAnimationStep(0,
                            0, false));
                } else {
                    final Point position = tracePath.get(i).position;
                    if ((messages.size() <= i)
                            || (tracePath.get(i) != messages.get(i))) {
                        final Point2D.Double point = pointToPixel(position);
                        final int direction = Anchor.direction(tile2.position, position);
                        if (direction == -1) {
                            markerSprites[i].addAnimationStep(new TimedAnimationStep(
                                    0, 0, false));
                        } else {
                            markerSprites[i].addAnimationStep(new AnimationStep(
                                    ((int) point.x) + arrowOffsetX[direction],
                                    ((int) point.y) + arrowOffsetY[direction]));
                            final ImageSprite sprite = (ImageSprite) stage
                                    .getSprite("PathTile:" + i);
                            sprite.addAnimationStep(new AnimationStep(
                                    -arrowOffsetX[direction],
                                    -arrowOffsetY[direction]));
                            if (i != 0) {
                                sprite.setImage(game
                                        .getImage("pics/telvotia/path_3.png"));
                            } else {
                                sprite.setImage(game
                                        .getImage("pics/telvotia/path-destination_3.png"));
                                destinationSprite
                                        .addAnimationStep(new AnimationStep(0,
                                                (int) point.x, (int) point.y, 128));
                            }
                            ((ImageSprite) markerSprites[i])
                                    .setImage(arrowImages[direction]);
                        }
                    }
                    tile2 = tilesByPoint.get(position);
                }
            }
            if (tracePath.size() == 0)
                destinationSprite
                        .addAnimationStep(new TimedAnimationStep(0, 0, false));

            for (int j = tracePath.size() + 1; j < markerSprites.length; ++j)
                markerSprites[j].addAnimationStep(new TimedAnimationStep(0, 0,
                        false));

            messages = tracePath;
        } else if ((selectedUnit != null) && (tile != null)
                && (tile.getUnit() != null) && (mode == 1)) {
            for (int k = 0; k < markerSprites.length; ++k)
                markerSprites[k].addAnimationStep(new TimedAnimationStep(0, 0,
                        false));

            messages.clear();
        }
    }

    // follows the previous links back from the step at (n, n2)
    private final List<PathStep> tracePath(final Map<Point, PathStep> map, final int n, final int n2) {
        final List<PathStep> list = new ArrayList<PathStep>();
        try {
            for (final PathStep pathStep : map.values()) {
                if (pathStep.position.x == n && pathStep.position.y == n2) {
                    for (PathStep pathStep2 = pathStep; (pathStep2 != null) && (pathStep2.previous != null); pathStep2 = map
                            .get(pathStep2.previous)) {
                        list.add(pathStep2);
                    }
                    break;
                }
            }
        } catch (final ConcurrentModificationException ex3) {
        }
        return list;
    }

    private final void updateHoveredUnit(final Tile tile) {
        synchronized (this) {
            hideUnitMarkers(attackerUnit);
            attackerUnit = null;
        }
        if ((tile != null) && (tile.getUnit() != null))
            attackerUnit = tile.getUnit();
    }

    private final TipBubbleSprite findBubbleAt(final Point point) {
        try {
            final Vector<Sprite> spritesAtSortedByDistance = stage.getSpritesAtSortedByDistance(point.x, point.y, "BUBBLECLICK");
            if (spritesAtSortedByDistance.size() > 0) {
                final TipBubbleSprite tipBubbleSprite = (TipBubbleSprite) spritesAtSortedByDistance.get(0);
                if (tipBubbleSprite != null)
                    return tipBubbleSprite;
            }
            return null;
        } catch (final TelvoTiaGameManagerImpl$Exception ex) {
            return null;
        }
    }

    private final Tile findTileAt(final Point point) {
        final Vector<Sprite> spritesAtSortedByDistance = stage
                .getSpritesAtSortedByDistance(point.x, point.y, "Click");
        if (spritesAtSortedByDistance.size() > 0) {
            final Sprite sprite = spritesAtSortedByDistance.get(0);
            Point point2 = null;
            if (sprite != null) {
                final String[] split = sprite.getID().split(":");
                final int int1 = Integer.parseInt(split[0]);
                final int int2 = Integer.parseInt(split[1]);
                point2 = new Point(int1, int2);
            }
            return tilesByPoint.get(point2);
        }
        return null;
    }

    @Override
    public void updateMoves(final List<MoveUpdate> list) {
        final Iterator<Unit> iterator = highlightedUnits.iterator();
        while (iterator.hasNext()) {
            iterator.next().setVisible(false);
        }
        final HashSet<Unit> set = new HashSet<Unit>();
        synchronized (this) {
            for (final MoveUpdate moveUpdate : list) {
                final Sprite sprite = stage.getSprite(""
                        + moveUpdate.unitId);
                final Unit unit = unitsById
                        .get(moveUpdate.unitId);
                if (!chatEnabled && unit != null) {
                    unit.setVisible(true);
                    set.add(unit);
                }
                stage.removeSprite("Special:" + moveUpdate.unitId
                        + ":Entrench");

                if(mode == 1 && moveUpdate.moving && unit != null && unit.getPosition() != null) {
                    final Point2D.Double pixel = pointToPixel(unit.getPosition());
                    spriteFactory
                            .addImage(2000002,
                                    game.getImage("pics/telvotia/_units/effects/knockback/effect_knockback_001...alwayscopy.gif"),
                                    null, "ALL_TILES", (int) pixel.getX(),
                                    (int) pixel.getY(), null)
                            .addAnimationStep(
                                    new TimedAnimationStep(500, true));
                }
                if (sprite == null) {
                    if ((FontFactory.debug))
                        System.out
                                .println("Sprite for Movement Update not available: "
                                        + moveUpdate.unitId);
                } else {
                    final Point2D.Double gridToPixel = gridToPixel(moveUpdate.column,
                            moveUpdate.row);
                    if (moveUpdate.moving && (!unit.isSelected() || (!moveUpdate.targetPosition().equals(unit.getPosition())))) {
                        if (unit.getLevel() == localPlayerId) {
                            final String pickRandomB = unit.getUnitType()
                                    .pickMoveStartSound();
                            if (pickRandomB != null
                                    && !pickRandomB.equals("")
                                    && !highlightedUnits.contains(unit)) {
                                final AudioClip2 clip = battleModel
                                        .getClip("pics/telvotia/sounds/"+ pickRandomB);
                                if (clip != null)
                                    clip.play();
                            }
                        }
                        sprite.cancelAnimationSteps(false);
                        if (!unit.isSelected()) {
                            sprite.addAnimationStep(new AnimationStep(0,
                                    (int) gridToPixel.x, (int) gridToPixel.y,
                                    1.0f, 0.0f, 0, false));
                        }
                        sprite.addAnimationStep(new AnimationStep(550,
                                (int) gridToPixel.x, (int) gridToPixel.y, 1.0f,
                                0.0f, -1, false).setStopObserver(createMoveStopObserver(unit)));
                        if (unit.flying && !unit.isFinished() && hasWinner) {
                            sprite.addAnimationStep(new TimedAnimationStep(100,
                                    8, false));
                            final AnimationStep step = new TimedAnimationStep(100,
                                    -1, false);
                            step.setStopObserver(createStopObserver(unit));
                            sprite.addAnimationStep(step);
                        }
                        final Tile tile = tilesByPoint.get(unit
                                .getPosition());
                        final Tile tile2 = tilesByPoint.get(moveUpdate
                                .targetPosition());
                        Anchor incomingAnchor = Anchor.BOTTOM_CENTER;
                        if ((tile != null) && (tile2 != null)
                                && unit.isSelected()) {
                            incomingAnchor = Anchor.between(
                                    tile, tile2);
                        }
                        if ((unit.getPosition() != null)
                                && (tile.getUnit() != null)
                                && tile.getUnit().getSerial() == unit
                                .getSerial()) {
                            updateTileOccupant(tile, unit);
                        }
                        final String variantHint = unit.getUnitType()
                                .getMoveSound();
                        if (!chatEnabled
                                && unit.isSelected()
                                && variantHint != null
                                && !variantHint.equals("")
                                && !unit.isDirty()) {
                            final AudioClip2 clip2 = battleModel
                                    .getClip("pics/telvotia/sounds/"+ variantHint);
                            if (clip2 != null)
                                clip2.loop();
                            unit.setDirty(true);
                        }
                        unit.setPosition(new Point(moveUpdate.column,
                                moveUpdate.row));
                        unit.setSelected(true);
                        final Tile tile3 = tilesByPoint.get(unit
                                .getPosition());
                        tile3.setUnit(unit);
                        moveUnitShadow(unit, tile3);
                        final Sprite sprite2 = stage.getSprite(tile3.position.x
                                + ":" + tile3.position.y + "S");
                        final SmileyUnitSprite smileyUnitSprite = (SmileyUnitSprite) stage
                                .getSprite("Unit:" + unit.getSerial());
                        if (!chatEnabled && (sprite2 == null))
                            smileyUnitSprite.setMode(2,
                                    incomingAnchor.getValue(), game, -1, false);
                        else
                            smileyUnitSprite.setMode(1,
                                    incomingAnchor.getValue(), game, -1, false);
                    } else if (!moveUpdate.moving) {
                        sprite.addAnimationStep(new AnimationStep(500,
                                (int) gridToPixel.x, (int) gridToPixel.y, 1.0f,
                                0.0f, 0, false));
                        unit.setSelected(false);
                        if (unit.getPosition() != null) {
                            updateTileOccupant(tilesByPoint.get(unit
                                    .getPosition()), unit);
                            unit.setPosition(null);
                        }
                        if ((selectedUnit != null) && (selectedUnit.getSerial() == unit.getSerial())) {
                            selectUnit(null);
                        }
                        if(knockbackTypes.contains(unit.getLevel())) {
                            final ImageSprite fxSprite = spriteFactory.addImage(
                                    2000002, game.getImage("pics/telvotia/_units/effects/knockback/effect_knockback_001...alwayscopy.gif"),
                                    null, "ALL_TILES", (int)gridToPixel.getX(), (int)gridToPixel.getY(), null);
                            fxSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
                            fxSprite.addAnimationStep(new TimedAnimationStep(450, 0, false));
                            fxSprite.addAnimationStep(new TimedAnimationStep(0, -1, false));
                            fxSprite.addAnimationStep(new TimedAnimationStep(500, true));
                        }
                    }
                }
            }
            if (chatEnabled)
                chatEnabled = false;
            if ((selectedUnit != null) && !clickBlocked) {
                highlightReachableTiles(selectedUnit);
                showRangeMarkers(selectedUnit);
            }
        }
        stage.repaint();
        for (final Unit unit2 : set) {
            if (highlightedUnits.contains(unit2))
                highlightedUnits.remove(unit2);
        }
        for (final Unit unit3 : highlightedUnits) {
            game.getServer().cancelTimeoutable(
                    "Unit:Move:" + unit3.getSerial());
            stage.cancelSound("Unit:Move:"
                    + unit3.getSerial());
        }
        highlightedUnits.clear();
        highlightedUnits.addAll(set);
        if (mapLayer != null)
            mapLayer.markDirty();
    }

    // gives the tile to another placed unit standing on it, if any
    private final void updateTileOccupant(final Tile tile, final Unit unit) {
        tile.setUnit(null);
        final Iterator<Unit> iterator = unitsById.values().iterator();
        while (iterator.hasNext()) {
            final Unit next = iterator.next();
            if (tile.position.equals(next.getPosition())
                    && next.getSerial() != unit.getSerial()
                    && next.isSelected()) {
                tile.setUnit(next);
                break;
            }
        }
    }

    private final void moveUnitShadow(Unit unit, Tile tile) {

        try {
            ((UnitShadowSprite) stage.getSprite("UnitShadow:" + unit.getSerial())).
                    scheduleTerrain(tile, 250L);
        } catch (TelvoTiaGameManagerImpl$Exception e) {
            return;
        }

    }

    private final AnimationStepStopObserver createMoveStopObserver(final Unit unit) {
        try {
            return new AnimationStepStopObserver() {
                public void animationStoped(final Sprite sprite) {
                    final SmileyUnitSprite smileyUnitSprite = (SmileyUnitSprite) sprite
                            .getStage().getSprite("Unit:" + unit.getSerial());
                    if (smileyUnitSprite != null)
                        smileyUnitSprite
                                .setMode(1, smileyUnitSprite.getAnchor(),
                                        game, -1, false);
                    if (unit.isDirty()) {
                        final AudioClip2 clip = battleModel
                                .getClip("pics/telvotia/sounds/"
                                        + unit.getUnitType().getMoveSound());
                        if (clip != null)
                            clip.stop();
                        unit.setDirty(false);
                    }
                }
            };
        } catch (final TelvoTiaGameManagerImpl$Exception ex) {
            return null;
        }
    }

    @Override
    public void updatePossibleMoves(final Set<UnitKey> hashSet) {
        for (final UnitKey pathUpdate : hashSet) {
            final Unit unit = unitsById.get(pathUpdate.count);
            if (pathUpdate.kind < 0) {
                unit.getTiles().remove(pathUpdate.position);
            } else {
                PathStep previous = unit.getTiles().get(pathUpdate.position);
                if (previous != null) {
                    previous.previous = tilesByPoint.get(pathUpdate.position).neighbors.get(pathUpdate.kind).position;
                    unit.getTiles().put(pathUpdate.position, new PathStep(pathUpdate.position,
                            tilesByPoint.get(pathUpdate.position).neighbors.get(pathUpdate.kind).position));
                }
                else {
                    previous = new PathStep(pathUpdate.position, tilesByPoint.get(pathUpdate.position).neighbors.get(pathUpdate.kind).position);
                    unit.getTiles().put(pathUpdate.position, previous);
                }
            }
        }
        synchronized (this) {
            if (selectedUnit == null)
                return;
            highlightReachableTiles(selectedUnit);
            final Tile tileAt = findTileAt(new Point(mouseX, mouseY));
            if ((tileAt != null) && (tileAt.getUnit() == null)
                    && (mode == 0)) {
                final List<PathStep> tracePath = tracePath(selectedUnit.getTiles(), tileAt.position.x, tileAt.position.y);
                Tile tile = tilesByPoint.get(selectedUnit.getPosition());
                for (int i = this.markerSprites.length - 1; i >= 0; --i) {
                    if (i >= tracePath.size()) {
                        markerSprites[i].addAnimationStep(new TimedAnimationStep(
                                0, 0, false));
                    } else {
                        final Point position = tracePath.get(i).position;
                        if ((messages.size() <= i)
                                || (tracePath.get(i) != messages.get(i))) {
                            final Point2D.Double point = pointToPixel(position);
                            final int direction = Anchor.direction(tile.position, position);
                            if (direction == -1) {
                                markerSprites[i].addAnimationStep(new TimedAnimationStep(
                                        0, 0, false));
                            } else {
                                markerSprites[i].addAnimationStep(new AnimationStep(
                                        ((int) point.x) + arrowOffsetX[direction],
                                        ((int) point.y) + arrowOffsetY[direction]));
                                final ImageSprite sprite = (ImageSprite) stage.getSprite("PathTile:" + i);
                                sprite.addAnimationStep(new AnimationStep(
                                        -arrowOffsetX[direction],
                                        -arrowOffsetY[direction]));
                                if (i != 0) {
                                    sprite.setImage(game
                                            .getImage("pics/telvotia/path_"
                                                    + game.getTeamColors()
                                                    .get(game.getOrCreateLocalPlayer().team).colorCode
                                                    + ".png"));
                                } else {
                                    sprite.setImage(game
                                            .getImage("pics/telvotia/path-destination_"
                                                    + game.getTeamColors()
                                                    .get(game.getOrCreateLocalPlayer().team).colorCode
                                                    + ".png"));
                                }
                                ((ImageSprite) markerSprites[i])
                                        .setImage(arrowImages[direction]);
                            }
                        }
                        tile = tilesByPoint.get(position);
                    }
                }
                if (tracePath.size() == 0)
                    destinationSprite
                            .addAnimationStep(new TimedAnimationStep(0, 0, false));

                messages = tracePath;
            } else if ((tileAt != null) && (tileAt.getUnit() != null)
                    && (mode == 0)) {
                for (int j = 0; j < markerSprites.length; ++j)
                    markerSprites[j].addAnimationStep(new TimedAnimationStep(0,
                            0, false));

                messages.clear();
            }
        }
        stage.repaint();
    }

    @Override
    public void updateSight(final Set<CellKey> set) {
        synchronized (this) {
            for (final CellKey sightUpdate : set) {
                if (sightUpdate.occupied) {
                    stage.removeSprite(sightUpdate.column + ":"
                            + sightUpdate.row + "S");
                    mapLayer.removeCell(sightUpdate.column,
                            sightUpdate.row);
                } else {
                    if (stage.getSprite(sightUpdate.column + ":"
                            + sightUpdate.row + "S") == null) {
                        addSightSprite(tilesByPoint.get(new Point(
                                sightUpdate.column, sightUpdate.row)),
                                Color.BLACK, (byte) (-1));
                        mapLayer.addCell(sightUpdate.column,
                                sightUpdate.row);
                    }
                    final Tile tile = tilesByPoint.get(new Point(
                            sightUpdate.column, sightUpdate.row));
                    if ((tile != null) && (tile.getUnit() != null)) {
                        final Unit unit = tile.getUnit();
                        unit.setSelected(false);
                        updateTileOccupant(tilesByPoint.get(unit
                                .getPosition()), unit);
                        unit.setPosition(null);
                        final Sprite sprite = stage.getSprite(""
                                + unit.getSerial());
                        if (sprite != null)
                            sprite.addAnimationStep(new TimedAnimationStep(
                                    500, 0, false));
                    }
                }
            }
        }
        mapLayer.markDirty();
        stage.addAllDelayedSprites();
        stage.repaint();
    }

    private final Sprite addRangeSprite(final PathStep pathStep) {
        try {
            final Point2D.Double pixel = pointToPixel(pathStep.position);
            final ImageSprite imageSprite = new ImageSprite(
                    1500000, pathStep.position.x + ":"
                    + pathStep.position.y + "R",
                    game.getImage("pics/telvotia/range_center_3.png"),
                    null, null, null);
            imageSprite.addAnimationStep(new AnimationStep(0, (int) pixel.x,
                    (int) pixel.y, 1.0f, 0.0f, -1, false));
            imageSprite.setGroupID("Range Tiles");
            stage.addSpriteDelayed(imageSprite);
            return imageSprite;
        } catch (final TelvoTiaGameManagerImpl$Exception ex) {
            return null;
        }
    }

    /**
     * ID "x:yS" is what updateSight and updateMoves look up; b goes into the animation step.
     */
    private final Sprite addSightSprite(final Tile tile,
                                        final Color color, final byte b) {
        try {
            final Point2D.Double pixel = pointToPixel(tile.position);
            final ImageSprite imageSprite = new ImageSprite(
                    1500000, tile.position.x + ":"
                    + tile.position.y + "S", sightImage, null, null,
                    null);
            imageSprite.addAnimationStep(new AnimationStep(0, (int) pixel.x,
                    (int) pixel.y, 1.0f, 0.0f, b, false));
            imageSprite.setGroupID("SIGHT_TILES");
            stage.addSpriteDelayed(imageSprite);
            return imageSprite;
        } catch (final TelvoTiaGameManagerImpl$Exception ex2) {
            return null;
        }
    }

    @Override
    public void updateUnitActions(final List<FlaggedCount> list) {
        for (final FlaggedCount flaggedCount : list) {
            unitsById.get(flaggedCount.count).setReady(
                    flaggedCount.enabled);
        }
        if (allUnitsIdle()) {
            readyButton.setImagePath(buttonGreenLargePath);
            readyButton.setEnabled(false);
            previousUnitButton.setImagePath(buttonGreenLargePath);
            previousUnitButton.setEnabled(false);
            nextUnitButton.setImagePath(buttonGreenLargePath);
            nextUnitButton.setEnabled(false);
        }
        refreshState();
    }

    private final boolean allUnitsIdle() {
        final Iterator<Unit> iterator = selectedUnits.iterator();
        while (iterator.hasNext()) {
            final Unit next = iterator.next();
            if (next.isReady() && next.isAlive()) {
                return false;
            }
        }
        return true;
    }

	@Override
	public void setTimer(byte mode, long globalDuration, boolean init) {
		refreshState();
		while (!deadUnits.isEmpty()) {
			Unit unit = deadUnits.pop();
			if (unit.isAlive())
				continue;
			Point lastPosition = unit.getPosition();
			if (unit.getPosition() != null) {
				updateTileOccupant(tilesByPoint.get(unit.getPosition()), unit);
				unit.setPosition(null);
			}
			Sprite sprite = stage.getSprite(unit.getSerial() + "");
			if (sprite != null)
				sprite.addAnimationStep(new TimedAnimationStep(500, true));
			if (knockbackTypes.contains(unit.getLevel())) {
				Point2D.Double position = pointToPixel(lastPosition);
				ImageSprite back = spriteFactory.addImage(2000002,
						game.getImage("pics/telvotia/_units/effects/knockback/effect_knockback_001...alwayscopy.gif"),
						null, "ALL_TILES", (int) (position.getX()), (int) (position.getY()), null);
				back.addAnimationStep(new TimedAnimationStep(0, 0, false));
				back.addAnimationStep(new TimedAnimationStep(1000, 0, false));
				back.addAnimationStep(new TimedAnimationStep(0, -1, false));
				back.addAnimationStep(new TimedAnimationStep(500, true));
			}
		}

		if (this.mode == mode && !init) {
			if (canMove) {
				AnimationStep current = movePhaseBar.lastAnimationStep();
				movePhaseBar.cancelAnimationSteps();
				int width = movePhaseBar.getWidth();
				int height = movePhaseBar.getHeight();
				Rectangle clip = new Rectangle(-width / 2, -height / 2, 0, height);

				movePhaseBar.addAnimationStep(current.deriveStep((int) globalDuration, clip));
			}
			return;
		}
		// Shares the monitor with updatePossibleAttacks and updateDamage, so phase changes never interleave
		// with unit updates.
		synchronized (this) {
			if (actionAllowed)
				lastActionTime = ColorUtil.nanoTime();
			if (canMove)
				moveBanner(globalDuration);
			readyButton.setImagePath(buttonLargePath);
			readyButton.setInactive(true);
			previousUnitButton.setImagePath(buttonLargePath);
			previousUnitButton.setInactive(true);
			nextUnitButton.setImagePath(buttonLargePath);
			nextUnitButton.setInactive(true);
			pendingUnits.clear();
			clearedUnits.clear();

			showPhaseBanner(mode);
			if (mode == 0) {
				if (canMove) {
					selectUnit2(null);
				}
				showAttackTiles(null);
				if (canMove) {
					movePhaseBar.setText("Bewegungsphase");
					forfeitButton.setText("Bewegungsphase");
				}
				if (game.getMapHeader().gameMode != 3)
					game.playSound("pics/telvotia/_sounds/combat/jingle_nextPhase_cfork.wav");
			}
			else if (mode == 1) {
				if (canMove) {
					selectUnit2(null);
				}
				resetSprites();
				activeInfoSprite.addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));

				lineOverlay.addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));

				resetRangeMarkers();

				stage.removeSpritesOfGroup("Range Tiles");

				if (canMove) {
					movePhaseBar.setText("Angriffsphase");
					forfeitButton.setText("Angriffsphase");
				}
				if (game.getMapHeader().gameMode != 3)
					game.playSound("pics/telvotia/_sounds/combat/jingle_nextPhase_cfork.wav");
			}
			this.mode = mode;
			updateUnitEffects(true, mode);
			clickBlocked = false;
			if (allUnitsIdle()) {
				readyButton.setImagePath(buttonGreenLargePath);
				readyButton.setInactive(false);
				previousUnitButton.setImagePath(buttonGreenLargePath);
				previousUnitButton.setInactive(false);
				nextUnitButton.setImagePath(buttonGreenLargePath);
				nextUnitButton.setInactive(false);
			}
		}
		lastClickTime = ColorUtil.nanoTime();
	}

	private final void showPhaseBanner(byte mode) {
		try {
			if (canMove && this.mode != mode && mode != pendingPopupAction) {
				flashPhaseTitle(2000 - (this.mode == 1 ? 1000 : 0), (this.mode == 1 ? 1000 : 0));
				ImageSprite phaseChangeSprite = (ImageSprite) stage.getSprite("PhaseChangeSprite");
				phaseChangeSprite.cancelAnimationSteps();
				boolean changed = false;
				if (mode == 1) {
					phaseChangeSprite.setImage(game.getImage("pics/telvotia/_interface/intertitles/attack.png"));
					changed = true;
				} else if (mode == 0) {
					phaseChangeSprite.setImage(game.getImage("pics/telvotia/_interface/intertitles/move.png"));
					changed = true;
				}

				if (changed) {
					// elastic banner animation
					float xS1 = 0.98f, yS1 = 1.05f;
					float xS2 = 0.96f, yS2 = 1.1f;
					float xS3 = 0.94f, yS3 = 1.12f;
					float xS4 = 1.28f, yS4 = 0.78f;

					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(this.mode == 1 ? 1000 : 0));
					phaseChangeSprite.addAnimationStep(new AnimationStep(-phaseChangeSprite
							.getWidth() / 2, 323));
					phaseChangeSprite.addAnimationStep(new AnimationStep(400, 410, 323));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(
							(50),
							410 + (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1,
							yS1));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(
							(50),
							410 + (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS2)), 323, xS2,
							yS2));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(
							(50),
							410 + (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1,
							yS1));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((50), 410, 323, 1.0f, 1.0f));

					TimedAnimationStep stretch = new TimedAnimationStep(100, 390, 323);
					stretch.setTimeTransformer(new EaseInTransformer());
					phaseChangeSprite.addAnimationStep(stretch);
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(500, false));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(150,
							390, 323));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((75),
							390 - (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1, yS1));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((75),
							390 - (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS3)), 323, xS3, yS3));
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep((75),
							390 - (int) ((phaseChangeSprite.getWidth() - phaseChangeSprite
									.getWidth() * xS1)), 323, xS1, yS1));
					TimedAnimationStep finalStep = new TimedAnimationStep((400),
							781 + phaseChangeSprite.getWidth() / 2, 323, xS4, yS4);
					finalStep.setTimeTransformer(new EaseOutTransformer());
					phaseChangeSprite.addAnimationStep(finalStep);
					phaseChangeSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
				}
			}
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void flashPhaseTitle(int duration, int delay) {
		try {
			RectangleSprite background = new RectangleSprite(2999999, null,
					ColorUtil.parseColor("0,0,0"),
					new Rectangle(781, 647), false);
			background.setGroupID("ALL_UI_TILES");
			background.addAnimationStep(new AnimationStep(0, 390, 366, 1.0f, 0.0f, 0, false));
			background.addAnimationStep(new TimedAnimationStep(delay));
			int flash = (int) (duration * 0.2);
			background.addAnimationStep(new TimedAnimationStep(flash, 128, false));
			background.addAnimationStep(new TimedAnimationStep(duration - (flash << 1), false));
			background.addAnimationStep(new TimedAnimationStep(flash, 0, true));
			stage.addSprite(background);
			lastTickTime = System.currentTimeMillis() + duration;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void moveBanner(long globalDuration) {
		movePhaseBar.cancelAnimationSteps();
		int movePhaseWidth = movePhaseBar.getWidth();
		int movePhaseHeight = movePhaseBar.getHeight();
		int x = bannerPosition.x - movePhaseWidth / 2;
		int y = bannerPosition.y;
		Rectangle rectangle = new Rectangle(-movePhaseWidth / 2, -movePhaseHeight / 2, movePhaseWidth, movePhaseHeight);

		movePhaseBar.addAnimationStep(new AnimationStep(x, y, rectangle));
		if (globalDuration != -1) {
			Rectangle clip = new Rectangle(-movePhaseWidth / 2, -movePhaseHeight / 2, 0, movePhaseHeight);
			movePhaseBar.addAnimationStep(new AnimationStep((int) globalDuration, x, y, clip));
		}
	}

	@Override
	public void updatePossibleAttacks(List<SizePair> effects) {
		synchronized(this) {
			// collect the data to draw for effects
			for(Unit unit : unitsById.values()) {
				unit.getChildren().clear();
			}
			for(SizePair effect :  effects) {
				// A negative target id (height) adds no link. The attacker id (width) is expected to be present in
				// unitsById.
				if(effect.height >= 0)
					unitsById.get(effect.width).getChildren().add(unitsById.get(effect.height));
				if(selectedUnit != null && selectedUnit.getSerial() == effect.width) {
					showAttackTiles(selectedUnit);
				}
			}
		}
		stage.repaint();
	}
	
	@Override
	public void updateDamage(List<DamageUpdate> markers) {
		synchronized(this) {
			for(DamageUpdate marker: markers) {
				Unit unit = unitsById.get(marker.unitId);
				int previousTicksRemaining = unit.getHitsToKill();
				if(marker.sourceId == -1) {
					unit.setHealth(unit.getUnitType().getHitpoints() - marker.amount);
				} else {
					unit.setHealth(unit.getHealth() - marker.amount);
				}
				int newTicksRemaining = unit.getHitsToKill();
				if(!animateUnits)
					continue;
				if(!unit.isAlive()) {
					// unit died
					onUnitKilled(unit);
					SmileyUnitSprite sprite = (SmileyUnitSprite) stage.getSprite("Unit:" + unit.getSerial());
					if(sprite != null) {
						UnitDefinition unitType = unit.getUnitType();
						sprite.setMode(4, Anchor.BOTTOM_CENTER.getValue(), game, -1, false);
						if(unitType.getDamageType() == -1) {
							ImageSprite flagEffectSprite = spriteFactory.addImage(
									2000000,
									game.getImage("pics/telvotia/_units/effects/domination/flageffect_color-" +  game.getTeamColors().get(unit.getTeam()).colorCode + "...alwayscopy.gif"),
									null, sprite.getGroupID(), sprite.lastAnimationStep().x - unitType.getAbsolutePosition()[0], sprite.lastAnimationStep().y - (10 + unitType.getAbsolutePosition()[1]), null);
							flagEffectSprite.addAnimationStep(new TimedAnimationStep(1000, -1, true));
						}
					}
					// play the unit's death sound
					String extraNames = unit.getUnitType().pickDyingSound();
					if (extraNames != null && !extraNames.equals("")) {
						AudioClip2 explode = battleModel.getClip("pics/telvotia/sounds/" + extraNames);
						if (explode != null)
							explode.play();
					}
				}
				if (!unit.isSelected())
					continue;
				Point2D.Double pixel = pointToPixel(unit.getPosition());
				if(marker.sourceId != marker.unitId) {
					showDamageText(unit, marker, pixel);
				}
				if (defenderUnit != null && defenderUnit.getSerial() == unit.getSerial())
					showUnitInfo(unit);
				if(marker.sourceId != marker.unitId) {
					animateHealthChange(unit, marker, pixel, previousTicksRemaining - newTicksRemaining);
				}
			}
		}
		stage.repaint();
	}

	private final void animateHealthChange(Unit unit, DamageUpdate marker, Point2D.Double unitPosition, int tickDifference) {
		try {
			Unit attacker = unitsById.get(marker.sourceId);
			if(attacker != null) {
				Point2D.Double sourcePosition = gridToPixel(marker.column, marker.row);
				if(attacker.getLevel() != localPlayerId && attacker.isSelected()) {
					issueUnitAction(attacker, unit.getPosition());
				}
				UnitDefinition shooterUnitType = attacker.getUnitType();
				switch(shooterUnitType.getDamageType()) {
				case 0:
					animateMelee(unit, attacker, unitPosition, sourcePosition);
					break;
				case 1:
					fireProjectile2(unit, attacker, unitPosition, sourcePosition);
					break;
				case 2:
					fireProjectile(unit, attacker, unitPosition, sourcePosition);
					break;
				}
				String shootSound = shooterUnitType.pickAttackStartSound();
				if (shootSound != null && !shootSound.equals("")) {
					AudioClip2 shootClip = battleModel.getClip("pics/telvotia/sounds/" + shootSound);
					if (shootClip != null)
						shootClip.play();
				}
			}
			if(tickDifference > 0) {
				UnitDefinition targetUnitType = unit.getUnitType();
				SmileyUnitSprite effectSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + unit.getSerial());
				effectSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
				UnitShadowSprite shadowSprite = (UnitShadowSprite) stage.getSprite("UnitShadow:" + unit.getSerial());
				shadowSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
				if(unit.isAlive()) {
					effectSprite.addAnimationStep(new TimedAnimationStep(500, 255, false));
					shadowSprite.addAnimationStep(new TimedAnimationStep(500, 255, false));
				}
				// create a copy of the unit sprite and animate it
				int unitPosX = 0 + targetUnitType.getAbsolutePosition()[0];
				int unitPosY = 10 + targetUnitType.getAbsolutePosition()[1];
				SmileyUnitSprite effectSprite2 = cloneSprite(effectSprite, null);
				effectSprite2.setVisibleCount(effectSprite.unit.getHitsToKill() + tickDifference);
				effectSprite2.addAnimationStep(new AnimationStep(unitPosX, unitPosY));
				effectSprite2.addAnimationStep(new TimedAnimationStep(500, 0, true));
				stage.addSprite(effectSprite2);
				UnitShadowSprite shadowSprite2 = new UnitShadowSprite(
						shadowSprite.getZIndex(), null, shadowSprite.getUnit(), game.getServer());
				shadowSprite2.setGroupID(unit.getSerial() + "");
				shadowSprite2.setPointCount(effectSprite.unit.getHitsToKill() + tickDifference);
				int shadowPosX = 0 + targetUnitType.getOverallOffset()[0];
				int shadowPosY = 10 + targetUnitType.getOverallOffset()[1];
				shadowSprite2.addAnimationStep(new AnimationStep(
						shadowPosX, shadowPosY));
				shadowSprite2.addAnimationStep(new TimedAnimationStep(500, 0, true));
				stage.addSprite(shadowSprite2);
				if(targetUnitType.getDyingFile() != null && !targetUnitType.getDyingFile().equals("")) {
					SmileyUnitSprite effectSprite3 = cloneSprite(effectSprite, null);
					effectSprite3.setVisibleCount(tickDifference);
					effectSprite3.setMode(4, 0, game, -1, false);
					effectSprite3.addAnimationStep(new AnimationStep(0, unitPosX, unitPosY, 0));
					effectSprite3.addAnimationStep(new AnimationStep(500, unitPosX, unitPosY,
							0));
					effectSprite3.addAnimationStep(new AnimationStep(500, unitPosX, unitPosY - 25,
							-1));
					effectSprite3.addAnimationStep(new AnimationStep(1000,
							unitPosX, unitPosY - 75, -1));
					effectSprite3.addAnimationStep(new AnimationStep(500, unitPosX, unitPosY - 100,
							0, true));
					effectSprite3.setVisibleCount(tickDifference);
					stage.addSprite(effectSprite3);
				}
			}
			if(!unit.isAlive()) {
				Sprite sprite = stage.getSprite(unit.getSerial() + "");
				sprite.addAnimationStep(new AnimationStep(500, (int) unitPosition.x, (int) unitPosition.y, 0));
			}
		} catch (TelvoTiaGameManagerImpl$Exception e) {}
	}
	
	private final SmileyUnitSprite cloneSprite(SmileyUnitSprite source, String attach) {
		try {
			SmileyUnitSprite result = new SmileyUnitSprite(
					source.getZIndex(), attach, source.unit, null, game);
			result.setGroupID(source.unit.getSerial() + "");
			result.setMode(source.getModeIndex(),
					source.getAlignment(), game, -1, false);
			return result;
		} catch (TelvoTiaGameManagerImpl$Exception e) {}
		return null;
	}

	private final void playUnitSound(UnitDefinition unitType, int delay) {
		String pickedSound = unitType.pickAttackHitSound();
		if (pickedSound == null || pickedSound.equals("") || !GameWindow.soundEnabled)
			return;
		AudioClip2 clip = battleModel.getClip("pics/telvotia/sounds/" + pickedSound);
		if (clip != null)
			stage.addSound(clip, delay, null);
	}

	private final void fireProjectile(Unit sourceUnit, Unit targetUnit, Point2D.Double targetPosition, Point2D.Double positionInPixel) {
		double deltaX = targetPosition.x - positionInPixel.x, deltaY = targetPosition.y - positionInPixel.y;
		double dist = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
		double xAngle = Math.acos(deltaX / dist);
		double yAngle = Math.max(xAngle, Math.asin(deltaY / dist)) * Math.signum(deltaY);
		if (deltaY == 0 && xAngle == Math.PI)
			yAngle = xAngle;
		if (targetUnit.isSelected()) {
			if(canHammerHit(targetUnit, sourceUnit)) {
				SmileyUnitSprite dudeSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + targetUnit.getSerial());
				dudeSprite.setMode(5,
						dudeSprite.getAnchor(), game, -1, false);
				targetUnit.setActed(true);
				game.getServer().addTimeoutable(createUnitTimeout(targetUnit));
			} else if(targetUnit.getUnitType().hasAttackFiles()) {
				SmileyUnitSprite dudeSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + targetUnit.getSerial());
				dudeSprite.setMode(3,
						dudeSprite.getAnchor(), game, -1, false);
				targetUnit.setActed(true);
				game.getServer().addTimeoutable(createUnitTimeout(targetUnit));
			}
		}
		KImage backgroundFx = targetUnit.getUnitType().getProjectile() != null && !targetUnit.getUnitType().getProjectile().isEmpty() ? SmileyUnitSprite.loadProjectileImage(targetUnit.getUnitType(), game) : null;
		Sprite fxSprite = null;
		if (backgroundFx == null)
			fxSprite = new RectangleSprite(2000003, "Schuss" + System.nanoTime(), Color.BLACK,
					new Ellipse2D.Double(-5, -5, 10, 10));
		else 
			fxSprite = new ImageSprite(2000003, "Schuss" + System.nanoTime(), backgroundFx,
					null, null, null);
		fxSprite.setGroupID("ALL_TILES");
		fxSprite.setIgnoreClipOffscreenSpritesEnabled(true);
		stage.addSprite(fxSprite);
		int minLevel = targetUnit.isSelected() ? targetUnit.getUnitType().getProjectileDelay() : 0;
		int lowLevel = targetUnit.getUnitType().getProjectileVanishDelay();

		double yPos = Math.toDegrees(yAngle);
		int xOffset = targetUnit.getUnitType().getProjectileOffset()[(int) (yPos / 360 / 6.0)][0];
		int yOffset = targetUnit.getUnitType().getProjectileOffset()[(int) (yPos / 360 / 6.0)][1];
		double r = Math
				.toDegrees(targetUnit.getUnitType().isProjectileRotationAdaption() ? yAngle : 0);
		// The start step is repeated: the first places it, the second holds it for projectileDelay ms,
		// and the rest switch the flag to -1 before flight.
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, 0, false));
		fxSprite.addAnimationStep(new AnimationStep(minLevel, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, 0, false));
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, 0, false));
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, -1, false));
		fxSprite.addAnimationStep(new AnimationStep(0, (int) positionInPixel.x + xOffset, (int) positionInPixel.y + yOffset, 1f, (float) r / 360.0f, -1, false));
		AnimationStep scaleStep = new ScaleStep(500, (int) targetPosition.x,
				(int) targetPosition.y, 0.01f, 0.05f, 1f,
				(float) r / 360.0f, -1, false);
		fxSprite.addAnimationStep(scaleStep);
		scaleStep.setStopObserver(createStopObserver(sourceUnit.getSerial(), targetUnit, sourceUnit));
		fxSprite.addAnimationStep(new AnimationStep(lowLevel, (int) targetPosition.x,
				(int) targetPosition.y, 1f, (float) r / 360.0f, 0, true));
		// Shake and impact sound both start at projectileDelay + 500 ms, the moment the travel step ends.
		shakeSprite(stage.getSprite(sourceUnit.getSerial() + ""), sourceUnit.getPosition(), minLevel + 500, targetUnit.getUnitType().getBounceAltitude());
		playUnitSound(targetUnit.getUnitType(), minLevel + 500);
	}

	private final void fireProjectile2(Unit attacker, Unit target, Point2D.Double targetPos, Point2D.Double startPos) {
		try {
			double deltaX = targetPos.x - startPos.x;
			double deltaY = targetPos.y - startPos.y;
			double length = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
			double acos = Math.acos(deltaX / length);
			double angle = Math.max(acos, Math.asin(deltaY / length)) * Math.signum(deltaY);
			if (deltaY == 0 && acos == Math.PI) {
				angle = acos;
			}

			if (target.isSelected()) {
				if (canHammerHit(target, attacker)) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(5,
							selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
				else if (target.getUnitType().hasAttackFiles()) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(3, selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
			}

			// Only animate shots fired if the attacker was selected
			if (attacker.isSelected()) {
				KImage projectileImage = null;
				if (target.getUnitType().getProjectile() != null && !target.getUnitType().getProjectile().isEmpty()) {
					projectileImage = SmileyUnitSprite.loadProjectileImage(target.getUnitType(), game);
				}
				Sprite projectile;

				if (projectileImage == null) {
					projectile = new BoxSprite(
							2000003,
							"Schuss" + System.nanoTime(),
							Color.BLACK,
							new Rectangle(0, 0));
				}
				else {
					projectile = new ImageSprite(
							2000003,
							"Schuss" + System.nanoTime(),
							projectileImage,
							null, null, null);
				}
				projectile.setGroupID("ALL_TILES");
				projectile.setIgnoreClipOffscreenSpritesEnabled(true);
				stage.addSprite(projectile);
				// Delay before the shot is fired
				final int ATTACK_DISPLAY_MILLIS = target.isSelected() ? target.getUnitType().getProjectileDelay() : 0;
				// Time the shot stays at the end point
				final int IMPACT_DELAY = target.getUnitType().getProjectileVanishDelay();

				int x_Grid = target.getUnitType().getProjectileOffset()[(int) (Math.toDegrees(angle) / 360 / 6)][0];
				int y_Grid = target.getUnitType().getProjectileOffset()[(int) (Math.toDegrees(angle) / 360 / 6)][1]; 
				float rotation = (float) Math.toDegrees(target.getUnitType().isProjectileRotationAdaption() ? angle : 0f) / 360;
				projectile.addAnimationStep(new AnimationStep(0,
						(int) startPos.x + x_Grid, (int) startPos.y + y_Grid, 1f, rotation, 0, false)); // Placing
																										// Shot
																										
				projectile.addAnimationStep(new TimedAnimationStep(ATTACK_DISPLAY_MILLIS)); 
				projectile.addAnimationStep(new AnimationStep(0,
						(int) startPos.x + x_Grid, (int) startPos.y + y_Grid, 1f, rotation, -1, false)); // Waiting
																										// before
																										// Shot
																										
				// Called when the projectile reaches the end point
				final AnimationStepStopObserver projectileDestroyObserver = createStopObserver(
						attacker.getSerial(),
						target, attacker);

				AnimationStep hitStep = new AnimationStep(500,
						(int) targetPos.x, (int) targetPos.y, 1f, rotation, -1,
						false);
				hitStep.setStopObserver(projectileDestroyObserver);
				projectile.addAnimationStep(hitStep); // Shot flying from start to end
				projectile.addAnimationStep(new AnimationStep(IMPACT_DELAY,
						(int) targetPos.x, (int) targetPos.y, 1f, rotation, 0, true)); // Waiting at the endpoint

				shakeSprite(
						stage.getSprite(attacker.getSerial() + ""),
						attacker.getPosition(), ATTACK_DISPLAY_MILLIS + 500,
						target.getUnitType().getBounceAltitude());

				playUnitSound(target.getUnitType(), ATTACK_DISPLAY_MILLIS + 500);
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final AnimationStepStopObserver createStopObserver(int groupId, Unit unit, Unit target) {
		try {
			return new AttackHitObserver(this, unit, target, groupId);
		}
		catch (TelvoTiaGameManagerImpl$Exception alsoIgnored) {
			return null;
		}
	}

	private final Timeoutable createUnitTimeout(final Unit effectiveRange) {
		try {
			return new Timeoutable(
					ColorUtil.nanoTime() + effectiveRange.getUnitType().getAttackIdleReset() * 1000000l, "Unit:" + effectiveRange.getSerial()) {

				@Override
				public void timeIsUpImpl() {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) BattleScreen.this.stage
							.getSprite(getID());
					if (selectedSprite != null)
						selectedSprite.setMode(1, selectedSprite.getAnchor(), BattleScreen.this.game,
								-1, false);
					effectiveRange.setActed(false);
				}
			};
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {
			return null;
		}
	}

	private final void animateMelee(final Unit attacker, Unit target,
			Point2D.Double targetPos, Point2D.Double startPos) {
		try {
			// Sprite of the target unit
			Sprite unitSprite = stage.getSprite(target.getSerial() + "");
			// Direction from the start position to the target position
			Point2D.Double vector = new Point2D.Double(targetPos.x - startPos.x, targetPos.y - startPos.y);
			double length = Math.sqrt(Math.pow(vector.x, 2) + Math.pow(vector.y, 2));
			double angle = Math.acos(vector.x / length);
			double angle2 = Math.asin(vector.y / length);
			double thrustX = startPos.x
					+ Math.cos(angle) * 10.0;
			double thrustY = startPos.y
					+ Math.sin(angle2) * 10.0;
			if (target.isSelected()) {
				if (canHammerHit(target, attacker)) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(5,
							selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
				else if (target.getUnitType().hasAttackFiles()) {
					SmileyUnitSprite selectedSprite = (SmileyUnitSprite) stage
							.getSprite("Unit:" + target.getSerial());
					selectedSprite.setMode(3, selectedSprite.getAnchor(), game, -1, false);
					target.setActed(true);
					game.getServer().addTimeoutable(createUnitTimeout(target));
				}
				else {
					unitSprite.addAnimationStep(new AnimationStep(
							50, (int) thrustX, (int) thrustY, 1f, 0f, -1, false));
					unitSprite.addAnimationStep(new AnimationStep(500,
							(int) startPos.x, (int) startPos.y, 1f, 0f, -1, false));
				}
			}
			// Minor animations only if the attacker was selected
			if (attacker.isSelected()) {
				// Movement of the attacking unit
				shakeSprite(stage.getSprite(attacker.getSerial() + ""),
						attacker.getPosition(), 50,
						target.getUnitType().getBounceAltitude());
				AnimationStep ministerBack = new AnimationStep(75,
						(int) startPos.x, (int) startPos.y);
				ministerBack.setStopObserver(createStopObserver(attacker.getSerial(), target, attacker));
				unitSprite.addAnimationStep(ministerBack);
				playUnitSound(target.getUnitType(), 500);
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	/**
	 * Checks whether a unit can use the HammerHit ability against the other unit.
	 */
	private final boolean canHammerHit(Unit attacker, Unit target) {
		if (attacker.getUnitType().hasAttackFiles2()) {
			if (attacker.getUnitType().getName().equals(COMMANDER_UNIT_TYPE)
					&& attacker.getTeam() == (target.getTeam()))
				return true;
			else if (attacker.getUnitType().getName().equals(HAMMER_UNIT_TYPE)
					&& attacker.hasAction("HammerHitReady")) {
				return true;
			}
		}
		return false;
	}

	private final void shakeSprite(final Sprite sprite,
			final Point tilePosition, final int duration, final int order) {
		double pixelX, pixelY;
		try {
			{
				Point2D.Double pixelPosition = pointToPixel(tilePosition);
				pixelX = pixelPosition.x;
				pixelY = pixelPosition.y;
			}

			sprite.cancelAnimationSteps();
			sprite.addAnimationStep(new AnimationStep(
					duration, (int) pixelX, (int) pixelY, 1f, 0f, -1, false));
			final int shakeSpeed = 100;
			sprite.addAnimationStep(
					new AnimationStep(shakeSpeed,
							(int) pixelX, (int) pixelY - order, null));
			sprite.addAnimationStep(
					new AnimationStep(shakeSpeed,
							(int) pixelX, (int) pixelY, null));
			{
				int offset = Math.max(1, Math.round(order / 4));
				sprite.addAnimationStep(
						new AnimationStep(shakeSpeed,
								(int) pixelX, (int) pixelY - offset, null));
				sprite.addAnimationStep(
						new AnimationStep(shakeSpeed,
								(int) pixelX, (int) pixelY, null));
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final void showDamageText(Unit unit, DamageUpdate damage,
			Point2D.Double damageDisplayPos) {
		int value = damage.amount;
		Color textColor = ColorUtil.parseColor("255,0,0");
		Color outlineColor = Color.BLACK;
		int valueSign = 1;

		if (mode == 2
				|| value < 0) {
			if (mode == 2
					&& value > 0) {
				textColor = Color.red;
			}
			else {
				textColor = Color.GREEN;
			}
			valueSign = -1;
		}

		boolean isCritical = damage.hasFlag(6);
		boolean isShield = damage.hasFlag(7);
		if (isCritical) {
			textColor = ColorUtil.parseColor("255,0,0");
			outlineColor = Color.WHITE;
		}
		else if (isShield) {
			textColor = ColorUtil.parseColor("240,253,144");
		}

		TextSprite damageSprite = new TextSprite(2000004,
				valueSign * value + "", 14, 1, textColor, outlineColor);
		damageSprite.setGroupID("ALL_TILES");
		stage.addSprite(damageSprite);

		damageSprite.addAnimationStep(new AnimationStep((int) damageDisplayPos.x,
				(int) damageDisplayPos.y));
		TimedAnimationStep dStep = new TimedAnimationStep(500,
				(int) damageDisplayPos.x, (int) damageDisplayPos.y - 35);
		dStep.setTimeTransformer(new EaseInTransformer());
		damageSprite.addAnimationStep(dStep);
		if (isCritical) {
			damageSprite.addAnimationStep(
					new TimedAnimationStep(250, 1.5f));
		}
		else if (isShield) {
			damageSprite.addAnimationStep(
					new TimedAnimationStep(250, 0.75f));
		}
		damageSprite.addAnimationStep(
				new TimedAnimationStep(250 + 500, true));
	}

	private final void onUnitKilled(Unit removed) {
		Sprite dying = stage.getSprite(removed.getSerial() + "E");
		if (dying != null) {
			dying.addAnimationStep(new TimedAnimationStep(500, true));
		}
		if (selectedUnit != null
				&& selectedUnit.getChildren().contains(unitsById.get(removed.getSerial()))) {
			selectedUnit.getChildren().remove(unitsById.get(Integer.valueOf(removed.getSerial())));
			showAttackTiles(selectedUnit);
		}
		if (selectedUnit != null && selectedUnit.getSerial() == removed.getSerial()) {
			selectUnit2((Unit) null);
		}
		deadUnits.add(removed);
		updateFoodBar();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (gameOver) {
			if (e.getActionCommand().equals("ClosePopup")) {
				game.removePopUp();
				gameOver = false;
				game.playSound("pics/telvotia/_sounds/menu/button_cancel_acclivity_converted.wav");
			}
			else if (e.getActionCommand().equals("ForfeitYes")) {
				game.removePopUp();
				gameOver = false;
				forfeitCount++;
				game.getChannel().sendMsg("/forfeit", false, true);
				game.playSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav");
			}
			return;
		}
		if (System.currentTimeMillis() < lastTickTime) {
			return;
		}

		if (e.getActionCommand().equals("Reinforcement info click")) {
			reinforcementInfoSprite.cancelAnimationSteps();
			reinforcementInfoSprite.addAnimationStep(
					new TimedAnimationStep(500, needsLayout ? 0 : -1, false));
			needsLayout = !needsLayout;
			reinforcementInfoButton.setImage(
					game.getImage(
							"pics/telvotia/_interface/buttons/dropdown_button-" +
									(needsLayout ? "up" : "down") + ".png"));
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("Food Info Click")) {
			foodInfoBox.cancelAnimationSteps();
			foodInfoBox.addAnimationStep(
					new TimedAnimationStep(500, foodInfoExpanded ? 0 : -1, false));
			foodInfoExpanded = !foodInfoExpanded;
			foodInfoButton.setImage(
					game.getImage(
							"pics/telvotia/_interface/buttons/dropdown_button-" +
									(foodInfoExpanded ? "up" : "down") + ".png"));
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("Forfeit") && forfeitCount < 2) {
			String popUpText =
					"Willst du wirklich den Rückzug antreten?#" +
							"Das bedeutet, dass deine Verstärkung abgezogen wird#" +
							"und du mit deinen Einheiten zurechtkommen musst. Selbst#" +
							"Verstärkung, die bereits im Anmarsch ist, wird umkehren#" +
							"                            und die Schlacht verlassen.                        ";
			if (forfeitCount == 1) {
				popUpText =
						"Willst du wirklich Fliehen?#" +
								"Falls du zwei Runden ohne Anzugreifen überstehst werden#" +
								"alle deine überlebenden Einheiten gerettet. Allerdings verzichtest#" +
								"du damit auf einen Großteil deiner Erfahrungspunkte und#" +
								"                           hast die Schlacht verloren.                             ";
			}
			game.showPopUp(3000020, popUpText, new String[] {
					"Ja",
					"Nein"
			}, new String[] {
					"ForfeitYes",
					"ClosePopup"
			}).addAnimationStep(
					new AnimationStep(stage.getDefaultWidth() / 2,
							stage.getDefaultHeight() / 2));
			gameOver = true;
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("SOUNDCLICK")) {
			if (GameWindow.soundEnabled) {
				battleModel.setMuted(true);
				GameWindow.soundEnabled = false;
				((ImageSprite) e.getSource()).setImage(game.getImage("pics/telvotia/sound_off.gif"));
				((ImageSprite) e.getSource()).setHoverImage(game.getImage("pics/telvotia/sound_off_hover.gif"));
			}
			else {
				battleModel.setMuted(false);
				GameWindow.soundEnabled = true;
				((ImageSprite) e.getSource()).setImage(game.getImage("pics/telvotia/sound_on.gif"));
				((ImageSprite) e.getSource()).setHoverImage(game.getImage("pics/telvotia/sound_on_hover.gif"));
			}
		}
		else if (e.getActionCommand().equals("TOGGLE_TEAM_CHAT")) {
			toggleTeamChat();
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("TOGGLE_CHAT_STAY_VISIBLE")) {
			toggleChatStayVisible();
			game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}
		else if (e.getActionCommand().equals("OPEN_SBOX")) {
			game.getChannel().sendMsg("/sb-open", false, true);
		}
		else {
			if (e.getActionCommand().equals("READYBUTTON")) {
				if (!actionAllowed || (ColorUtil.nanoTime() - lastActionTime) / 1000000 <= 1000)
					return;
				// Creating end of turn protocol
				Protocol protocol = game.getProtocol().newProtocol("ACTION");
				protocol.setInt("UNIT_ID", -4);
				Protocol empty_position = protocol.newProtocol("HEX_POSITION");
				empty_position.setInt("X_POSITION", 0);
				empty_position.setInt("Y_POSITION", 0);
				protocol.set("HEX_POSITION", empty_position);
				game.getGameClient().send(protocol);
				readyButton.setImagePath(buttonGreenLargePath);
				readyButton.setEnabled(false);
				previousUnitButton.setImagePath(buttonGreenLargePath);
				previousUnitButton.setEnabled(false);
				nextUnitButton.setImagePath(buttonGreenLargePath);
				nextUnitButton.setEnabled(false);
				game.playSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav");
			}
			else if (e.getActionCommand().equals("RIGHTNEXTUNITBUTTON")) {
				if (boardEnabled) {
					currentPlayer++;
					selectNextUnit();
					game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
				}
			}
			else if (e.getActionCommand().equals("LEFTNEXTUNITBUTTON")) {
				if (boardEnabled) {
					currentPlayer--;
					selectNextUnit();
					game.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
				}
			}
			else {
				// the level-up chooser's boxes ("UnitChosen:<id>"), as in the game window
				UnitChooserDialog.handleAction(e, game, false);
			}
		}
	}
	
	private final void toggleChatStayVisible() {
		try {
			chatStayVisible = !chatStayVisible;
			ImageSprite chatSticky = (ImageSprite) stage.getSprite("toggleChatStayVisible");
			chatSticky.setImage(
					game.getImage(
							chatStayVisible
									? "pics/telvotia/chat_toggle_sticky-enabled.png"
									: CHAT_STICKY_DISABLED_ICON));
			chatSticky.setHoverImage(
					game.getImage(
							chatStayVisible
									? CHAT_STICKY_ENABLED_HOVER_ICON
									: "pics/telvotia/chat_toggle_sticky-disabled_hover.png"));
			if (chatStayVisible && !chatFocused) {
				showChat(false, true);
			}
			else if (!chatStayVisible && chatFocused && !chatVisible) {
				hideChat(false, true, false);
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final void toggleTeamChat() {
		ImageSprite teamChat = (ImageSprite) stage.getSprite("teamChat");
		if (teamChat != null) {
			teamChatEnabled = !teamChatEnabled;
			teamChat.setImage(game
					.getImage(teamChatEnabled
							? "pics/telvotia/chat_toggle_team-enabled.png"
							: CHAT_TEAM_DISABLED_ICON));
			teamChat.setHoverImage(game
					.getImage(teamChatEnabled
							? CHAT_TEAM_ENABLED_HOVER_ICON
							: "pics/telvotia/chat_toggle_team-disabled_hover.png"));
		}
	}

	private final String getOtherTeamNames() {
		String result = "";
		UnitType2 me = game.getLocalPlayer();
		for (UnitType2 player : game.getPlayers()) {
			// This collects players of the same team with a different player id. Their keys
			// are joined with commas, with no trailing comma; the result is empty when none match.
			if (me.playerId != player.playerId
					&& me.team == player.team) {
				if (!"".equals(result)) {
					result += ",";
				}
				result += player.key;
			}
		}

		return result;
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		try {
			if (e.getSource() instanceof TextPanelSprite) {
				if (game.getUnreadButlerCount() > 0) {
					game.decrementUnreadButler();
				}
				else {
					if (skipFirstChange) {
						skipFirstChange = false;
					}
					else {
						showChat(false, true);
						hideChat(false, false, true);
					}
				}
			}
			else if (e.getSource() instanceof MinimapSprite) {
				int lastClickX = mapLayer.getClickX();
				int lastClickY = mapLayer.getClickY();
				viewOffsetX = (int) -(lastClickX * tileWidth * zoom);
				viewOffsetY = (int) -(lastClickY * tileHeight * zoom);
				recenterView();
			}
		}
		catch (TelvoTiaGameManagerImpl$Exception ignored) {}
	}

	private final void cancelChatAnimations(boolean forced) {
		stage.getSprite("chat").cancelAnimationSteps();
		if (forced) {
			stage.getSprite("chatinput").cancelAnimationSteps();
		}
	}

	private final void showChat(boolean forced, boolean interrupt) {
		if (interrupt) {
			cancelChatAnimations(forced);
		}
		chatFocused = true;
		int opacity = 0;
		
		if (chatStayVisible && !forced) {
			opacity = 0xFF;
		}
		else if (chatFocused) {
			opacity = 0xFF;
		}
		Sprite chatOverlay = stage.getSprite("chat");
		if (chatOverlay != null) {
			chatOverlay.addAnimationStep(new TimedAnimationStep(
					500, opacity, false));
			if (forced && !chatVisible) {
				chatVisible = true;
				Sprite chatBackdrop = stage.getSprite("chatinput");
				if (chatBackdrop != null) {
					chatBackdrop.addAnimationStep(new TimedAnimationStep(
							100, opacity, false));
					chatInput.requestFocus();
					chatPanel.setReceiveMouseEventsEnabled(true);
					chatInput.setEditable(true);
				}
			}
			((TextPanelSprite) chatOverlay).setVisible(
					chatVisible);
		}

		Sprite chatToggle = stage.getSprite("toggleChatStayVisible");
		if (chatToggle != null) {
			chatToggle.addAnimationStep(new TimedAnimationStep(0, opacity, false));
		}

		chatToggle = stage.getSprite("teamChat");
		if (chatToggle != null) {
			chatToggle.addAnimationStep(new TimedAnimationStep(0, opacity, false));
		}
	}

	private final void hideChat(boolean forced, boolean interrupt, boolean trailing) {
		if (interrupt) {
			cancelChatAnimations(forced);
		}
		TimedAnimationStep hideStep;
		Sprite chatFront = stage.getSprite("chat");
		if (chatFront != null) {
			Sprite chatBackdrop = stage.getSprite("teamChat");
			Sprite chatSticky = stage.getSprite("toggleChatStayVisible");
			if (chatStayVisible) {
				chatFocused = true;
				hideStep = new TimedAnimationStep(
						500, 0xFF, false);
				chatFront.addAnimationStep(hideStep);
			}
			else if (chatFocused && chatVisible == forced) {
				chatFocused = false;
				if (trailing) {
					hideStep = new TimedAnimationStep(4000);
					chatFront.addAnimationStep(hideStep);
					
					if (chatSticky != null) {
						hideStep = new TimedAnimationStep(4000);
						chatSticky.addAnimationStep(hideStep);
					}
				}
				hideStep = new TimedAnimationStep(1000, 0x01, false);
				chatFront.addAnimationStep(hideStep);
				if (chatSticky != null) {
					hideStep = new TimedAnimationStep(1000, 0x00, false);
					chatSticky.addAnimationStep(hideStep);
				}
			}
			if (forced && chatVisible) {
				chatVisible = false;
				hideStep = new TimedAnimationStep(
						500, 0x01, false);
				Sprite chatToggle = stage.getSprite("chatinput");
				if (chatToggle != null) {
					chatToggle.addAnimationStep(hideStep);
					chatPanel.setReceiveMouseEventsEnabled(false);
					chatInput.setEditable(false);
				}
				if (chatBackdrop != null) {
					chatBackdrop.addAnimationStep(
							new TimedAnimationStep(500, 0x00, false));
				}
			}
			((TextPanelSprite) chatFront).setVisible(
					chatVisible);
		}
	}

	@Override
	public void close() {
		if (ambientSound != null) {
			ambientSound.stop();
		}
		game = null;
		stage.removeAll();
		stage = null;
	}

	@Override
	public void updateSpecials(List<ActionDef> routeUpdates)
	{
		for (ActionDef newRoute : routeUpdates)
		{
			Unit u = unitsById.get(newRoute.range);
			if (u != null)
			{
				Action a = new Action(newRoute);
				String spriteID = "Special:" + newRoute.range + ":" + a.key;
				stage.removeSprite(spriteID);

				if (newRoute.instant && u.isAlive())
				{
					u.getActions().add(a);
					if (!a.effect.equals(""))
					{
						ImageSprite sp = new ImageSprite(a.repeatable ? 2000000
							: 2000004, spriteID, game.getImage("pics/telvotia/" + a.effect), null, null, null);
						sp.setGroupID("" + newRoute.range);
						sp.addAnimationStep(new AnimationStep(0, 0));

						stage.addSprite(sp);

						if ((newRoute.key.equals("Grounded")) || (newRoute.key.equals("Slowed")))
						{
							ImageSprite shadow = new ImageSprite(2000000, spriteID + ":B",
								game.getImage("pics/telvotia/" + a.effect.replace("front", "behind")), null, null, null);
								shadow.setGroupID(spriteID);
								shadow.addAnimationStep(new AnimationStep(0, 0));

								stage.addSprite(shadow);
						}
					}
					if ((u.getUnitType().getName().equals(BattleScreen.HAMMER_UNIT_TYPE)) && (a.key.equals("HammerHitReady")))
					{
						u.setDisabled(true);
						SmileyUnitSprite su = (SmileyUnitSprite) stage.getSprite("Unit:" + u.getSerial());
						if (su != null)
						{
							if (su.getModeIndex() == 1)
							{
								su.setMode(1, su.getAnchor(), game, -1, false);
							}
						}
					}
					if ((a.key.equals("CommandAura")) || (a.key.equals("HealAura")) || (a.key.equals("RangeAura")))
					{
						stage.addGroup("Unit:" + u.getSerial() + ":Aura", "" + u.getSerial())
							.addAnimationStep(new AnimationStep(0, 0, 0, 0));

						int[] dx = new int[] { -tileWidth, tileWidth, 2 * tileWidth, tileWidth, -tileWidth, -2 * tileWidth };

						int[] dy = new int[] { (int)(-1.5D * tileHeight), (int)(-1.5D * tileHeight), 0, (int)(1.5D * tileHeight), (int)(1.5D * tileHeight), 0 };
						for (int i = 0; i < 6; i++)
						{
							ImageSprite corner = new ImageSprite(2000000, "Unit:" + u.getSerial() + ":Aura:" + i, game.getImage("pics/telvotia/range_center_2.png"), null, null, null);
							corner.setGroupID("Unit:" + u.getSerial() + ":Aura");
							corner.addAnimationStep(new AnimationStep(0, dx[i], dy[i], -1));
							stage.addSprite(corner);
						}
					}
				}
				else
				{
					u.getActions().remove(a);
					if ((u.getUnitType().getName().equals(BattleScreen.HAMMER_UNIT_TYPE)) && (a.key.equals("HammerHitReady")))
					{
						u.setDisabled(false);
						SmileyUnitSprite su = (SmileyUnitSprite) stage.getSprite("Unit:" + u.getSerial());
						if (su != null)
						{
							if (su.getModeIndex() == 1)
							{
								su.setMode(1, su.getAnchor(), game, -1, false);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void setCities(List<PlayerState> updates)
	{
		for (PlayerState pPlayerState : updates)
		{
			Point p = new Point(pPlayerState.getWidth(), pPlayerState.getHeight());
			if (cityTiles.containsKey(p))
			{
				BuildingSprite tileSprite = cityTiles.get(p);
				tileSprite.setLabel(pPlayerState.getTitle());
				tileSprite.setCount(pPlayerState.getType());
				if ((pPlayerState.getState() == 1) && (tileSprite.getOwner() != null))
				{
					if (tileSprite.getOwner().playerId == game.getOrCreateLocalPlayer().playerId)
					{
						foodBonus -= 150;
						bonusCount--;
					}
					else if (tileSprite.getOwner().team == game.getOrCreateLocalPlayer().team)
						foodBonus -= 50;
				}
				if (pPlayerState.getMode() >= 0)
				{
					UnitType2 a = game.findPlayerByHandle(pPlayerState.getMode());
					if (a != null)
					{
						tileSprite.setOwner(a, game.getServer());
						if (pPlayerState.getState() == 1)
							if (game.getOrCreateLocalPlayer().playerId == pPlayerState.getMode())
							{
								foodBonus += 150;
								bonusCount++;
							}
							else if (game.getOrCreateLocalPlayer().team == a.team)
								foodBonus += 50;
					}
				}
				else
					tileSprite.setOwner(null, game.getServer());
			}
			else
			{
				Point2D.Double pt = gridToPixel(pPlayerState.getWidth(), pPlayerState.getHeight());
				BuildingSprite building = new BuildingSprite(1999999, "City:" + p, pPlayerState.getType(), pPlayerState.getState());
				building.setLabel(pPlayerState.getTitle());
				String specialCityLabelSpriteID = "CityName:" + pPlayerState.getTitle();
				
				byte x = pPlayerState.getMode();
				CityNameSprite cityLabel = new CityNameSprite(2000006, specialCityLabelSpriteID, x, (byte)0, false, this.game, this.game.hasSpecialStart(), CityNameSprite.TileKind.CITY);
				cityLabel.setGroupID(building.getID());
				cityLabel.addAnimationStep(new AnimationStep(0, 0));
				building.setListener(cityLabel);
				if (pPlayerState.getMode() >= 0)
				{
					UnitType2 a = game.findPlayerByHandle(pPlayerState.getMode());
					if (a != null)
					{
						building.setOwner(a, game.getServer());
						if (pPlayerState.getState() == 1)
							if (game.getOrCreateLocalPlayer().playerId == pPlayerState.getMode())
							{
								foodBonus += 150;
								bonusCount++;
							}
							else if (game.getOrCreateLocalPlayer().team == a.team)
								foodBonus += 50;
					}
				}
				else
					building.setOwner(null, game.getServer());
				building.setGroupID("ALL_TILES");
				building.addAnimationStep(new AnimationStep((int)pt.x, (int)pt.y));
				
				stage.addSprite(building);
				stage.addSprite(cityLabel);

				cityTiles.put(new Point(pPlayerState.getWidth(), pPlayerState.getHeight()), building);
			}
		}
		updateFoodBar();
	}

	@Override
	public void refresh()
	{
		
		// Level indicator
		
		UnitType2 localPlayer = game.findPlayerByNick(game.getLocalNick());
		
		DisplayBox levelBack = new DisplayBox(3000001, "LevelBack", 208, 27);
		levelBack.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelBack.addAnimationStep(new AnimationStep(117, 20));
		stage.addSprite(levelBack);
		
		KImage pic = game.levelIconImage((int) localPlayer.level);
		
		
		ImageSprite levelIcon = new ImageSprite(3000001, pic, null, null, null);
		levelIcon.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelIcon.addAnimationStep(new AnimationStep(34, 20));
		
		stage.addSprite(levelIcon);
		
		TextSprite levelName = new TextSprite(3000002, "" + localPlayer.level, 11, 1, Color.WHITE, Color.BLACK);
		levelName.setFontStyle(1);
		levelName.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelName.addAnimationStep(new AnimationStep(34, 20));
		stage.addSprite(levelName);
		
		
		Color rankColor = GameConstants.PALETTE_COLORS[game.getTeamColors().get(localPlayer.team).colorCode];
		TextSprite levelText = new TextSprite(3000002, TextFormatter.truncate(localPlayer.key, 168, ColorUtil.getFont(true, false, 11), "..."), 11, 1, rankColor, Color.BLACK);
		levelText.setGroupID("ALL_UI_BACKGROUND_TILES");
		levelText.addAnimationStep(new AnimationStep(117, 20));
		stage.addSprite(levelText);
		
		stage.removeSprite("teamChat");
		
		if (isTeamChatAvailable())
		{
			
			ImageSprite teamChatButton = new ImageSprite(3000000, "teamChat", game.getImage("pics/telvotia/chat_toggle_team-enabled.png"), game.getImage(CHAT_TEAM_ENABLED_HOVER_ICON), null, "TOGGLE_TEAM_CHAT");
			teamChatButton.setTooltipSprite(new TipBubbleSprite(3000001, "teamChatSpriteTooltip", "Nachrichten nur ans\neigene Team schicken\n(Strg+T)", (byte) 0, 11, 1, new Rectangle(0, 0)));
			teamChatButton.setGroupID("chatinput");
			teamChatButton.addAnimationStep(new AnimationStep(chatPanel.getWidth() / 2 + 19, -1));
			
			teamChatButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			stage.addSprite(teamChatButton);
		}
		else
			this.teamChatEnabled = false;
	}

	/**
	 * True only when getOtherTeamNames() returns a non-empty string and at least one other player
	 * shares the local player's team and has a key not starting with "AI".
	 */
	private boolean isTeamChatAvailable()
	{
		boolean otherTeams = ! "".equals(getOtherTeamNames());
		if (otherTeams) {
			UnitType2 ownPlayer = this.game.getLocalPlayer();
			Iterator<UnitType2> players = this.game.getPlayers().iterator();
			while (players.hasNext()) {
				UnitType2 player = players.next();
				if (ownPlayer.playerId == player.playerId) {
					continue;
				}
				if (ownPlayer.team == player.team && ! player.key.startsWith("AI")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void hide()
	{
		try {
			game.setChatText(chatInput.getText());
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return;
		}
	}

	@Override
	public Tile findAt(Point mouse) {
		try {
			return this.tilesByPoint.get(mouse);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return null;
		}
	}

	@Override
	public ByteGroup getTile(byte region)
	{
		try {
			return game.getTerrainInfo(region);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return null;
		}
	}

	@Override
	public void updateDomination(List<DominationUpdate> updates)
	{
		DominationUpdate du;
		for (Iterator it = updates.iterator(); it.hasNext(); ) { du = (DominationUpdate)it.next();
			String spriteID = du.x + ":" + du.y;
			if (this.flagSprites.containsKey(spriteID)) {
				GridPosition np = du.team != -1 ? this.game.getTeamColors().get(du.team) : null;
				WinningZone ws = this.flagSprites.get(spriteID);
				GridPosition old = ws.getZone();

				if (old != null) {
					this.flagCounts[old.team] -= 1;
					refreshFlagCount(old.team);
				}

				if ((du.team != -1) && (du.team == this.game.getOrCreateLocalPlayer().team)) {
					ws.setZoneRecorded(this.game.getTeamColors().get(du.team), this.game.getServer(), true);
				} else {
					ws.setZoneRecorded(np, this.game.getServer(), false);
				}

				if (np != null) {
					this.flagCounts[np.team] += 1;
					refreshFlagCount(np.team);

					byte flagType = np.colorCode;
					this.spriteFactory.addImage(2000000, this.game.getImage(

						"pics/telvotia/_units/effects/domination/flageffect_color-" + flagType + "...alwayscopy.gif"), null, ws.getID(), 0, 0, null).addAnimationStep(new TimedAnimationStep(1000, -1, true));
				}
			}
			else
			{
				Point2D.Double pixel = gridToPixel(du.x, du.y);
				WinningZone ws = new WinningZone(1999999, "Domination:" + du.x + ":" + du.y, this.game.getServer());

				GridPosition np = du.team != -1 ? this.game.getTeamColors().get(du.team) : null;
				if ((np != null) && (np.team == this.game.getOrCreateLocalPlayer().team)) {
					ws.setZoneRecorded(np, this.game.getServer(), true);
				} else {
					ws.setZoneRecorded(np, this.game.getServer(), false);
				}

				if (np != null) {
					this.flagCounts[np.team] += 1;
					refreshFlagCount(np.team);
				}

				ws.setGroupID("ALL_TILES");
				ws.addAnimationStep(new AnimationStep((int)pixel.x, (int)pixel.y));

				this.stage.addSprite(ws);
				this.flagSprites.put(spriteID, ws);
			}
		}
	}

	private void refreshFlagCount(int zone)
	{
		TextSprite flagSprite = (TextSprite)this.stage.getSprite("TeamFlagCount:" + zone);
		if (flagSprite != null)
			flagSprite.setText("\u00d7 " + this.flagCounts[zone]);
	}

	private final void updateTeamPoints(String teamPointUpdate)
	{
		String[] arr = teamPointUpdate.split(";");
		for (String p : arr)
		{
			String[] t = p.split(":");
			int zone = Integer.parseInt(t[0]);
			int nextPoints = getPendingPoints(zone);
			TextSprite pointsNextRoundText = (TextSprite)this.stage.getSprite("TeamPointsNextRound:" + t[0]);
			if ((pointsNextRoundText != null) && (nextPoints > 0))
			{
				pointsNextRoundText.setText("+  " + nextPoints);
				pointsNextRoundText.addAnimationStep(new AnimationStep(pointsNextRoundText.getWidth() / 2 - 2, 0));
			}
			else if (pointsNextRoundText != null)
			{
				pointsNextRoundText.addAnimationStep(new TimedAnimationStep(0, 0, false));
			}
			
			TextSprite teamPointText = (TextSprite)this.stage.getSprite("TeamPointText:" + t[0]);
			if (teamPointText != null)
			{
				teamPointText.setText(t[1]);
				
				
				teamPointText.addAnimationStep(new AnimationStep(nextPoints > 0 ? -teamPointText.getWidth()/2 -10 : 0, 0));
			}
			ImageSprite fullTeamBar = (ImageSprite)this.stage.getSprite("FullTeamBar:" + t[0]);
			int points = Integer.parseInt(t[1]);
			if (fullTeamBar != null)
			{
				float relFill = Math.min(1.0F, (float) points / this.game.getMapHeader().maxPoints);
				fullTeamBar.addAnimationStep(new TimedAnimationStep(new Rectangle(-fullTeamBar.getWidth() / 2, -fullTeamBar.getHeight() / 2, (int)(fullTeamBar.getWidth() * relFill), fullTeamBar.getHeight())));
			}
			ImageSprite teamMark = (ImageSprite)this.stage.getSprite("ExclamationMark:" + zone);
			if (points + nextPoints >= this.game.getMapHeader().maxPoints)
			{
				if (teamMark != null)
					teamMark.addAnimationStep(new TimedAnimationStep(0, -1, false));
			}
			else if (teamMark != null)
				teamMark.addAnimationStep(new TimedAnimationStep(0, 0, false));
		}
	}

	private final int getPendingPoints(int zone)
	{
		int flags = this.flagCounts[zone];
		if (flags > 0)
		{
			int nextPoints = 0;
			for (int i = 0; i < flags; i++)
				nextPoints += (i < GameConstants.TEAM_SIZES.length ? GameConstants.TEAM_SIZES[i] : 1);

			return nextPoints;
		}
		return 0;
	}

	@Override
	public void updateReinforcements(ReinforcementUpdate[] commands)
	{
		try {
			this.regions = commands;
			Arrays.sort(this.regions, new Comparator()
			{
				public int compareEntries(ReinforcementUpdate o1, ReinforcementUpdate o2)
				{
					try {
						if (o1.height == o2.height) {
							return 0;
						}
						if (o1.height == -1) {
							return 1;
						}
						if (o2.height == -1) {
							return -1;
						}
						else return o1.height < o2.height ? -1 : o1.height > o2.height ? 1 : 0;
					} catch (TelvoTiaGameManagerImpl$Exception e) {
						return 0;
					}
				}

				@Override
				public int compare(Object o1, Object o2) {
					try {
						return compareEntries((ReinforcementUpdate)o1, (ReinforcementUpdate)o2);
					} catch (TelvoTiaGameManagerImpl$Exception e) {
						return 0;
					}
				}
			});
			this.stage.removeSpritesOfGroup("ReinforcementBack");
			this.stage.removeSpritesOfGroup("ReinforcementQueueBox");
			int i = 0;


			for (i = 0; (i < this.regions.length) && (i < 5); i++) {

				UnitDefinition ut = this.game.getUnitDefinition(this.regions[i].width);
				Unit unit = new Unit(ut, this.game.getLocalPlayer().playerId, this.game.getLocalPlayer().team, 0, true);


				SmileyUnitSprite sus = new SmileyUnitSprite(3000004, "Reinforcement:" + i, unit, null, this.game);

				sus.setMode(0, 5, this.game, 0, this.regions[i].height <= 0);
				sus.setGroupID("ReinforcementBack");

				int x = (int)(-103.0F + 0.7F * sus.getWidth() * i);

				sus.addAnimationStep(new AnimationStep(0, x, (int)(15.0F + ut.getAbsolutePosition()[1] * 0.7F), 0.7F, 0.0F, -1, false));
				this.stage.addSprite(sus);

				if (this.regions[i].height > 0)
				{
					TextSprite text = new TextSprite(3000005, "" + this.regions[i].height, 12, 1, Color.WHITE, Color.BLACK);


					text.setGroupID("ReinforcementBack");
					text.addAnimationStep(new AnimationStep(x, 0));
					this.stage.addSprite(text);
				}
			}
			int queueSize = this.regions.length - 5;
			float column = 45.5F;
			reinforcementInfoSprite.setHeight((int)(column * queueSize + column));
			reinforcementInfoSprite.addAnimationStep(new TimedAnimationStep(745, 35 + reinforcementInfoSprite.getHeight() / 2));
			if (this.regions.length > 5)
			{
				reinforcementInfoButton.addAnimationStep(new TimedAnimationStep(0, -1, false));
			}
			else {
				reinforcementInfoButton.addAnimationStep(new TimedAnimationStep(0, 0, false));
			}
			for (; i < this.regions.length; i++) {

				UnitDefinition ut = this.game.getUnitDefinition(this.regions[i].width);
				Unit unit = new Unit(ut, this.game.getLocalPlayer().playerId, this.game.getLocalPlayer().team, 0, true);
				SmileyUnitSprite sus = new SmileyUnitSprite(3000004, "Reinforcement:" + i, unit, null, this.game);

				sus.setMode(0, 5, this.game, 0, this.regions[i].height <= 0);
				sus.setGroupID("ReinforcementQueueBox");

				int x = 0;
				int y = (int)(column - reinforcementInfoSprite.getHeight() / 2 + column * (i - 5)); 
				sus.addAnimationStep(new AnimationStep(0, x, (int)(y + 10 + ut.getAbsolutePosition()[1] * 0.7F), 0.7F, 0.0F, -1, false));
				this.stage.addSprite(sus);

				if (this.regions[i].height > 0)
				{
					TextSprite text = new TextSprite(3000005, "" + this.regions[i].height, 12, 1, Color.WHITE, Color.BLACK);

					text.setGroupID("ReinforcementQueueBox");
					text.addAnimationStep(new AnimationStep(x, y));
					this.stage.addSprite(text);
				}
			}
			return;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return;
		}
	}

	public static boolean isTeamChatEnabled(BattleScreen screen)
	{
		return screen.teamChatEnabled;
	}

	public static AnimationStepStopObserver getStopObserver(BattleScreen renderer, Unit pUnit)
	{
		try {
			return renderer.createStopObserver(pUnit);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return null;
		}
	}

	public static SoundEffectCache getController(BattleScreen renderer)
	{
		return renderer.battleModel;
	}

	public static boolean canReach(BattleScreen graphicModel2, Unit u1, Unit u2)
	{
		try {
			return graphicModel2.canHammerHit(u1, u2);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
			return false;
		}
	}

	public static Stage getStage(BattleScreen battleRhombusModel)
	{
		return battleRhombusModel.stage;
	}

}
