package telvotia.graphic.sprites;

/**
 * The Class TelvoTiaUnitInfoSpriteFailure.
 */
public class TelvoTiaUnitInfoSpriteFailure extends RuntimeException {
}
