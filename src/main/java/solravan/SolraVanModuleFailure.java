package solravan;

/**
 * The Class SolraVanModuleFailure.
 */
public class SolraVanModuleFailure extends RuntimeException {
}
