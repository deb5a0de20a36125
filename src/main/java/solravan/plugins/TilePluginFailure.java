package solravan.plugins;

/**
 * The Class TilePluginFailure.
 */
public class TilePluginFailure extends RuntimeException {
}
