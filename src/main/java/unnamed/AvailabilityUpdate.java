/*
 * Immutable holder for two int values, x and y, fixed at construction.
 */
package unnamed;

public class AvailabilityUpdate {

	public final int x, y;
	
	public AvailabilityUpdate(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
}
