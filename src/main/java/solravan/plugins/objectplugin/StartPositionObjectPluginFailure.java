package solravan.plugins.objectplugin;

/**
 * The Class StartPositionObjectPluginFailure.
 */
public class StartPositionObjectPluginFailure extends RuntimeException {
}
