package evnotix.datastructures;

/**
 * The Class AchievementInformationFailure.
 */
public class AchievementInformationFailure extends RuntimeException {
}
