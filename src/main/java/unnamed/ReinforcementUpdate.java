/*
 * Immutable pair of byte values width and height, fixed at construction.
 */
package unnamed;

public class ReinforcementUpdate {

	public final byte width, height;
	
	public ReinforcementUpdate(byte width, byte height) {
		this.width = width;
		this.height = height;
	}
	
}
