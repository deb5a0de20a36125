/*
 * Draws a rectangular framed panel of any size from shared static images that loadImages must fill
 * before any instance paints. The constructor picks the region of the square background burst that
 * matches the box's aspect ratio. doPaint layers that region, a 64-pixel tiled pattern and an
 * 8-pixel border in that order, and getAllImagesInUse reports the same shared images to a caller's
 * set.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Set;

import telvotia.graphic.sprites.DisplayBoxSprite$IOException;

public class DisplayBox extends Sprite {
	private static KImage backgroundBurst, pattern;
	/**
	 * Indexed [row][column] as top/middle/bottom by left/centre/right; the [1][1] cell is never
	 * loaded or drawn, since the pattern covers the interior.
	 */
	private static KImage[][] borderTiles;
	static {
		try {
			borderTiles=new KImage[3][3];
		} catch (DisplayBoxSprite$IOException x) {
		}
	}
	
	/**
	 * Every DisplayBox shares these static images, so one call serves all instances; doPaint
	 * dereferences them directly, so painting before this runs fails.
	 */
	public static void loadImages(ImageLoader imageLoader) {
		try {
			backgroundBurst=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_bgburst.jpg");
			pattern=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_pattern.png");
			
			borderTiles[0][0]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_tl.png");
			borderTiles[0][1]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_tc.png");
			borderTiles[0][2]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_tr.png");
			borderTiles[1][0]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_cl.png");
			borderTiles[1][2]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_cr.png");
			borderTiles[2][0]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_bl.png");
			borderTiles[2][1]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_bc.png");
			borderTiles[2][2]=imageLoader.getImage("pics/telvotia/_interface/boxes-n-bubbles/displaybox_br.png");
		} catch (DisplayBoxSprite$IOException x) {
		}
	}
	
	/**
	 * The source region of the 600x600 background burst: cropX/cropY is its top-left corner and
	 * cropWidth/cropHeight are used as its bottom-right corner, not as a size.
	 */
	private int cropX=0, cropY=0, cropWidth=600, cropHeight=600;
	
	public DisplayBox(int id, String name, int width, int height) {
		super(id, name);
		
		super.width=width;
		super.height=height;
		
		// Centres a band matching the box's ratio, e.g. 300x150 gives cropHeightF=300, cropY=150
		// and cropHeight=450, so rows 150 to 450 (300 tall, 2:1) are drawn; a square box keeps the
		// full 600x600.
		if (width>height) {
			float cropHeightF=((float)height/width)*cropHeight;
			cropY=(int)((cropHeight-cropHeightF)/2f);
			cropHeight-=cropY;
		}
		else if (width<height) {
			float cropWidthF=((float)width/height)*cropWidth;
			cropX=(int)((cropWidth-cropWidthF)/2f);
			cropWidth-=cropX;
		}
	}
	
	public void doPaint(PaintContext context) {
		try {
			// Background burst
			Graphics2D g=context.getGraphics();
			ImageObserver imageObserver=context.getImageObserver(backgroundBurst);
			g.drawImage(backgroundBurst.getImage(), 0, 0, super.width, super.height, cropX, cropY, cropWidth, cropHeight, imageObserver);
			
			// Pattern
			ImageObserver imageObserver2=context.getImageObserver(pattern);
			// Tiles the pattern in 64-pixel cells, and clips the last column and row to the
			// top-left part of the pattern, e.g. width 150 draws columns at 0 and 64 at full width
			// and the one at 128 only 22 wide.
			for (int x=0;x<super.width;x+=64) {
				int xw=x+64<=super.width ? 64 : super.width-x;
				for (int y=0;y<super.height;y+=64) {
					int yw=y+64<=super.height ? 64 : super.height-y;
					
					g.drawImage(pattern.getImage(), x, y, x+xw, y+yw, 0, 0, xw, yw, imageObserver2);
				}
			}
			
			// Borders
			g.drawImage(borderTiles[0][0].getImage(), 0, 0, context.getImageObserver(borderTiles[0][0]));
			// Corners are drawn at their natural size at fixed 8-pixel offsets, while the edge
			// pieces are stretched over the remaining width-16 or height-16 span between them.
			g.drawImage(borderTiles[0][1].getImage(), 8, 0, super.width-16, 8, context.getImageObserver(borderTiles[0][1]));
			g.drawImage(borderTiles[0][2].getImage(), super.width-8, 0, context.getImageObserver(borderTiles[0][2]));
			
			g.drawImage(borderTiles[1][0].getImage(), 0, 8, 8, super.height-16, context.getImageObserver(borderTiles[0][0]));
			g.drawImage(borderTiles[1][2].getImage(), super.width-8, 8, 8, super.height-16, context.getImageObserver(borderTiles[0][2]));
			
			g.drawImage(borderTiles[2][0].getImage(), 0, super.height-8, context.getImageObserver(borderTiles[0][0]));
			g.drawImage(borderTiles[2][1].getImage(), 8, super.height-8, super.width-16, 8, context.getImageObserver(borderTiles[0][1]));
			g.drawImage(borderTiles[2][2].getImage(), super.width-8, super.height-8, context.getImageObserver(borderTiles[0][2]));
		} catch (DisplayBoxSprite$IOException x) {
		}
	}
	
	/**
	 * Adds the same nine images that loadImages fills.
	 */
	public void getAllImagesInUse(Set imageSet) {
		try {
			imageSet.add(backgroundBurst);
			imageSet.add(pattern);
			imageSet.add(borderTiles[0][0]);
			imageSet.add(borderTiles[0][1]);
			imageSet.add(borderTiles[0][2]);
			imageSet.add(borderTiles[1][0]);
			imageSet.add(borderTiles[1][2]);
			imageSet.add(borderTiles[2][0]);
			imageSet.add(borderTiles[2][1]);
			imageSet.add(borderTiles[2][2]);
		} catch (DisplayBoxSprite$IOException x) {
		}
	}
}
