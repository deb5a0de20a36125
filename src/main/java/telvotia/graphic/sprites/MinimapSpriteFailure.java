package telvotia.graphic.sprites;

/**
 * The Class MinimapSpriteFailure.
 */
public class MinimapSpriteFailure extends RuntimeException {
}
