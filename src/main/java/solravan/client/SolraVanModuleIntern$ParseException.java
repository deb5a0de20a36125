package solravan.client;

/**
 * The Class SolraVanModuleIntern$ParseException.
 */
public class SolraVanModuleIntern$ParseException extends RuntimeException {
}
