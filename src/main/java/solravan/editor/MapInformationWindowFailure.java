package solravan.editor;

/**
 * The Class MapInformationWindowFailure.
 */
public class MapInformationWindowFailure extends RuntimeException {
}
