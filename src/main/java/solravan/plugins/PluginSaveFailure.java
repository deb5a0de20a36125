package solravan.plugins;

/**
 * The Class PluginSaveFailure.
 */
public class PluginSaveFailure extends RuntimeException {
}
