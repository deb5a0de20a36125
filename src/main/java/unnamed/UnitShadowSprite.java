package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Sprite drawing the shadow of a corresponding unit.
 * 
 */
public class UnitShadowSprite
    extends Sprite
{
  /**
   * Draws one shadow image per formation point of the unit.
   */
  private final Unit unit;

  private final UnitDefinition unitType;

  private KImage image;

  private final Server server;

  // used for pending alternative terrain background
  private Tile pendingTerrain; 
  private long appearTime = 0;
  private Integer pointCount;

  public UnitShadowSprite(int id, String name, Unit unit, Server server)
  {
    super(id, name);

    this.unit = unit;
    this.server = server;
    this.unitType = unit.getUnitType();
    
    // Units that are not visible take their image from a different folder.
    String prefix = unitType.isUseNewFilesystem() ? "pics/telvotia/_units/shadows/" : "pics/telvotia/"; 
    
    image = server.getImage(prefix + unitType.getShadow());
  }

  public void doPaint(PaintContext c)
  {
    applyPendingTerrain(c);

    if (image != null)
    {
      // A set override replaces the hit count. A value of 0 or less draws nothing.
      Integer pointCount = this.pointCount == null ? unit.getHitsToKill() : this.pointCount;
      
      if (pointCount <= 0) return; //don't draw shadows
      
      Graphics2D g = c.getGraphics();
      Image img = image.getImage();
      ImageObserver observer = c.getImageObserver(image);

      List formationPoints = unit.getFormationPoints(pointCount);
      
      // Reverses the returned list in place, so the first formation point is drawn last, on top.
      Collections.reverse(formationPoints);

      Iterator it = formationPoints.iterator();

      while (it.hasNext())
      {
        Point p = (Point) it.next();

        // Centred on each point and raised 4 px.
        g.drawImage(img, p.x - image.getWidth(observer) / 2, p.y - image.getHeight(observer) / 2 - 4, observer);
      }
    }
  }

  @Override
  public int getWidth()
  {
    // Fixed bounds that do not depend on the image size.
    return 75;
  }

  @Override
  public int getHeight()
  {
    return 65;
  }

  /**
   * Applies the pending terrain once its time has come, otherwise requests another repaint.
   * @param c
   */
  private final void applyPendingTerrain(PaintContext c)
  {
    // Keeps repainting until appearTime, then swaps the image once.
    if (pendingTerrain != null)
    {
      if (appearTime <= System.currentTimeMillis())
      {
        selectImage(pendingTerrain);
      } else
      {
        c.requestRepaint();
      }
    }
  }

  public void scheduleTerrain(Tile pendingTerrain, long delay)
  {
    // A new call replaces any earlier pending terrain. Passing null cancels it.
    this.appearTime = System.currentTimeMillis() + delay;
    this.pendingTerrain = pendingTerrain;
  }
  
  /**
   * Unknown or null terrain falls back to getKeyDetail. A null or empty key clears the image so
   * nothing is drawn. Always clears the pending terrain.
   */
  public void selectImage(Tile terrain)
  {
    String imageFile = unitType.getShadow();

    if (terrain != null)
    {
      Terrain t = terrain.getTerrain();
      if (t == Terrain.FOREST)  imageFile = unitType.getForestShadow();
      else if (t == Terrain.WATER) imageFile = unitType.getWaterShadow();
      else if (t == Terrain.PLAINS) imageFile = unitType.getGrassShadow();
    }
    
    if (imageFile != null && !imageFile.equals(""))
      image = server.getImage("pics/telvotia/" + imageFile);
    else
      image = null;
    
    pendingTerrain = null;
  }

  public void getAllImagesInUse(Set images)
  {
    addAllImagesInUse(images, image);
  }

  public Unit getUnit()
  {
    return unit;
  }

  public UnitDefinition getUnitType()
  {
    return unitType;
  }
  
  /**
   * Sets a point count which overrides whatever {@link #unit}'s {@link Unit#getHitsToKill()} would resolve to.
   * @param pointCount null for using the natural hit points of the unit, or a custom point count for drawing the sprite
   */
  public void setPointCount(Integer pointCount)
  {
    this.pointCount = pointCount;
  }
}
