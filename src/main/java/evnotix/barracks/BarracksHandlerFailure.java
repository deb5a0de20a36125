package evnotix.barracks;

/**
 * The Class BarracksHandlerFailure.
 */
public class BarracksHandlerFailure extends RuntimeException {
}
