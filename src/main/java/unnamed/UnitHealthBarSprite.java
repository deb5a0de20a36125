/*
 * Paints a unit's health bar and its status markers. doPaint lays an empty bar, then a fill image
 * cropped to the unit's share of hit points, then a border. It then adds at most one overlay icon,
 * picked from the terrain at the unit's position and the unit's actions, and writes the unit's
 * facing. All images are static fields filled by loadImages, which has to run before the first
 * paint.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.ImageObserver;
import java.util.Iterator;
import java.util.Set;

/**
 * Sprite drawing the health bar of a corresponding unit.
 */
public class UnitHealthBarSprite
    extends Sprite
{
  /**
   * Its health, hit points, position, actions and facing are all read again on each paint.
   */
  private Unit unit;

  /**
   * Together with own, this chooses the fill and border pair at the branch in doPaint.
   */
  private boolean friendly;
  
  private boolean own;
  
  private EditorView dataTable;
  
  /**
   * There are eight fill images, but doPaint only ever selects index 0, 6 or 7.
   */
  private static KImage[] fieldImages;
  
  private static KImage emptyField;
  
  private static KImage[] borderImages;
  
  private static KImage myField;
  
  private static KImage enemyField;
  
  private static KImage friendField;
  
  private static final int OVERLAY_OFFSET_X = 46;
  
  private static final int OVERLAY_OFFSET_Y = -9;
  
  private static final int BAR_WIDTH = 32;
  
  private static final int BAR_HEIGHT = 32;
  
  /**
   * Each call reloads every static image, and all instances share them.
   */
  public static void loadImages(Server server)
  {
    fieldImages = new KImage[8];
    
    for (int i = 0; i < fieldImages.length; i++)
    {
      fieldImages[i] = server.getImage("pics/telvotia/healthbar-field_new_" + i + ".gif");
    }
    
    borderImages = new KImage[3];
    borderImages[0] = server.getImage("pics/telvotia/healthbar-border_0.gif");
    borderImages[1] = server.getImage("pics/telvotia/healthbar-border_6.gif");
    borderImages[2] = server.getImage("pics/telvotia/healthbar-border_7.gif");
    
    emptyField = server.getImage("pics/telvotia/healthbar-field_empty_new.png");
    myField = server.getImage("pics/telvotia/me-field.png");
    enemyField = server.getImage("pics/telvotia/enemy-field.png");
    friendField = server.getImage("pics/telvotia/friend-field.png");
  }
  
  public UnitHealthBarSprite(int id, Unit unit, boolean friendly, boolean own, EditorView dataTable)
  {
    super(id, unit.getSerial() + ":Info");

    this.unit = unit;

    this.friendly = friendly;
    
    this.own = own;    
    
    this.dataTable = dataTable;
    
  }

  public void setFriendly(boolean friendly)
  {
    this.friendly = friendly;
  }

  public void doPaint(PaintContext c)
  {
    try
    {
      Graphics2D g = c.getGraphics();

      // A unit with zero or negative health gets no bar, overlay or facing text at all.
      if (unit.getHealth() > 0)
      {
        double healthPercentage = (double) unit.getHealth() / ((double) unit.getUnitType().getHitpoints());
        
        int fieldIndex = 0;
        int borderIndex = 0;
        
        // The mapping is: friendly gives fill 0 and border 0; neither own nor friendly gives 6 and
        // 1; own but not friendly gives 7 and 2.
        if (!own && !friendly)
        {
          fieldIndex = 6;
          borderIndex = 1;
        } else if (!friendly) //enemy
        {
          fieldIndex = 7;
          borderIndex = 2;
        }
          
        final ImageObserver fieldObs = c.getImageObserver(fieldImages[fieldIndex]);
        
        // Four pixels are taken off the image width before scaling. For example, a 44 pixel wide
        // image at 15 of 30 hit points gives (44 - 4) * 0.5 = 20.
        final int barWidth = (int) ((fieldImages[fieldIndex].getWidth(fieldObs) - 4) * healthPercentage);
        
        final ImageObserver observer2 = c.getImageObserver(fieldImages[fieldIndex]);
        final ImageObserver observer3 = c.getImageObserver(emptyField);
        
        g.drawImage(emptyField.getImage(), -emptyField.getWidth(observer3) / 2 + BAR_WIDTH, 
                BAR_HEIGHT - 6 , observer3);
        
        // The source and destination rectangles are both barWidth wide, so the fill is cropped
        // from its left edge rather than stretched.
        g.drawImage(fieldImages[fieldIndex].getImage(), -fieldImages[fieldIndex].getWidth(observer2) / 2 + BAR_WIDTH, 
                BAR_HEIGHT - 6 , -fieldImages[fieldIndex].getWidth(observer2) / 2 + barWidth  + BAR_WIDTH, 
              BAR_HEIGHT - 6  + fieldImages[fieldIndex].getHeight(observer2), 0, 0, barWidth, fieldImages[fieldIndex].getHeight(observer2), observer2);
        
        g.drawImage(borderImages[borderIndex].getImage(), -emptyField.getWidth(observer3) / 2 + BAR_WIDTH, 
            BAR_HEIGHT - 6 , c.getImageObserver(borderImages[borderIndex]));        
        
        // A tile whose terrain info lists the unit's class marks the unit as on a bonus.
        Tile mapCell = dataTable.findAt(unit.getPosition());
        
        boolean onBonus = false;
        boolean dotBonusAvailable = false;
        
        if (mapCell != null)
        {
          ByteGroup info = dataTable.getTile(mapCell.terrain);
          
          // A tile counts as a bonus when its values contain the unit's class.
          if (info != null && info.values.contains(unit.getUnitType().getUnitClass()))
          {
            onBonus = true;
          }
        }
        
        // An AttackBonus action also sets onBonus, while a Stunned or Dot action sets
        // dotBonusAvailable.
        Iterator it = unit.getActions().iterator();
        
        while (it.hasNext())
        {
          Action currentAction = (Action)it.next();
          
          if (currentAction.key.equals("AttackBonus"))
          {
            onBonus = true;
          } else if (currentAction.key.equals("Stunned"))
          {
            dotBonusAvailable = true;
          } else if (currentAction.key.equals("Dot"))
          {
            dotBonusAvailable = true;
          }
        }
        
        // The icon is friendField for a bonus only, myField for both flags, and enemyField for the
        // second flag only. Neither flag draws no icon.
        if (onBonus && !dotBonusAvailable)
        {
          drawOverlay(c, g, 0, friendField);
        } else if (onBonus && dotBonusAvailable)
        {
          drawOverlay(c, g, 0, myField);
        } else if (!onBonus && dotBonusAvailable)
        {
          drawOverlay(c, g, 0, enemyField);
        }
        
        // The facing is drawn in white to the left of the bar, and only when it is not negative.
        if (unit.getFacing() >= 0)
        {
          g.setFont(FontFactory.getFont(false, false, 10));
          
          final ImageObserver observer = c.getImageObserver(fieldImages[fieldIndex]);
          g.setColor(Color.WHITE);
          g.drawString("(" + unit.getFacing() + ")", -fieldImages[fieldIndex].getWidth(observer) / 2 - 8 + BAR_WIDTH, 
              BAR_HEIGHT - 5);
        } 
      }
    } catch (Exception e)
    {
      // Any exception, such as a null image before loadImages has run, is printed and the paint is
      // skipped.
      e.printStackTrace();
    }
  }

  /**
   * Centres the overlay against half the width of fieldImages[fieldIndex] plus the fixed offsets.
   * doPaint always passes index 0.
   */
  private final void drawOverlay(PaintContext c, Graphics2D g, int fieldIndex, KImage overlayImage)
  {
    final ImageObserver observer = c.getImageObserver(overlayImage); 
    g.drawImage(overlayImage.getImage(), 2 - overlayImage.getWidth(observer)/ 2 - fieldImages[fieldIndex].getWidth(observer) / 2 + OVERLAY_OFFSET_X + BAR_WIDTH, 2 - overlayImage.getHeight(observer) / 2 + OVERLAY_OFFSET_Y + BAR_HEIGHT, 
        observer);
  }
  
  @Override
  public int getWidth()
  {
    // The size is fixed and does not depend on the loaded images or on the unit.
    return 33 + 32;
  }

  @Override
  public int getHeight()
  {
    return 19 + 26;
  }

  /**
   * Reports every static image, including the fill indexes that doPaint never uses.
   */
  public void getAllImagesInUse(Set images)
  {
    addAllImagesInUse(images, fieldImages);
    addAllImagesInUse(images, borderImages);
    
    addAllImagesInUse(images, emptyField);
    addAllImagesInUse(images, myField);
    addAllImagesInUse(images, enemyField);
    addAllImagesInUse(images, friendField);
  }
}
