package unnamed;

/**
 * Immutable name and points pair. GameContext returns arrays of these.
 */
public class NamedIndex {
	public final String name;
	public final int points;

	public NamedIndex(String name, int index) {
		this.name = name;
		this.points = index;
	}
}
