package unnamed;

/**
 * Owner of one domination zone hex (UPDATE_DOMINATION); team holds the controlling PLAYER_ID.
 */
public class DominationUpdate {
	public final int x;
	public final int y;
	public final byte team;

	public DominationUpdate(int x, int y, byte team) {
		this.x = x;
		this.y = y;
		this.team = team;
	}
}
