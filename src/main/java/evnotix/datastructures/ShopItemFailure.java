package evnotix.datastructures;

/**
 * The Class ShopItemFailure.
 */
public class ShopItemFailure extends RuntimeException {
}
