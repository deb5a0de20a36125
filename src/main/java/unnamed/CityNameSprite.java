package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.module.Server;

import java.awt.Color;
import java.util.List;

/**
 * Name of the owning player, drawn in the owner's colour under a unit or a city. A unit label
 * takes its owner from the player handle once; a city label follows the owner its building hands
 * on through setOwner.
 */
public class CityNameSprite extends Sprite {

	public enum TileKind {
		CITY, UNIT
	}

	private static final int FONT_SIZE = 11;

	/**
	 * Team colour entries (column = team, row = colour index), shared by every label.
	 */
	private static List<GridPosition> colorNames;

	private UnitType2 owner;
	private final boolean belongsToPlayer;
	private final boolean specialStart;
	private final TileKind kind;

	/**
	 * A negative handle, or one that matches no player, leaves the label empty until setOwner. The
	 * owner's level is not shown.
	 */
	public CityNameSprite(int zIndex, String id, byte ownerHandle, byte level, boolean belongsToPlayer,
			GameWindow game, boolean specialStart, TileKind kind) {
		super(zIndex, id);
		this.belongsToPlayer = belongsToPlayer;
		this.specialStart = specialStart;
		this.kind = kind;
		if (ownerHandle >= 0) {
			owner = game.findPlayerByHandle(ownerHandle);
		}
	}

	public static void setColorNames(List<GridPosition> colorNames) {
		CityNameSprite.colorNames = colorNames;
	}

	/**
	 * A null owner clears the label.
	 */
	public void setOwner(UnitType2 owner, Server server) {
		this.owner = owner;
	}

	/**
	 * The colour comes from the owner's team entry, out of the same palette the building flags
	 * use; white while the colours are not known yet.
	 */
	@Override
	public void doPaint(PaintContext p) {
		if (owner == null) {
			return;
		}
		Color color = Color.WHITE;
		if (colorNames != null && owner.team >= 0 && owner.team < colorNames.size()) {
			Color[] colors = specialStart ? GameConstants.PALETTE_COLORS : GameConstants.PLAYER_COLORS;
			int index = colorNames.get(owner.team).colorCode;
			if (index >= 0 && index < colors.length) {
				color = colors[index];
			}
		}
		// The own units get a white outline, all other names a black one.
		TextRenderer.drawText(p.getGraphics(), p.getOpacity(), owner.key, getWidth() / 2, getHeight(), 1, FONT_SIZE,
				kind == TileKind.CITY, false, color, belongsToPlayer ? Color.WHITE : Color.BLACK);
	}

	@Override
	public int getWidth() {
		// The width of a tile, like the buildings.
		return 75;
	}

	@Override
	public int getHeight() {
		return FONT_SIZE + 3;
	}
}
