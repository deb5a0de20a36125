package solravan.client;

/**
 * The Class SolraVanModuleInternFailure.
 */
public class SolraVanModuleInternFailure extends RuntimeException {
}
