package unnamed;

import java.util.ArrayList;
import java.util.List;

public class UnitType2 {

    public final String key;

    public int team;

    public List<Byte> unitIds;
    public List<Byte> reinforcementIds;

    public int points;
    public boolean ready;

    public byte colorCode;
    public byte playerId;
    public byte level;

    public int xp;
    public int xpToGo;

    public UnitType2(String key)
    {
        this.key = key;

        // Team, level and the XP values start at -1, unlike the points and ids, which start
        // at zero
        team = -1;

        unitIds = new ArrayList<>();

        reinforcementIds = new ArrayList<>();

        ready = false;
        points = 0;

        colorCode = 0;
        playerId = 0;

        level = -1;

        xp = -1;
        xpToGo = -1;
    }

    /**
     * A player as INIT_ENEMYS describes it: colour code, player id, team, level, xp and the xp
     * still to go, in the fields the lobby fills from LOBBY_INFO
     */
    public UnitType2(String key, byte colorCode, byte playerId, byte team, byte level, int xp, int xpToGo)
    {
        this(key);
        this.colorCode = colorCode;
        this.playerId = playerId;
        this.team = team;
        this.level = level;
        this.xp = xp;
        this.xpToGo = xpToGo;
    }

    /**
     * The cost lists are shared with sourceType, not copied, so editing one type's costs changes
     * the other's too. The key is the only field that differs
     */
    public UnitType2(String key, UnitType2 sourceType)
    {
        this.key = key;
        team = sourceType.team;
        unitIds = sourceType.unitIds;
        reinforcementIds = sourceType.reinforcementIds;
        ready = sourceType.ready;
        points = sourceType.points;
        colorCode = sourceType.colorCode;
        playerId = sourceType.playerId;
        level = sourceType.level;
        xp = sourceType.xp;
        xpToGo = sourceType.xpToGo;
    }

    /**
     * Equal by key alone; team, unit ids, points and levels are ignored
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
