/*
 * Unchecked exception that MapHeader's conversion methods catch and turn into null.
 */
package telvotia.datastructures;

public class MapHeaderNullPointerException extends RuntimeException {

}
