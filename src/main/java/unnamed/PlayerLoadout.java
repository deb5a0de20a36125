/*
 * Pairs a byte id with a mutable map from string keys to integer counts; the map starts empty.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class PlayerLoadout {
	public final byte id;
	public Map<String, Integer> counts;
	
	public PlayerLoadout(byte id) {
		this.id = id;
		counts = new HashMap<String, Integer>();
	}
}
