package telvotia.graphic.sprites;

/**
 * The Class PortraitSpriteFailure.
 */
public class PortraitSpriteFailure extends RuntimeException {
}
