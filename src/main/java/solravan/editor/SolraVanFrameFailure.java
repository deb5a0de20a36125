package solravan.editor;

/**
 * The Class SolraVanFrameFailure.
 */
public class SolraVanFrameFailure extends RuntimeException {
}
