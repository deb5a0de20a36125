package telvotia.graphic.sprites;

/**
 * The Class DisplayBoxSprite$IOException.
 */
public class DisplayBoxSprite$IOException extends RuntimeException {
}
