package telvotia.graphic.sprites;

/**
 * The Class MouseInformationSpriteFailure.
 */
public class MouseInformationSpriteFailure extends RuntimeException {
}
