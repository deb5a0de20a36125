package evnotix.datastructures;

/**
 * The Class GeneralMetaInformationFailure.
 */
public class GeneralMetaInformationFailure extends RuntimeException {
}
