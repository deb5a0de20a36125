package unnamed;

import java.awt.Point;

/**
 * One reachable tile of a unit's path tree: its position and the position of the tile the path
 * comes from (null for the start).
 */
public class PathStep {
	public final Point position;
	public Point previous;

	public PathStep(Point position, Point previous) {
		this.position = position;
		this.previous = previous;
	}
}
