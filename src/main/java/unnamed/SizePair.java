package unnamed;

/**
 * Immutable pair of integer width and height values.
 */
public class SizePair {
	public final int width;
	public final int height;
	
	public SizePair(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
