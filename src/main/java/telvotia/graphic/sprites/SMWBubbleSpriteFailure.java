package telvotia.graphic.sprites;

/**
 * The Class SMWBubbleSpriteFailure.
 */
public class SMWBubbleSpriteFailure extends RuntimeException {
}
