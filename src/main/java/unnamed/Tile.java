package unnamed;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

public class Tile {
    
    public final Point position;
    public Map<Byte, Tile> neighbors;
    private Unit unit;
    public byte terrain;
    public byte highlight = 0;

    public Tile(int x, int y, byte terrain)
    {
        position = new Point(x, y);
        neighbors = new HashMap<>();
        this.terrain = terrain;
    }

    /**
     * Tiles are equal and hash by coordinates alone, ignoring terrain, unit and neighbours. position is
     * final, but its Point stays mutable, so changing position.x or position.y breaks lookups by tile
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Tile)
        {
            Tile other = (Tile)obj;
            return other.position.equals(position);
        }
        return false;
    }
    
    public void setUnit(Unit unit)
    {
        if (position.x == 0 && position.y == 0) {
            System.out.println("break");
        }
        this.unit = unit;
    }
    
    public Unit getUnit()
    {
        return unit;
    }

    public Terrain getTerrain()
    {
        return Terrain.fromId(terrain);
    }

    @Override
    public String toString()
    {
        // The unit's serial is appended only when a unit stands on the tile
        return "Tile: " + getTerrain() + "[" + position.x + "," + position.y + "]" + (unit != null ? ", unit: " + unit.getSerial() : "");
    }

    @Override
    public int hashCode()
    {
        return position.hashCode();
    }
}
