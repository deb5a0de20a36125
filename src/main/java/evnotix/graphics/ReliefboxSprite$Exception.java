/*
 * An unchecked exception with no fields; only the implicit no-argument constructor exists, so it
 * carries no message.
 */
package evnotix.graphics;

public class ReliefboxSprite$Exception extends RuntimeException {}
