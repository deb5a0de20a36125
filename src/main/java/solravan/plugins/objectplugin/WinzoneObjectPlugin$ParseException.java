package solravan.plugins.objectplugin;

/**
 * The Class WinzoneObjectPlugin$ParseException.
 */
public class WinzoneObjectPlugin$ParseException extends RuntimeException {
}
