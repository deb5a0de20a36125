/*
 * Decides whether two neighbouring tiles may border each other, using a fixed table keyed by the
 * first tile's terrain. canConnect and canConnectTiles each work out the side between the tiles
 * and the second tile's type id. They then pass the first tile's rule list to resolveRule, which
 * scans that list in order.
 */
package unnamed;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import telvotia.datastructures.tiles.TileBorderRule;

import solravan.util.EditorTile;

public class BorderRule {

	/**
	 * Rule lists per terrain, filled once in the static block. Order inside each array matters,
	 * since a later match overrides an earlier one.
	 */
	private static final Map<Terrain, BorderRule[]> RULES = new HashMap<>();

	static {
		try {
			RULES.put(Terrain.MOUNTAINS, new BorderRule[] {
					new BorderRule(false, Terrain.CASTLE,
							EnumSet.of(Anchor.LEFT, Anchor.RIGHT, Anchor.BOTTOM_LEFT, Anchor.BOTTOM_RIGHT)),
					new BorderRule(false, Terrain.FOREST,
							EnumSet.of(Anchor.LEFT, Anchor.RIGHT, Anchor.BOTTOM_LEFT, Anchor.BOTTOM_RIGHT)),
					new BorderRule(false, Terrain.MOUNTAINS_HIGH,
							EnumSet.of(Anchor.LEFT, Anchor.RIGHT, Anchor.BOTTOM_LEFT, Anchor.BOTTOM_RIGHT)) });
			RULES.put(Terrain.MOUNTAINS_HIGH, new BorderRule[] {
					new BorderRule(false, Terrain.CASTLE,
							EnumSet.of(Anchor.LEFT, Anchor.RIGHT, Anchor.BOTTOM_LEFT, Anchor.BOTTOM_RIGHT)),
					new BorderRule(false, Terrain.FOREST, EnumSet.of(Anchor.LEFT, Anchor.RIGHT)) });
			// For STREET the catch-all false rule always matches first. The result is true only
			// when the neighbour is WATER, where the later rule overrides it; PLAINS works the
			// same with WATER and STREET.
			RULES.put(Terrain.STREET, new BorderRule[] { new BorderRule(false), new BorderRule(true, Terrain.WATER) });
			RULES.put(Terrain.PLAINS,
					new BorderRule[] { new BorderRule(false), new BorderRule(true, Terrain.WATER), new BorderRule(true, Terrain.STREET) });
			RULES.put(Terrain.FOREST, new BorderRule[] { new BorderRule(false, Terrain.CASTLE,
					EnumSet.of(Anchor.LEFT, Anchor.RIGHT, Anchor.BOTTOM_LEFT, Anchor.BOTTOM_RIGHT)) });
		} catch (TileBorderRule.ArrayOutOfBoundsException e) {

		}
	}

	public static boolean canConnect(Tile t1, Tile t2) {
		try {
			Anchor side = Anchor.between(t1, t2);
			byte tileType = t2.terrain;
			return resolveRule(RULES.get(t1.getTerrain()), tileType, side);
		} catch (TileBorderRule.ArrayOutOfBoundsException e) {

		}
		return false;
	}

	public static boolean canConnectTiles(EditorTile t1, EditorTile t2) {
		try {
			Anchor side = Anchor.between(t1.getPosition(), t2.getPosition());
			byte tileType = t2.getType().id;
			int u1 = t1.getType().ordinal();
			// Terrain ids run one above the type's ordinal, so ordinal 0 looks up id 1.
			Terrain tile = Terrain.fromId(u1 + 1);
			return resolveRule(RULES.get(tile), tileType, side);
		} catch (TileBorderRule.ArrayOutOfBoundsException e) {

		}
		return false;
	}

	// The last matching rule wins; without a match the tiles may connect.
	private static boolean resolveRule(final BorderRule[] borderRules, final byte type, final Anchor side) {
		boolean connect = true;
		// A terrain with no entry gives a null list here, which leaves connect true for every
		// neighbour.
		if (borderRules != null) {
			for (BorderRule r : borderRules) {
				// A null tile type or null side set acts as a wildcard. For example, a MOUNTAINS
				// tile with a FOREST neighbour on a side outside the four listed matches no rule
				// and stays true.
				if ((r.getTileType() == null || r.getTileType().getId() == type)
						&& (r.getSides() == null || r.getSides().contains(side))) {
					connect = r.isAllowed();
				}
			}
		}
		return connect;
	}

	private boolean allowed;
	/**
	 * Left null by the shorter constructors, so the rule matches any neighbour type; sides works
	 * the same way for any side.
	 */
	private Terrain tileType;
	private EnumSet<Anchor> sides;

	public BorderRule(final boolean allowed) {
		this.allowed = allowed;
	}

	public BorderRule(final boolean allowed, final Terrain tileType) {
		this.allowed = allowed;
		this.tileType = tileType;
	}

	public BorderRule(final boolean allowed, final Terrain tileType, final EnumSet<Anchor> sides) {
		this.allowed = allowed;
		this.tileType = tileType;
		this.sides = sides;
	}

	public Terrain getTileType() {
		return tileType;
	}

	public EnumSet<Anchor> getSides() {
		return sides;
	}

	public boolean isAllowed() {
		return allowed;
	}


}
