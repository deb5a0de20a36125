package evnotix.datastructures;

/**
 * The Class AchievementCategoryFailure.
 */
public class AchievementCategoryFailure extends RuntimeException {
}
