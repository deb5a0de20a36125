/*
 * A member-less RuntimeException subclass, built only through the implicit no-argument
 * constructor.
 */
package evnotix.mine;

public class GoldMineHandler$NullPointerException extends RuntimeException {}
