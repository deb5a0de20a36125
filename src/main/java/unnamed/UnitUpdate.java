package unnamed;

/**
 * A unit put on the board (NEW_UNITS): serial, owning player, team, unit type and colour code.
 */
public class UnitUpdate {
	public final int id;
	public final byte owner;
	public final byte team;
	public final byte type;
	public final byte color;

	public UnitUpdate(int id, byte owner, byte team, byte type, byte color) {
		this.id = id;
		this.owner = owner;
		this.team = team;
		this.type = type;
		this.color = color;
	}
}
