package unnamed;

import ani.Stage;

import base.module.Protocol;

import java.util.List;
import java.util.Map;
import java.util.Set;

import telvotia.datastructures.MapHeader;

/**
 * Callbacks for pushing game state changes; most methods take a whole batch per call.
 */
public interface UpdateListener {

	void updateBuildings(List<MoveUpdate> updates);

	/**
	 * A set of CellKey keeps one entry per column and row, whatever the occupied flag says.
	 */
	void updateCells(Set<CellKey> cells);

	/**
	 * A set of UnitKey keeps one entry per position and count; kind is not part of equality.
	 */
	void updateUnitPositions(Set<UnitKey> units);

	void updateSizes(List<SizePair> sizes);

	void updateTerrain(List<DamageUpdate> updates);

	void setMapHeader(MapHeader header);

	void setPhase(byte value);

	void setRound(byte value);

	void updateTiles(List<TileInfo> updates);

	void updateEvents(List<UnitUpdate> updates);

	/**
	 * remainingMillis is a duration in milliseconds, not a clock time.
	 */
	void setTimer(byte playState, long remainingMillis, boolean simultaneous);

	void updateFlags(List<FlaggedCount> flaggedCounts);

	void setStatusText(String status);

	void setScreen(ProtocolSender sender);

	void setProtocol(Protocol protocol);

	void startLobby(String nick, int availablePoints, byte maxUnits, byte numTeams);

	void setUnitTypes(List<UnitDefinition> updates);

	void startGame(String[] categories, List<PlayerLoadout> loadouts, boolean simultaneous, boolean limited, long timeout, int interval, List<LostUnit> ranges, boolean extended);

	void updateArmies(List<UnitType2> types, List<GridPosition> states);

	void updateScores(Map<Byte, GameObjectDefinition> scores);

	void updateEffects(List<GameObjectUpdate> updates);

	void setPlayerName(byte playerId, String name);

	void updateHighlights(List<UnitType2> details);

	void resetView();

	void updateUnitsA(List<ActionDef> actions);

	void refreshTiles(List<TileInfo> tiles);

	void updatePlayerStates(List<PlayerState> states);

	void updateMoves(List<DominationUpdate> updates);

	void updateUnitsB(List<ActionDef> actions);

	void updateCasualties(List<ByteGroup> updates);

	void updateTeams(List<ClassMatch> updates);

	void updateRewards(List<AvailabilityUpdate> rewards);

	void updateSlots(ReinforcementUpdate[] assignments);

	/**
	 * Query methods; unlike the rest, these return state instead of receiving it.
	 */
	List<GridPosition> getTeamColors();

	byte getLocalPlayerId();

	void updatePlayerInfos(List<GridPosition> positions);

	Stage getStage();

}
