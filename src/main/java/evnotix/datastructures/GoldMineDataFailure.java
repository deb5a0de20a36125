package evnotix.datastructures;

/**
 * The Class GoldMineDataFailure.
 */
public class GoldMineDataFailure extends RuntimeException {
}
