/*
 * Unchecked exception with no members; Tutorial5.countUnits catches it and returns 0.
 */
package evnotix.tutorial;

public class Tutorial5$IOException extends RuntimeException {}
