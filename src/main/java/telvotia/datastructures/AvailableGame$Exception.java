/*
 * Empty RuntimeException subclass; the dollar sign is part of the top-level class name, not a
 * nesting.
 */
package telvotia.datastructures;

public class AvailableGame$Exception extends RuntimeException {

}
