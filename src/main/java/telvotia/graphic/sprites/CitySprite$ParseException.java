package telvotia.graphic.sprites;

/**
 * The Class CitySprite$ParseException.
 */
public class CitySprite$ParseException extends RuntimeException {
}
