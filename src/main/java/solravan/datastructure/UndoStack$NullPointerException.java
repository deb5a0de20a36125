package solravan.datastructure;

/**
 * The Class UndoStack$NullPointerException.
 */
public class UndoStack$NullPointerException extends RuntimeException {
}
