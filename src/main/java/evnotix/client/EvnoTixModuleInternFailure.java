package evnotix.client;

/**
 * The Class EvnoTixModuleInternFailure.
 */
public class EvnoTixModuleInternFailure extends RuntimeException {
}
