/*
 * Unchecked exception type that declares no fields, messages or constructors.
 */
package telvotia.datastructures.tiles;

public class TileDirectionNullPointerException extends RuntimeException {

}
