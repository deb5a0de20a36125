package telvotia.graphic.sprites;

/**
 * The Class UnitActivitySprite$NullPointerException.
 */
public class UnitActivitySprite$NullPointerException extends RuntimeException {
}
