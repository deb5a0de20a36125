package solravan.plugins.objectplugin;

/**
 * The Class HouseObjectPlugin$NullPointerException.
 */
public class HouseObjectPlugin$NullPointerException extends RuntimeException {
}
