/*
 * Unchecked exception whose empty body leaves only a no-argument constructor.
 */
package telvotia.communication;

public class TileUpdateNullPointerException extends RuntimeException {

}
