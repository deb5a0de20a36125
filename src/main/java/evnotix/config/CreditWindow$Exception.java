package evnotix.config;

/**
 * The Class CreditWindow$Exception.
 */
public class CreditWindow$Exception extends RuntimeException {
}
