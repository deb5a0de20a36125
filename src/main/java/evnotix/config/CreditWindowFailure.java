package evnotix.config;

/**
 * The Class CreditWindowFailure.
 */
public class CreditWindowFailure extends RuntimeException {
}
