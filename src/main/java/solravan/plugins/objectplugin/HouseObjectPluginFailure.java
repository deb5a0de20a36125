package solravan.plugins.objectplugin;

/**
 * The Class HouseObjectPluginFailure.
 */
public class HouseObjectPluginFailure extends RuntimeException {
}
