package unnamed;

/**
 * Immutable market item as sent in SHOP_ITEM. category matches the id of a TabEntry, and price is
 * in rubies.
 */
public class MarketItem {
	public final int id;
	public final String name;
	public final String imagePath;
	public final String description;
	public final int price;
	public final int sortOrder;
	public final byte category;

	public MarketItem(int id, String name, String imagePath, String description,
			int price, int sortOrder, byte category) {
		this.id = id;
		this.name = name;
		this.imagePath = imagePath;
		this.description = description;
		this.price = price;
		this.sortOrder = sortOrder;
		this.category = category;
	}
}
