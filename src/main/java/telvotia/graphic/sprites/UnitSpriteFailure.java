package telvotia.graphic.sprites;

/**
 * The Class UnitSpriteFailure.
 */
public class UnitSpriteFailure extends RuntimeException {
}
