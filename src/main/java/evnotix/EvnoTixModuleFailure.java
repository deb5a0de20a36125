package evnotix;

/**
 * The Class EvnoTixModuleFailure.
 */
public class EvnoTixModuleFailure extends RuntimeException {
}
