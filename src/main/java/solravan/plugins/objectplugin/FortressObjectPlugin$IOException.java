package solravan.plugins.objectplugin;

/**
 * The Class FortressObjectPlugin$IOException.
 */
public class FortressObjectPlugin$IOException extends RuntimeException {
}
