/*
 * Holds map settings, each with a default, and converts them to and from a Protocol message named
 * MAP_HEADER. toProtocol writes most fields under fixed keys and fromProtocol reads the same keys
 * into a fresh instance. Both return null when a MapHeaderNullPointerException escapes those
 * calls.
 */
package telvotia.datastructures;

import base.module.Protocol;

import java.io.Serializable;

public class MapHeader implements Serializable{

	private static final long serialVersionUID = 1L;
	public String mapName = "Default";
	public int xSize = 32, ySize = 32;
	public int numPlayers = 2, minPlayers = 2, numTeams = 2;
	public byte gameMode = 1; 
	public String version= "0.1";
	public int maxUnits;
	public int maxPoints;
	public String availableGameModes;
	/**
	 * The length comes from numPlayers's initial value of 2 at construction, and assigning
	 * numPlayers later does not resize this array.
	 */
	public byte[] playerTeam = new byte[numPlayers];
	public boolean hasReinforcement = true;
	
	public Protocol toProtocol(Protocol protocol) {
		try {
			// The values go into a new message obtained through the given protocol's newProtocol,
			// not into the argument itself.
			Protocol result = protocol.newProtocol("MAP_HEADER");
			
			result.setString("MAP_NAME", this.mapName);
			//TODO mapversion fehlt?
			
			result.setByte("PLAYER_NUMBER", (byte) this.numPlayers);
			result.setByte("MIN_PLAYERS", (byte) this.minPlayers);
			result.setByte("TEAM_NUMBER", (byte) this.numTeams);
			result.setInt("AVAILABLE_POINTS", this.maxPoints);
			result.setByte("MAX_UNITS", (byte) this.maxUnits);
			result.setByte("GAME_MODE", this.gameMode);
			// The byte casts keep only the low eight bits, so an xSize of 200 is sent as -56 and
			// one of 300 as 44.
			result.setByte("MAPSIZE_X", (byte) this.xSize);
			result.setByte("MAPSIZE_Y", (byte) this.ySize);
			
			result.setBoolean("HASREINFORCEMENT", this.hasReinforcement);
			
			return result;
			
		} catch (MapHeaderNullPointerException e) {
			return null;
		}
	}
	
	public static MapHeader fromProtocol (Protocol protocol) {
		try {
			// Starting from a default instance means fields not read below, such as version and
			// playerTeam, keep their initial values.
			MapHeader result = new MapHeader();
			
			result.mapName = protocol.getString("MAP_NAME");
			//TODO mapversion fehlt?
			
			result.numPlayers = protocol.getByte("PLAYER_NUMBER");
			result.minPlayers = protocol.getByte("MIN_PLAYERS");
			result.numTeams = protocol.getByte("TEAM_NUMBER");
			result.maxPoints = protocol.getInt("AVAILABLE_POINTS");
			result.maxUnits = protocol.getByte("MAX_UNITS");
			result.gameMode = protocol.getByte("GAME_MODE");
			result.xSize = protocol.getByte("MAPSIZE_X");
			result.ySize = protocol.getByte("MAPSIZE_Y");
			
			result.hasReinforcement = protocol.getBoolean("HASREINFORCEMENT");
			
			return result;
			
		} catch (MapHeaderNullPointerException e) {
			return null;
		}
	}
}
