package solravan.plugins;

/**
 * The Class TilePlugin$NullPointerException.
 */
public class TilePlugin$NullPointerException extends RuntimeException {
}
