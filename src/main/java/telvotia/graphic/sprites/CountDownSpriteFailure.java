package telvotia.graphic.sprites;

/**
 * The Class CountDownSpriteFailure.
 */
public class CountDownSpriteFailure extends RuntimeException {
}
