package telvotia.graphic.sprites;

/**
 * The Class ReinforcementBoxSpriteFailure.
 */
public class ReinforcementBoxSpriteFailure extends RuntimeException {
}
