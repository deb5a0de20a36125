package solravan.plugins.objectplugin;

/**
 * The Class EditorObjectFailure.
 */
public class EditorObjectFailure extends RuntimeException {
}
