package evnotix.datastructures;

/**
 * The Class ConfigWindowDataFailure.
 */
public class ConfigWindowDataFailure extends RuntimeException {
}
