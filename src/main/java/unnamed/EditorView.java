package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Set;

/**
 * View contract. The set methods push game data into the view, and findAt and getTile answer
 * lookups by screen point and by byte id.
 */
public interface EditorView {

    void setAction(GameWindow action);

    void setUnits(List<TileInfo> tilesChanged);

    void removeUnits(List<TileInfo> tilesLost);

    void setTiles(List<UnitUpdate> tilesChanged);

    void setPlayer(byte player);

    void setMode(byte mode);

    void handleMessage(byte player, String text);

    void setBuildings(List<MoveUpdate> tilesChanged);

    void setSelection(Set<UnitKey> unitSelection);

    void setHighlights(Set<CellKey> externalSelection);

    void setEvents(List<FlaggedCount> tilesChanged);

    void setTimer(byte ms, long speed, boolean seconds);

    void setEffects(List<SizePair> tilesChanged);

    void setMarkers(List<DamageUpdate> enemyUnits);

    void close();

    void setRoutes(List<ActionDef> routes);

    void setLabels(List<PlayerState> labels);

    void refresh();

    Rectangle getBounds();

    void hide();

    Tile findAt(Point point);

    ByteGroup getTile(byte id);

    void setOverlays(List<DominationUpdate> data);

    void setCommands(ReinforcementUpdate[] cmds);
}
