/*
 * Mutable holder for a title, a width, a height and three byte codes (type, mode, state), set and
 * read through plain accessors with no validation. Until set, title is null and the numbers are
 * zero.
 */
package unnamed;

public class PlayerState {
	private String title;
	private int width;
	private int height;
	private byte type;
	private byte mode;
	private byte state;
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getWidth() {
		return width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getHeight() {
		return height;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public byte getType() {
		return type;
	}
	public void setMode(byte mode) {
		this.mode = mode;
	}
	public byte getMode() {
		return mode;
	}
	public void setState(byte state) {
		this.state = state;
	}
	public byte getState() {
		return state;
	}
}
