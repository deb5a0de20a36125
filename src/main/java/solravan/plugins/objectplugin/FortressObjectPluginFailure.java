package solravan.plugins.objectplugin;

/**
 * The Class FortressObjectPluginFailure.
 */
public class FortressObjectPluginFailure extends RuntimeException {
}
