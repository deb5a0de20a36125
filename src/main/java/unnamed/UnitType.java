/*
 * Fixed stats of a unit type, plus a mutable set of string-keyed references with levels that
 * starts empty; only the set and its contents can change after construction.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import telvotia.datastructures.AvailableGame$Exception;

public class UnitType {
	
	/**
	 * Equality and hash use only key, so a HashSet keeps one Reference per key; adding the same
	 * key with another level leaves the first one, and its level, in place.
	 */
	public static class Reference {
		public final String key;
		public final byte level;
		
		public Reference(String key, byte level) {
			this.key = key;
			this.level = level;
		}
		
		@Override
		public int hashCode() {
			try {
				return key.hashCode();
			} catch (AvailableGame$Exception e) {
				return 0;
			}
		}
		
		@Override
		public boolean equals(Object o) {
			return o instanceof Reference && ((Reference) o).key.equals(key);
		}
	}

	public final byte healthPoints;
	public final boolean isRanged, isFlying;
	public final byte attackRange, moveRange, sightRange;
	public final String name;
	public final int id;
	public Set<Reference> references;
	public final boolean isSpecial;
	
	public final String description;
	
	public final boolean isBuildable;
	
	public UnitType(String name, int id, byte attackRange, byte sightRange, byte moveRange, byte healthPoints, boolean isRanged, boolean isFlying, boolean isSpecial, String description, boolean isBuildable) {
		this.name = name;
		this.id = id;
		this.attackRange = attackRange;
		this.sightRange = sightRange;
		this.moveRange = moveRange;
		this.healthPoints = healthPoints;
		this.isRanged = isRanged;
		this.isFlying = isFlying;
		references = new HashSet<Reference>();
		this.isSpecial = isSpecial;
		this.description = description;
		this.isBuildable = isBuildable;
	}
	
}
