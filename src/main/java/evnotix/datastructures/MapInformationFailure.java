package evnotix.datastructures;

/**
 * The Class MapInformationFailure.
 */
public class MapInformationFailure extends RuntimeException {
}
