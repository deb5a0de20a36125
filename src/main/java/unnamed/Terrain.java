package unnamed;

/**
 * Terrain of a tile. The id is the ordinal plus one, as in the map editor's tile types.
 */
public enum Terrain {
	PLAINS, STREET, FOREST, MOUNTAINS, MOUNTAINS_HIGH, WATER, CASTLE;

	public int getId() {
		return ordinal() + 1;
	}

	/**
	 * Null for an id without a terrain.
	 */
	public static Terrain fromId(int id) {
		for (Terrain terrain : values()) {
			if (terrain.getId() == id) {
				return terrain;
			}
		}
		return null;
	}
}
