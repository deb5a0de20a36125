package unnamed;

/**
 * Immutable name and index pair. GameContext returns arrays of these.
 */
public class NamedIndex {
	public final String name;
	public final int index;

	public NamedIndex(String name, int index) {
		this.name = name;
		this.index = index;
	}
}
