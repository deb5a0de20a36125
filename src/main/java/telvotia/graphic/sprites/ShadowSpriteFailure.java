package telvotia.graphic.sprites;

/**
 * The Class ShadowSpriteFailure.
 */
public class ShadowSpriteFailure extends RuntimeException {
}
