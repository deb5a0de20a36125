package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;
import base.KImage;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements EditorView, MouseListener, MouseMotionListener,
		KeyListener, ActionListener, ChangeListener {
	public static boolean debugMode;

	private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
	private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
	private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";

	private static final String previousLabel = "Vorherige";
	private static final String nextLabel = "N\u00e4chste";
	private long lastActionTime = 0;
	
	private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
	private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
	private static final String CHAT_TEAM_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-disabled_hover.png";
	private static final String CHAT_STICKY_ENABLED_ICON = "pics/telvotia/chat_toggle_sticky-enabled.png";
	private static final String CHAT_STICKY_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-enabled_hover.png";
	private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";
	private static final String CHAT_STICKY_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_sticky-disabled_hover.png";

	public GameWindow game;
	private Stage stage;
	private static final String TEMPORARY_SPECIAL_KEY = "TemporarySpecial";
	private static final String KILL_KING_OBJECTIVE = "kill the king player";
	private Map<Integer, Unit> unitsById;
	private Set<Unit> selectedUnits;
	private KImage sightImage;
	private int tileWidth;
	private int tileHeight;
	private Sprite activeInfoSprite;
	private byte activeTeam = -1;

	private byte pendingDirection;

	private MinimapSprite mapLayer;
	private ButtonSprite readyButton;
	private boolean boardEnabled;

	private Unit selectedUnit;
	private byte mode;
	private boolean canEndTurn;
	private boolean actionAllowed;
	private boolean dragging;
	private boolean clickBlocked;
	private KImage[] arrowImages;
	private static final int CHAT_PANEL_WIDTH = 609;
	private static final int CHAT_PANEL_HEIGHT = 225;

	private static final int PANEL_WIDTH = 345;
	private static final int FOOD_PANEL_X = 220;
	private static final int MAP_WIDTH = 781;
	private static final int MAP_HEIGHT = 647;
	private IconStripSprite cursorInfoSprite;

	private Map<Point, BuildingSprite> cityTiles = new HashMap<Point, BuildingSprite>();

	private boolean chatEnabled2 = false;

	private List<HexMove> effects = new ArrayList<HexMove>();
	private Unit defenderUnit;

	private static final String CHAT_GROUP_ID = "chat";
	private static final String chatInputId = "chatinput";

	private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
	private static final String infoUnitClassLabel = "Info Unit Class:";

	private boolean controlEnabled = false;
	private SpriteFactory spriteFactory;

	private ImageSprite reinforcementInfoButton;

	private byte pendingPopupAction = -1;

	private Set<Integer> knockbackTypes = new HashSet<Integer>();

	private static int[] ADJACENT_DIRECTION_MAP;

	private static int[] DIRECTION_REMAP;

	class SpriteAdder implements Runnable {
		private final Sprite sprite;

		public SpriteAdder(Sprite sprite) {
			this.sprite = sprite;
		}

		@Override
		public void run() {
			// Failures while adding are swallowed, so the sprite may be missing.
			try {
				stage.addSprite(sprite);
			} catch (TelvoTiaGameManagerImpl$Exception e) {
			}
		}
	}

	private final Sprite createPathSprite(Tile tile, Color color, int pathID, byte direction) {
		try {
			// The tile sprite is grouped under this sprite's ID, so the two belong together. Null
			// is returned if creation throws.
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

		// tileImages is indexed by id-1, so tile ids start at 1.
		ImageSprite tileSprite = new ImageSprite(tileIndex(tileInfo.position.x, tileInfo.position.y, tileInfo.id),
				tileInfo.position.x + ":" + tileInfo.position.y, tileImages[tileInfo.id - 1][0], null, null, "Click");
		tileSprite.addAnimationStep(new AnimationStep((int) position.x, (int) position.y));
		tileSprite.setGroupID("ALL_TILES");

		// Delayed sprites show only after the stage's addAllDelayedSprites runs.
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
		// The grid is turned 45 degrees, so one row of the sum and difference axes draws together.
		// With xSize 10, x 2 and y 3, transformedX is 5, transformedY is 1 and the index is
		// 10*10*1+5 = 105.
		int transformedX = y + x;
		int transformedY = y - x;
		int index = this.game.getMapHeader().xSize * 10 * transformedY + transformedX;

		// Terrain 6 moves back by 20*xSize*xSize, which is 2000 for xSize 10, so it sorts ahead of
		// every other terrain. Terrains outside 1..DIRECTION_REMAP.length get no offset.
		if (terrain == 6) {
			index = index + (-20 * this.game.getMapHeader().xSize * this.game.getMapHeader().xSize);
		} else if (terrain >= 1 && terrain <= DIRECTION_REMAP.length) {
			index = index + (DIRECTION_REMAP[terrain - 1] * this.game.getMapHeader().xSize);
		}
		return index;
	}

	public int tileIndexAt(int bottomLeftTileX, int bottomLeftTileY, int terrain, int orientation, Tile tile) {
		// On plains the anchor moves one tile by orientation before the index is taken. TOP_LEFT
		// lowers y and TOP_RIGHT raises x.
		if (terrain == Terrain.PLAINS.getValue()) {
			if (Anchor.TOP_LEFT.ordinal() == orientation)
				bottomLeftTileY -= 1;
			else if (Anchor.TOP_RIGHT.ordinal() == orientation)
				bottomLeftTileX += 1;
		}

		int transformedX = bottomLeftTileY + bottomLeftTileX;
		int transformedY = bottomLeftTileY - bottomLeftTileX;
		// The base offset of xSize*30 puts these indices above the tileIndex values of the same
		// cell.
		int index = this.game.getMapHeader().xSize * 30
				+ this.game.getMapHeader().xSize * 10 * transformedY + transformedX;

		if (terrain >= 1 && terrain <= ADJACENT_DIRECTION_MAP.length) {
			index = index + (ADJACENT_DIRECTION_MAP[terrain - 1] * this.game.getMapHeader().xSize);
		}
		return index;
	}

	private final Point gridPoint(int pixelX, int pixelY) {
		try {
			// Odd pixelY splits unevenly between the two axes. Pixel (3,5) gives floor 2 and ceil
			// 3, which is the point (1,6).
			return new Point((int) (pixelX - Math.floor(pixelY / 2.0D)),
					(int) (pixelX + Math.ceil(pixelY / 2.0D)));
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	private final Point altGridPoint(int pixelX, int pixelY) {
		try {
			// The sum is an int, so the floor does nothing, and the int cast truncates toward
			// zero. (3,4) gives 3.5, cast to 3, with y 1. A sum of -3 gives -1.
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
			// x grows with row+col and y with col-row, at ceil(tileHeight*1.5) per step. With
			// tileWidth 40 and tileHeight 20, row 1 and col 2 map to (120, 30).
			closestPoint.x = (this.tileWidth * p.y + this.tileWidth * p.x);
			closestPoint.y = (p.y * Math.ceil(this.tileHeight * 1.5D) - p.x * Math.ceil(this.tileHeight * 1.5D));
			return closestPoint;
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
			return null;
		}
	}

	@Override
	public void setTiles(List<UnitUpdate> specials) {
		UnitHealthBarSprite.loadImages(this.game.getServer());
		for (UnitUpdate update : specials) {
			// activeTeam is -1 until setPlayer runs, so before that no unit belongs to the player.
			boolean belongsToPlayer = (update.owner == this.activeTeam);

			UnitDefinition unitDefinition = this.game.getUnitDefinition((int) update.type);
			Unit unit = new Unit(unitDefinition, update.owner, update.team, update.id, belongsToPlayer);

			this.unitsById.put(Integer.valueOf(update.id), unit);

			KImage shadowImage = this.game.getImage("pics/telvotia/smileys/back_player"
					+ ((TeamColor) this.game.getTeamColors().get(update.team)).row + ".png");
			// Without a special start, the backer also encodes the owner's attack value, so the
			// owner handle has to resolve to a player.
			if (!game.hasSpecialStart()) {
				shadowImage = this.game.getImage(
						"pics/telvotia/smileys/back_t" + ((TeamColor) this.game.getTeamColors().get(update.team)).row
								+ "-p" + this.game.findPlayerByHandle((int) update.owner).attack + ".png");
			}

			ImageSprite unitBacker = new ImageSprite(1999995, update.id + "", shadowImage, null, null, null);
			unitBacker.setGroupID("ALL_TILES");
			stage.addSpriteDelayed(unitBacker);

			SmileyUnitSprite unitSprite = new SmileyUnitSprite(2000001, "Unit:" + update.id, unit, null, this.game);
			unitSprite.setMode(1, Anchor.BOTTOM_LEFT.getDirection(), this.game, -1, false);
			// Each sprite of this unit shares the group keyed by the unit id.
			unitSprite.setGroupID(update.id + "");
			unitSprite.addAnimationStep(new AnimationStep(0 + unitDefinition.getAbsolutePosition()[0],
					10 + unitDefinition.getAbsolutePosition()[1]));
			stage.addSpriteDelayed(unitSprite);

			UnitShadowSprite unitShadow = new UnitShadowSprite(1999996, "UnitShadow:" + update.id, unit,
					this.game.getServer());
			unitShadow.setGroupID(update.id + "");
			unitShadow.addAnimationStep(
					new AnimationStep(0 + unitDefinition.getPosition()[0], 10 + unitDefinition.getPosition()[1]));
			stage.addSpriteDelayed(unitShadow);

			UnitHealthBarSprite healthBar = new UnitHealthBarSprite(2000002, this.unitsById.get(Integer.valueOf(update.id)),
					belongsToPlayer, (update.team == this.pendingDirection), this);
			healthBar.setGroupID(update.id + "");
			healthBar.addAnimationStep(new AnimationStep(-3, 24 - healthBar.getHeight() / 2));
			stage.addSpriteDelayed(healthBar);

			UnitType2 p = this.game.findPlayerByHandle((int) update.owner);

			// If the owner handle matches no player, the area stays 0.
			byte area = 0;
			if (p != null) {
				area = p.range;
			}

			CityNameSprite nameSprite = new CityNameSprite(2000003, null, update.owner, (byte) area, belongsToPlayer,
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

			if (this.activeTeam >= 0 && unit.getLevel() == this.activeTeam) {
				this.selectedUnits.add(unit);
			}

			// With control off, every unit is finished at once, so the blink loop never restarts.
			if (!controlEnabled) {
				unit.finish();
			}

		}

		// All sprites for all units appear together, only after the loop.
		this.stage.addAllDelayedSprites();
		updateFoodBar();
	}

	// Keeps the sprite blinking until the unit is finished
	private final AnimationStepStopObserver createStopObserver(final Unit unit) {
		try {
			return new AnimationStepStopObserver() {
				// Each stop queues two more 250 ms steps and a fresh observer on the last one,
				// which keeps the loop going. It ends at the first stop after unit.isFinished().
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
	public void setPlayer(byte player) {
		this.activeTeam = player;

		for (Unit unit : this.unitsById.values()) {
			if (unit.getLevel() == this.activeTeam) {
				// selectedUnits is a set, so units already added in setTiles are not duplicated.
				// Units of an earlier team are not removed.
				this.selectedUnits.add(unit);

				// This expects the unit's health bar to be registered under "<serial>:Info". A
				// missing sprite would throw on the cast result.
				UnitHealthBarSprite healthBar = (UnitHealthBarSprite) stage.getSprite(unit.getSerial() + ":Info");
				healthBar.setFriendly(true);
			}
		}
	}

	@Override
	public void setMode(byte direction) {
		try {
			this.pendingDirection = direction;
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	@Override
	public void setMessage(byte type, String text) {
		try {
			// Unknown message types fall through and are ignored.
			switch (type) {
			case 0:
				handleMessage0(text);
				break;
			case 1:
				handleMessage1(text);
				break;
			case 2:
				handleMessage2(text);
				break;
			case 3:
				handleMessage3(text);
				break;
			case 4:
				handleMessage4(text);
				break;
			case 5:
				setBoardEnabled(text);
				break;
			case 6:
				handleCenterOnHex(text);
				break;
			case 7:
				handleMessage7(text);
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
			// A set, so repeated types are stored once.
			this.knockbackTypes.add(Integer.valueOf(number));
		} catch (TelvoTiaGameManagerImpl$Exception ignored) {
		}
	}

	private final void upgradePlayerCities(String text) {
		try {
			UnitType2 player = this.game.findPlayerByHandle(Integer.parseInt(text));
			if (player != null) {
				for (BuildingSprite city : this.cityTiles.values()) {
					// Cities match the player through the defense field of their owner. An unknown
					// handle changes nothing.
					if (city.getOwner() != null && city.getOwner().defense == player.defense)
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
			ImageSprite overlay = this.spriteFactory.createSprite(3000001,
					this.game.getImage("pics/telvotia/icon_killtheking_dead.png"), null, icon.getID(), 0, 0, null);
			overlay.addAnimationStep(new TimedAnimationStep(0, 8.0F));
			TimedAnimationStep fade = new TimedAnimationStep(750, 1.0F);
			fade.setTimeTransformer(new EaseInTransformer());
			overlay.addAnimationStep(fade);
			overlay.addAnimationStep(new TimedAnimationStep(500, true));

			((ImageSprite) icon).setImage(this.game.getImage("pics/telvotia/icon_killtheking_dead.png"));
		}
		// The same text is both the TeamImage key suffix and the player handle.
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
			// Texts starting with "On" hide shaded sprites. Any other text cancels the
			// "AttackCooldown" timeout and removes the attack line.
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
		// "true" or "on" adds the arrow only if it is not already there, and any other text
		// removes it. The position is 30 pixels above the ready button's centre.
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
			// An id of -1 clears the selection. Ids are parsed as bytes, and an unknown id leaves
			// the selection as it is.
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
		// Accepted forms are "remove", "id:remove" and "id:x,y[:dir[:a]]". A lone id with no
		// second token does nothing.
		String[] majorTokens = text.split(":");
		String id = majorTokens[0];
		if (id.equals("remove")) {
			stage.removeSpritesOfGroup("ARROWSPRITES");
			stage.removeSpritesOfGroup("ARROWSPRITES_ABSOLUTE");
			this.mapLayer.clearMarkers();
			this.mapLayer.markDirty();
		} else if (majorTokens.length > 1) {
			// Any arrow with the same id is dropped before its replacement is added.
			stage.removeSprite("ARROW" + id);
			this.mapLayer.removeMarker(id);
			this.mapLayer.markDirty();
			if (!majorTokens[1].equals("remove")) {
				int x = Integer.parseInt(majorTokens[1].split(",")[0]);
				int y = Integer.parseInt(majorTokens[1].split(",")[1]);
				String direction = "sw";
				// The default south-west arrow sits 25 right and 35 above the target. The other
				// directions flip one or both offsets.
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
                    // Only grid-based arrows get a minimap marker and a conversion from grid to
                    // pixels.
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
		// The format is "unitId:x,y". A unit with no position is ignored.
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
		// The move is kept in effects only when it cannot be sent now.
		if (!trySendHexMove(effect)) {
			this.effects.add(effect);
		}
	}

	private final void setUnitDisplayName(String text) {
		// The limit of 2 lets the name itself contain '#'. The text needs at least one '#' or
		// tokens[1] throws.
		String tokens[] = text.split("#", 2);
		byte unitId = Byte.parseByte(tokens[0]);
		String name = tokens[1];
		Unit unit = this.unitsById.get(Integer.valueOf(unitId));
		if (unit != null) {
			unit.setDisplayName(name);
		}
	}

	private final void checkTeamPoints(String text) {
		// Team points update only in game mode 2 or on the tutorial map named here.
		if (this.game.getMapHeader().gameMode == 2 || this.game.getMapHeader().mapName.startsWith("Tutorial - Lektion 5")) {
			updateTeamPoints(text);
		}
	}

	private final String replacePlayerColors(String text) {
		for (UnitType2 player : this.game.getPlayers2()) {
			// Each "|PLAYERCOLOR:<defense>|" token becomes the chat colour of that player's rank.
			String token = "|PLAYERCOLOR:" + player.defense + "|";
			text = text.replace(token,
					this.game.setChatText(((TeamColor) this.game.getTeamColors().get(player.rank)).row));
		}
		return text;
	}

	private final void setActionAllowed(String text) {
		if (text.equals("true")) {
			this.actionAllowed = true;
			// Allowing an action places the ready button and records the time. Texts other than
			// "true" and "false" change nothing.
			this.readyButton.addAnimationStep(
					new AnimationStep(stage.getDefaultWidth() - 225 + this.readyButton.getWidth() / 2, 609
							+ this.readyButton.getHeight() / 2));
			this.lastActionTime = ColorUtil.currentTime();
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
			// The format is "x#y".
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
				// Disabling the board also clears the selection.
				selectUnit2((Unit) null);
				ShadedSprite.setEnabled(false);
			}
			// The minimap follows boardEnabled even when the text was neither "true" nor "false".
			if (this.mapLayer != null)
				this.mapLayer.setEnabled(this.boardEnabled);
		} catch (TelvoTiaGameManagerImpl$Exception ex) {
		}
	}

	private final void selectUnit(Unit unit) {
		// Synchronized so that selection, burning flags and info sprites change as one step.
		synchronized (this) {
			// The previous unit stops burning first, so only the selected unit burns.
			if (this.selectedUnit != null)
				this.selectedUnit.setBurning(false);
			this.selectedUnit = unit;
			if (this.selectedUnit != null)
				this.selectedUnit.setBurning(true);
			// Selecting a flying unit finishes it.
			if (unit != null && unit.flying) {
				unit.finish();
			}

			if (this.cursorInfoSprite != null)
				this.cursorInfoSprite.refresh();
			// Attack tiles show only in mode 1 while clicks are not blocked.
			if (this.mode == 1 && !this.clickBlocked)
				showAttackTiles(unit);
			updateAuraHighlight(this.defenderUnit, this.selectedUnit);
			stage.removeSpritesOfGroup("Active Unit Info");
			// Full unit info appears only while the turn can be ended. Otherwise the info is
			// reset, and in mode 0 the sprites are reset as well.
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
		// The former defender's aura and the new one get different steps. Either may be null or
		// lack an aura sprite.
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

}
