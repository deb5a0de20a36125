package telvotia.graphic.sprites;

/**
 * The Class UnitActivitySpriteFailure.
 */
public class UnitActivitySpriteFailure extends RuntimeException {
}
