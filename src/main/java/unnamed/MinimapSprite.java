package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telvotia.datastructures.MapHeader;
import telvotia.graphic.sprites.MinimapSprite$NullPointerException;

public class MinimapSprite extends Sprite
{
	/**
	 * Both constants are 4. They set the tile step in toScreen, the hatch tile size and the
	 * viewport scale.
	 */
	private static final int tileHalfWidth = 1024 / 256;
	private static final int tileHalfHeight = 768 / 192;
	
	// map
	private final Map<Point, Tile> cells;
	private final Map<Integer, Unit> units;
	private final Map<String, Point> markers = Collections
			.synchronizedMap(new HashMap<String, Point>());
	private final MapHeader header;
	private Rectangle viewport;
	private KImage minimapImage;
	private Map<String, Point> visibleCells = 
		Collections.synchronizedMap(new HashMap<String, Point>());

	// objects
	private KImage background;
	private KImage foldingImage;
	private KImage dogEarImage;
	private KImage[] meDots;
	private KImage[] friendDots;
	private KImage[] enemyDots;
	private int meCount = 0;
	private int friendCount = 0;
	private int enemyCount = 0;
	private ChangeListener changeListener;
	private static java.awt.Color[] teamColors;
	private Image cachedImage;
	private boolean dirty = true;

	// hatch
	private BufferedImage hatchPattern;
	
	// current player you are playing as
	private byte localPlayer;
	private int localSide;
	
	// scale and scalex/y
	private float scale;
	private float scaleX;
	private float scaleY;
	
	// clickpoint
	private double clickX;
	private double clickY;

	// curve parameters for the perspective stretch
	private float curveMax = 2.0f;
	/**
	 * curveHalf is computed once from the initial curveMax; changing curveMax later leaves
	 * curveHalf as it was.
	 */
	private float curveHalf = curveMax / 2.0f;
	
	// dragging
	private boolean dragging = false;
	private boolean enabled = true;

	private KImage meIcon;

	private KImage friendIcon;

	private KImage enemyIcon;
	
