/*
 * Holds one unit's game state: its definition, team, health, position, phase flags and action set,
 * plus figure placement for drawing. Equality and hashing use the serial alone. Health drives
 * getHitsToKill, which picks the row layout that getFormationPoints returns. setPosition and
 * setActive share the moved flag: a position change sets it and activating the unit clears it.
 */
package unnamed;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Unit {
    
    private final UnitDefinition unitType;
    /**
     * getTiles returns this same map instance, so callers fill and read it directly.
     */
    private Map<Point, PathStep> tiles;
    private List<Unit> children;
    private int team;
    private int level;
    private int health;
    // Unique id used to tell units apart
    private final int serial;
    private Point position;
    private boolean selected;
    private boolean ready;
    private boolean visible;
    private byte facing = -1;
    private volatile boolean dirty = false;
    private Set<Action> actions;
    private boolean acted = false;
    private boolean disabled = false;
    private String displayName;
    public final boolean flying;
    private boolean burning = false;
    private boolean finished = false;
    private boolean active = false;
    // Set when the position changes, cleared when the unit is made active at a phase start
    private boolean moved = false;
    private boolean showingInfo = false;
    // No message carries a unit's experience, so it stays 0
    private int experience = 0;
    
    // Figures per row for each hit count; the first row is drawn lowest
    public static final int[][] FORMATIONS = new int[][]{{1},{2},{3},{2,2},{3,2},{3,2,1}};
    /**
     * Same as FORMATIONS except for three hits, which become rows of two and one instead of one
     * row of three. It is used when the definition's formation type is 1.
     */
    private static final int[][] FORMATIONS_FLIPPED = new int[][]{{1},{2},{2,1},{2,2},{3,2},{3,2,1}};
    
    public Unit(UnitDefinition unitType, int level, int team, int serial, boolean flying)
    {
        this.unitType = unitType;
        tiles = new HashMap<Point, PathStep>();
        this.team = team;
        this.level = level;
        health = unitType.getHitpoints();
        this.serial = serial;
        // Starts at the origin, so the first setPosition to any other point marks the unit as
        // moved.
        position = new Point();
        ready = true;
        selected = false;
        visible = false;
        children = new ArrayList<Unit>();
        actions = new HashSet<>();
        this.flying = flying;
    }

    public int getHealth()
    {
        return health;
    }

    public void setHealth(int value)
    {
        // Negative values are clamped to 0, which isAlive reads as dead; no upper limit is
        // applied.
        health = value;
        if (health < 0)
        {
            health = 0;
        }
    }

    public Point getPosition()
    {
        return position;
    }

    public void setPosition(Point value)
    {
        // A null or unchanged position leaves moved as it was, though a null is still stored.
        if (value != null && !value.equals(position))
        {
            moved = true;
        }
        this.position = value;
    }

    /**
     * Activating the unit starts a new phase for it, so it counts as unmoved again
     */
    public void setActive(boolean value)
    {
        active = value;
        if (value)
        {
            moved = false;
        }
    }

    public boolean hasMoved()
    {
        return moved;
    }

    /**
     * Marks the unit whose info box is shown
     */
    public void setShowingInfo(boolean value)
    {
        showingInfo = value;
    }

    public int getExperience()
    {
        return experience;
    }

    public UnitDefinition getUnitType()
    {
        return unitType;
    }

    public Map<Point, PathStep> getTiles()
    {
        return tiles;
    }

    public int getTeam()
    {
        return team;
    }

    public int getSerial()
    {
        return serial;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean value)
    {
        this.selected = value;
    }

    public boolean isAlive()
    {
        return health > 0;
    }

    public List<Unit> getChildren()
    {
        return children;
    }

    public void setReady(boolean value)
    {
        this.ready = value;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setVisible(boolean value)
    {
        this.visible = value;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public int getLevel()
    {
        return level;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Unit)
        {
            Unit other = (Unit)obj;
            if (other.getSerial() == getSerial())
            {
                return true;
            }
        }
        return false;
    }

    public void setFacing(byte value)
    {
        facing = value;
    }

    public byte getFacing()
    {
        return facing;
    }

    @Override
    public int hashCode()
    {
        return serial;
    }

    public void setDirty(boolean value)
    {
        dirty = value;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public Set<Action> getActions()
    {
        return actions;
    }
    
    public Action findAction(String key) 
    {
        // Linear scan that returns the first action with a matching key, or null. Action equality
        // is by key, so the set holds at most one action per key.
        for (Action a : actions) 
        {
            if (a.key.equals(key)) 
            {
                return a;
            }
        }
        return null;
    }

    public String getDisplayName()
    {
        // Falls back to the definition's name until a display name is set; setting null restores
        // the fallback.
        return displayName != null ? displayName : unitType.getName();
    }

    public void setDisplayName(String value)
    {
        displayName = value;
    }

    public int getHitsToKill()
    {
        // Example: health 25 and 10 hitpoints per part give ceil(2.5) = 3 hits, and health 0 gives
        // 0.
        double ratio = unitType.getHitpointsPerPart();
        return (int)Math.max(0, Math.ceil((double)health / ratio));
    }

    public void setActed(boolean value)
    {
        acted = value;
    }

    public boolean isActed()
    {
        return acted;
    }

    public boolean hasAction(String key)
    {
        for (Action action : actions)
        {
            if (action.key.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    public void setDisabled(boolean value)
    {
        disabled = value;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public List<Point> getReachablePoints()
    {
        // Places as many formation points as the unit has hits left, so a dead unit gets an empty
        // list.
        return getFormationPoints(getHitsToKill());
    }

    public List<Point> getFormationPoints(int hitsToKill)
    {
        List<Point> points = new LinkedList<Point>();

        // Zero or less yields an empty list. Values above 6, the number of formation rows, throw
        // ArrayIndexOutOfBoundsException.
        if (hitsToKill > 0)
        {
            int baseX = 32 + 5;
            int y = 32;

            int dx = 0;
            int dy = 0;
            int[] costArray = getUnitType().getFormationSpacing();
            // Without formation spacing, dx and dy stay 0 and every figure lands on (37,32).
            if (costArray != null)
            {
                dx = costArray[0];
                dy = costArray[1];
            }

            int[][] formations = FORMATIONS;

            if (getUnitType().getFormationType() == 1)
            {
                formations = FORMATIONS_FLIPPED;
            }

            // Moves the start up by one dy per extra row so that the bottom row lands on y 32.
            y -= (formations[hitsToKill - 1].length - 1) * dy;

            // Rows are walked from last to first, so row 0 is placed lowest. Example: 4 hits gives
            // {2,2}; with dx 10 and dy 8, y starts at 24, and the points are (32,24), (42,24),
            // (32,32), (42,32).
            for (int layer = formations[hitsToKill - 1].length - 1; layer >= 0; layer--)
            {
                // Centres the row on baseX by subtracting half its width, (count - 1) * dx, with
                // the halving truncated by integer division.
                int x = baseX - ((formations[hitsToKill - 1][layer] - 1) * dx / 2);
                for (int i = 0; i < formations[hitsToKill - 1][layer]; i++)
                {
                    points.add(new Point(x + dx * i, y));
                }

                y += dy;
            }
        }

        return points;
    }

    public boolean isBurning() {
        return burning;
    }

    public void setBurning(boolean burning) {
        this.burning = burning;
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

}
