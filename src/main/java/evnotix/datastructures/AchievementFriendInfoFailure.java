package evnotix.datastructures;

/**
 * The Class AchievementFriendInfoFailure.
 */
public class AchievementFriendInfoFailure extends RuntimeException {
}
