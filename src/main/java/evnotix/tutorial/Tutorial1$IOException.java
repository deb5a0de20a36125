/*
 * Unchecked exception without members; Tutorial1.actionPerformed catches and silently discards it.
 */
package evnotix.tutorial;

public class Tutorial1$IOException extends RuntimeException {}
