package solravan.util;

/**
 * The Class EditorTileFailure.
 */
public class EditorTileFailure extends RuntimeException {
}
