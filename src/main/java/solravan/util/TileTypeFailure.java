package solravan.util;

/**
 * The Class TileTypeFailure.
 */
public class TileTypeFailure extends RuntimeException {
}
