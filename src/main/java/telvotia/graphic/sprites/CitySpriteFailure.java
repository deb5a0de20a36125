package telvotia.graphic.sprites;

/**
 * The Class CitySpriteFailure.
 */
public class CitySpriteFailure extends RuntimeException {
}
