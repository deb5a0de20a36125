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
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements TileUpdateListener,
        MouseListener, MouseMotionListener, KeyListener,
        ActionListener, ChangeListener {

    private static final String buttonLargePath = "pics/telvotia/_interface/buttons/button-large-noglow";
    private static final String buttonLargeHoverPath = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
    private static final String buttonGreenLargePath = "pics/telvotia/_interface/buttons/button-green-large-noglow";
    private static final String previousLabel = "Vorherige";
    private static final String nextLabel = "N\u00e4chste";
    public static boolean debugMode;

    private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
    private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
    private static final String CHAT_TEAM_DISABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-disabled_hover.png";
    private static final String CHAT_STICKY_ENABLED_ICON = "pics/telvotia/chat_toggle_sticky-enabled.png";
    private static final String CHAT_STICKY_DISABLED_ICON = "pics/telvotia/chat_toggle_sticky-disabled.png";
    private static final int CHAT_PANEL_HEIGHT = 225;
    private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
    private static final String[] OWNER_SUFFIXES;
    private static final String[] TEAM_COLORS;
    private static final String infoUnitClassLabel = "Info Unit Class:";

    public static final String[] ACTION_KEYS;
    private static final Object HAMMER_UNIT_TYPE;
    private static final Color HIGHLIGHT_COLOR;
    public GameWindow game;
    private Stage stage;
    private Map<Integer, Unit> unitsById;
    private Set<Unit> selectedUnits;
    private LinkedHashMap<Point, Tile> tilesByPoint;
    private KImage sightImage;
    /**
     * addBorderLine puts side corners tileWidth from a tile centre and top and bottom corners
     * tileHeight away.
     */
    private int tileWidth;
    private int tileHeight;
    private Sprite[] markerSprites;
    private ShapeSprite lineOverlay;
    /**
     * -1 until a team is assigned.
     */
    private byte activeTeam = -1;
    private MinimapSprite mapLayer;
    private ButtonSprite readyButton;
    private Unit selectedUnit;
    private byte mode;
    private int mouseX;
    private int mouseY;
    /**
     * The path last drawn, destination first; compared by reference to skip redrawing unchanged
     * markers.
     */
    private List<PathStep> messages;
    private boolean clickBlocked;
    /**
     * True only until the first setBuildings batch has run.
     */
    private boolean chatEnabled = true;
    private ButtonSprite previousUnitButton;
    private ButtonSprite nextUnitButton;
    private KImage[] arrowImages;
    private int[] arrowOffsetX;
    private int[] arrowOffsetY;
    private boolean rangeDisplayOn = false;
    private int hoverRange = 0;
    private Unit attackerUnit;
    /**
     * Units moved in the latest setBuildings batch.
     */
    private Set<Unit> highlightedUnits = new HashSet<Unit>();
    private SoundEffectCache battleModel;
    private long lastClickTime;
    private ShapeSprite destinationSprite;
    private SpriteFactory spriteFactory;
    private ImageSprite targetLockSprite;
    private ImageSprite reinforcementInfoButton;
    private ImageSprite foodInfoButton;
    private boolean pendingSelect = false;
    private boolean busy = false;
    private Set<Integer> knockbackTypes = new HashSet();
    private boolean hasWinner = false;
    /**
     * Runnable that adds one sprite to the stage; this exception type from addSprite is ignored.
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
            } catch (final TelvoTiaGameManagerImpl$Exception ex) {}
        }
    }

    /**
     * Pending steps are cancelled before the two timed steps are added, so a repeated call starts
     * over rather than queueing.
     */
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
            // Checks run in order: clicking the selected unit deselects it; an own, alive unit on
            // its tile is selected; another alive unit only shows its info when no own unit is
            // selected or mode is 0; any other click tries to move or attack, and only when not
            // busy.
            if (unit != null && unit == selectedUnit) {
                selectUnit(null);
            } else if ((unit != null) && unit.isAlive()
                    && (unit.getPosition().equals(tile.position))
                    && (unit.getLevel() == activeTeam)) {
                selectUnit(unit);
                // Sound only for a ready unit whose type has a sprite; mode 0 picks an A sound,
                // any other mode a D sound.
                if ((unit.getUnitType().getSprite() != null)
                        && unit.isReady()) {
                    final AudioClip2 clip = battleModel
                            .getClip("pics/telvotia/sounds/"
                                    + ((mode == 0) ? unit.getUnitType().pickRandomA() : unit.getUnitType().pickRandomD()));
                    if (clip != null)
                        clip.play();
                }
            } else if ((unit != null) && unit.isAlive()
                    && ((selectedUnit == null)
                    || (selectedUnit.getLevel() != activeTeam)
                    || (mode == 0))) {
                selectUnit(null);
                showUnitInfo(unit);
            } else if ((!busy) && tryMoveOrAttack(tile)) {
                pendingSelect = true;
            }
        }
    }

    private final void highlightReachableTiles(final Unit unit) {
        // Painting is paused while range and border sprites are rebuilt; showRangeAtDistance gets
        // true so it neither pauses nor resumes on its own.
        stage.pausePainting(500);
        stage.removeSpritesOfGroup("Range Tiles");
        if (rangeDisplayOn) {
            showRangeAtDistance(unit, hoverRange, true);
        }
        final HashSet<Line2D.Double> set = new HashSet<Line2D.Double>();
        synchronized (this) {
            // Only tiles that are empty or hold the selected unit get a range sprite and edges.
            for (final PathStep pathStep : unit.getTiles().values()) {
                if ((tilesByPoint.get(pathStep.position).getUnit() == null)
                        || (tilesByPoint.get(pathStep.position).getUnit() == selectedUnit)) {
                    addRangeSprite(pathStep);
                    // outline edges towards tiles that are out of reach or hold another unit
                    for (final Tile tile : tilesByPoint
                            .get(pathStep.position).neighbors.values()) {
                        // && binds before ||: an edge is drawn when the neighbour is out of reach,
                        // or when it holds a placed unit other than the selected one.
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
            // Hex with corners at top and bottom, side corners tileWidth from the centre and top
            // and bottom corners tileHeight away. Example: centre (100, 100), tileWidth 20,
            // tileHeight 24 gives direction 0 the edge from (80, 88) to (100, 76).
            switch (HexGeometry.direction(point, point2)) {

                case 0: {
                    // tileHeight / 2 is integer division: a height of 25 puts the side corners 12
                    // pixels above and below the centre, not 12.5.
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

                // A point that is not a neighbour gives no edge.
                default: {
                    return;
                }

            }
            hashSet.add(e);
        } catch (final TelvoTiaGameManagerImpl$Exception ex) {}
    }

    /**
     * With b false the call removes old range sprites and handles painting itself; with true the
     * caller does both. A null unit does nothing.
     */
    private final void showRangeAtDistance(final Unit unit, final int n, final boolean b) {
        if (unit != null) {
            if (!b) {
                stage.pausePainting(500);
                stage.removeSpritesOfGroup("Range Tiles");
            }
            final Iterator<Tile> iterator = tilesByPoint.values().iterator();
            while (iterator.hasNext()) {
                final Tile next = iterator.next();
                // Marks the ring of tiles exactly n steps away; these steps have no previous tile.
                if (HexGeometry.distance(unit.getPosition(), next.position) == n)
                    addRangeSprite(new PathStep(next.position, null));
            }
            if (!b) {
                stage.addAllDelayedSprites();
                stage.resumePainting();
            }
        }
    }
    private final void updatePath(final Tile tile) {
        // Only an empty tile in mode 0 draws a path; index 0 of the traced list is the hovered
        // tile.
        if ((selectedUnit != null) && (tile != null)
                && (tile.getUnit() == null) && (mode == 0)) {
            final List<PathStep> tracePath = tracePath(selectedUnit.getTiles(),
                    tile.position.x, tile.position.y);
            if (tracePath.size() > 0) {
                final int distance = HexGeometry.distance(selectedUnit.getPosition(),
                        tracePath.get(tracePath.size() - 1).position);
                // A distance of -1 skips the sprite refresh.
                if (distance != -1) {
                    ((SmileyUnitSprite) stage.getSprite("Unit:"
                            + selectedUnit.getSerial())).refreshWith(
                            distance, game);
                }
            }
            Tile tile2 = tilesByPoint.get(selectedUnit.getPosition());
            // Walks from the last step, the one next to the unit, back to index 0, the
            // destination, so tile2 always holds the previous tile and direction() picks the arrow
            // from it. Index tracePath.size() hides the first unused marker, so markerSprites
            // needs at least size + 1 entries.
            for (int i = tracePath.size(); i >= 0; --i) {
                if (i >= tracePath.size()) {
                    markerSprites[i].addAnimationStep(new TimedAnimationStep(0,
                            0, false));
                } else {
                    final Point position = tracePath.get(i).position;
                    // A marker is only re-animated where the step object differs by reference from
                    // the path drawn last time; an unchanged step keeps its arrow.
                    if ((messages.size() <= i)
                            || (tracePath.get(i) != messages.get(i))) {
                        final Point2D.Double point = pointToPixel(position);
                        final int direction = HexGeometry.direction(tile2.position, position);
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
                            // Index 0 is the destination: it gets the destination image and moves
                            // destinationSprite there.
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

            // Kept as the drawn path for the next reference comparison.
            messages = tracePath;
        } else if ((selectedUnit != null) && (tile != null)
                && (tile.getUnit() != null) && (mode == 1)) {
            // Mode 1 over an occupied tile hides every marker and forgets the drawn path.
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
            // Linear scan; when no step sits at (n, n2) the list stays empty.
            for (final PathStep pathStep : map.values()) {
                if (pathStep.position.x == n && pathStep.position.y == n2) {
                    // Stops at the step whose previous is null, so the starting step is never in
                    // the list; a previous point missing from the map also ends the walk. Previous
                    // links forming a cycle would never end.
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
        // The old hovered unit's markers are hidden under the lock; the new one is only stored.
        synchronized (this) {
            hideUnitMarkers(attackerUnit);
            attackerUnit = null;
        }
        if ((tile != null) && (tile.getUnit() != null))
            attackerUnit = tile.getUnit();
    }
    private final TipBubbleSprite findBubbleAt(final Point point) {
        try {
            // The nearest sprite in group "BUBBLECLICK" wins.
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
                // Click sprite IDs must read "column:row"; anything else throws
                // NumberFormatException. A null nearest sprite looks up a null key.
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
    public void setBuildings(final List<MoveUpdate> list) {
        // Every unit moved in the previous batch is hidden first; units in this batch are shown
        // again below, so one that gets no further update stays hidden.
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

                if(mode == 1) {
                    final Point2D.Double pixel = pointToPixel(unit.getPosition());
                    spriteFactory
                            .createSprite(2000002,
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
                    // Moves only when the unit is not placed or the target differs from its
                    // position; a repeat of the current position falls through both branches.
                    if (moveUpdate.moving && (!unit.isSelected() || (!moveUpdate.targetPosition().equals(unit.getPosition())))) {
                        if (unit.getLevel() == activeTeam) {
                            final String pickRandomB = unit.getUnitType()
                                    .pickRandomB();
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
                            // A unit not on the board is put at the target at once; for a placed
                            // unit the 550 ms step below is what moves it.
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
                        // Default anchor for units entering from off the board; a placed unit
                        // takes the anchor between its old and new tile.
                        HexGeometry incomingAnchor = HexGeometry.BOTTOM_CENTER;
                        if ((tile != null) && (tile2 != null)
                                && unit.isSelected()) {
                            incomingAnchor = HexGeometry.anchorBetween(
                                    tile, tile2);
                        }
                        // The old tile is handed on while the unit still has its old position;
                        // after setPosition below this tile could no longer be found.
                        if ((unit.getPosition() != null)
                                && (tile.getUnit() != null)
                                && tile.getUnit().getSerial() == unit
                                .getSerial()) {
                            updateTileOccupant(tile, unit);
                        }
                        final String variantHint = unit.getUnitType()
                                .getVariantHint();
                        if (!chatEnabled
                                && unit.isSelected()
                                && variantHint != null
                                && !variantHint.equals("")
                                && !unit.isDirty()) {
                            // Starts a looping sound once per move; the dirty flag marks it as
                            // playing, and the move stop observer stops it and clears the flag.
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
                        // Mode 2 when the target tile has no "x:yS" sight sprite, mode 1 otherwise
                        // and always on the first batch.
                        if (!chatEnabled && (sprite2 == null))
                            smileyUnitSprite.setMode(2,
                                    incomingAnchor.index(), game, -1, false);
                        else
                            smileyUnitSprite.setMode(1,
                                    incomingAnchor.index(), game, -1, false);
                    } else if (!moveUpdate.moving) {
                        // An update without movement gives the sprite a 500 ms step at the
                        // reported cell, takes the unit off the board and passes its tile to
                        // another placed unit there.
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
                        // Knockback effect only for levels in knockbackTypes: timed steps of 0,
                        // 450 and 0 ms, then the 500 ms step.
                        if(knockbackTypes.contains(unit.getLevel())) {
                            final ImageSprite fxSprite = spriteFactory.createSprite(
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
            // chatEnabled is true only until the first batch ends, so the first batch never shows
            // units, never starts a looping sound and always uses sprite mode 1.
            if (chatEnabled)
                chatEnabled = false;
            if ((selectedUnit != null) && !clickBlocked) {
                highlightReachableTiles(selectedUnit);
                showRangeMarkers(selectedUnit);
            }
        }
        stage.repaint();
        // Units of this batch leave the old set; the rest moved last time but not now, and their
        // move timeouts and sounds are cancelled.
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
        // Cleared first, so the tile stays empty when no other placed unit shares the position;
        // the first match found wins.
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
                // When the move ends the unit sprite returns to mode 1 keeping its anchor, and a
                // looping sound started for this move is looked up by the same path and stopped.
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
                                        + unit.getUnitType().getVariantHint());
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
    public void setSelection(final Set<PathUpdate> hashSet) {
        // Path data changes before the lock is taken; drawing below runs under it and only when a
        // unit is selected.
        for (final PathUpdate pathUpdate : hashSet) {
            final Unit unit = unitsById.get(pathUpdate.count);
            // A negative kind removes the step; otherwise kind is the neighbour index of the tile
            // the path comes from.
            if (pathUpdate.kind < 0) {
                unit.getTiles().remove(pathUpdate.position);
            } else {
                PathStep previous = unit.getTiles().get(pathUpdate.position);
                if (previous != null) {
                    previous.previous = tilesByPoint.get(pathUpdate.position).neighbors.get(pathUpdate.kind).position;
                    // A new PathStep replaces the old one even when one exists, so the reference
                    // comparison against the drawn path sees the step as changed and redraws its
                    // marker.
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
                // This loop covers every marker, so all beyond the path are hidden here.
                for (int i = this.markerSprites.length - 1; i >= 0; --i) {
                    if (i >= tracePath.size()) {
                        markerSprites[i].addAnimationStep(new TimedAnimationStep(
                                0, 0, false));
                    } else {
                        final Point position = tracePath.get(i).position;
                        if ((messages.size() <= i)
                                || (tracePath.get(i) != messages.get(i))) {
                            final Point2D.Double point = pointToPixel(position);
                            final int direction = HexGeometry.direction(tile.position, position);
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
                                    // Path images here follow the local player's cursor style row.
                                    sprite.setImage(game
                                            .getImage("pics/telvotia/path_"
                                                    + ((CursorStyle) game.getCursorStyles()
                                                    .get(game.getOrCreateLocalPlayer().index)).row
                                                    + ".png"));
                                } else {
                                    sprite.setImage(game
                                            .getImage("pics/telvotia/path-destination_"
                                                    + ((CursorStyle) game.getCursorStyles()
                                                    .get(game.getOrCreateLocalPlayer().index)).row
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
    public void setHighlights(final Set<SightUpdate> set) {
        synchronized (this) {
            for (final SightUpdate sightUpdate : set) {
                // An occupied update removes the "x:yS" sight sprite and minimap cell; otherwise
                // both are added once, and a unit on the tile is taken off the board and its
                // sprite given a 500 ms step.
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
        // Shows the sight sprites queued with addSpriteDelayed.
        stage.addAllDelayedSprites();
        stage.repaint();
    }
    /**
     * ID "x:yR" in group "Range Tiles", which highlightReachableTiles removes as a whole; the
     * sprite only appears after addAllDelayedSprites.
     */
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
     * ID "x:yS" is what setHighlights and setBuildings look up; b goes into the animation step.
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
    public void setEvents(final List<FlaggedCount> list) {
        // Every count must name a unit in unitsById.
        for (final FlaggedCount flaggedCount : list) {
            unitsById.get(flaggedCount.count).setReady(
                    flaggedCount.enabled);
        }
        // The three buttons turn green and disabled once no unit is both ready and alive; nothing
        // here enables them again.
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
    /**
     * An empty set counts as idle.
     */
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

}
