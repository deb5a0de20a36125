/*
 * Declares what a game view must support: receiving tiles, units, moves, possible moves and
 * attacks, sight, damage, timers, cities, domination zones and reinforcements as lists, sets or
 * arrays; looking up tiles by screen point or byte id; and being refreshed, hidden or closed. The
 * interface itself fixes no order of calls, and its byte ids and types are passed through
 * unchanged.
 */
package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Set;

public interface EditorView {

    void setGame(GameWindow game);

    void setTiles(List<TileInfo> tiles);

    void refreshTiles(List<TileInfo> tiles);

    void addUnits(List<UnitUpdate> units);

    void setPlayerId(byte playerId);

    void setTeam(byte team);

    void handleMessage(byte type, String text);

    void updateMoves(List<MoveUpdate> moves);

    void updatePossibleMoves(Set<UnitKey> moves);

    void updateSight(Set<CellKey> sight);

    void updateUnitActions(List<FlaggedCount> actions);

    void setTimer(byte timerId, long time, boolean force);

    void updatePossibleAttacks(List<SizePair> attacks);

    void updateDamage(List<DamageUpdate> damage);

    void close();

    void updateSpecials(List<ActionDef> specials);

    void setCities(List<PlayerState> cities);

    void refresh();

    Rectangle getBounds();

    void hide();

    Tile findAt(Point point);

    ByteGroup getTile(byte id);

    void updateDomination(List<DominationUpdate> zones);

    void updateReinforcements(ReinforcementUpdate[] updates);
}
