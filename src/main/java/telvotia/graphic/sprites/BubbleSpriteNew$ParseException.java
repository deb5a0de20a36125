package telvotia.graphic.sprites;

/**
 * The Class BubbleSpriteNew$ParseException.
 */
public class BubbleSpriteNew$ParseException extends RuntimeException {
}
