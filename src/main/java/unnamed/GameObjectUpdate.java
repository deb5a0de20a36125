package unnamed;

/**
 * Places game object id of the given kind on a hex (UPDATE_GAME_OBJECT); column and row -1 remove
 * it.
 */
public class GameObjectUpdate {
	public final byte id;
	public final byte kind;
	public final int column;
	public final int row;

	public GameObjectUpdate(byte id, byte kind, int column, int row) {
		this.id = id;
		this.kind = kind;
		this.column = column;
		this.row = row;
	}
}
