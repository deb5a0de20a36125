package evnotix.datastructures;

/**
 * The Class ShopCategoryFailure.
 */
public class ShopCategoryFailure extends RuntimeException {
}
