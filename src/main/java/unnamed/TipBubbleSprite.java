package unnamed;

import ani.AnimationStep;
import ani.GroupSprite;
import ani.PaintContext;
import ani.Stage;

import base.ImageBox;
import base.KImage;
import base.module.Server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Set;

/**
 * Speech-bubble text sprite with a tail image on one side of the box. Entering a stage creates a
 * GroupSprite that places it and fades it in.
 */
public class TipBubbleSprite extends TextSprite
{
  /**
   * Direction values index tailImages in drawTail, so they must stay 0..3 and match the load order
   * in loadImages.
   */
  public static final byte DIR_BOTTOM = 0; 
  public static final byte DIR_LEFT = 1;
  public static final byte DIR_TOP = 2;
  public static final byte DIR_RIGHT = 3;
  
  public byte direction;
  public int offsetX = 0;
  public int offsetY = 0;
  public String clickFunction;
  
  private GroupSprite group;
  
  private ImageBox normalBox;
  private ImageBox hoverBox;
  public KImage[] tailImages;

  private long startTime = System.currentTimeMillis();	//time when this sprite has been created
  private int duration = 0;	//duration in milliseconds that this sprite requires to fully be displayed. This is for any fade or zoom in effect that's desired.
  private Color fillColor = new Color(255, 246, 169); 
  private int shiftX, shiftY;
  public boolean locked = false;	//while locked and finished, clicking this bubble does not trigger the action
  private boolean highlighted = false;
  public final Rectangle anchor;
  
  public static KImage[] sharedTailImages;
  public static KImage tutorialArrow;
  
  /**
   * Each static is loaded only while still null, so later calls with another server keep the first
   * images.
   */
  public static void loadImages(Server server)
  {
    if (sharedTailImages == null)
    {
      sharedTailImages = new KImage[4];
      sharedTailImages[0] = server.getImage("pics/telvotia/layout/tipbubble_tail-s.png");
      sharedTailImages[1] = server.getImage("pics/telvotia/layout/tipbubble_tail-w.png");
      sharedTailImages[2] = server.getImage("pics/telvotia/layout/tipbubble_tail-n.png");
      sharedTailImages[3] = server.getImage("pics/telvotia/layout/tipbubble_tail-e.png");
    }
    
    if (tutorialArrow == null)
    {
      tutorialArrow = server.getImage("pics/telvotia/_interface/other/arrow_tut-sw_001.gif");
    }
  }
  
  /**
   * Creates the {@link TipBubbleSprite} with its tail pointing in the given direction. The clickFunction needs to be set
   * separately as well as the setOffset() method.
   * @param id the sprite's ID
   * @param name (user-defined) name of the sprite
   * @param message the text of the tip bubble
   * @param direction direction of the tail. One of {@link #DIR_TOP}, {@link #DIR_BOTTOM}, {@link #DIR_LEFT} and {@link #DIR_RIGHT}
   * @param x x position
   * @param y y position
   * @param anchor anchor around which the bubble is positioned, relative to its x/y position
   */
  public TipBubbleSprite(int id, String name, String message, byte direction, int x, int y, Rectangle anchor)
  {
    this(id, name, message, direction, null, x, y, 16, anchor);
  }
  
  public TipBubbleSprite(int id, String name, String contentText, byte direction, String passiveText, int x, int y, int layer, Rectangle anchor)
  {
    this(id, name, contentText, direction, passiveText, x, y, layer, anchor, ImageBox.getInstance("tipbubble"), ImageBox.getInstance("tipbubble"));
  }
  
  public TipBubbleSprite(int id, String name, String contentText, byte direction, String passiveText, int x, int y, int layer, Rectangle anchor, ImageBox normalBox, ImageBox hoverBox)
  {
    super(name, id, contentText, passiveText, x, y, Color.BLACK, null, -1, layer);
    
    this.direction = direction;
    this.anchor = anchor;
    this.normalBox = normalBox;
    this.hoverBox = hoverBox;
    // Shares the static array. If loadImages has not run, this is null and drawTail paints no
    // tail.
    this.tailImages = sharedTailImages;
    setPadding(4);
  }
  
  public void configure()
  {
    setFontName("itckrist");
    setFontStyle(1);
    setAlignment(1);
    setDuration(200);
  }
  
