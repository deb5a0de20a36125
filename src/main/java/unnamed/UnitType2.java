package unnamed;

import java.util.ArrayList;
import java.util.List;

public class UnitType2 {

    public final String key;

    public int rank;

    public List<Byte> upgradeCosts;
    public List<Byte> dismantleCosts;

    public int count;
    public boolean unlocked;

    public byte attack;
    public byte defense;
    public byte range;

    public int minLevel;
    public int maxLevel;

    public UnitType2(String key)
    {
        this.key = key;

        // Rank, range and the level bounds start at -1, unlike the counts and stats, which start
        // at zero
        rank = -1;

        upgradeCosts = new ArrayList<>();

        dismantleCosts = new ArrayList<>();

        unlocked = false;
        count = 0;

        attack = 0;
        defense = 0;

        range = -1;

        minLevel = -1;
        maxLevel = -1;
    }

    /**
     * A player as INIT_ENEMYS describes it: colour code, player id, team, level, xp and the xp
     * still to go, in the fields the lobby fills from LOBBY_INFO
     */
    public UnitType2(String key, byte attack, byte defense, byte rank, byte range, int minLevel, int maxLevel)
    {
        this(key);
        this.attack = attack;
        this.defense = defense;
        this.rank = rank;
        this.range = range;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    /**
     * The cost lists are shared with sourceType, not copied, so editing one type's costs changes
     * the other's too. The key is the only field that differs
     */
    public UnitType2(String key, UnitType2 sourceType)
    {
        this.key = key;
        rank = sourceType.rank;
        upgradeCosts = sourceType.upgradeCosts;
        dismantleCosts = sourceType.dismantleCosts;
        unlocked = sourceType.unlocked;
        count = sourceType.count;
        attack = sourceType.attack;
        defense = sourceType.defense;
        range = sourceType.range;
        minLevel = sourceType.minLevel;
        maxLevel = sourceType.maxLevel;
    }

    /**
     * Equal by key alone; rank, costs, stats and levels are ignored
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof UnitType2)
        {
            UnitType2 other = (UnitType2)obj;
            if (other.key.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return key == null ? 0 : key.hashCode();
    }

}
