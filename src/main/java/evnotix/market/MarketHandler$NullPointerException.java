/*
 * Unchecked exception type with no state or message; methods that throw it need no throws clause.
 */
package evnotix.market;

public class MarketHandler$NullPointerException extends RuntimeException {}
