package solravan.util;

/**
 * Die Geländearten, die im Editor gemalt werden können. Die Reihenfolge ist die der Terrains im
 * Spiel: id = ordinal + 1, so PLAINS hat die id 1 und CASTLE die id 7.
 */
public enum TileType {
	PLAINS("plain", "gif"), STREET("path", "gif"), FOREST("forest", "png"), MOUNTAINS("mountain", "gif"),
	MOUNTAINS_HIGH("alps", "gif"), WATER("water", "gif"), CASTLE("castle", "gif");

	/** Id des Terrains, wie sie als TILE_ID verschickt wird. */
	public final byte id;

	/** Name des Terrains in den Dateinamen der Tile-Bilder. */
	private final String imageName;

	/** Dateiendung der Tile-Bilder dieses Terrains. */
	private final String imageExtension;

	private TileType(final String imageName_, final String imageExtension_) {
		id = (byte) (ordinal() + 1);
		imageName = imageName_;
		imageExtension = imageExtension_;
	}

	/**
	 * Pfad des Tile-Bildes, variant 1 bis 9; z.B. "pics/telvotia/tiles/tile-basic_forest_1.png".
	 */
	public String getImagePath(final int variant) {
		return "pics/telvotia/tiles/tile-basic_" + imageName + "_" + variant + "." + imageExtension;
	}

	/**
	 * Sucht die Geländeart zur id (ordinal + 1); null, wenn es keine gibt.
	 */
	public static TileType fromId(final int id_) {
		for (final TileType type : values()) {
			if (type.id == id_) {
				return type;
			}
		}
		return null;
	}
}
