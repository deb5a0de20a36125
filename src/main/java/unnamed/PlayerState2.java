package unnamed;

/**
 * Plain mutable record of the player data sent in GENERAL_PLAYER_INFO, filled field by field in
 * EvnoTixModule.parsePlayerInfo. Not the TelvoTia PlayerState. Every field stays zero until it is
 * assigned.
 */
public class PlayerState2 {
	public long gold;
	public byte level;
	public byte energy;
	public long energyTime;
	public long storageCapacity;
	public long rubies;
	public boolean premiumEnabled;
	public long goldBonusUntil;
	public long boost;
	public int points;
	public int rank;
	public int goldMedals;
	public int silverMedals;
	public int bronzeMedals;
	public String avatarImage;
}
