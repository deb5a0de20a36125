package telvotia.graphic.sprites;

/**
 * The Class ColorHexTileSprite$NullPointerException.
 */
public class ColorHexTileSprite$NullPointerException extends RuntimeException {
}
