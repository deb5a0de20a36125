/*
 * Draws a row of icons laid edge to edge, starting at x 10 and centred on y 0, then an optional
 * tooltip: its text, coloured through the static cursorStyles list by the tooltip's team, and,
 * when its level is positive, an icon with the level number to the text's left. The icon list and
 * tooltip are changed by synchronized methods that share the object lock with doPaint.
 * setCursorStyles must run before any tooltip is painted, since doPaint indexes that list by team.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import telvotia.graphic.sprites.MouseInformationSprite$Exception;

public class IconStripSprite extends Sprite
{
	private List<KImage> icons = new ArrayList<KImage>();
	private UnitType2 tooltip = null;
	
	// manager items
	public static final String closeButtonPath = "pics/telvotia/button_x.png";
	public static final String shieldCursorPath = "pics/telvotia/cursor_shield.gif";
	public static final String cloudCursorPath = "pics/telvotia/cursor_cloud.gif";
	public static final String swordCursorPath = "pics/telvotia/cursor_sword.gif";
	public static final String swordGreenCursorPath = "pics/telvotia/cursor_sword_green.gif";
	public static final String swordBrokenCursorPath = "pics/telvotia/cursor_sword_broken.gif";
	public static final String swordBrokenGreenCursorPath = "pics/telvotia/cursor_sword_broken_green.gif";
	public static final String heartCursorPath = "pics/telvotia/cursor_heart.gif";

	private static List<GridPosition> cursorStyles;

	private int tooltipX = 0;
	/**
	 * The tooltip text sits 10 pixels above the strip's centre line, and the level icon's position
	 * is derived from it.
	 */
	private int tooltipY = -10; 
	private KImage tooltipIcon;
	private boolean interactive;

	/**
	 * Constructor
	 * 
	 * @param id
	 * @param guid
	 * @param allowDragging
	 */
	public IconStripSprite(int id, String guid, boolean allowDragging)
	{
		super(id, guid);
		interactive = allowDragging;
	}
	
	/**
	 * Overridden: do paint
	 */
	public synchronized void doPaint(PaintContext context)
	{
		// save the graphics context for later
		Graphics2D g = context.getGraphics();
					
		// we want to put the stuff directly together with no padding.
		int xPos = 10;
		// Each icon starts where the previous one ended: widths 16 and 24 put icons at x 10 and
		// 26, and the next at 50.
		for (KImage image : icons)
		{
			ImageObserver observer = context.getImageObserver(image);
			// Half the height above zero centres the icon vertically: height 20 gives a top of
			// -10.
			g.drawImage(image.getImage(), xPos, -image.getHeight(observer) / 2, observer);
			xPos += image.getWidth(observer);
		}
		
		// draw the tooltip
		if (tooltip != null)
		{
			// draw the text first
			Color[] colors = GameConstants.PALETTE_COLORS;
			int textWidth = TextRenderer
					.drawText(
							context.getGraphics(),
							context.getOpacity(),
							tooltip.key,
							tooltipX, tooltipY,
							2,
							11,
							true, false, colors[cursorStyles.get(tooltip.team).colorCode],
							Color.BLACK).width;

			// only if positive
			if (tooltip.level > 0)
			{
				// then draw the icon
				ImageObserver observer = context.getImageObserver(tooltipIcon);
				int width = tooltipIcon.getWidth(observer);
				// The icon goes left of the text by half its width plus 18: textWidth 40 and width
				// 16 give 0 - 20 - 8 - 18 = -46.
				int x = tooltipX - (textWidth / 2) - (width / 2) - 18;
				int height = tooltipIcon.getHeight(observer);
				// With height 16 this gives -10 - 8 - 4 = -22, and the level number is drawn 4
				// pixels below the icon's centre.
				int y = tooltipY - (height / 2) - 4;
				g.drawImage(tooltipIcon.getImage(), x, y, observer);
				TextRenderer
					.drawText(
							context.getGraphics(),
							context.getOpacity(),
							tooltip.level + "",
							x + (width/2),
							y + (height/2) + 4,
							1,
							11,
							true, false, Color.WHITE, Color.BLACK);
			}
		}
	}	

	@Override
	public int getWidth()
	{
		return -1;
	}

	@Override
	public int getHeight()
	{
		return -1;
	}
	
	/**
	 * Overridden: all images in use
	 */
	public synchronized void getAllImagesInUse(Set set)
	{
		try
		{
			for (KImage image : icons)
			{
				set.add(image);
			}
		}
		catch (MouseInformationSprite$Exception ex)
		{
		}
	}

	/**
	 * 
	 * @param image
	 */
	public synchronized void addIcon(KImage image)
	{
		try
		{		
			icons.add(image);
		}
		catch (MouseInformationSprite$Exception ex)
		{
		}
	}

	/**
	 * Removes all icons and the tooltip.
	 */
	public synchronized void clearIcons()
	{
		try
		{
			icons.clear();
			// Nulling the tooltip stops both the text and the level icon from painting;
			// tooltipIcon itself is kept.
			tooltip = null;
		}
		catch (MouseInformationSprite$Exception ex)
		{			
		}
	}
	
	/**
	 * 
	 * @param image
	 */
	public synchronized void removeIcon(KImage image)
	{
		try
		{
			// List.remove(Object) drops only the first equal entry, so an icon added twice needs
			// two calls.
			icons.remove(image);
		}
		catch (MouseInformationSprite$Exception ex)
		{
		}
	}
	
	/**
	 * 
	 * @param tip
	 * @param tipIcon
	 */
	public synchronized void setTooltip(UnitType2 tip, KImage tipIcon)
	{
		try
		{
			tooltip = tip;
			tooltipIcon = tipIcon;
		}
		catch (MouseInformationSprite$Exception ex)
		{
		}
	}

	/**
	 * @param cursorStyles the cursorStyles to set
	 */
	public static void setCursorStyles(List<GridPosition> cursorStyles)
	{
		// The list is static and shared by every instance, so a new list changes all strips at
		// their next paint.
		IconStripSprite.cursorStyles = cursorStyles;
	}
}
