package evnotix.client;

/**
 * The Class EvnoTixClientFailure.
 */
public class EvnoTixClientFailure extends RuntimeException {
}
