/*
 * Immutable pairing of a point position and a byte id; toString prints both.
 */
package unnamed;

import java.awt.Point;

public class TileInfo {
	public final Point position;
	public final byte id;
	
	public TileInfo(Point position, byte id) {
		this.position = position;
		this.id = id;
	}

	@Override
	public String toString() {
		return "TileUpdate: id: " + id + ", pos: " + position;
	}

}
