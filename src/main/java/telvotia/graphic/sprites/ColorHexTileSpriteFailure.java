package telvotia.graphic.sprites;

/**
 * The Class ColorHexTileSpriteFailure.
 */
public class ColorHexTileSpriteFailure extends RuntimeException {
}
