/*
 * Unchecked exception whose empty body leaves only a no-argument constructor.
 */
package telvotia.client;

public class TelvoTiaClientException extends RuntimeException {

}
