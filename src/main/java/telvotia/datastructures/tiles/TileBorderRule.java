/*
 * Holds only a static nested unchecked exception, unrelated to
 * java.lang.ArrayIndexOutOfBoundsException despite the similar name.
 */
package telvotia.datastructures.tiles;

public class TileBorderRule {
	public static class ArrayOutOfBoundsException extends RuntimeException {

	}
}
