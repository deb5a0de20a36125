package telvotia.graphic.sprites;

/**
 * The Class DominationSprite$IOException.
 */
public class DominationSprite$IOException extends RuntimeException {
}
