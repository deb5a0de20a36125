package evnotix.tutorial;

/**
 * Unchecked exception with no message or cause of its own.
 */
public class GoldMineTutorial1Exception extends RuntimeException {}
