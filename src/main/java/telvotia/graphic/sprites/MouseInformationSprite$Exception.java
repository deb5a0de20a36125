package telvotia.graphic.sprites;

/**
 * The Class MouseInformationSprite$Exception.
 */
public class MouseInformationSprite$Exception extends RuntimeException {
}
