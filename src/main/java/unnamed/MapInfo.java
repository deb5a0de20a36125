package unnamed;

/**
 * Immutable map entry as sent in MAP_INFO. playerCounts is stored exactly as passed, and
 * unlocked tells whether the map allows reinforcement.
 */
public class MapInfo {
	public final String name;
	public final byte mode;
	public final byte[] playerCounts;
	public final byte teamCount;
	public final boolean unlocked;

	public MapInfo(String name, byte mode, byte[] playerCounts, byte teamCount, boolean unlocked) {
		this.name = name;
		this.mode = mode;
		this.playerCounts = playerCounts;
		this.teamCount = teamCount;
		this.unlocked = unlocked;
	}
}
