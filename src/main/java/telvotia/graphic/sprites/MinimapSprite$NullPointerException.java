package telvotia.graphic.sprites;

/**
 * The Class MinimapSprite$NullPointerException.
 */
public class MinimapSprite$NullPointerException extends RuntimeException {
}
