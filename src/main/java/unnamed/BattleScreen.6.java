package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import base.GroupChat;
import base.KImage;
import base.module.Protocol;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements EditorView, MouseListener,
		MouseMotionListener, KeyListener, ActionListener, ChangeListener {
	private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
	private static final String PREVIOUS_LABEL = "Vorherige";

	public static boolean debugMode;

	private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
	private static final String CHAT_TEAM_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-disabled_hover.png";
	private static final String TEMPORARY_SPECIAL_KEY = "TemporarySpecial";
	private static final int CHAT_PANEL_WIDTH = 609;
	private static final int FOOD_PANEL_X = 220;
	private static final int MAP_WIDTH = 781;
	private static final int MAP_HEIGHT = 647;
	private static final String CHAT_GROUP_ID = "chat";
	private static final String chatInputId = "chatinput";
	private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
	private static final String[] OWNER_SUFFIXES;
	private static final Object COMMANDER_UNIT_TYPE;
	private static final Color HIGHLIGHT_COLOR;

	/**
	 * Runnable wrapper for adding a sprite to the stage from a queued task. A failed add is
	 * ignored.
	 */
	class SpriteAdder implements Runnable {
		private final Sprite sprite;

		public SpriteAdder(Sprite sprite) {
			this.sprite = sprite;
		}

		@Override
		public void run() {
			try {
				stage.addSprite(sprite);
			} catch (TelvoTiaGameManagerImpl$Exception _ex) {
			}
		}
	}

	public GameWindow game;
	private Stage stage;
	private Set<Unit> selectedUnits;
	private int tileWidth;
	private int tileHeight;
	private ShapeSprite lineOverlay;
	private byte activeTeam = -1;
	private MinimapSprite mapLayer;
	private boolean animateUnits;
	private int viewOffsetX;
	private int viewOffsetY;
	private float zoom = 1.0f;
	private Sprite cameraSprite;
	private ButtonSprite forfeitButton;
	private boolean boardEnabled;
	private Unit selectedUnit;
	private byte mode;
	private boolean canEndTurn;
	private boolean dragging;
	private int mouseX;
	private int mouseY;
	private Point2D lastMousePoint;
	private boolean dragging2;
	private boolean clickBlocked;
	private boolean chatVisible = false;
	private Rectangle boardBounds = new Rectangle();
	private AudioClip ambientSound;
	private IconStripSprite cursorInfoSprite;
	private List<HexMove> effects = new ArrayList<HexMove>();
	private boolean animating = false;

	private boolean rangeDisplayOn = false;
	private int hoverRange = 0;

	private boolean controlEnabled = false;
	private ShapeSprite maxRangeOutline;
	private ShapeSprite menuButton;
	private ShapeSprite minRangeOutline;
	private int[] flagCounts;
	private SpriteFactory spriteFactory;
	private ImageSprite reinforcementInfoButton;
	private boolean busy = false;
	private boolean hasWinner = false;

	/**
	 * A phase starting with "init" builds the board overlays and listeners. "initandstart" then
	 * also runs "start" at once.
	 */
	private final void handleGamePhase(String phase) {
		if (phase.startsWith("init")) {
			// The map layer goes on the stage only when the map exceeds 2016 x 1382 px.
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
					game.getPlayers());
			stage.addSprite(cursorInfoSprite);

			animateUnits = true;
			if (this.mapLayer != null) {
				this.recenterView();
				this.mapLayer.setLocalPlayer(this.activeTeam);
				this.mapLayer.setEnabled(this.boardEnabled);
			}

			stage.getSprite("ALL_UI_TILES").addAnimationStep(
					new AnimationStep(0, 0));
			GroupChat.out("Starting Game!");
			if (!this.selectedUnits.isEmpty()) {
				this
						.focusUnitIfNeeded((Unit) this.selectedUnits.iterator()
								.next(), true);
			}

			this.ambientSound = this.game.getServer().getSound(
					"pics/telvotia/sounds/environment-loop_001.au");

			refreshState();

			this.sendInitialAction();

			// Recursion runs only for the exact "initandstart" phase, so "start" is never
			// re-entered from itself.
			if ("initandstart".equals(phase)) {
				this.handleGamePhase("start");
			}
		} else if ("start".equals(phase)) {
			// Mode 1 gets the king HUD. Mode 2, and maps named with the tutorial lesson 5 prefix,
			// get the domination HUD.
			if (game.getMapHeader().gameMode == 1) {
				buildKillKingHud();
			} else if (game.getMapHeader().gameMode == 2
					|| game.getMapHeader().mapName
							.startsWith("Tutorial - Lektion 5")) {
				buildDominationHud();
			}
			// Flag counters get a fixed 10 slots.
			flagCounts = new int[10];
			this.controlEnabled = true;
			// hasWinner is set for every game mode except 3.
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
		// Requires between 2 and 5 teams with units, one offsets row per count starting at two.
		// Any other count indexes outside the table.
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
		// Each sprite ID carries the team index and is removed before it is added. Building the
		// HUD again replaces its sprites instead of stacking copies.
		this.stage.removeSprite("DominationBackground");
		this.spriteFactory.addImageSprite(3000000, "DominationBackground",
				dominationBackground, null, "ALL_UI_BACKGROUND_TILES",
				this.stage.getDefaultWidth() - 220
						+ dominationBackground.getWidth(null) / 2,
				198 + dominationBackground.getHeight(null) / 2, null);
		for (int i = 0; i < teams; i++) {
			Integer currentTeam = (Integer) teamList.get(i);
			boolean ownTeam = this.game.getOrCreateLocalPlayer().teamIndex == currentTeam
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
					GameConstants.PALETTE_COLORS[((Team) game.getTeams().get(currentTeam
							.intValue())).colorIndex], Color.BLACK, -1);
			// Every HUD element is grouped to the previous one and placed at half the parent's
			// width plus half its own plus a small gap. Reordering the chain moves everything
			// after it.
			markerText.setGroupID(marker.getID());
			markerText
					.addAnimationStep(new AnimationStep(
							(marker.getWidth() / 2) + markerText.getWidth() / 2
									+ 2, 0));
			this.stage.removeSprite(markerText.getID());
			this.stage.addSprite(markerText);
			byte teamColor = ((Team) game.getTeams().get(currentTeam)).colorIndex;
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
			// The full bar starts with a zero-width rectangle beginning at its left edge, so it
			// begins empty over the empty bar.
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

		// Same rule as the domination HUD, but this table covers 2 to 10 teams. From six teams on,
		// a second column at x + 115 takes the overflow.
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
			// The team row is shifted left by 35% of an icon width per king icon, so longer rows
			// start further left.
			marker.addAnimationStep(new AnimationStep(x + offs[i][0]
					- (unitsPerTeamBytes[currentTeam.intValue()].length * (int) (icon_killtheking_alive
							.getWidth(null) * 0.35)), y + offs[i][1]));
			this.stage.addSprite(marker);
			TextSprite markerText = new TextSprite("TeamText:" + currentTeam,
					3000000, "Team " + ((currentTeam.intValue()) + 1),
					12, 1, GameConstants.PALETTE_COLORS[((Team) game.getTeams()
							.get(currentTeam.intValue())).colorIndex], Color.BLACK, -1);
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
				// King icons are spaced 75% of their width apart. Example: a 20 px icon puts each
				// next icon 15 px to the right.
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
			// View changes are ignored until the "init" phase sets animateUnits, so offsets
			// changed earlier only take effect on the next call after init.
			if (!this.animateUnits) {
				return;
			}

			if (viewOffsetX > tileWidth * zoom)
				viewOffsetX = (int) (tileWidth * zoom);
			if (viewOffsetY > tileHeight * zoom + 83.0f)
				viewOffsetY = (int) (tileHeight * zoom) + 83;

			// A map whose width in hex columns fits inside MAP_WIDTH is pinned to the left margin.
			// Otherwise the right edge may not pass the view. Example: tileWidth 20 and zoom 1
			// give 40 px per column, and 781 / 40 = 19.5, so maps under 20 columns are pinned;
			// with 30 columns the offset floor is 781 - 1200 = -419.
			if (game.getMapHeader().xSize < MAP_WIDTH
					/ ((tileWidth << 1) * zoom))
				viewOffsetX = (int) (tileWidth * zoom);
			else if (viewOffsetX - MAP_WIDTH < -(game.getMapHeader().xSize
					* ((tileWidth << 1) * zoom)))
				viewOffsetX = -(game.getMapHeader().xSize
						* (int) ((tileWidth << 1) * zoom) - MAP_WIDTH);

			// Vertical counterpart of the horizontal clamp. The row step here is 1.5 * tileHeight,
			// the short-map test uses 1.75 * tileHeight, and 78 and 83 px border the top and
			// bottom.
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

			// Queued effects are sent once their hex lies inside the board after this view change.
			// The rest stay queued for a later pan or zoom.
			Iterator it = this.effects.iterator();
			while (it.hasNext()) {
				HexMove d = (HexMove) it.next();
				if (this.trySendHexMove(d)) {
					// effect visible, done
					it.remove();
				}
			}

			// The minimap viewport is in tile units. It is derived from the clamped offsets, so it
			// must run after the clamping above; two extra rows cover partly visible ones.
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
			// Grid position to screen: scale by zoom first, then add the view offset; swapping the
			// two would scale the offset too.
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
				// True only when the action was sent; the caller then drops the effect from the
				// queue.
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

	/**
	 * Does nothing for a unit without a position. Otherwise it re-centres only when the unit is
	 * off the visible board or forceFocus is set.
	 */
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

	/**
	 * Pending camera steps are cancelled first so this pan does not queue behind older ones.
	 */
	public void panToScreenPoint(int x, int y) {
		try {
			this.cameraSprite.cancelAnimationSteps();
			// Puts the given point at the board's centre. Example: boardBounds.x 0 and width 600
			// give centre 300, so point x 1000 yields offset -700.
			this.viewOffsetX = -(x - (this.boardBounds.x + this.boardBounds.width / 2));
			this.viewOffsetY = -(y - (this.boardBounds.y + this.boardBounds.height / 2));
			this.clampAndApplyView(500);
		} catch (TelvoTiaGameManagerImpl$Exception e) {
		}
	}

	/**
	 * Both painting helpers do nothing before a stage exists. Mouse handlers pair them around each
	 * event.
	 */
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
			// Drags that start over visible chat sprites do not pan the board.
			if (this.chatVisible
					&& !stage.getSpritesAtSortedByDistance(e.getX(),
							e.getY(), "CHAT").isEmpty()) {
				return;
			}

			this.stage.setDefaultCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Pans by the distance since the last recorded mouse position. mouseMoved below then
			// stores this event's position, so the next drag step is measured from here.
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
			// Clears the dragging flag once the pointer has moved more than 20 px from
			// lastMousePoint on the board, unless an animation runs or dragging2 is set.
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

			// Tile lookup from the raw mouse point; may be null off the map.
			Tile over = this.findTileAt(e.getPoint());
			if (this.animateUnits && this.canEndTurn) {
				this
						.updateHoveredUnit(this.boardBounds
								.contains(e.getPoint()) ? over : null);
			}

			// Move preview: shown only in mode 1, for a ready, living unit that has not acted yet.
			if (this.selectedUnit != null) {
				if (over != null && this.mode == 1
						&& this.selectedUnit.isReady()
						&& this.selectedUnit.isAlive()
						&& !this.selectedUnit.isActed()) {
					this.moveUnitShadow(this.selectedUnit, over.position);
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

			spriteFactory.refresh();
			// Off the board only tooltips are shown. On the board the path is updated unless
			// clicks are blocked.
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
			// Runs last so the cursor icons reflect the selection and mode after the updates
			// above.
			this.updateCursor(e);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.resumePainting();
	}

	private final void updateCursor(MouseEvent e) {
		// Icons are cleared on every move so they never accumulate across events.
		this.cursorInfoSprite.clearIcons();
		if (this.selectedUnit != null && this.boardBounds.contains(e.getPoint())) {
			if (this.mode == 0) {
				if (this.selectedUnit.isReady()) {
					Tile target = this.findTileAt(e.getPoint());
					// Mode 0 icons apply only when the pointer is over no tile, or over an empty
					// tile in the selected unit's tile map.
					if (target == null
							|| (this.selectedUnit.getTiles().containsKey(target.position) && target
									.getUnit() == null)) {
						// Built unit types show the cloud. Others show the shield when the tile's
						// group lists the unit's rank.
						if (this.selectedUnit.getUnitType().isBuilt()) {
							cursorInfoSprite.addIcon(game
									.getImage("pics/telvotia/cursor_cloud.gif"));

						} else if (target != null) {
							ByteGroup traits = this.game
									.getGroup(target.groupId);
							byte targetClass = this.selectedUnit.getUnitType()
									.getRank();
							if (traits != null
									&& traits.ranks.contains(targetClass)) {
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
							// Mode 1 icons apply only over a unit contained in the selected unit's
							// children.
							if (this.selectedUnit.getChildren().contains(
									target.getUnit())) {
								byte targetClass = this.selectedUnit
										.getUnitType().getRank();
								UnitTraits traits = this.game
										.getUnitTraits(targetClass);

								byte terrainClass = target.getUnit()
										.getUnitType().getRank();
								Action rangeBonus = this.selectedUnit
										.findAction("RangeBonus");
								byte rangeModifier = 0;
								if (rangeBonus != null) {
									rangeModifier = rangeBonus.value;
								}

								// The commander type always shows the heart, whatever the
								// distance.
								if (this.selectedUnit.getUnitType().getName()
										.equals(COMMANDER_UNIT_TYPE)) {
									cursorInfoSprite
											.addIcon(game
													.getImage("pics/telvotia/cursor_heart.gif"));
								} else if (this.tileDistance(this.selectedUnit
										.getPosition(), target.position) > ((this.selectedUnit
										.getUnitType().getLevels()[1]) + rangeModifier)) {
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
					// it to getKing. A non-numeric ID throws NumberFormatException.
					int teamNumber = Integer.parseInt(strat.getID().split(":")[1]);
					UnitType2 king = game.getKing(teamNumber);

					// No tooltip when getKing returns null.
					if (king != null) {
						cursorInfoSprite.setTooltip(king, game.getGroup((int) king.groupId));
						cursorInfoSprite.addAnimationStep(new AnimationStep(e
								.getX(), e.getY()));
					}
				}
			}
		}
	}

}
