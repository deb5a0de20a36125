package evnotix.datastructures;

/**
 * The Class GeneralPlayerInfoFailure.
 */
public class GeneralPlayerInfoFailure extends RuntimeException {
}
