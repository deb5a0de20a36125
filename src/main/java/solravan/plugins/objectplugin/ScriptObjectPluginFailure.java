package solravan.plugins.objectplugin;

/**
 * The Class ScriptObjectPluginFailure.
 */
public class ScriptObjectPluginFailure extends RuntimeException {
}
