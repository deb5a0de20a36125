package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import base.KImage;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements EditorView, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener {
	
	private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";

	private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";

	private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";
	private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
	private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";

	private static final String CHAT_STICKY_ENABLED_ICON = "pics/telvotia/chat_toggle_sticky-enabled.png";
	private static final String CHAT_STICKY_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-enabled_hover.png";
	private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";
	private static final String CHAT_STICKY_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-disabled_hover.png";

	private static final String KILL_KING_OBJECTIVE = "kill the king player";
	private static final int PANEL_WIDTH = 225;
	private static final int MAP_HEIGHT = 647;
	// Chat
	private static final String CHAT_GROUP_ID = "chat";
	private final static String chatInputId = "chatinput";

	private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";

	private final static String[] TERRAIN_NAMES;
	private final static String[] TERRAIN_IMAGE_EXTENSIONS;
	private final static String[] COMPASS_DIRECTIONS;

	/** image variant by position: PALETTE_TABLE[(y + 600) % 6][(x + 300) % 3] **/
	private final static byte[][] PALETTE_TABLE;

	private final static String[] CORNER_NAMES;
	private final static int[][] EMPTY_GRID;

	private static final Color HIGHLIGHT_COLOR;
	/** current game */
	public GameWindow game;

	/** the stage to use for displaying this map */
	private Stage stage;

	/** maps for units */
	private Map<Integer, Unit> unitsById;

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

	private Sprite activeInfoSprite;
	private byte activeTeam = -1;

	private byte pendingDirection;

	private MinimapSprite mapLayer;
	private Sprite cameraSprite;
	private TextSprite bannerSprite;
	private KImage arrowImages[];
	private LabelSprite destinationSprite;
	private SpriteFactory spriteFactory;
	private ImageSprite reinforcementInfoButton;

	private static final Object COMMANDER_UNIT_TYPE;

	/** adds a sprite to the stage when run */
	class SpriteAdder implements Runnable {
		private final Sprite s;
		public SpriteAdder(Sprite s) {
			this.s = s;
		}

		@Override
		public void run() {
			// If adding fails, the exception is swallowed and the sprite is simply not shown.
			try {
				BattleScreen.this.stage.addSprite(s);
			} catch (TelvoTiaGameManagerImpl$Exception e) {
			}
		}
	}

	private final void addRivetSprites() {

		try {

			// rivets

			KImage rivetImage = game.getImage("pics/telvotia/_interface/other/rivet.png");

			// The half image size is added to each offset. For example, a 10 px wide rivet at
			// offset -5 gets x = 5 - 5 = 0.
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 - 5, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 - 5, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 269, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 269, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 279, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 279, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 765, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 765, rivetImage.getHeight(null) / 2 + 29, null);

			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 777, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 29, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 - 3, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 29, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 42, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 42, null);

			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 176, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 176, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 190, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 190, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 301, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 301, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 314, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 314, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 558, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 558, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 776, rivetImage.getHeight(null) / 2 + 571, null);
			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 571, null);

			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 777, rivetImage.getHeight(null) / 2 + 677, null);

			spriteFactory.addImageSprite(3000001, rivetImage, null, "ALL_UI_BACKGROUND_TILES", rivetImage.getWidth(null) / 2 + 993, rivetImage.getHeight(null) / 2 + 677, null);

			KImage mapImage = game.getImage("pics/telvotia/displaybox-temp_unitscreen_unit-map.png");

			spriteFactory.addImageSprite(3000001, mapImage, null, "ALL_UI_BACKGROUND_TILES", stage.getDefaultWidth() - 220 + mapImage.getWidth(null) / 2, 55 + mapImage.getHeight(null) / 2, null);

		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	private final void createBaseSprites() {
		try {
			markerSprites = new Sprite[0];

			// create a group for all the tiles
			stage.addGroup("ALL_TILES");
			// The camera is the ALL_TILES group sprite itself, so moving it scrolls every tile,
			// arrow and range group nested in it.
			cameraSprite = stage.getSprite("ALL_TILES");

			stage.addGroup("ALL_UI_TILES");

			stage.addGroup("ARROWSPRITES", "ALL_TILES");

			stage.addGroup("ARROWSPRITES_ABSOLUTE", "ALL_UI_TILES");

			// A zero-offset step anchors these groups at their parent's origin.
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

			// The background is 4 px taller than the text bar and uses id 2999999, one below the
			// bar's 3000000.
			BoxSprite metaInfoBarBackground = new BoxSprite(2999999, null, Color.BLACK, new Rectangle(stage.getDefaultWidth() / 2, bannerSprite.getHeight() + 4));

			// The background is grouped under the bar's id "metaInfoBar", so it is positioned
			// relative to the bar.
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
	public void b(List<TileInfo> tilesToUpdate) {
		try {
			for (TileInfo ti : tilesToUpdate) {
				// Every passed position must already be in tilesByPoint, otherwise tile is null
				// here.
				Tile tile = tilesByPoint.get(ti.position);
				tile.highlight = ti.id;

				// remove the tile sprite from the stage first
				stage.removeSprite(tile.position.x + ":" + tile.position.y);
				// then remove the sight image
				boolean drawSight = stage.removeSprite(tile.position.x + ":" + tile.position.y + "S") != null;

				// add the sprites of the tile again

				addTileSprites(ti, tileImages, drawSight);

				// addBorders ignores a tile whose sprite is not on the stage, so any sprites
				// queued by addTileSprites are flushed before the borders are rebuilt.
				stage.addAllDelayedSprites();

				// Border ids are "Border:x:y:direction", so the old ones are removed before they
				// are re-added. Only this tile's own edges are redone here.
				removeBorders(tile);
				addBorders(tile);
			}

			stage.addAllDelayedSprites();
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	@Override
	public void a(List<TileInfo> tiles) {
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
						// The map is ringed by dummy tiles of id 5, two cells deep. For example, a
						// 10x8 map scans 14x12 = 168 positions and adds 88 dummies.
						dummies.add(new TileInfo(gridPoint(x, y), (byte) 5));
					}
				}
			}

			// This appends to the caller's list, so the list passed in must be mutable.
			tiles.addAll(dummies);

			// create the tile board
			for (TileInfo ti : tiles) {
				Tile tile = new Tile(ti.position.x, ti.position.y, ti.id);
				if (!dummies.contains(tile)) {
					tilesByPoint.put(tile.position, tile);
				}

				addTileSprites(ti, tileImages, true);
				t++;
			}
			stage.addAllDelayedSprites();

			markerSprites = new Sprite[20];
			arrowImages = new KImage[6];
			// COMPASS_DIRECTIONS must have at least six entries.
			for (int a = 0; a < arrowImages.length; a++) {
				arrowImages[a] = game.getImage("pics/telvotia/patharrow_" + COMPASS_DIRECTIONS[a] + ".png");
			}
			for (int i = 0; i < markerSprites.length; i++) {
				markerSprites[i] = createPathSprite(tilesByPoint.get(new Point(0, 0)), Color.BLUE, i, ((Player) game.getPlayers().get(game.getCurrentPlayer().id)).row);
			}
			this.destinationSprite = createHexOutline("path end marker", "ALL_TILES", 1500002, HIGHLIGHT_COLOR);

			// link map tiles
			for (Tile c : tilesByPoint.values()) {
				linkNeighbors(c);
			}

			assignTileColors();

			hideLoadingScreen();

			// Once the loading screen is gone, the whole board is shifted by one tile width and
			// height.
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

			// activeTeam and pendingDirection are bytes passed by value, so later changes to these
			// fields are not seen by the minimap.
			mapLayer = new MinimapSprite(3000001, game.getMapHeader(), tilesByPoint, unitsById, game, activeTeam, pendingDirection);
			mapLayer.setGroupID("ALL_UI_BACKGROUND_TILES");
			// The minimap sits 217 px from the right edge and 63 px from the top, which is 3 px
			// right of and 8 px below the frame placed at 220 and 55 in addRivetSprites.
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
			// This removes the LoadingScreen group together with every sprite in it.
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

			// The group sits at the origin, so its sprites use absolute screen centres: logo 60
			// above centre, march image 15 below, text 55 below, bar 90 below.
			stage.addGroup("LoadingScreen").addAnimationStep(new AnimationStep(0, 0));

			spriteFactory.addImageSprite(0, game.getImage("pics/telvotia/loading_bg_001.jpg"), null, "LoadingScreen", screenCenterX, screenCenterY, null);

			// logo
			spriteFactory.addImageSprite(1, game.getImage("pics/telvotia/loading_logo_001.gif"), null, "LoadingScreen", logoCenterX, logoCenterY, null);

			// soldiers
			spriteFactory.addImageSprite(2, game.getImage("pics/telvotia/loading_march-ani_001.gif"), null, "LoadingScreen", imageCenterX, imageCenterY, null);

			// progress bar
			spriteFactory.addImageSprite(3, game.getImage("pics/telvotia/loading_bar_001.gif"), null, "LoadingScreen", barCenterX, barCenterY, null);

			// write text about loading process
			spriteFactory.addTextSprite(4, "wird geladen...", "LoadingScreen", 12, 1, Color.WHITE, Color.BLACK, textCenterX, textCenterY);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	/**
	 * @return a hexagonal outline around a map tile, to mark it
	 */
	private final LabelSprite createHexOutline(String s, String spriteGroupID, int spriteID, Color color) {
		try {
			LabelSprite sprite = new LabelSprite(s, spriteID, color);
			sprite.setGroupID(spriteGroupID);

			// A HashSet does not keep the clockwise order of the lines.
			Set<Shape> lineshapes = new HashSet<Shape>();
			// add lines, in clockwise order starting at the top
			lineshapes.add(new Line2D.Double(0, -tileHeight, tileWidth, -tileHeight / 2));
			lineshapes.add(new Line2D.Double(tileWidth, -tileHeight / 2, tileWidth, tileHeight / 2));
			lineshapes.add(new Line2D.Double(tileWidth, tileHeight / 2, 0, tileHeight));
			lineshapes.add(new Line2D.Double(0, tileHeight, -tileWidth, tileHeight / 2));
			lineshapes.add(new Line2D.Double(-tileWidth, tileHeight / 2, -tileWidth, -tileHeight / 2));
			lineshapes.add(new Line2D.Double(-tileWidth, -tileHeight / 2, 0, -tileHeight));
			sprite.setShapes(lineshapes);

			stage.addSprite(sprite);
			return sprite;
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
		// Callers get null when the sprite could not be added.
		return null;
	}

	/** loads the tile images and the border images */
	private final void loadTileImages() {
		try {
			// There are 7 terrain types, each with 9 base variants and 6 border images, one per
			// direction.
			tileImages = new KImage[7][];
			overlayImages = new KImage[7][];

			for (int a = 0; a < tileImages.length; a++) {
				tileImages[a] = new KImage[9];
				for (int b = 0; b < 9; b++) {
					tileImages[a][b] = game.getImage("pics/telvotia/tiles/tile-basic_" + TERRAIN_NAMES[a] + "_" + (b + 1) + "." + TERRAIN_IMAGE_EXTENSIONS[a]);
				}

				overlayImages[a] = new KImage[6];
				for (int b = 0; b < 6; b++) {
					// A negative EMPTY_GRID entry means no border image for that terrain and
					// corner. The slot stays null, and addBorders skips such edges.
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
			// LinkedHashMap iterates in insertion order, so groups are found in the order the
			// tiles were put in.
			for (Tile t : tilesByPoint.values()) {
				// non-assigned tile has been found
				if (!assignedTiles.contains(t)) {
					List<Tile> currentList = new ArrayList<Tile>();
					// nextInt(8) yields 0..7, so the first tile of a group gets variant 1..8.
					// applyTileImage uses highlight - 1 as the index into the 9 images per
					// terrain.
					t.highlight = (byte) (1 + (new Random()).nextInt(8));
					applyTileImage(t);
					assignedTiles.add(t);
					currentList.add(t);
					// Recursion depth grows with the size of the connected same-terrain region.
					floodFillGroup(t, currentList, assignedTiles);
					groups.add(currentList);
				}
			}

			// Borders are added only after every tile has its variant.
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
				int direction = Anchor.getDirection(tile.position, neighbourTile.position);
				// -1 means the two positions are not adjacent. The RuntimeException leaves this
				// method, which has no catch of its own.
				if (direction == -1) {
					throw new RuntimeException("Tile " + tile.position + " and tile " + neighbourTile.position + " are not neighbours.");
				} else {
					// edges without a border image are skipped
					if (overlayImages[tile.terrain - 1][direction] != null) {
						if (BorderRule.canConnect(tile, neighbourTile)) {
							ImageSprite sprite = new ImageSprite(createTileSpriteId(tile.position.x, tile.position.y, tile.terrain, direction, neighbourTile), "Border:"
								+ tile.position.x + ":" + tile.position.y + ":" + direction, overlayImages[tile.terrain - 1][direction], null, null, null);
							// Each border is grouped under its tile's sprite, so a zero offset
							// places it on that tile and it moves with it.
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
			// Both terrain and highlight are 1-based, so terrain 1..7 and highlight 1..9 map to
			// indexes 0..6 and 0..8.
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

			// Java's % keeps the sign of the left operand, so 300 (a multiple of 3) is added first
			// to keep the column non-negative. For example, offsetX -2 gives 298 % 3 = 1. This
			// only holds while offsetX is at least -300.
			int xPos = (offsetX + 3 * 100) % 3;
			// Same guard for rows: 600 is a multiple of 6, so yPos stays in 0..5 while offsetY is
			// at least -600. The result indexes the 6x3 PALETTE_TABLE described above.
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
					byte d = (byte) Anchor.getDirection(tile.position, newNeighbour.position);
					if (d != -1) {
						// Neighbours are keyed by direction, so a tile holds at most one neighbour
						// per direction, six at most.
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
}
