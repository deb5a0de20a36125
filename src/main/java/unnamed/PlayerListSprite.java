/*
 * Draws a list panel of rows. Its background is built once from server-loaded images: a top cap, a
 * tiled pattern, an optional header strip, one separator per row slot and a bottom cap. The
 * background is then faded at its left and right edges. doPaint draws that background and then
 * paints each entry over it as an outlined name with a level badge. The constructors call
 * loadImages before renderBackground because rendering dereferences every loaded image. Name
 * colours come from a static list shared by every instance, set through setPlayerInfos.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import telvotia.graphic.sprites.TeamSprite$ParseException;

public class PlayerListSprite extends Sprite {

	/**
	 * Baseline shift added to a name's y in normal rows; LARGE_ROW_OFFSET does the same for large
	 * rows.
	 */
	private static final int SMALL_ROW_OFFSET = 3;

	public static final int DEFAULT_WIDTH = 477;
	public static final int NAME_FONT_SIZE = 12;
	public static final int HEADER_HEIGHT = 43;
	public static final int ROW_HEIGHT_NORMAL = 26;
	public static final int ROW_HEIGHT_LARGE = 45;
	public static final float BASE_OPACITY = 0.4f;
	private static final int LARGE_ROW_OFFSET = -5;

	private Server server;
	private KImage patternImage;
	private KImage headlineImage;
	private KImage topImage;
	private KImage bottomImage;
	private KImage separatorImage;
	private KImage doneImage;
	private KImage[] levelIcons;
	private KImage cachedImage;
	private KImage killIcon;

	/**
	 * Synchronized list; doPaint holds its lock while iterating, so code iterating the list from
	 * getEntries() should lock it too.
	 */
	private List<UnitType2> entries;
	/**
	 * Number of row slots; it fixes the sprite height and the number of separators, however many
	 * entries are actually added.
	 */
	private int count;

	private boolean hasHeader;
	private boolean largeRows;
	/**
	 * Static, so one setPlayerInfos call changes name colours for every instance; it is indexed by
	 * an entry's team.
	 */
	private static List<GridPosition> playerInfos;
	private String highlightedName = null;

	public PlayerListSprite(int id, String name, int count, boolean hasHeader,
			boolean largeRows, int width, Server server, boolean transparencyGradient) {
		super(id, name);
		this.count = count;
		this.server = server;
		entries = Collections.synchronizedList(new ArrayList<UnitType2>());
		this.width = width;
		// Example: 5 normal rows with a header give 5 * 26 + 43 = 173 pixels.
		this.height = count * (largeRows ? ROW_HEIGHT_LARGE : ROW_HEIGHT_NORMAL)
				+ (hasHeader ? HEADER_HEIGHT : 0);
		this.hasHeader = hasHeader;
		this.largeRows = largeRows;

		cachedImage = null;

		loadImages();
		renderBackground();
	}

	public PlayerListSprite(int id, String name, int count, boolean hasHeader,
			Server server, boolean transparencyGradient) {
		super(id, name);
		this.count = count;
		this.server = server;
		entries = Collections.synchronizedList(new ArrayList<UnitType2>());
		this.width = DEFAULT_WIDTH;
		// largeRows has not been assigned yet in this constructor and holds its default false, so
		// the height always uses ROW_HEIGHT_NORMAL.
		this.height = count * (largeRows ? ROW_HEIGHT_LARGE : ROW_HEIGHT_NORMAL)
				+ (hasHeader ? HEADER_HEIGHT : 0);
		this.hasHeader = hasHeader;
		this.largeRows = false;

		cachedImage = null;

		loadImages();
		renderBackground();
	}

	private final KImage renderBackground() {
		// The background is composed only while nothing has been cached; after a fully successful
		// render every call returns the same image.
		if (cachedImage == null) {
			boolean success = true;

			// The canvas is 22 pixels taller than height: 11 above for the top cap and 11 below
			// for the bottom cap, so the pattern and rows start at yOffset 11.
			Image bi = new BufferedImage(width, height + 22,
					BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();

			int xOffset = 0;
			int yOffset = 11;
			int y = 0;

			// success collects drawImage results; drawImage returns false while an image is still
			// loading, and then the result is returned but not cached, so the next paint retries.
			success &= g.drawImage(topImage.getImage(), 0, hasHeader ? 0 : 2, width,
					yOffset, null);

			int texWidth = patternImage.getWidth(null);
			int texHeight = patternImage.getHeight(null);

			if (texWidth > 0 && texHeight > 0) {
				int border = 0;
				// Tiles the pattern over the area; the source rectangle clips the last tile.
				// Example: a tile 100 wide on width 250 gives x = 200, xMax = 250 and source right
				// edge 249 % 100 + 1 = 50. A full tile gives 99 % 100 + 1 = 100.
				for (y = 0; y < height; y += texHeight + border) {
					for (int x = 0; x < width; x += texWidth + border) {
						int xMax = Math.min(x + texWidth, width);
						int yMax = Math.min(y + texHeight, height);
						success &= g.drawImage(patternImage.getImage(), x + xOffset, y
								+ yOffset, xMax + xOffset, yMax + yOffset, 0, 0,
								(xMax - 1) % texWidth + 1, (yMax - 1) % texHeight
										+ 1, null);
					}
				}
			} else {
				// A zero-sized pattern is treated as not yet loaded, so this render is not cached.
				success = false;
			}

			if (hasHeader) {
				success &= g.drawImage(headlineImage.getImage(), 0, yOffset, width,
						HEADER_HEIGHT, null);
			}

			// Row i's separator is drawn at 11 + header + rowHeight * i; with normal rows and a
			// header that is 54, 80, 106 and so on.
			for (int i = 0; i < count; i++) {
				success &= g
						.drawImage(
								separatorImage.getImage(),
								0,
								yOffset + (hasHeader ? HEADER_HEIGHT : 0)
										+ (largeRows ? ROW_HEIGHT_LARGE : ROW_HEIGHT_NORMAL)
										* i, width, 2, null);
			}

			// The bottom cap sits in the extra 11 pixels below the tiled area.
			success &= g.drawImage(bottomImage.getImage(), 0, height + yOffset, width,
					11, null);

			KImage result = KImage.create(bi, "TeamSprite.createImage()");

			result = applyEdgeFade(result);

			if (success) {
				cachedImage = result;
			}

			return (result);
		} else {
			return (cachedImage);
		}
	}

	/**
	 * Streams the image's pixels through EdgeFadeFilter and builds a new image from them through
	 * the component returned by FontFactory.getComponent(). The source name gets a suffix, and the
	 * method returns null when the caught exception occurs.
	 */
	private final KImage applyEdgeFade(KImage image) {
		try {
			EdgeFadeFilter filter = new EdgeFadeFilter(image);
			FilteredImageSource source = new FilteredImageSource(image.getImage()
					.getSource(), filter);
			Image result = FontFactory.getComponent().createImage(source);

			return KImage.create(result, image.getName()
					+ ".makeTransparencyGradient()");
		} catch (TeamSprite$ParseException e) {
			return null;
		}
	}

	/**
	 * Scales only the alpha channel, falling off linearly across the outer 55 pixel columns on
	 * each side; colour channels pass through unchanged.
	 */
	private static class EdgeFadeFilter extends RGBImageFilter {

		private final KImage image;

		public EdgeFadeFilter(KImage image) {
			this.image = image;
		}

		@Override
		public final int filterRGB(final int x, final int y, final int rgb) {
			try {
				int blue = rgb & 0xff;
				int green = rgb >> 8 & 0xff;
				int red = rgb >> 16 & 0xff;
				int alpha = (rgb >> 24) & 0xff;

				final int range = 55;
				final float fadeStep = 100f / range;

				// Right fade: with width 477, columns from 422 on get len = x - 422, and alpha is
				// multiplied by (55 - len) / 55. Column 422 keeps full alpha and column 476 keeps
				// 1/55.
				if (x >= image.getWidth(null) - range) {
					final int len = x - (image.getWidth(null) - range);
					alpha = (int) ((alpha / 100f) * (fadeStep * (range - len)));
				}

				// Left fade: alpha is multiplied by x / 55, so column 0 is fully transparent and
				// column 55 keeps full alpha.
				if (x <= range) {
					alpha = (int) ((alpha / 100f) * (fadeStep * x));
				}

				int result = alpha << 24 | red << 16 | green << 8 | blue;

				return result;
			} catch (TeamSprite$ParseException e) {
				return 0;
			}
		}
	}

	/**
	 * Throws if no server was given. Each image is fetched only while its field is null, so
	 * repeated calls do not reload anything. doneImage receives the same edge fade as the
	 * background.
	 */
	private final void loadImages() {
		if (server == null) {
			throw new RuntimeException("Server in TeamSprite not Set");
		}

		if (patternImage == null) {
			patternImage = server.getImage("pics/telvotia/glass_pattern_cc.png");
		}

		if (headlineImage == null) {
			headlineImage = server.getImage("pics/telvotia/glass_headline.png");
		}

		if (topImage == null) {
			topImage = server.getImage("pics/telvotia/glass_top.png");
		}

		if (separatorImage == null) {
			separatorImage = server.getImage("pics/telvotia/glass_hr.png");
		}

		if (doneImage == null) {
			doneImage = server.getImage("pics/telvotia/glass_done.png");
			doneImage = applyEdgeFade(doneImage);
		}

		if (bottomImage == null) {
			bottomImage = server.getImage("pics/telvotia/glass_bottom.png");
		}

		if (levelIcons == null) {
			levelIcons = new KImage[GameConstants.STAR_REWARDS.length];
			// There is one level icon per STAR_REWARDS entry, numbered from 1 in the file name;
			// index 0 loads "level-icon_001_2px.png".
			for (int i = 0; i < GameConstants.STAR_REWARDS.length; i++) {
				levelIcons[i] = server.getImage("pics/telvotia/level-icon_00" + (i + 1)
						+ "_2px.png");
			}
		}

		if (killIcon == null) {
			killIcon = server.getImage("pics/telvotia/icon_killtheking_alive.png");
		}
	}

	@Override
	public void doPaint(PaintContext cx) {
		// Entries are drawn in list order, and each entry's row slot is its position in the list.
		cx.getGraphics().drawImage(renderBackground().getImage(), 0, 0, null);

		int row = 0;
		synchronized (entries) {
			for (UnitType2 entry : entries) {
				drawEntry(entry, cx, row++);
			}
		}
	}

	/**
	 * Text colour comes from the shared playerInfos, indexed by entry.team. A colour code of -1 means
	 * white.
	 */
	private final void drawEntry(UnitType2 entry, PaintContext cx, int row) {

		// colorCode indexes this palette, except for the value -1.
		final Color[] colors = GameConstants.PALETTE_COLORS;

		Color textCol = Color.WHITE;
		if (playerInfos != null) {
			textCol = playerInfos.get(entry.team).colorCode != -1 ? colors[playerInfos
					.get(entry.team).colorCode] : Color.WHITE;
		}

		Color backgroundColor = Color.WHITE;
		Color frameColor = Color.BLACK;

		if (TextPanel.isColorDark(textCol)) {
			backgroundColor = Color.WHITE;
		} else {
			backgroundColor = Color.BLACK;
		}

		Graphics2D g = cx.getGraphics();

		final int fontSize = NAME_FONT_SIZE;
		int yOffset = largeRows ? LARGE_ROW_OFFSET : SMALL_ROW_OFFSET;
		int xOffset = 40;

		Font font = FontFactory.getFont(true, false, fontSize);
		g.setFont(font);

		float alpha0 = cx.getOpacity();

		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(entry.key, g);

		g.setColor(frameColor);

		// Baseline of the name. Example: normal rows with a header, row 0, gives 43 + 0 + 26 + 3 -
		// 2 = 70. Large rows with no header, row 1, give 45 + 45 - 5 - 2 = 83.
		int y = (hasHeader ? HEADER_HEIGHT : 0) + row
				* (largeRows ? ROW_HEIGHT_LARGE : ROW_HEIGHT_NORMAL)
				+ (largeRows ? ROW_HEIGHT_LARGE : ROW_HEIGHT_NORMAL) + yOffset - 2;
		double length = r2d.getWidth();
		int x = (int) (largeRows ? 0 : (width / 2 - length / 2));

		// A ready entry gets doneImage stretched across its row, with its top 17 pixels (normal
		// rows) or 29 pixels (large rows) above the baseline.
		if (entry.ready) {
			g.drawImage(doneImage.getImage(), 0, y - (largeRows ? 29 : 17), width,
					largeRows ? ROW_HEIGHT_LARGE : ROW_HEIGHT_NORMAL, null);
		}

		String name = entry.key;
		if (!largeRows) {
			// Only normal rows truncate the name, to 215 pixels with "..."; large rows keep the
			// full key.
			name = TextFormatter.truncate(entry.key, 215, font, "...");
		}

		// Fakes an outline by drawing the name 24 times at offsets from -2 to 2 around the centre.
		// Opacity is alpha0³ / (1.5 + |c|·|r|), so with alpha0 = 1 the copies on the axes get 0.67
		// and the far corners 1 / 5.5 ≈ 0.18.
		for (int c = -2; c <= 2; c++) {
			for (int r = -2; r <= 2; r++) {
				if ((c | r) != 0) {
					cx.setOpacity(alpha0 * alpha0 * alpha0
							/ (1.5f + Math.abs(c) * Math.abs(r)));
					g.drawString(name, xOffset + c, y + r);
				}
			}
		}

		// Opacity must be restored before the main text is drawn, or the name would take the last
		// outline opacity.
		cx.setOpacity(alpha0);
		g.setColor(textCol);
		g.drawString(name, xOffset, y);

		// LEVEL

		byte level = entry.level;

		int levelIdx = GameWindow.levelForXp(level);

		// The icon index is clamped to at least 1, so levelIcons[0] is never drawn.
		KImage levelImage = levelIcons[Math.max(1, levelIdx)];
		int levelX = xOffset;

		ImageObserver observer = cx.getImageObserver(levelImage);

		final int nameY = y;
		// The icon sits left of the name with a 3 pixel gap, and its top is at the name baseline
		// minus the icon height plus 8.
		levelX -= levelIcons[Math.max(1, levelIdx)].getWidth(observer) + 3;
		y = y - levelIcons[Math.max(1, levelIdx)].getHeight(observer) + 8;

		g.drawImage(levelIcons[Math.max(1, levelIdx)].getImage(), levelX, y, observer);

		font = FontFactory.getFont(true, false, 11);
		g.setFont(font);
		fm = g.getFontMetrics();
		// The badge text is "Bot" when level is below 1, and otherwise the level number.
		r2d = fm.getStringBounds((level < 1 ? "Bot" : level) + "", g);

		// The label is centred horizontally on the icon, with its baseline 4 pixels below the
		// icon's vertical middle.
		x = (int) (levelX + (levelIcons[Math.max(1, levelIdx)].getWidth(observer) / 2 - r2d
				.getWidth() / 2));
		y = y + levelIcons[Math.max(1, levelIdx)].getHeight(observer) / 2 + 4;

		g.setColor(frameColor);

		// A thinner outline: 8 copies at offsets of one pixel, using the same opacity formula.
		for (int c = -1; c <= 1; c++) {
			for (int r = -1; r <= 1; r++) {
				if ((c | r) != 0) {
					cx.setOpacity(alpha0 * alpha0 * alpha0
							/ (1.5f + Math.abs(c) * Math.abs(r)));
					g.drawString((level < 1 ? "Bot" : level) + "", x + c, y + r);
				}
			}
		}
		cx.setOpacity(alpha0);

		g.setColor(Color.WHITE);
		g.drawString((level < 1 ? "Bot" : level) + "", x, y);

		// The highlight icon goes right after the measured width of the full key, 11 pixels above
		// the name baseline.
		if (highlightedName != null) {
			if (highlightedName.equals(entry.key)) {
				g.drawImage(killIcon.getImage(), (int) (xOffset + length), nameY - 11,
						cx.getImageObserver(killIcon));
			}
		}
	}

	/**
	 * Returns the live synchronized list, not a copy.
	 */
	public List<UnitType2> getEntries() {
		return entries;
	}

	/**
	 * Entries equal to one already in the list are not added a second time.
	 */
	public void addEntry(UnitType2 item) {
		if (!entries.contains(item)) {
			entries.add(item);
		}
	}

	public void removeEntry(UnitType2 item) {
		try {
			entries.remove(item);
		} catch (TeamSprite$ParseException e) {
		}
	}

	/**
	 * Returns -1 when the item is absent, as List.indexOf does.
	 */
	public int indexOfEntry(UnitType2 item) {
		try {
			return entries.indexOf(item);
		} catch (TeamSprite$ParseException e) {
			return 0;
		}
	}

	@Override
	public void getAllImagesInUse(Set c) {
		try {
			super.addAllImagesInUse(c, patternImage);
			super.addAllImagesInUse(c, headlineImage);
			super.addAllImagesInUse(c, topImage);
			super.addAllImagesInUse(c, bottomImage);
			super.addAllImagesInUse(c, separatorImage);
			super.addAllImagesInUse(c, doneImage);
			super.addAllImagesInUse(c, levelIcons);
			super.addAllImagesInUse(c, cachedImage);
			super.addAllImagesInUse(c, killIcon);
		} catch (TeamSprite$ParseException localParseException) {
		}
	}

	public static void setPlayerInfos(List<GridPosition> playerInfos) {
		PlayerListSprite.playerInfos = playerInfos;
	}

	public void setHighlightedName(String highlightedName) {
		try {
			this.highlightedName = highlightedName;
		} catch (TeamSprite$ParseException e) {
		}
	}
}
