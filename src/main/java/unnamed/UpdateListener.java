/*
 * Callback interface through which game, lobby and map state is pushed into an implementation.
 * Most methods receive a batch of update objects as a list, set, map or array, or a single value
 * such as an id, a status text or timer data. A few getters hand back the local player id, the
 * team colors and the Stage.
 */
package unnamed;

import ani.Stage;

import base.module.Protocol;

import java.util.List;
import java.util.Map;
import java.util.Set;

import telvotia.datastructures.MapHeader;

public interface UpdateListener {

	void updateMoves(List<MoveUpdate> updates);

	/**
	 * CellKey equality ignores the occupied flag, so this set holds at most one entry per column
	 * and row pair.
	 */
	void updateSight(Set<CellKey> cells);

	/**
	 * UnitKey equality ignores kind, so this set holds at most one entry per count and position
	 * pair.
	 */
	void updatePossibleMoves(Set<UnitKey> units);

	void updatePossibleAttacks(List<SizePair> sizes);

	void updateDamage(List<DamageUpdate> updates);

	void setMapHeader(MapHeader header);

	void setPlayerId(byte value);

	void setTeam(byte value);

	void updateTiles(List<TileInfo> updates);

	void addUnits(List<UnitUpdate> updates);

	void setTimer(byte playState, long remainingMillis, boolean simultaneous);

	void updateUnitActions(List<FlaggedCount> flaggedCounts);

	void setStatusText(String status);

	void setClient(ProtocolSender sender);

	void setProtocol(Protocol protocol);

	void startLobby(String nick, int availablePoints, byte maxUnits, byte numTeams);

	void setUnitTypes(List<UnitDefinition> updates);

	void startGame(String[] categories, List<PlayerLoadout> loadouts, boolean simultaneous, boolean limited, long timeout, int interval, List<LostUnit> ranges, boolean extended);

	void updateLobby(List<UnitType2> types, List<GridPosition> states);

	void setGameObjectDefinitions(Map<Byte, GameObjectDefinition> scores);

	void updateGameObjects(List<GameObjectUpdate> updates);

	void receiveMetaInfo(byte playerId, String name);

	void setEnemies(List<UnitType2> details);

	void resetView();

	void updateSpecials(List<ActionDef> actions);

	void refreshTiles(List<TileInfo> tiles);

	void setCities(List<PlayerState> states);

	void updateDomination(List<DominationUpdate> updates);

	void setSpecialInfos(List<ActionDef> actions);

	void setTerrainInfo(List<ByteGroup> updates);

	void setClassMatches(List<ClassMatch> updates);

	void updateAvailability(List<AvailabilityUpdate> rewards);

	/**
	 * Takes an array, unlike the list-based batch methods.
	 */
	void updateReinforcements(ReinforcementUpdate[] assignments);

	/**
	 * Uses the same List<GridPosition> type that setTeamColors accepts.
	 */
	List<GridPosition> getTeamColors();

	byte getLocalPlayerId();

	void setTeamColors(List<GridPosition> positions);

	Stage getStage();

}
