package solravan.plugins;

/**
 * The Class EditorPluginFailure.
 */
public class EditorPluginFailure extends RuntimeException {
}
