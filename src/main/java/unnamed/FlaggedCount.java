/*
 * Immutable pair of an integer count and a boolean flag.
 */
package unnamed;

public class FlaggedCount {
	public final int count;
	public final boolean enabled;
	
	public FlaggedCount(int count, boolean enabled) {
		this.count = count;
		this.enabled = enabled;
	}
}
