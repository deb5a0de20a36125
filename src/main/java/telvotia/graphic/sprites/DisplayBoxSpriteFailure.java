package telvotia.graphic.sprites;

/**
 * The Class DisplayBoxSpriteFailure.
 */
public class DisplayBoxSpriteFailure extends RuntimeException {
}