	/**
	 * Loads all the terrain colors for use indexing by terrain id.
	 */
	static
	{
		try
		{
			teamColors = new java.awt.Color[]
					{
					    new java.awt.Color(58, 211, 58),
							new java.awt.Color(169, 189, 67),
							new java.awt.Color(38, 145, 0),
							new java.awt.Color(144, 184, 131),
							new java.awt.Color(216, 230, 212),
							new java.awt.Color(0, 240, 255),
							new java.awt.Color(140, 78, 0)
					};
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}

	public MinimapSprite(int id, MapHeader header, Map<Point, Tile> cells, 
		Map<Integer, Unit> units, ImageLoader loader, byte localPlayer, int localSide)
	{
		super(id);

		// store
		this.header = header;
		this.cells = cells;
		this.units = units;
		this.localPlayer = localPlayer;
		this.localSide = localSide;
		// header and cells must be assigned before this call, because loadImages reads both. The
		// constructor can block while images finish loading.
		loadImages(loader);
	}
	
	public void setChangeListener(ChangeListener listener)
	{
		try
		{
			changeListener = listener;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	public void setLocalPlayer(byte localPlayer)
	{
		try
		{
			this.localPlayer = localPlayer;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}

	/**
	 * Loads the images for the minimap to use.
	 * 
	 * @param loader
	 */
	private final void loadImages(ImageLoader loader)
	{
		// grab the tiles from the map and render them to the offscreen img
		BufferedImage img = new BufferedImage(
				(((header.xSize << 2) << 1) - 4), (int) ((header.ySize << 2) * 1.5f),
				BufferedImage.TYPE_INT_ARGB);
		// The offscreen map is xSize * 8 - 4 wide and ySize * 6 high; a 32 x 32 map gives 252 x
		// 192.
		Graphics2D g = img.createGraphics();

		// fill the backgound black
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());

		// loop
		for (Tile tile : cells.values())
		{
			// get the sceen point and draw the piece
			Point2D.Double point = toScreen(tile.position.x, tile.position.y);
			// Terrain ids start at 1 and index teamColors, so only 1 to 7 are valid; any other id
			// throws ArrayIndexOutOfBoundsException. Every loaded tile is also recorded as visible
			// under the key "x:y".
			g.setColor(teamColors[tile.terrain - 1]);
			// Each tile is an 8 x 8 square centred horizontally on its screen x.
			g.fillRect((int) point.x - 4, (int) point.y, 4 * 2, 4 * 2);

			// mark this spot as visible
			visibleCells.put(tile.position.x + ":" + tile.position.y, tile.position);
		}

		// draw the minimap image, using the global background image as a guide
		this.background = loader.getImage("pics/telvotia/minimap_bg.png");

		// draw the base thing
		this.scale = 2f;
		int width = (int) (background.getWidth(getStage()) * scale);
		int height = (int) (background.getHeight(getStage()) * scale);
		BufferedImage baseImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		// apply full smoothing to the graphics
		Graphics2D gp = baseImage.createGraphics();
		RenderingHints hints = new RenderingHints(new HashMap());
		hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gp.addRenderingHints(hints);

		// draw the initial base image
		int count = 0;
		// drawImage returns false while the image is still loading. The draw is retried every 100
		// ms and throws after the 12th failed attempt, about 1.2 s. An interrupt is printed and
		// the wait goes on.
		while (true)
		{
			// try the draw			
			if (gp.drawImage(background.getImage(), 0, 0, width, height, getStage()))
			{
				break;
			}
				
			// sleep for awhile
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			
			// try but if failed, die
			if (count > 10)
			{
				throw new RuntimeException("Image could not be loaded!");
			}
			
			count++;
		}

		// scale the base image and draw over it then grab the finished scaled
		gp.drawImage(img, (int) (11f * scale), (int) (11f * scale),
				(int) (135f * scale), (int) (120f * scale), getStage());

		// calculate scaling
		this.scaleX = (135f * scale) / img.getWidth();
		this.scaleY = (120f * scale) / img.getHeight();

		// set the new image
		this.minimapImage = KImage.create(baseImage, "SW_MINIMAP");

		// load the folding and dog ear images
		this.foldingImage = loader.getImage(
				"pics/telvotia/minimap_folding.png");
		this.dogEarImage = loader.getImage(
				"pics/telvotia/minimap_dogear.png");

		// grab the slash pattern
		KImage image = loader.getImage("pics/telvotia/minimap_oos-pattern.png");

		// create a buffered image
		this.hatchPattern = new BufferedImage(tileHalfWidth, tileHalfHeight,
				BufferedImage.TYPE_INT_ARGB);

		// draw the hatch pattern
		count = 0;
		// This is the same wait as for the background, without an observer. Only the top-left 4 x
		// 4 pixels of the pattern fit into hatchPattern.
		while (true)
		{
			// try the draw			
			if (hatchPattern.createGraphics().drawImage(image.getImage(), 0, 0, null))
			{
				break;
			}
				
			// sleep for awhile
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			
			// try but if failed, die
			if (count > 10)
			{
				throw new RuntimeException("Image could not be loaded!");
			}
			
			// inc the counter
			count++;
		}
		
		// load me units
		this.meDots = new KImage[2];
		// Index 0 is the backing layer and index 1 the dot itself; drawUnits picks one by its pass
		// number.
		this.meDots[0] = loader.getImage("pics/telvotia/minimap_dot_me_bg.png");
		this.meDots[1] = loader.getImage("pics/telvotia/minimap_dot_me.png");

		// load friend units
		this.friendDots = new KImage[2];
		this.friendDots[0] = loader.getImage("pics/telvotia/minimap_dot_friends_bg.png");
		this.friendDots[1] = loader.getImage("pics/telvotia/minimap_dot_friends.png");
	
		// load enemy units
		this.enemyDots = new KImage[2];
		this.enemyDots[0] = loader.getImage("pics/telvotia/minimap_dot_enemy_bg.png");
		this.enemyDots[1] = loader.getImage("pics/telvotia/minimap_dot_enemy.png");

		// load the icons
		this.meIcon = loader.getImage("pics/telvotia/minimap_icon_me.png");
		this.friendIcon = loader.getImage("pics/telvotia/minimap_icon_friend.png");
		this.enemyIcon = loader.getImage("pics/telvotia/minimap_icon_enemy.png");
	}

	/**
	 * Converts the given iso coordinate into a screen coordinate
	 */
	private final Point2D.Double toScreen(int x, int y)
	{
		try
		{		
			// copy the logical coords
			Point logLoc = new Point(x, y);
	
			// calculate the screen location
			Point2D.Double ans = new Point2D.Double();
			// Iso to map pixels: x = 4 * (x + y) and y = 6 * (y - x), since ceil(4 * 1.5) = 6. For
			// (2, 3) that is (20, 6); y is negative whenever x > y.
			ans.x = tileHalfWidth * logLoc.y + tileHalfWidth * logLoc.x;
			ans.y =
					logLoc.y * Math.ceil(tileHalfHeight * 1.5)
							- logLoc.x * Math.ceil(tileHalfHeight * 1.5);
			return ans;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
			return null;
		}
	}

	/**
	 * Paints the minimap and injects the sight map over top of it.
	 */
	public void doPaint(PaintContext context)
	{
		// save the graphics context for later
		Graphics2D g = context.getGraphics();
		
		// do we need to redraw the map?
		if (dirty || cachedImage == null)
		{
			// render the image
			cachedImage = renderMap(context);
			
			// no longer dirty
			dirty = false;
		}
		
		// paint the whole image to the context for speed :)
		g.drawImage(cachedImage, 0, 0, 209, 96, context.getImageObserverMonitor());
					
		// paint the counters
		paintCounters(context);
	}
	
	private final void paintCounters(PaintContext context)
	{
		try
		{
			// save the graphics context for later
			Graphics2D g = context.getGraphics();
				
			// paint each counter			
			g.setColor(Color.WHITE);
			g.setFont(FontFactory.getFont(true, false, 12));

			// paint the me counter:
			
			g.drawImage(meIcon.getImage(), 40, 92, context.getImageObserver(meIcon));

			// draw the faded outline, then the text itself
			g.setColor(Color.BLACK);
			drawOutlinedText(context, g, 2, 0.05f, meCount + "", 59, 107);
			g.setColor(Color.WHITE);
			g.drawString(meCount + "", 59, 107);

			
			// paint the friend counter
			g.drawImage(friendIcon.getImage(), 80, 92, context.getImageObserver(friendIcon));

			// draw the faded outline, then the text itself
			g.setColor(Color.BLACK);
			drawOutlinedText(context, g, 2, 0.05f, friendCount + "", 101, 107);
			g.setColor(FontFactory.parseColor("156,156,156"));
			g.drawString(friendCount + "", 101, 107);			

			
			// paint the enemy counter
			g.drawImage(enemyIcon.getImage(), 122, 92, context.getImageObserver(enemyIcon));
			
			// draw the faded outline, then the text itself
			g.setColor(Color.WHITE);
			// The enemy counter inverts the scheme, with a white halo and black text.
			drawOutlinedText(context, g, 2, 0.05f, enemyCount + "", 143, 107);
			g.setColor(Color.BLACK);
			g.drawString(enemyCount + "", 143, 107);
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	private final void drawOutlinedText(PaintContext context, Graphics2D g, int range, float initialAlpha, String text, int x, int y)
	{
		float alpha0 = context.getOpacity();
		for (int i = -range; i <= range; i++)
		{
			for (int j = -range; j <= range; j++)
			{
				// Skips only the centre, where both offsets are zero.
				if ((i | j) == 0)
				{
					continue;
				}
				// Each copy's opacity is initialAlpha cubed over (1.5 + |i| * |j|). With 0.05,
				// edge neighbours get 0.000125 / 1.5 and the (2, 2) corners 0.000125 / 5.5. Range
				// 2 draws 24 copies around the centre.
				context.setOpacity(initialAlpha * initialAlpha * initialAlpha / (1.5f + Math.abs(i) * Math.abs(j)));
				g.drawString(text, x + i, y + j);
			}
		}
		// Puts back the opacity it had before the call.
		context.setOpacity(alpha0);
	}
	
	private final Image renderMap(PaintContext context)
	{
		try
		{
			// first compose the sight map with the background
			KImage ans = composeSightMap(minimapImage);
				
			// then apply the folding and dog ear images over the minimap
			Graphics g = ans.getImage().getGraphics();
			ImageObserver observer = context.getImageObserver(background);
			int width = (int) (background.getWidth(observer) * scale);
			// This matches the size of minimapImage, so the folding and dog ear overlays cover the
			// whole scaled background.
			int height = (int) ( background.getHeight(observer) * scale);
				
			// save the effects
			g.drawImage(foldingImage.getImage(), 0, 0, width, height, context.getImageObserver(foldingImage));
			g.drawImage(dogEarImage.getImage(), 0, 1, width, height, context.getImageObserver(dogEarImage));
							
			// stretch here!
			return stretchFade((BufferedImage) ans.getImage(), scale);			
		}
		catch (MinimapSprite$NullPointerException ex)
		{
			return null;
		}
	}

	/**
	 * Overlays the minimap with a sight overlay image.
	 */
	private final KImage composeSightMap(KImage minimapImage)
	{
		// create a buffered image the size of the base minimap
		BufferedImage baseImage = new BufferedImage(
				(int) (135f * scale), (int) (120f * scale),
				BufferedImage.TYPE_INT_ARGB);

		// paint the biggest rect we will need
		Graphics2D g = baseImage.createGraphics();
		// The hatch repeats every 4 x 4 block, and each cell in visibleCells is filled with it.
		g.setPaint(new TexturePaint(hatchPattern,
				new Rectangle(0, 0, tileHalfWidth, tileHalfHeight)));
		// Iterating a synchronizedMap view needs the map's own lock, since addCell and removeCell
		// can change it meanwhile.
		synchronized (visibleCells)
		{
			for (Point pt : visibleCells.values())
			{
				// get the top, left, right and so on points
				Point2D.Double ptL = toScreen(pt.x, pt.y);
				Point2D.Double ptB = toScreen(pt.x + 1, pt.y + 1);
				Point2D.Double ptR = toScreen(pt.x, pt.y + 1);

				// now draw the thing :)
				int minX = (int) Math.round((ptL.x - tileHalfWidth) * scaleX);
				// Horizontally a cell spans from its own screen point to that of (x + 1, y + 1), 8
				// map pixels, shifted left 4 to match the squares in loadImages. Vertically it
				// spans to the point of (x, y + 1), 6 map pixels.
				int maxX = (int) Math.round((ptB.x - tileHalfWidth) * scaleX);
				int minY = (int) Math.round((ptL.y) * scaleY);
				int maxY = (int) Math.round((ptR.y) * scaleY);

				// fill the rect area
				g.fillRect(minX, minY, maxX - minX, maxY - minY);
			}
		}
		g.setPaint(null);

		// reset the counters, drawing the units counts them again
		meCount = 0;
		friendCount = 0;
		enemyCount = 0;

		// draw the dot backgrounds first
		drawUnits(g, 0);

		// draw the dots second
		drawUnits(g, 1);
				
		// draw the markers
		drawMarkers(g);

		// draw the viewport
		g.setColor(Color.WHITE);

		// set the stroke
		g.setStroke(new BasicStroke(3.0f));

		// draw the actual rectangle with appropriate translation
		if (viewport != null)
		{
			// Viewport cells are 4 map pixels on each axis, with y moved down 2 cells. A viewport
			// at (10, 5) sized 20 x 15 gives a rectangle at (40, 28) sized 80 x 60, before scaleX
			// and scaleY. A null viewport draws no rectangle.
			g.drawRect((int) ((viewport.getX() * tileHalfWidth) * scaleX),
					(int) (((viewport.getY() + 2.0) * tileHalfHeight) * scaleY),
					(int) (((viewport.width << 2)) * scaleX),
					(int) (((viewport.height << 2)) * scaleY));
		}

		// prep for the return
		BufferedImage ans = new BufferedImage(minimapImage.getWidth(null),
				minimapImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		// The result starts as the scaled background with the map. The sight layer goes over it at
		// (11 * scale, 11 * scale), where loadImages placed the map.
		Graphics ansg = ans.createGraphics();
		ansg.drawImage(minimapImage.getImage(), 0, 0, null);
		ans.getGraphics().drawImage(baseImage, (int) (11f * scale),
				(int) (11f * scale), null);

		// return the new image
		return KImage.create(ans, "SW_MINIMAP_SIGHT");
	}
	
	/**
	 * Draws all named markers onto the map.
	 */
	private final void drawMarkers(Graphics2D g)
	{
		// draw the markers
		synchronized (markers)
		{
			// set to blue for marker
			g.setColor(Color.BLUE);

			// draw all of them to the screen
			for (Point marker : markers.values())
			{
				// get the screen coordinates
				Point2D.Double loc = toScreen(marker.x, marker.y);

				// now draw based on these screen coordinates
				g.fillRect((int) ((loc.getX() - 5.0 + 2.0) * scaleX),
						(int) ((loc.getY() - 5.0 + 4.0) * scaleY),
						(int) (10 * scaleX), (int) (10 * scaleY));
			}
		}
	}
	
	/**
	 * Adds a named marker to the map. The width and height of this marker are constant.
	 * 
	 * @param name
	 * @param point
	 */
	public void addMarker(String name, Point point)
	{
		try
		{		
			// A marker with the same name is replaced.
			markers.put(name, point);
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	/**
	 * Removes a marker by name
	 * 
	 * @param name
	 */
	public void removeMarker(String name)
	{
		try
		{
			markers.remove(name);
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	/**
	 * Removes all the markers
	 */
	public void clearMarkers()
	{
		try
		{
			markers.clear();
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	/**
	 * Draws a dot for every living, shown unit and counts them by owner.
	 * 
	 * @param g
	 * @param offset index of the dot image layer, also added to the counters
	 */
	private final void drawUnits(Graphics2D g, int offset)
	{
		// draw the unit
		synchronized (units)
		{
			// Dots are 14 x 14 map pixels, centred at (x + 2, y + 4), the same centre drawMarkers
			// uses for its 10 x 10 squares. These are baseImage coordinates, later shifted by 11 *
			// scale. Code that changes units must lock the same map for this loop to exclude it.
			for (Unit unit : units.values())
			{
				// Only units with positive health whose isSelected is true get a dot or a count.
				if (unit.getHealth() > 0 && unit.isSelected())
				{
					// get screen coordiantes and draw the dot 
					Point2D.Double loc = toScreen(unit.getPosition().x, unit.getPosition().y);

					// get the color based on me or someone else
					KImage color = meDots[offset];
					// A unit whose getLevel equals localPlayer counts as me. Other units are
					// friends when getTeam equals localSide, and enemies otherwise.
					if (unit.getLevel() != localPlayer)
					{
						if (unit.getTeam() == localSide)
						{
							color = friendDots[offset];
							// Pass 0 adds nothing, so each unit is counted once, in pass 1. The
							// counters are only complete after both passes.
							friendCount += offset;
						}
						else
						{
							color = enemyDots[offset];
							enemyCount += offset;
						}
					}
					else
					{
						meCount += offset;
					}

					// now draw based on these screen coordinates
					g.drawImage(color.getImage(), (int) ((loc.x - 7 + 2) * scaleX),
							(int) ((loc.y - 7 + 4) * scaleY), (int) (14 * scaleX), (int) (14 * scaleY),
							getStage());
				}
			}
		}
	}

	/**
	 * This method stretches the base image with an appropriate fade and distort
	 * effect. It makes a minimap just look cool, but is really no different
	 * that a stretch image algorithm.
	 * 
	 * @param img
	 * @param scale
	 * @return
	 */
	private final BufferedImage stretchFade(BufferedImage img, float scale)
	{
		try
		{
			// create the compatable buffer
			GraphicsEnvironment env =
					GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsConfiguration conf =
					env.getDefaultScreenDevice().getDefaultConfiguration();
					// At scale 2 the result is 418 x 192, which doPaint draws into 209 x 96.
					BufferedImage ret =
					conf.createCompatibleImage((int) (209 * scale),
							(int) (96 * scale), Transparency.TRANSLUCENT);
	
			// apply full smoothing to the graphics
			Graphics2D gp = ret.createGraphics();
			RenderingHints hints = new RenderingHints(new HashMap());
			hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			gp.addRenderingHints(hints);
	
			// loop for how may rows?
			for (float i = 0; i < ret.getHeight(); i += 1)
			{
				// calculate a couple params
				int xOffset =
						(int) ((30.0f * scale) - (i
								/ ret.getHeight() * (30.0f * scale)));
				// The horizontal inset shrinks linearly from 30 * scale at row 0 to near 0 at the
				// bottom, so the rectangle becomes a trapezoid that is narrower at the top. At
				// scale 2 the top row is inset 60 pixels on each side.
				float yPer = edgeFactor((int) i, ret.getHeight());
				// This simplifies to i, so output row i takes source row yPer * source height.
				int destYLo =
						Math.round((1.0f - ((ret.getHeight() - i) / ret.getHeight()))
								* ret.getHeight());
				int destYHi = destYLo + 1;
	
				// draw the actual line
				gp.drawImage(img, xOffset, destYLo, ret.getWidth() - xOffset,
						destYHi, 0, (int) (yPer * img.getHeight(getStage())), img
								.getWidth(getStage()), (int) (yPer * img
								.getHeight(getStage())) + 1, null);
			}
	
			// return
			return ret;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
			return null;
		}
	}

	/**
	 * Calculates the edge factor for the given Y value.
	 * 
	 * @param yValue
	 * @param yCount
	 * @return
	 */
	private final float edgeFactor(int yValue, int yCount)
	{
		try
		{		
			// Maps a row to a fraction of the source height. The bottom row (yValue = yCount - 1)
			// gives 1, a middle row about 0.667 (yPoint 0.5, 1 - 0.5 / 1.5), and row 0 of 192
			// about 0.010 (yPoint 0.995). The curve is steeper near the top, so top source rows
			// are squeezed into fewer output rows.
			float yPointFract = (float) ((yCount) - yValue - 1) / (yCount);
			float yPoint = yPointFract * curveHalf;
			return (1.0f - (yPoint / (curveMax - yPoint)));
		}
		catch (MinimapSprite$NullPointerException ex)
		{
			return 0.0f;
		}
	}

	@Override
	public int getWidth()
	{
		// Must match the 209 x 96 size doPaint draws at, and the 96-row height moveViewportTo
		// assumes.
		return 209;
	}

	@Override
	public int getHeight()
	{
		return 96;
	}

	public void setViewport(Rectangle viewport)
	{
		try
		{
			this.viewport = viewport;
			// A new viewport forces the cached image to be rebuilt on the next paint.
			this.dirty = true;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}

	/**
	 * Removes the cell at the given iso location
	 * @param x
	 * @param y
	 */
	public void removeCell(int x, int y)
	{
		try
		{
			// Keys use the "x:y" form from loadImages. Neither addCell nor removeCell sets dirty,
			// so changes show on the next redraw.
			visibleCells.remove(x + ":" + y);
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}

	/**
	 * Adds a cell to the list of cells at the given coordinate
	 * 
	 * @param x
	 * @param y
	 */
	public void addCell(int x, int y)
	{
		try
		{
			// An existing entry for the same cell is replaced.
			visibleCells.put(x + ":" + y, new Point(x, y));
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	/**
	 * Marks the minimap for a redraw.
	 */
	public void markDirty()
	{
		try
		{		
			dirty = true;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	/**
	 * The minimap always handles mouse events.
	 */
	public boolean handlesMouse()
	{
		return true;
	}
	
	/**
	 * Moves the viewport so that it is centred on the given screen point.
	 * 
	 * @param p
	 */
	private final void moveViewportTo(Point p)
	{
		// get the screen coordinate
		Point2D screenCoord =
				convertScreenCoordinatesToLocalCoordinates((int) p.getX(),
						(int) p.getY());
		
		// calculate the Y coord
		double yCoord =
				edgeFactor((int) screenCoord.getY(), 96) * 142f * scale
						- 11f * scale;

		// perspective factor of the row under the mouse
		double depth = (104.5 - (96.0 - screenCoord.getY()) / 96.0 * 30.0) / 104.5;

		// calculate the x coord
		double xCoord =
				(((screenCoord.getX() - 104.5) * scale) / depth)
						* 0.7511961722488039 + (135.0 * scale) / 2.0;
		// The y value goes through edgeFactor as stretchFade does. depth undoes the trapezoid
		// inset: it is 1 at the bottom row and (104.5 - 30) / 104.5, about 0.713, at the top,
		// where 104.5 is half the 209-pixel width. Dividing by scaleX and scaleY returns to
		// offscreen map pixels.
		xCoord /= scaleX;
		yCoord /= scaleY;
		
		// translate to iso
		double isoX =  xCoord / tileHalfWidth;
		// Map pixels become cells by dividing by 4 on both axes.
		double isoY =  yCoord / tileHalfHeight;
		
		// offset
		isoX -= (viewport.getWidth() / 2);
		// Subtracting half the viewport size makes the point its centre. viewport must already be
		// set, since it is used here without a null check.
		isoY -= (viewport.getHeight() / 2);
		
		// The click position keeps the centred value, before the -1 / -2 shift applied to the
		// viewport.
		clickX = isoX;
		clickY = isoY;
		
		// set the viewport point
		viewport.setLocation((int)isoX - 1, (int)isoY - 2);

		// invoke the change event
		if (changeListener != null)
		{
			// The viewport rectangle is moved in place and dirty is not set, so the drawn frame
			// updates on the next setViewport or markDirty.
			changeListener.stateChanged(new ChangeEvent(this));
		}
	}
	
	/**
	 * Catches any mouse events that the overlay catcher finds for the minimap
	 * to process.
	 */
	public void convertAndProcessMouseEvent(MouseEvent event)
	{
		try
		{
			// While disabled every event is dropped, including a release, so dragging can stay
			// true after re-enabling.
			if (!enabled)
			{
				return;
			}
			
			// switch
			switch (event.getID())
			{
				case MouseEvent.MOUSE_DRAGGED:
				{
					onMouseDragged(event);
					break;
				}
				case MouseEvent.MOUSE_PRESSED:
				{
					onMousePressed(event);					
					break;
				}
				case MouseEvent.MOUSE_RELEASED:
				{
					onMouseReleased(event);
					break;
				}
			}
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}	

	private final void onMouseDragged(MouseEvent event)
	{
		// drag only if button is down
		if (!dragging)
		{
			return;
		}

		// resposition the viewport to where the mouse is
		moveViewportTo(event.getPoint());
	}
	
	private final void onMouseReleased(MouseEvent event)
	{
		// stop dragging on mouse release
		if (event.getButton() == MouseEvent.BUTTON1)
		{
			dragging = false;
		}
	}
	
	private final void onMousePressed(MouseEvent event)
	{
		// enable dragging on press
		if (event.getButton() == MouseEvent.BUTTON1)
		{
			// Any button press recentres the viewport; only the left button starts a drag.
			dragging = true;
		}

		// right oh, put the viewport into a good spot
		moveViewportTo(event.getPoint());
	}

	/**
	 * Gets the last click position (x).
	 */
	public int getClickX()
	{
		try
		{
			return (int) clickX;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
			return 0;
		}

	}
	
	/**
	 * Gets the last click position (y).
	 */
	public int getClickY()
	{
		try
		{		
			return (int) clickY;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
			return 0;
		}
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled)
	{
		try
		{		
			this.enabled = enabled;
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
	
	/**
	 * Overridden: get all images in use
	 */
	public void getAllImagesInUse(Set set)
	{
		try
		{
			addAllImagesInUse(set, minimapImage);
			addAllImagesInUse(set, background);
			addAllImagesInUse(set, foldingImage);
			addAllImagesInUse(set, dogEarImage);
			addAllImagesInUse(set, meDots);
			addAllImagesInUse(set, friendDots);
			addAllImagesInUse(set, enemyDots);
		}
		catch (MinimapSprite$NullPointerException ex)
		{
		}
	}
}
