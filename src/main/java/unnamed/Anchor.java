package unnamed;

import java.awt.Point;

/**
 * The six sides of a hex tile, in the order of their index, plus BOTTOM_CENTER, the front view
 * used as a unit sprite's default anchor. On the board a step of +x goes up right, +y down right,
 * and +x+y straight right, so the neighbour offsets are TOP_LEFT (0,-1), TOP_RIGHT (1,0),
 * RIGHT (1,1), BOTTOM_RIGHT (0,1), BOTTOM_LEFT (-1,0) and LEFT (-1,-1).
 */
public enum Anchor {
	TOP_LEFT(0, -1, 0), TOP_RIGHT(1, 0, 1), RIGHT(1, 1, 1), BOTTOM_RIGHT(0, 1, 1), BOTTOM_LEFT(-1, 0, 0), LEFT(-1, -1, 0),
	BOTTOM_CENTER(0, 0, 0);

	private final int dx;
	private final int dy;
	/**
	 * Index into a sprite set with fewer than eight variants: 0 faces left, 1 faces right.
	 */
	private final int reducedIndex;

	private Anchor(int dx, int dy, int reducedIndex) {
		this.dx = dx;
		this.dy = dy;
		this.reducedIndex = reducedIndex;
	}

	/**
	 * The index of the side (0..5), 6 for BOTTOM_CENTER; it selects the sprite variant.
	 */
	public int getValue() {
		return ordinal();
	}

	public int getReducedIndex() {
		return reducedIndex;
	}

	/**
	 * BOTTOM_CENTER for an index outside 0..6.
	 */
	public static Anchor fromIndex(int index) {
		if (index < 0 || index >= values().length) {
			return BOTTOM_CENTER;
		}
		return values()[index];
	}

	/**
	 * Index of the side of from that faces to, or -1 when the two are not neighbours.
	 */
	public static int direction(Point from, Point to) {
		for (Anchor side : values()) {
			if (side != BOTTOM_CENTER && to.x - from.x == side.dx && to.y - from.y == side.dy) {
				return side.ordinal();
			}
		}
		return -1;
	}

	/**
	 * Number of steps between two hexes, or -1 when a position is missing.
	 */
	public static int distance(Point from, Point to) {
		if (from == null || to == null) {
			return -1;
		}
		int dx = to.x - from.x;
		int dy = to.y - from.y;
		return (Math.abs(dx) + Math.abs(dy) + Math.abs(dx - dy)) / 2;
	}

	/**
	 * The side of from whose direction on screen is closest to to; null when both are the same
	 * hex. On screen a step is (x+y) half widths across and (y-x) one and a half half heights
	 * down.
	 */
	public static Anchor between(Point from, Point to) {
		int dx = to.x - from.x;
		int dy = to.y - from.y;
		if (dx == 0 && dy == 0) {
			return null;
		}
		double angle = Math.toDegrees(Math.atan2((dy - dx) * 1.5D, (dx + dy) * Math.sqrt(3) / 2));
		int sector = (int) Math.round(angle / 60.0D);
		Anchor[] clockwise = {RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, TOP_LEFT, TOP_RIGHT};
		return clockwise[(sector % 6 + 6) % 6];
	}

	public static Anchor between(Tile from, Tile to) {
		return between(from.position, to.position);
	}
}
