/*
 * Shows a unit portrait built from named layer images and animates it. After a delay the mouth
 * steps through a text of mouth-shape keys at one key per 80 ms; when no key is playing, the rest
 * image is shown with random blinking. setText turns plain text into those single-letter keys, and
 * doPaint picks the current mouth image from the time since construction. Layers are stacked box,
 * variant background, background, mouth, foreground.
 */
package unnamed;

import ani.PaintContext;

import base.KImage;
import base.module.Server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Portrait sprite that draws its layer images over one another and animates
 * mouth shapes for a text as well as blinking.
 */
public class TalkingPortraitSprite extends ImageSprite {

  private final int variant;
  
  private Map<String, KImage> images;

  private KImage currentImage;

  /**
   * Timing reference for the text; it is set only at construction, so setText does not restart the
   * clock.
   */
  private long startedAtMillis = System.currentTimeMillis();

  private long charDelayMillis = 80;

  private long textDelayMillis = 500;

  private long nextBlinkTime = 0;

  private int blinkDurationMillis = 500;
  private int blinkMinDelayMillis = 500;
  private int blinkMaxDelayMillis = 2000;
  
  private final static Random random = new Random();

  private final Server server;

  private String text;

  private Map<String, String> portraitNames;

  /**
   * Set when a new blink is scheduled, and cleared when that blink starts after the blink image is
   * reloaded.
   */
  private boolean blinking;

  /**
   * Constructs the TalkingPortraitSprite and loads all layer images of the
   * portrait.
   * 
   * @param absoluteId
   *          the id
   * @param instanceName
   *          the name
   * @param source
   *          the portrait source
   * @param variant
   *          selects the background layer
   * @param server
   *          loads the images
   */
  public TalkingPortraitSprite(int absoluteId, String instanceName, UnitDefinition source, int variant, Server server) {
    super(absoluteId, instanceName, null, null, null, null);
    this.images = new HashMap<String, KImage>();
    this.variant = variant;
    this.server = server;
    this.portraitNames = PortraitStyle.getPortrait(source.getId()).getLayers();
    for (Map.Entry<String, String> entry : portraitNames.entrySet()) {
      images.put(entry.getKey(), server.getImage("pics/telvotia/portraits/" + entry.getValue()));
    }
    // The key made of a single space is the rest mouth shape, also used for pauses.
    this.currentImage = images.get(" ");
    setImage(currentImage);
  }
  
  private final void loadImage(String c) {
    images.put(c, server.getImage("pics/telvotia/portraits/" + portraitNames.get(c)));
  }

  @Override
  public void doPaint(PaintContext context) {
    if (getStage().isDebug()) {
      Graphics2D g = context.getGraphics();
      g.setColor(Color.GREEN);
      g.setStroke(new BasicStroke(2f));
      g.drawRect(0, 0, getWidth(), getHeight());
      g.drawLine(0, 0, getWidth(), getHeight());
      g.drawLine(0, getHeight(), getWidth(), 0);
    }
    final long now = System.currentTimeMillis();
    final long time = now - startedAtMillis;
    KImage oldImage = currentImage;
    boolean blank = true;
    if (time > textDelayMillis && text != null && text != null) {
      // Example: 900 ms after construction, (900 - 500) / 80 gives key index 5. Repaints are
      // requested only while keys remain.
      int char_id = (int) ((time - textDelayMillis) / charDelayMillis);
      if (char_id < text.length()) {
        String currentChar = String.valueOf(text.charAt(char_id));
        KImage nextImage = images.get(currentChar);
        if (nextImage != null) {
          currentImage = nextImage;
          blank = false;
        } else {
          System.out.println("Warning: No image for char '"+currentChar+"'.");
        }
        context.requestRepaint();
      }
    }
    if (blank) {
      currentImage = images.get(" ");
      // With the defaults the first condition needs a time below 0. Blinking therefore starts only
      // after the text delay, and only if a BLINK layer exists.
      if (((time < textDelayMillis - blinkDurationMillis) || (time > textDelayMillis)) && images.get("BLINK") != null) {
        // A blink lasts 500 ms from nextBlinkTime. Once it is over, the next one is scheduled 500
        // to 1999 ms ahead, since nextInt(1500) yields 0 to 1499.
        if (nextBlinkTime < now && nextBlinkTime + blinkDurationMillis > now) {
          if (blinking) {
            loadImage("BLINK");
            blinking = false;
          }
          currentImage = images.get("BLINK");
        } else if (nextBlinkTime + blinkDurationMillis < now) {
          blinking = true;
          long delay = blinkMinDelayMillis + random.nextInt(blinkMaxDelayMillis - blinkMinDelayMillis);
          nextBlinkTime = now + delay;
        }
        context.requestRepaint();
      }
    }
    drawLayer(context, images.get("BOX"));
    if (variant == 2) {
      drawLayer(context, images.get("BG2"));
    } else if (variant >= 3) {
      drawLayer(context, images.get("BG3"));
    }
    drawLayer(context, images.get("BG"));
    // If the new mouth image cannot be drawn or is not valid, the previous one is drawn and kept
    // instead.
    if (super.drawImage(context, currentImage) == false || currentImage.isValid() == false) {
      super.drawImage(context, oldImage);
      currentImage = oldImage;
    }
    drawLayer(context, images.get("FG"));
  }

  /**
   * Centers the layer by translating the graphics, then translates back so later drawing is
   * unaffected; a missing layer is skipped. A 100-pixel layer in a 200-pixel sprite shifts by 50.
   */
  public void drawLayer(PaintContext context, KImage layer) {
    if (layer != null) {
      int width = layer.getWidth(null);
      int height = layer.getHeight(null);
      Graphics2D g = context.getGraphics();
      g.translate(getWidth() / 2 - width / 2, getHeight() / 2 - height / 2);
      super.drawImage(context, layer);
      g.translate(-getWidth() / 2 + width / 2, -getHeight() / 2 + height / 2);
    }
  }

  public void setText(String text) {
    // Null leaves only the rest image and blinking. Otherwise, for example, Hallo! becomes EAALO
    // plus two spaces, seven frames: h to E, the doubled l collapsed to one L, a to AA, o to O,
    // and the exclamation mark to a two-frame pause.
    if (text == null) {
      this.text = null;
    } else {
      // maps the text to mouth-shape image keys, one character per frame
      this.text = text.toLowerCase().replaceAll("[178]", "A ").replaceAll("[0]", "O ").replaceAll("[596]", "U ")
          .replaceAll("[234]", "E ").replaceAll("ei", "A").replaceAll("sch", "E").replaceAll("b+", "b")
          .replaceAll("c+", "c").replaceAll("d+", "d").replaceAll("f+", "f").replaceAll("g+", "g").replaceAll("h+", "h")
          .replaceAll("j+", "j").replaceAll("k+", "k").replaceAll("l+", "l").replaceAll("p+", "p").replaceAll("t+", "t")
          .replaceAll("v+", "v").replaceAll("x+", "x").replaceAll("[eihäcdtxy]", "E").replaceAll("[mbpf]", "M")
          .replaceAll("[o]", "O").replaceAll("[lhkjygr]", "L").replaceAll("[öuü]", "U").replaceAll("[a]", "AA")
          .replaceAll("[,;:-]", " ").replaceAll("[\\.!?]", "  ").replaceAll("[^EMOLUA ]", "");
    }
  }

  @Override
  public void getAllImagesInUse(Set allImages) {
    super.getAllImagesInUse(allImages);
    // Adds every loaded layer, mouth shapes included, to what the base class reports.
    allImages.addAll(this.images.values());
  }
}
