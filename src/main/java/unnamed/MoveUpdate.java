package unnamed;

import java.awt.Point;

/**
 * A unit reported at a hex (UPDATE_MOVES). moving carries the VISIBILITY flag: false means the
 * unit is no longer seen and leaves the board.
 */
public class MoveUpdate {
	public final int unitId;
	public final int column;
	public final int row;
	public final boolean moving;

	public MoveUpdate(int unitId, int column, int row, boolean moving) {
		this.unitId = unitId;
		this.column = column;
		this.row = row;
		this.moving = moving;
	}

	/**
	 * A new Point on each call.
	 */
	public Point targetPosition() {
		return new Point(column, row);
	}
}
