package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.CommonTextField;
import base.ImageBox;
import base.KImage;
import base.TextPanel;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements EditorView, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener {
    private static final int DEFAULT_DELAY_MS = 2000;
    private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
    private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
    private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";
    private static final String previousLabel = "Vorherige";
    private static final String nextLabel = "N\u00e4chste";
    public static boolean debugMode = ClientConfig.debugMode;
    private static final String CHAT_TEAM_ENABLED_ICON = "pics/telvotia/chat_toggle_team-enabled.png";
    private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
    private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
    private static final String CHAT_TEAM_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-disabled_hover.png";
    private static final String CHAT_STICKY_ENABLED_ICON = "pics/telvotia/chat_toggle_sticky-enabled.png";
    private static final String CHAT_STICKY_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-enabled_hover.png";
    private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";
    private static final String CHAT_STICKY_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-disabled_hover.png";
    private static final String TEMPORARY_SPECIAL_KEY = "TemporarySpecial";
    private static final String KILL_KING_OBJECTIVE = "kill the king player";
    private static final int CHAT_PANEL_WIDTH = 609;
    private static final int CHAT_PANEL_HEIGHT = 225;
    private static final int PANEL_WIDTH = 345;
    private static final int FOOD_PANEL_X = 220;
    private static final int MAP_WIDTH = 781;
    private static final int MAP_HEIGHT = 647;
    private static final String CHAT_GROUP_ID = "chat";
    private static final String chatInputId = "chatinput";
    private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
    private static final String[] OWNER_SUFFIXES = new String[]{"_own.png", "_enemy.png"};
    private static final String[] TEAM_COLORS = new String[]{"infantry-light", "infantry-heavy", "cavalry-light", "cavalry-heavy", "artillery-light", "artillery-heavy"};
    private static final String infoUnitClassLabel = "Info Unit Class:";
    /**
     * These are the same six unit classes, light and heavy, in the same order as TEAM_COLORS. Keep
     * the two arrays aligned.
     */
    public static final String[] ACTION_KEYS = new String[]{"Leichte Infanterie", "Schwere Infanterie", "Leichte Kavallerie", "Schwere Kavallerie", "Leichte Artillerie", "Schwere Artillerie"};
    private static final String[] TERRAIN_NAMES = new String[]{"plain", "path", "forest", "mountain", "alps", "water", "castle"};
    /**
     * This array runs parallel to TERRAIN_NAMES: entry i is the file extension for terrain i, so
     * "forest" uses png. Keep the two arrays the same length and in the same order.
     */
    private static final String[] TERRAIN_IMAGE_EXTENSIONS = new String[]{"gif", "gif", "png", "gif", "gif", "gif", "gif"};
    private static final String[] COMPASS_DIRECTIONS = new String[]{"nw", "ne", "e", "se", "sw", "w"};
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
    public GameWindow game;
    private Stage stage;
    private Map<Integer, Unit> unitsById;
    private Set<Unit> selectedUnits;
    private LinkedHashMap<Point, Tile> tilesByPoint;
    private KImage sightImage;
    private int tileWidth;
    private int tileHeight;
    private KImage[][] tileImages;
    private KImage[][] overlayImages;
    private Sprite[] markerSprites;
    private KImage[] borderImages;
    private ShapeSprite lineOverlay;
    private Sprite activeInfoSprite;
    /**
     * This holds -1 until a team is assigned.
     */
    private byte activeTeam = -1;
    private byte pendingDirection;
    private MinimapSprite mapLayer;
    private boolean animateUnits;
    private int viewOffsetX;
    private int viewOffsetY;
    private float zoom = 1.0F;
    private Sprite cameraSprite;
    private ButtonSprite movePhaseBar;
    private ButtonSprite forfeitButton;
    /**
     * This is the fixed stage position of the banner, not one derived from the layout sizes.
     */
    private Point bannerPosition = new Point(1002, 593);
    private ButtonSprite readyButton;
    private TextSprite bannerSprite;
    private boolean canMove;
    private boolean boardEnabled;
    private Unit selectedUnit;
    private byte mode;
    private boolean canEndTurn;
    private boolean actionAllowed;
    private boolean dragging;
    private int mouseX;
    private int mouseY;
    private Point2D lastMousePoint;
    private boolean dragging2;
    private List<Message> messages;
    private boolean clickBlocked;
    private Tile hoveredTile;
    private Queue<Unit> pendingUnits;
    private List<Unit> clearedUnits;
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
    /**
     * There are ten slots, so valid indices are 0 to 9.
     */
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
    private Set<Unit> highlightedUnits = new HashSet<>();
    private SoundEffectCache battleModel;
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
    private ByteSize[] regions;
    private boolean foodInfoExpanded = false;
    private boolean needsLayout = false;
    private Sprite foodInfoBox;
    private ReinforcementBoxSprite reinforcementInfoSprite;
    private int cursorX;
    private int cursorY;
    private TextSprite foodBonusLabel;
    private TextSprite foodSurplusLabel;
    private TextSprite reinforcementBonusLabel;
    private TextSprite bottomPanel;
    private ImageSprite reinforcementInfoButton;
    private ImageSprite foodInfoButton;
    /**
     * This holds -1 while no popup action is pending.
     */
    private byte pendingPopupAction = (byte)-1;
    private boolean gameOver = false;
    private byte forfeitCount = 0;
    private boolean pendingSelect = false;
    private boolean busy = false;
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
                // If adding fails, the exception is dropped and the sprite simply never appears.
                BattleScreen.this.stage.addSprite(this.sprite);
            } catch (TelvoTiaGameManagerImpl$Exception e) {
            }

        }
    }

    @Override
    public void setAction(GameWindow game) {
        try {
            this.game = game;
            this.frame = game.getFrame();
            this.battleModel = this.game.getSoundPlayer();
            this.deadUnits = new Stack<>();
            this.flagSprites = new HashMap<>();
            // Only single get and put calls are synchronized. Iterating over the keys or values
            // still needs a synchronized block on this map.
            this.unitsById = Collections.synchronizedMap(new HashMap<>());
            this.selectedUnits = new HashSet<>();
            // This is an unbounded thread-safe queue, so units can be offered from another thread
            // without extra locking.
            this.pendingUnits = new LinkedBlockingQueue<>();
            this.clearedUnits = new ArrayList<>();
            this.messages = new ArrayList<>();
            this.canMove = true;
            this.canEndTurn = true;
            this.actionAllowed = true;
            this.boardEnabled = true;
            this.animateUnits = false;
            // These are static switches, so they apply to every ShadedSprite, not just those on
            // this screen.
            ShadedSprite.setEnabled(true);
            ShadedSprite.setHidden(false);
            // The stage has to exist before setupBattlefield runs, because that method reads it
            // through game.getStage().
            this.game.buildStage();
            this.setupBattlefield();
        } catch (TelvoTiaGameManagerImpl$Exception e) {
        }
    }

    /**
     * This reads the stage from the game, so it must run after game.buildStage().
     */
    private final void setupBattlefield() {
        try {
            this.stage = this.game.getStage();
            this.stage.setBackground(Color.BLACK);
            this.stage.setClipOffscreenSpritesEnabled(true);
            this.spriteFactory = new SpriteFactory(this.stage);
            // The stage is cleared before any sprite of this screen is added, so only sprites
            // added after this line remain on it.
            this.stage.removeAll();
            this.tileWidth = 36;
            this.tileHeight = 25;
            // With tileWidth 36 and tileHeight 25, the X offsets come out as 18, -18, -36, -18,
            // 18, 36 and the Y offsets as 12, 12, 0, -12, -12, 0, because integer division turns
            // 25 / 2 into 12. Both arrays are computed once here, so the tile size must be set
            // above them and later changes to it do not reach them.
            this.arrowOffsetX = new int[]{this.tileWidth / 2, -this.tileWidth / 2, -this.tileWidth, -this.tileWidth / 2, this.tileWidth / 2, this.tileWidth};
            this.arrowOffsetY = new int[]{this.tileHeight / 2, this.tileHeight / 2, 0, -this.tileHeight / 2, -this.tileHeight / 2, 0};
            // The 781 x 647 size repeats MAP_WIDTH and MAP_HEIGHT as literals, so change both
            // places together. The board starts 43 pixels below the top of the stage.
            this.boardBounds = new Rectangle(0, 43, 781, 647);
            // Building images are loaded before the board is set up. setupChat also runs last and
            // depends on this.stage, which is assigned above.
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
        // The 740 x 85 size repeats CHAT_WIDTH and CHAT_HEIGHT as literals.
        this.chatPanel = new TextPanelSprite(3000000, this.game.getServer(), "chat", 740, 85, panel);
        this.chatPanel.setScrollSpeed(0);
        this.chatPanel.setTextPanelStandardTextColor(Color.WHITE);
        this.chatPanel.setReceiveMouseEventsEnabled(false);
        this.chatPanel.setChangeListener(this);
        this.chatCenterX = 2 + this.chatPanel.getWidth() / 2;
        // This places the panel's centre half its height above a line 116 pixels from the bottom
        // edge, which keeps it clear of the input row.
        this.chatCenterY = this.stage.getDefaultSize().height - 116 + this.chatPanel.getHeight() / 2;
        this.chatPanel.addAnimationStep(new AnimationStep(this.chatCenterX, this.chatCenterY));
        this.chatPanel.addAnimationStep(new TimedAnimationStep(0, 1, false));
        this.stage.addSprite(this.chatPanel);
        this.chatInputX = this.chatPanel.getWidth() / 2 + 10;
        // The input row sits 18 pixels above the bottom edge, the same value as CHAT_INPUT_HEIGHT.
        this.chatInputY = this.stage.getDefaultSize().height - 18;
        this.chatInput = this.stage.addTextFieldSprite(3000001, "chatinput", "", 15, 740, 24, new AnimationStep(0, this.chatInputX, this.chatInputY, 1.0F, 0.0F, 1, false), true);
        this.game.getChannel().initTextField(this.chatInput);
        // The input starts read-only, in line with chatFocused starting as false.
        this.chatInput.setEditable(false);
        this.game.getChannel().setMessageModifier(new ChatMessageModifier(this));
        FrameSprite fs = new FrameSprite(2999999, "chatbackground", 1024, 256, ImageBox.getInstance("glass_pattern.repeat", -1, "telvotia"));
        fs.setTitle("CHAT");
        // The literal "chat" equals CHAT_GROUP_ID, and "chatinput" below equals chatInputId. Keep
        // the literals and the constants the same.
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
        // These offsets are measured from half the chat panel's width, so they move with the panel
        // size. Negative y values place the sprites above their anchor.
        separator.addAnimationStep(new AnimationStep(this.chatPanel.getWidth() / 2 + 14, -8));
        separator.setGroupID("chat");
        this.stage.addSprite(separator);
        // The toggle starts with the disabled icons, which matches chatStayVisible starting as
        // false.
        ImageSprite stayVisibleToggle = new ImageSprite(3000000, "toggleChatStayVisible", this.game.getImage("pics/telvotia/chat_toggle_sticky-disabled.png"), this.game.getImage("pics/telvotia/chat_toggle_sticky-disabled_hover.png"), null, "TOGGLE_CHAT_STAY_VISIBLE");
        stayVisibleToggle.setGroupID("chat");
        stayVisibleToggle.setTooltipSprite(new TipBubbleSprite(3000001, "toggleChatStayVisibleTooltip", "Chat bleibt im\nVordergrund\n(Strg+P)", (byte)0, 11, 1, new Rectangle(0, 0)));
        stayVisibleToggle.addAnimationStep(new AnimationStep(this.chatPanel.getWidth() / 2 + 28, -30));
        // Predefined cursor type 12 is Cursor.HAND_CURSOR.
        stayVisibleToggle.setMouseCursor(Cursor.getPredefinedCursor(12));
        this.stage.addSprite(stayVisibleToggle);
        // The SmileyBox button is added only when both checks hold: a stand-alone SBox server and
        // a loaded SmileyBox module.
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
            ShadingSprite ss = new ShadingSprite(3000010, null, tiles, this.stage.getDefaultWidth(), tiles[0].getWidth(null));
            ss.setGroupID("ALL_UI_TILES");
            // This is the bottom strip. Its centre sits half its height plus one pixel above the
            // bottom edge.
            ss.addAnimationStep(new AnimationStep(ss.getWidth() / 2, this.stage.getDefaultSize().height - ss.getHeight() / 2 - 1));
            this.stage.addSprite(ss);
            ss = new ShadingSprite(3000010, null, tiles, this.stage.getDefaultWidth(), tiles[0].getHeight(null));
            ss.setGroupID("ALL_UI_TILES");
            // This is the top strip, centred so that it starts one pixel below the top edge.
            ss.addAnimationStep(new AnimationStep(0, ss.getWidth() / 2, ss.getHeight() / 2 + 1, 1.0F, 0.5F, -1, false));
            this.stage.addSprite(ss);
            // The side strips reuse the same array, with all three slots set to the centre-left
            // image.
            tiles[0] = this.game.getImage("pics/telvotia/windowshading_cl.png");
            tiles[1] = this.game.getImage("pics/telvotia/windowshading_cl.png");
            tiles[2] = this.game.getImage("pics/telvotia/windowshading_cl.png");
            // The side strips are 22 pixels shorter than the stage. On a 768-pixel stage that
            // gives a height of 746, centred at 384, so the strip spans 11 to 757 between the top
            // and bottom strips.
            ss = new ShadingSprite(3000010, null, tiles, tiles[0].getWidth(null), this.stage.getDefaultSize().height - 22, true);
            ss.setGroupID("ALL_UI_TILES");
            ss.addAnimationStep(new AnimationStep(0, ss.getWidth() / 2, ss.getHeight() / 2 + 11, 1.0F, 0.0F, -1, false));
            this.stage.addSprite(ss);
            ss = new ShadingSprite(3000010, null, tiles, tiles[0].getWidth(null), this.stage.getDefaultSize().height - 22, true);
            ss.setGroupID("ALL_UI_TILES");
            // This is the right strip. Its centre is one pixel lower than the left strip's, at
            // ss.getHeight() / 2 + 12.
            ss.addAnimationStep(new AnimationStep(0, this.stage.getDefaultWidth() - ss.getWidth() / 2, ss.getHeight() / 2 + 12, 1.0F, 0.5F, -1, false));
            this.stage.addSprite(ss);
        } catch (TelvoTiaGameManagerImpl$Exception e) {
        }

    }

}
