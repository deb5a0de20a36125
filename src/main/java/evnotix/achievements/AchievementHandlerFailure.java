package evnotix.achievements;

/**
 * The Class AchievementHandlerFailure.
 */
public class AchievementHandlerFailure extends RuntimeException {
}
