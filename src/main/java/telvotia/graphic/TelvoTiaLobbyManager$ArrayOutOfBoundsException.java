/*
 * Unchecked exception with no state, not a subtype of the platform's array-index exception.
 */
package telvotia.graphic;

public class TelvoTiaLobbyManager$ArrayOutOfBoundsException extends RuntimeException {

}
