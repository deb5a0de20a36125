package evnotix.datastructures;

/**
 * The Class MissionFailure.
 */
public class MissionFailure extends RuntimeException {
}
