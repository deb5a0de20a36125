package solravan.plugins.objectplugin;

/**
 * The Class EditorObjectPluginFailure.
 */
public class EditorObjectPluginFailure extends RuntimeException {
}
