package unnamed;

/**
 * Immutable title and id pair. GameContext.setTabs takes an array of these.
 */
public class TabEntry {
	public final String title;
	public final byte id;

	public TabEntry(String title, byte kind) {
		this.title = title;
		this.id = kind;
	}
}
