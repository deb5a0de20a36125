package solravan.editor;

/**
 * The Class MapManagementWindowFailure.
 */
public class MapManagementWindowFailure extends RuntimeException {
}