  @Override
  public void doPaint(PaintContext c)
  {
    if (getStage().isDebug())
    {
      Graphics2D g = c.getGraphics();
      g.setColor(Color.YELLOW);
      g.setStroke(new BasicStroke(2));
      g.drawRect(0, 0, getWidth(), getHeight());
      g.drawLine(0, 0, getWidth(), getHeight());
      g.drawLine(0, getHeight(), getWidth(), 0);
    }
    
    long timeMillis = System.currentTimeMillis();
    
    float factor = 1.0f;
    
    if (duration > 0)
    {
      long diff = timeMillis - startTime;	//time difference in milliseconds since this sprite has been created
      
      if (diff >= duration)	// it has been displayed long enough
        factor = 1.0f;
      else
        factor = ((float)diff) / ((float)duration);
    }
    
    Graphics2D g = c.getGraphics();
    int width = getWidth();
    int height = getHeight();
    
    if (factor < 1.0f)	
    {
      //not fully zoomed in or faded in yet, 
      final int minHeight = 20;	//minimum height in pixels to zoom into
      final int zoomSteps = 10;	//pixels to overshoot the height before settling
      
      // Zoom example for height 50: peak = 50/60 ≈ 0.833. At factor 0 the height is 20, at the
      // peak it is 60, at 0.9 it is about 56, and at 1 it is 50.
      float percentagePeak = ((float) height) / ((float) (height + zoomSteps));
      
      if (factor < percentagePeak)
      {
        //scale height up from the minimum height to above normal height
        height = Math.round(minHeight + ((height - minHeight) + zoomSteps) * (factor / percentagePeak));
      } else
      {
        //slightly scale down the height again
        height = Math.round(height + zoomSteps 
                  - zoomSteps * ((factor - percentagePeak)
                      / (1.0f - percentagePeak)));
      }
      
      // Keeps the growing box centred on the middle of its full height.
      g.translate(0, getHeight() / 2 - height / 2);
    }
    
    ImageBox bg = normalBox;
   
    if (highlighted && isMouseInside(c))
    {
      bg = hoverBox;
    }
    
    bg.paint(g, 0, 0, width, height, c.getImageObserverMonitor(), getStage().getRepaintComponent());
    
    // The tail alone is shifted by the offset, and the translation is undone before the text is
    // drawn.
    g.translate(-offsetX, -offsetY);
    
    drawTail(c, width, height);
    
    g.translate(offsetX, offsetY);
    
    // Text appears only once the zoom has ended. The shift moves the text but not the box or tail.
    if (factor >= 1.0f)
    {
      g.translate(shiftX, shiftY);
      paintBase(c);
      g.translate(-shiftX, -shiftY);
    }
    
    // Hand cursor only while visible and either highlighted or not yet finished.
    if (isCursorChangeNeeded(c) && c.getOpacity() >= 0.01 && (highlighted || !isFinished()))
    {
      c.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    
    if (!isFinished())
    {
      // Without this the zoom would stall until something else triggered a repaint.
      c.requestRepaint();	//keep repainting until finished
    }
    
    if (highlighted)
    {
      // Requires loadImages to have set tutorialArrow. Drawn 60 px left of the right edge and 20
      // px above the box.
      g.drawImage(tutorialArrow.getImage(), width - 60, -20, c.getImageObserver(tutorialArrow));
    }
  }

  /**
   * Each tail overlaps the box edge by 6 px (5 on the right) so it joins the border. A direction
   * outside 0..3 throws at the array lookup before the switch.
   */
  public void drawTail(PaintContext c, int width, int height)
  {
    if (tailImages == null)
      return;
    
    Graphics2D g = c.getGraphics();
    final ImageObserver observer = c.getImageObserver(tailImages[direction]);
    final Image img = tailImages[direction].getImage();
    
    final int imgHeight = tailImages[direction].getHeight(observer);
    final int imgWidth = tailImages[direction].getWidth(observer);
    
    //paint tail according to the direction of its position
    switch (direction)
    {
      case DIR_TOP:
      {
        g.drawImage(img, width /2 - imgWidth / 2, -imgHeight + 6, observer);
        break;
      }
      case DIR_BOTTOM:
      {
        g.drawImage(img, width / 2 - imgWidth/ 2, height - 6, observer);
        break;
      }
      case DIR_LEFT:
      {
        g.drawImage(img, -imgWidth + 6, height /2 - imgHeight/ 2, observer);
        break;
      }
      case DIR_RIGHT:
      {
        g.drawImage(img, width - 5, height /2 - imgHeight/ 2, observer);
        break;
      }
    }
  }
  
  public void paintBase(PaintContext c)
  {
    super.doPaint(c);
  }

  /**
   * Moves p away from the anchor by the anchor extent, half the bubble size and 15 px. Example:
   * DIR_BOTTOM, anchor height 30, bubble height 40 gives p.y += 65. With no anchor, p is
   * unchanged.
   */
  public void positionTail(Point p)
  {
    if (anchor == null) return;
    
    final int offset = 15;
    
    switch (direction)
    {
      case DIR_TOP:
      {
        p.y -= anchor.height + getHeight() / 2 + offset;
        break;
      }
      case DIR_BOTTOM:
      {
        p.y += anchor.height + getHeight() / 2 + offset;
        break;
      }
      case DIR_LEFT:
      {
        p.x -= anchor.width + getWidth() / 2 + offset;
        break;
      }
      case DIR_RIGHT:
      {
        p.x += anchor.width + getWidth() / 2 + offset;
        break;
      }
    }
  }
  
  
  /**
   * True once the zoom and fade-in of the last setDuration have run their course; always true
   * for a duration of 0.
   */
  public boolean isFinished()
  {
    return System.currentTimeMillis() - startTime >= duration;
  }

  /**
   * Ends the zoom and fade-in at once, so the text shows and the next click counts as finished.
   */
  public void open()
  {
    startTime = System.currentTimeMillis() - duration;
  }

  /**
   * Starts the zoom over from the smallest height.
   */
  public void restart()
  {
    startTime = System.currentTimeMillis();
  }

  /**
   * On a stage with the zoom ended.
   */
  public boolean isShowing()
  {
    return getStage() != null && isFinished();
  }

  public boolean isLocked()
  {
    return locked;
  }

  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  @Override
  public Object getClickFunction()
  {
    // A locked bubble that has finished gives no click action.
    return locked && isFinished() ? null : clickFunction;
  }

  public void setClickFunction(String clickFunction)
  {
    this.clickFunction = clickFunction;
  }

  public void setOffset(int offsetX, int offsetY)
  {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  public void setShift(int shiftX, int shiftY)
  {
    this.shiftX = shiftX;
    this.shiftY = shiftY;
  }
  
  public Color getFillColor()
  {
    return fillColor;
  }
  
  public void setFillColor(Color fillColor)
  {
    this.fillColor = fillColor;
  }

  /**
   * Reads offset, anchor and duration at this moment, so configure or setDuration must come before
   * adding to a stage to get the fade.
   */
  @Override
  public void setStage(Stage stage)
  {
    if (stage != null)
    {
      group = new GroupSprite(getID() + "Group");
      
      group.setGroupID(getGroupID());
    
      Point p = new Point(-offsetX, -offsetY);
      
      positionTail(p);
      
      // Example: offset (10,0), DIR_RIGHT, anchor width 20, width 100 gives p.x = -10 + 20 + 50 +
      // 15 = 75, so the group moves by -75.
      group.addAnimationStep(new AnimationStep(-p.x, -p.y));
      
      if (duration > 0)
      {
        // Fades from alpha 0 to 255 over half the duration.
        group.addAnimationStep(new TimedAnimationStep(0, 0, false));	//start at alpha=0
        group.addAnimationStep(new TimedAnimationStep(duration / 2, 255, false));
      }
      
      stage.addSprite(group);
      
      // Joins the group only after the group sprite has been added.
      setGroupID(getID() + "Group");
    } else if (getStage() != null)
    {
      // Removes the group sprite and everything still tagged with its group ID.
      getStage().removeSprite(group);
      getStage().removeSpritesOfGroup(getID() + "Group");
    }
    
    super.setStage(stage);
  }
  
  public void tick(int tick)
  {
    checkStage();
    
    // Nothing here unlocks again.
    if (tick < 0)	//lock this tip on a negative tick
    {
      this.locked = true;
    }
  }
  
  public void checkStage()
  {
    // Thrown when the sprite is not on a stage.
    if (getStage() == null) throw new IllegalStateException("Stage is null. This method must be called AFTER this Sprite has been added to the Stage!!!");
  }

  public GroupSprite getGroup()
  {
    return group;
  }

  public int getDuration()
  {
    return duration;
  }
  
  /**
   * Sets the duration which determines the speed of fading in.
   * @param duration duration in milliseconds until the tip bubble is faded in.
   */
  public void setDuration(int duration)
  {
    this.duration = duration;
    // Keeps the inherited fade time equal to the zoom duration.
    setFadeInTime(duration);
  }
  
  /**
   * Sets only the zoom duration until the bubble is fully displayed; the inherited fade time stays.
   */
  public void setDisplayTime(int displayTime)
  {
    this.duration = displayTime;
  }
  
  public void getAllImagesInUse(Set images)
  {
    addAllImagesInUse(images, normalBox);
    addAllImagesInUse(images, tailImages);
    addAllImagesInUse(images, hoverBox);
    addAllImagesInUse(images, tutorialArrow);
  }
  
  public void setHighlighted(boolean highlighted)
  {
    this.highlighted = highlighted;
  }
}
