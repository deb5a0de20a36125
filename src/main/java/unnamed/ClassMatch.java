/*
 * Pairs a unit type byte with a list of trait bytes; the list is stored as given, not copied.
 */
package unnamed;

import java.util.List;

public class ClassMatch {

	public final byte unitType;
	public final List<Byte> traits;
	
	public ClassMatch(byte unitType, List<Byte> traits) {
		this.unitType = unitType;
		this.traits = traits;
	}
	
}
