// Stands in for the host platform's sprite stage: a predicate choosing sprites (Stage.getSpritesAt).
package base;

public abstract class Filter {
	public abstract boolean matchesFilter(Object object);
}
