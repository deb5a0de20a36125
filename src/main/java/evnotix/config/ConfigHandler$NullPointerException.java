package evnotix.config;

/**
 * The Class ConfigHandler$NullPointerException.
 */
public class ConfigHandler$NullPointerException extends RuntimeException {
}
