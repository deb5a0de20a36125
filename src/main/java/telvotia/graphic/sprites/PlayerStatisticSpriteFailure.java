package telvotia.graphic.sprites;

/**
 * The Class PlayerStatisticSpriteFailure.
 */
public class PlayerStatisticSpriteFailure extends RuntimeException {
}
