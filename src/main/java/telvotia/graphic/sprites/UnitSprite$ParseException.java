package telvotia.graphic.sprites;

/**
 * The Class UnitSprite$ParseException.
 */
public class UnitSprite$ParseException extends RuntimeException {
}
