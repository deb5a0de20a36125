package evnotix.market;

/**
 * Unchecked exception with no message or cause of its own.
 */
public class MarketHandlerException extends RuntimeException {}
