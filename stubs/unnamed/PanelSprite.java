// Stands in for the host platform's sprite stage (widget PanelSprite): a background tiled from one image.
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;
import java.util.Set;

/** The tile image repeated {@code columns} times across and {@code rows} times down, with the given gaps between tiles. */
public class PanelSprite extends Sprite {
	private final KImage tile;
	private final int columns, rows;
	private final int gapX, gapY;

	public PanelSprite(int layer, String id, KImage tile, int columns, int rows, int gapX, int gapY) {
		super(layer, id);
		this.tile = tile;
		this.columns = Math.max(0, columns);
		this.rows = Math.max(0, rows);
		this.gapX = gapX;
		this.gapY = gapY;
	}

	private int tileWidth() {
		return tile == null ? 0 : Math.max(0, tile.getWidth(null));
	}

	private int tileHeight() {
		return tile == null ? 0 : Math.max(0, tile.getHeight(null));
	}

	@Override
	public int getWidth() {
		return columns == 0 ? 0 : columns * tileWidth() + (columns - 1) * gapX;
	}

	@Override
	public int getHeight() {
		return rows == 0 ? 0 : rows * tileHeight() + (rows - 1) * gapY;
	}

	@Override
	public void doPaint(PaintContext context) {
		if (tile == null || tile.getImage() == null)
			return;
		Graphics2D g = context.getGraphics();
		int tw = tileWidth(), th = tileHeight();
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				g.drawImage(tile.getImage(), c * (tw + gapX), r * (th + gapY), context.getImageObserver(tile));
	}

	@Override
	public void getAllImagesInUse(Set images) {
		addAllImagesInUse(images, tile);
	}
}
