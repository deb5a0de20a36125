/*
 * Immutable pairing of a byte code with a string label, fixed at construction.
 */
package unnamed;

public class GameObjectDefinition {

	public final byte code;
	public final String label;
	
	public GameObjectDefinition(byte code, String label) {
		this.code = code;
		this.label = label;
	}
	
}
