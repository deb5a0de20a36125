/*
 * Holds only a static nested unchecked exception; inside this class the simple name Exception
 * means that nested type, not java.lang.Exception.
 */
package telvotia.datastructures;

public class UnitType {
	public static class Exception extends RuntimeException {

	}
}
