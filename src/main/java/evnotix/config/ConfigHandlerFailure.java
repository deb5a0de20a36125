package evnotix.config;

/**
 * The Class ConfigHandlerFailure.
 */
public class ConfigHandlerFailure extends RuntimeException {
}
