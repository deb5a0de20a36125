/*
 * Holds one menu entry with its options; after construction only selected, and each option's
 * state, can change, and options keeps the array passed in.
 */
package unnamed;

public class MenuEntry {

	public final int id;
	public final String label;
	public final String description;
	public boolean selected;
	public final boolean visible;
	public final MenuOption[] options;
	public final boolean enabled;
	public final boolean locked;
	public final boolean highlighted;
	public final boolean hidden;

	public MenuEntry(int menu, String label, String description,
			boolean selected, boolean visible, MenuOption[] options,
			boolean enabled, boolean locked, boolean highlighted, boolean hidden) {
		this.id = menu;
		this.label = label;
		this.description = description;
		this.selected = selected;
		this.visible = visible;
		this.options = options;
		this.enabled = enabled;
		this.locked = locked;
		this.highlighted = highlighted;
		this.hidden = hidden;
	}

	/**
	 * One option of an entry: a fixed kind and cost, with a state that starts at 0.
	 */
	public static class MenuOption {
		public final byte kind;
		public final int cost;
		public byte state = 0;

		public MenuOption(byte kind, int cost) {
			this.kind = kind;
			this.cost = cost;
		}
	}
}
