package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.CommonTextField;
import base.KImage;
import base.module.Protocol;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

/** The screen on which the Battle takes place.
 */
public class BattleScreen implements EditorView, MouseListener,
		MouseMotionListener, KeyListener, ActionListener, ChangeListener {
	/**
	 * Adds a sprite to the stage when run. A failure from the stage is swallowed, so the sprite is
	 * just not added.
	 */
	class SpriteAdder implements Runnable {
		private final Sprite sprite;

		public SpriteAdder(final Sprite sprite) {
			this.sprite = sprite;
		}

		@Override
		public void run() {
			try {
				stage.addSprite(sprite);
			} catch (final TelvoTiaGameManagerImpl$Exception exn) {
			}
		}
	}

	private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
	private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
	private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";
	private static final String previousLabel = "Vorherige";
	private static final String nextLabel = "N\u00e4chste";
	public static boolean debugMode = false;
	private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
	private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
	private static final String CHAT_TEAM_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-disabled_hover.png";
	private static final String TEMPORARY_SPECIAL_KEY = "TemporarySpecial";
	private static final int CHAT_PANEL_WIDTH = 609;
	private static final int PANEL_WIDTH = 345;
	private static final int MAP_HEIGHT = 647;
	private static final String chatInputId = "chatinput";
	private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
	private static final String[] OWNER_SUFFIXES;
	private static final String[] TEAM_COLORS;
	private static final String infoUnitClassLabel = "Info Unit Class:";
	private static final String[] TERRAIN_NAMES;
	private static final String[] TERRAIN_IMAGE_EXTENSIONS;
	public GameWindow game;
	private Stage stage;
	private Map<Integer, Unit> unitsById;
	private LinkedHashMap<Point, Tile> tilesByPoint;
	private ShapeSprite lineOverlay;
	private byte activeTeam = -1;
	private boolean animateUnits;

	/** The x offset when drawing the tiles. */
	private int viewOffsetX;
	/** The y offset when drawing the tiles. */
	private int viewOffsetY;

	private float zoom = 1f;
	private boolean boardEnabled;
	private Unit selectedUnit;
	private byte mode;
	private boolean dragging;
	private Point2D lastMousePoint;
	private boolean dragging2;
	private boolean clickBlocked;
	private Tile hoveredTile;
	private Queue<Unit> pendingUnits;
	private List<Unit> clearedUnits;
	private CommonTextField chatInput;
	private boolean chatVisible = false;
	private Rectangle boardBounds = new Rectangle();
	private Unit[] hotkeyUnits = new Unit[10];
	private boolean chatEnabled2 = false;
	private boolean animating = false;
	private boolean rangeDisplayOn = false;
	private int hoverRange = 0;
	private boolean firstChatEdit = true;
	private boolean controlEnabled = false;
	private ShapeSprite maxRangeOutline;
	private ShapeSprite menuButton;
	private ShapeSprite minRangeOutline;
	private TextSprite statusDisplay;
	private int currentPlayer = 0;
	private SpriteFactory spriteFactory;
	private ImageSprite targetLockSprite;
	private ImageSprite reinforcementInfoButton;
	private boolean pendingSelect = false;
	private boolean busy = false;
	private boolean hasWinner = false;
	private long lastTickTime = 0;

	private final void showUnitMarkers(final Unit unit) {
		// Marker sprite IDs are built from the unit serial plus "E" and "O". hideUnitMarkers uses
		// the same suffixes, so the two must stay in step.
		final Sprite selectedMarkerSprite = stage.getSprite(unit.getSerial() + "E");
		if (selectedMarkerSprite != null) {
			// When shown the marker goes to 192, and hideUnitMarkers sets it back to 128.
			selectedMarkerSprite.addAnimationStep(new TimedAnimationStep(0, 192, false));
		}
		final Sprite attackTilesShape = createShapeSprite(unit.getSerial() + "O", "ALL_ATTACK_TILES", 2000000, Color.RED);
		final Point2D.Double destination = pointToPixel(unit.getPosition());
		attackTilesShape.addAnimationStep(new AnimationStep(0, (int) destination.x, (int) destination.y, 255));
	}

	private final void hideUnitMarkers(final Unit unit) {
		if (unit != null) {
			final Sprite selectedMarkerSprite = stage.getSprite(unit.getSerial() + "E");
			if (selectedMarkerSprite != null) {
				selectedMarkerSprite.addAnimationStep(new TimedAnimationStep(0, 128, false));
			}
			// Only the "O" shape is removed. The "E" marker stays, at a lower value.
			stage.removeSprite(unit.getSerial() + "O");
		}
	}

	private final void issueUnitAction(final Unit unit, final Point targetPosition) {
		final SmileyUnitSprite unitSprite = (SmileyUnitSprite) stage.getSprite("Unit:" + unit.getSerial());
		if (unitSprite != null) {
			final HexGeometry shortestDirection = HexGeometry.between(unit.getPosition(), targetPosition);

			// When no direction is found between the two positions, the sprite and range display
			// are left unchanged.
			if (shortestDirection != null) {
				final int dir = shortestDirection.getIndex();
				unitSprite.setMode(1, dir, game, -1, false);

				if (rangeDisplayOn && (selectedUnit == unit)) {
					showRangeAtDistance(unit, dir, false);
				}
			}
		}
	}

	private final void showInfoTooltip(final Sprite sprite, final MouseEvent evt) {
		try {
			spriteFactory.clear();
			String toolTip = sprite.getID();
			// Known prefixes are cut off and the rest of the ID is shown. Fixed IDs get their
			// label, and any other ID is shown as it is.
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
				// A click that follows a pending selection does not clear the selection. The flag
				// is reset afterwards either way.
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
						// The pressed tile is kept so the release can check that it ends on the
						// same tile.
						hoveredTile = tile;

						dragging = true;

						lastMousePoint = evt.getPoint();
					}

					// remember whether the chat was clicked:
					if (chatVisible) {
						final Vector sprites = stage.getSpritesAt(evt.getPoint().x, evt.getPoint().y);
						// Only the first sprite returned at the point is checked for the chat ID.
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
				// A press outside the board still starts a drag.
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

				if (!bubble.isOpen()) {
					bubble.open();
				} else {
					// A bubble ID must start with a number that fits in a byte, followed by ":".
					// The first click only opens the bubble; a click on an open bubble sends the
					// request.
					final byte playerNumber = Byte.parseByte(bubble.getID().split(":")[0]);

					final Protocol req = game.getProtocol().newProtocol("ACTION");
					// Negative UNIT_ID values carry commands rather than unit serials, and
					// HEX_POSITION is reused to hold the command arguments.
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
						if (tile.getUnit().isLooping()) {
							System.out.println("is looping");
						}
					}
				}
				if (evt.getButton() == MouseEvent.BUTTON1) {
					if (tile != null) {
						// A left click only counts when press and release happen on the same tile.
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
				// The input is filled from the game's chat text only on the first opening. Later
				// openings keep whatever the field holds.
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
				// Digits 8 and 9 wrap to distances 0 and 1.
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
				// Zoom and offsets are halved together so the view keeps the same spot. Integer
				// division truncates toward zero, so an offset of -7 becomes -3.
				zoom /= 2;
				stage.getSprite("ALL_TILES").addAnimationStep(
						new AnimationStep(500, viewOffsetX / 2,
								viewOffsetY / 2, zoom, 0f, -1, false));
				viewOffsetX /= 2;
				viewOffsetY /= 2;
			}
			if (evt.getKeyCode() == KeyEvent.VK_PLUS) {
				// Doubling mirrors the minus key: an offset of 5 becomes 10 and zoom 1 becomes 2.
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
				// A hotkey can only be stored when nothing is selected or the selected unit's
				// level matches the local player's. Storing with nothing selected empties the
				// slot.
				if ((selectedUnit == null) || ((selectedUnit != null) && (selectedUnit.getLevel() == game.getOrCreateLocalPlayer().level))) {
					// The unit that held this slot loses its hotkey mark (-1), so no two slots
					// point to the same mark.
					if (hotkeyUnits[index] != null) {
						hotkeyUnits[index].setHotkey((byte) -1);
					}
					hotkeyUnits[index] = selectedUnit;
					if (selectedUnit != null) {
						selectedUnit.setHotkey((byte) index);
					}
				}
			} else if ((evt.getKeyCode() >= KeyEvent.VK_0) && (evt.getKeyCode() <= KeyEvent.VK_9)) {
				final int index = evt.getKeyCode() - KeyEvent.VK_0;
				if (hotkeyUnits[index] != null) {
					// Pressing the digit of the unit that is already selected recenters the view
					// on it instead of selecting it again.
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
		// With chatEnabled2 the server is told about selection changes. Y_POSITION 1 marks a
		// selection and 0 a deselection, and the old unit is always deselected before the new one
		// is selected.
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
			// Clears everything a selection may have drawn, whichever mode produced it.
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
				// The three outlines fade in to 128 after their lines are set in showRangeMarkers.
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
		final int[] levels = unit.getUnitType().getLevels();
		final Action rangeBonusAction = unit.findAction("RangeBonus");
		byte rangeBonus = 0;

		if (rangeBonusAction != null) {
			rangeBonus = rangeBonusAction.cost;
		}

		final Set<Tile> maxRangeAllTiles = getTilesWithinRange(unit.getPosition(), levels[1] + rangeBonus);
		drawBorderEdges(maxRangeAllTiles, maxRangeOutline);

		// This is the same set object as maxRangeAllTiles, so the removeAll below also changes it.
		// The max outline must be drawn before that cut, while the set still holds the whole area.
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
		final Set<Tile> maxRangeAndBonusTiles = getTilesWithinRange(unit.getPosition(), levels[1]);
		// The band and its outline are cleared when the bonus-extended maximum already equals
		// levels[2].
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
				// Tiles that hold a unit get no marker.
				if (tile.getUnit() == null) {
					final Point2D.Double dest = pointToPixel(tile.position);
					final String newSpriteId = tile.position.x + ":" + tile.position.y + ":rangemark";
					final ImageSprite rangeMarker = new ImageSprite(2000000, newSpriteId, image, null, null, null);
					// Every marker joins the group named by maxRangeOutline, which lets
					// resetRangeMarkers and showRangeMarkers clear them all with one
					// removeSpritesOfGroup call.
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
				// Only neighbors the tile actually has are checked, so a side with no neighbor
				// entry gets no border line.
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

	/**
	 * Collects every tile at most range steps from location, counting the start tile. The loop
	 * runs range + 1 times, so range 0 returns only the start tile and range 2 returns it plus two
	 * rings. Returns an empty set when location has no tile in tilesByPoint.
	 */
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
					// The last pass also gathers the next ring into newNeighbors, but those tiles
					// are never added to tilesUsed.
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

		// The list is only refilled once it has been emptied, so units that become ready later
		// wait for the next refill.
		if (clearedUnits.isEmpty()) {
			collectReadyUnits();
		}

		// Wraps the index, which Space has just incremented: below zero goes to the last entry,
		// past the end goes back to 0.
		if (currentPlayer < 0) {
			currentPlayer = clearedUnits.size() - 1;
		} else if (currentPlayer + 1 > clearedUnits.size()) {
			currentPlayer = 0;
		}
		// check for available units and get next one:
		if (clearedUnits.size() > 0) {
			Unit activeUnit = clearedUnits.get(currentPlayer);

			// Drops entries that have died or are no longer ready, stepping the index back so it
			// stays in range. Example: size 3, index 2 removed leaves size 2, index 1. A null
			// entry ends the loop.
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
				if ((unit.getLevel() == activeTeam) && unit.isReady() && unit.isAlive()) {
					numberComputerUnits++;
				}
			}
		}

		// currentPlayer and the 0/1 are added as numbers before "/" turns the rest into text, so
		// this shows a one-based position. Example: index 2 of 5 ready units shows "3/5", and no
		// ready units shows "0/0".
		statusDisplay.setText(currentPlayer
				+ (numberComputerUnits > 0 ? 1 : 0) + "/" + numberComputerUnits);
	}

	private final void collectReadyUnits() {

		synchronized (unitsById) {
			final Iterator<Unit> unitIter = this.unitsById.values().iterator();
			while (unitIter.hasNext()) {
				final Unit unit = unitIter.next();
				if ((unit.getLevel() == activeTeam) && unit.isReady() && unit.isAlive()) {
					pendingUnits.offer(unit);
					clearedUnits.add(unit);
				}
			}
			// Every refill restarts the cycle at the first collected unit.
			currentPlayer = 0;
		}
	}

	private final boolean tryMoveOrAttack(final Tile tile) {

		if (selectedUnit != null) {
			synchronized (selectedUnit) {
				// Both branches need the released tile to be the one recorded at press time, so a
				// press and release on different tiles do nothing.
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
		// The image name depends on whether the attack animation plays, and the same choice picks
		// between the timed step and showTargetLockEffect below.
		final String imagePath = "pics/telvotia/interface/targetlock-" + (animate ? "fix" : "contract") + "_white...alwayscopy.gif";
		// The lock sprite is made once and reused. Each call only swaps its image and position.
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
}
