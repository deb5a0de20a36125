package telvotia.graphic.sprites;

/**
 * The Class TelvoTiaPlayerNameSpriteFailure.
 */
public class TelvoTiaPlayerNameSpriteFailure extends RuntimeException {
}
