package telvotia.graphic.sprites;

/**
 * The Class BubbleSpriteNewFailure.
 */
public class BubbleSpriteNewFailure extends RuntimeException {
}
