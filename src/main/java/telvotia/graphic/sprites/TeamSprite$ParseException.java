package telvotia.graphic.sprites;

/**
 * The Class TeamSprite$ParseException.
 */
public class TeamSprite$ParseException extends RuntimeException {
}
