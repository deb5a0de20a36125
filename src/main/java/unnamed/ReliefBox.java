/*
 * Paints a resizable bordered box from nine shared images: four fixed 8-pixel corners, a center
 * stretched over the interior, and edge pieces repeated along each side. The image rows are static
 * and stay null until loadImages runs, so it must be called before any instance paints or reports
 * its images. Size is fixed at construction.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.Set;

import evnotix.graphics.ReliefboxSprite$Exception;

public class ReliefBox extends Sprite {

	/**
	 * Each row holds left, center and right pieces at indexes 0, 1 and 2; every instance shares
	 * them.
	 */
	private static KImage[] topRow, middleRow, bottomRow;

	public static void loadImages(ImageLoader loader) {
		// Reloads all nine images only when a row is missing, so repeated calls after a full load
		// change nothing.
		if (topRow == null || middleRow == null | bottomRow == null) {
			topRow = new KImage[3];
			middleRow = new KImage[3];
			bottomRow = new KImage[3];
			topRow[0] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tl.png");
			topRow[1] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tc.png");
			topRow[2] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_tr.png");
			middleRow[0] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cl.png");
			middleRow[1] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cc.png");
			middleRow[2] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_cr.png");
			bottomRow[0] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_bl.png");
			bottomRow[1] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_bc.png");
			bottomRow[2] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/reliefbox_br.png");
		}
	}

	private int width;
	private int height;

	public ReliefBox(int priority, String name, int width, int height) {
		super(priority, name);
		this.width = width;
		this.height = height;
	}

	/**
	 * Adds the same nine shared images for every instance, whatever its size.
	 */
	public void getAllImagesInUse(java.util.Set imageSet) {
		try {
			imageSet.addAll(Arrays.asList(topRow));
			imageSet.addAll(Arrays.asList(middleRow));
			imageSet.addAll(Arrays.asList(bottomRow));
		} catch (ReliefboxSprite$Exception e) {}
	}

	/**
	 * Draws in local coordinates from (0,0) to (width,height); the 8-pixel offsets keep the center
	 * and edges clear of the corner pieces.
	 */
	public void doPaint(PaintContext context) {
		Graphics2D g = context.getGraphics();
		ImageObserver imgObserver;
		// corners (8x8)
		imgObserver = context.getImageObserver(topRow[0]);
		g.drawImage(topRow[0].getImage(), 0, 0, imgObserver);
		imgObserver = context.getImageObserver(topRow[2]);
		g.drawImage(topRow[2].getImage(), width - 8, 0, imgObserver);
		imgObserver = context.getImageObserver(bottomRow[0]);
		g.drawImage(bottomRow[0].getImage(), 0, height - 8, imgObserver);
		imgObserver = context.getImageObserver(bottomRow[2]);
		g.drawImage(bottomRow[2].getImage(), width - 8, height - 8, imgObserver);

		// stretched center, then tiled edges clipped to the remaining space
		imgObserver = context.getImageObserver(middleRow[1]);
		g.drawImage(middleRow[1].getImage(), 8, 8, width - 16, height - 16, imgObserver);
		int xPos = 8;
		while (xPos < width - 8) {
			// For width 100, edges span x 8 to 92: xPos 8 draws 63 pixels, xPos 71 draws 92-71=21,
			// and xPos 134 ends the loop.
			int visibleWidth = xPos + 63 < width - 8 ? 63 : width - 8 - xPos;
			imgObserver = context.getImageObserver(topRow[1]);
			// The source rectangle starts at the tile's left edge, so a cropped last piece shows
			// the tile's start.
			g.drawImage(topRow[1].getImage(), xPos, 0, xPos + visibleWidth, 8, 0, 0, visibleWidth, 8, imgObserver);
			imgObserver = context.getImageObserver(bottomRow[1]);
			g.drawImage(bottomRow[1].getImage(), xPos, height - 8, xPos + visibleWidth, height, 0, 0, visibleWidth, 8,
					imgObserver);
			xPos += 63;
		}
		int yPos = 8;
		while (yPos < height - 8) {
			// Side pieces advance 64 pixels, while the top and bottom advance 63; each last piece
			// is cropped the same way.
			int visibleHeight = yPos + 64 < height - 8 ? 64 : height - 8 - yPos;
			imgObserver = context.getImageObserver(middleRow[0]);
			g.drawImage(middleRow[0].getImage(), 0, yPos, 8, yPos + visibleHeight, 0, 0, 8, visibleHeight, imgObserver);
			imgObserver = context.getImageObserver(middleRow[2]);
			g.drawImage(middleRow[2].getImage(), width - 8, yPos, width, yPos + visibleHeight, 0, 0, 8, visibleHeight, imgObserver);
			yPos += 64;
		}
	}

	/**
	 * Reports the size given to the constructor, not a size taken from the images.
	 */
	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
