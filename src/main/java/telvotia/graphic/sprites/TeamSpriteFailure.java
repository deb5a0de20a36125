package telvotia.graphic.sprites;

/**
 * The Class TeamSpriteFailure.
 */
public class TeamSpriteFailure extends RuntimeException {
}
