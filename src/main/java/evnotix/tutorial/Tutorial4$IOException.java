/*
 * Unchecked exception type with no members of its own, extending RuntimeException.
 */
package evnotix.tutorial;

public class Tutorial4$IOException extends RuntimeException {}
