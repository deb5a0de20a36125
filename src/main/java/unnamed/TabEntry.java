package unnamed;

/**
 * Immutable title and kind pair. GameContext.setTabs takes an array of these.
 */
public class TabEntry {
	public final String title;
	public final byte kind;

	public TabEntry(String title, byte kind) {
		this.title = title;
		this.kind = kind;
	}
}
