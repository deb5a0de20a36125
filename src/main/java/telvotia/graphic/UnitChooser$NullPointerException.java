/*
 * Unchecked exception unrelated to java.lang.NullPointerException; a catch for that type misses
 * it.
 */
package telvotia.graphic;

public class UnitChooser$NullPointerException extends RuntimeException {

}
