package solravan.plugins.objectplugin;

/**
 * The Class ObjectPluginFailure.
 */
public class ObjectPluginFailure extends RuntimeException {
}
