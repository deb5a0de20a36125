/*
 * Key made of a count, a position and a byte kind. equals and hashCode use only count and position
 * and ignore kind, so keys that differ only in kind are equal.
 */
package unnamed;

import java.awt.Point;

public class UnitKey {
	public final int count;
	public final Point position;
	public final byte kind;
	
	public UnitKey(int count, Point position, byte kind) {
		this.count = count;
		this.position = position;
		this.kind = kind;
	}

	@Override
	public int hashCode() {
		// XOR lets distinct keys collide, for example count 1 at (2,3) and count 1 at (3,2). Both
		// hashCode and equals read position, so a null position throws NullPointerException.
		return Integer.valueOf(count).hashCode() ^ Integer.valueOf(position.x).hashCode() ^ Integer.valueOf(position.y).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnitKey)) {
			return false;
		}
		UnitKey that = (UnitKey) obj;
		return that.position.equals(this.position) && that.count == this.count;
	}

}
