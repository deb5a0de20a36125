package solravan.editor;

/**
 * The Class SolraVanFailure.
 */
public class SolraVanFailure extends RuntimeException {
}
