package telvotia.graphic.sprites;

/**
 * The Class DominationSpriteFailure.
 */
public class DominationSpriteFailure extends RuntimeException {
}
