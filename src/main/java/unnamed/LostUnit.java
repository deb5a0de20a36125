/*
 * Immutable pair of byte values min and max, set at construction; their order is not checked.
 */
package unnamed;

public class LostUnit {

	public final byte min, max;
	
	public LostUnit(byte min, byte max) {
		this.min = min;
		this.max = max;
	}
	
}
