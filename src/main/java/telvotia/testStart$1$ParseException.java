/*
 * Top-level unchecked exception whose name contains two dollar signs; it declares no members.
 */
package telvotia;

public class testStart$1$ParseException extends RuntimeException {

}
