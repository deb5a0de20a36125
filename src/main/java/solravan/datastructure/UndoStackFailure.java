package solravan.datastructure;

/**
 * The Class UndoStackFailure.
 */
public class UndoStackFailure extends RuntimeException {
}
