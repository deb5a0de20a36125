/*
 * Draws a vertical box bar 92 pixels wide with a settable height. It draws a top cap at the origin
 * and a bottom cap 13 pixels above the bottom, with the center image tiled between them in strips
 * of up to 256 pixels. The three images are static and shared by all instances, so loadImages must
 * run before any instance paints.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Set;

public class ReinforcementBoxSprite extends Sprite {

  private static KImage centerImage;
  private static KImage[] edgeImages = new KImage[2];

  public static void loadImages(ImageLoader loader) {
    centerImage = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-topbar-reinforcement_cc.png");
    edgeImages[0] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-topbar-reinforcement_tc.png");
    edgeImages[1] = loader.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-topbar-reinforcement_bc.png");
  }

  private int height;

  public ReinforcementBoxSprite(int absoluteId, String instancename, int height) {
    super(absoluteId, instancename);
    this.height = height;
  }

  @Override
  public void doPaint(PaintContext context) {
    Graphics2D graphics = context.getGraphics();
    ImageObserver obs = context.getImageObserver(centerImage);

    // Strips start at y 26 and stop at height minus 13. With height 300 the first strip covers 26
    // to 282 and the second only 5 pixels, 282 to 287.
    for (int y = 13 * 2; y < height - 13; y += 256) {
      int effectiveHeight = (y + 256) <= height - 13 ? 256 : height - 13 - y;

      // Source and destination rectangles have equal size, so the top part of the center image is
      // copied unscaled rather than stretched.
      graphics.drawImage(centerImage.getImage(), 
                // Dest
                0, y, 4 * 23, y + effectiveHeight, // Include down to height
                // Source
                0, 0, 4 * 23, effectiveHeight // Copy only as much as
                                              // possible
                , obs);
    }
    graphics.drawImage(edgeImages[0].getImage(), 0, 0, context.getImageObserver(edgeImages[0]));
    graphics.drawImage(edgeImages[1].getImage(), 0, height - 13, context.getImageObserver(edgeImages[1]));
  }

  @Override
  public int getWidth() {
    return 23 * 4;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public void getAllImagesInUse(Set allImages) {
    allImages.add(centerImage);
    allImages.add(edgeImages[0]);
    allImages.add(edgeImages[1]);
  }

  public void setHeight(int height) {
    this.height = height;
  }
}
