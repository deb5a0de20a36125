package solravan.plugins.objectplugin;

/**
 * The Class WinzoneObjectPluginFailure.
 */
public class WinzoneObjectPluginFailure extends RuntimeException {
}
