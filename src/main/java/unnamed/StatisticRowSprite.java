/*
 * Paints one table row of text columns at fixed horizontal positions, preceded by a level icon
 * derived from the first column's experience value. The first paint after setTexts measures a hit
 * rectangle for each column and caches it in bounds. Later paints use those rectangles to find the
 * column under the mouse, and that column's action becomes the click function. Hover highlighting
 * and the hand cursor appear only when hover is enabled, but the click action is picked either
 * way.
 */
package unnamed;

import ani.PaintContext;
import ani.Sprite;

import base.KImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.util.Set;

/**
 * Draws a statistic row: a level icon followed by outlined text columns, with
 * optional hover actions and a sort arrow.
 */
public class StatisticRowSprite extends Sprite {
  private int fontSize = 12;
  private int outlineWidth = 2;
  /**
   * Gaps added to the running x position before each column; doPaint replaces this array on every
   * paint.
   */
  private int[] columnOffsets = { 0, 40, 269, 55, 55, 75, 80, 96 };
  private int[] fontSizes;
  private int[] outlineWidths;
  private String[] texts;
  /**
   * Hit rectangles per column in local coordinates, null until the first paint after setTexts.
   */
  private Rectangle[] bounds;
  private String[] actions;
  private Color[] colors;
  private KImage[] icons;
  /**
   * Action of the column that was under the mouse at the last paint, returned by getClickFunction.
   */
  private String clickAction;
  private boolean hoverEnabled = false;
  private int sortColumn = -1;
  private boolean sortAscending = true;
  /**
   * True when more than eight texts are set, which inserts an extra column at position 2.
   */
  private boolean extended = false;

  /**
   * Constructs the StatisticRowSprite.
   * 
   * @param absoluteId
   *          the id
   * @param instanceName
   *          the name
   * @param loader
   *          loads the level icons
   */
  public StatisticRowSprite(int absoluteId, String instanceName, ImageLoader loader) {
    super(absoluteId, instanceName);
    // One icon per star reward level; file numbers start at 1, so index 0 loads
    // level-icon_001_2px.png.
    icons = new KImage[GameConstants.STAR_REWARDS.length];
    for (int i = 0; i < GameConstants.STAR_REWARDS.length; i++) {
      icons[i] = loader.getImage("pics/telvotia/level-icon_00" + (i + 1) + "_2px.png");
    }
  }

  @Override
  public void doPaint(PaintContext context) {
    // offsets are reset on every paint
    columnOffsets = new int[] { 0, 30, 269, 55, 55, 75, 80, 96 };
    if (texts == null || texts.length == 0)
      return;
    Graphics2D g = context.getGraphics();
    if (getStage().isDebug()) {
      g.setColor(Color.BLUE);
      g.setStroke(new BasicStroke(2f));
      g.drawRect(0, 0, getWidth(), getHeight());
    }

    int offsetX = 45;
    int offsetY = 18;
    // Rows whose first text ends in Stufe or Bot get no icon. Otherwise the text is read as an
    // experience value, and an unparsable value falls back to 0 with a console message.
    if (!texts[0].endsWith("Stufe") && !texts[0].endsWith("Bot")) {
      int xp = 0;
      try {
        xp = Integer.parseInt(texts[0]);
      } catch (Exception e) {
        System.out.println("Could not parse Number " + texts[0]);
      }
      int level = GameWindow.levelForXp(xp);
      ImageObserver observer = context.getImageObserver(icons[level]);
      // The icon is centered on x 45, y 18, then shifted 3 pixels left and 5 up.
      int iconPosX = offsetX - icons[level].getWidth(observer) / 2 - 3;
      int iconPosY = offsetY - icons[level].getHeight(observer) / 2 - 5;
      g.drawImage(icons[level].getImage(), iconPosX, iconPosY, context.getImageObserver(icons[level]));
    }

    String hoverAction = null;
    Rectangle[] curBounds = bounds;
    if (curBounds == null)
      curBounds = new Rectangle[texts.length];
    for (int i = 0; i < texts.length; i++) {
      int oWidth = outlineWidth;
      if (outlineWidths != null && outlineWidths.length > i && outlineWidths[i] > 0)
        oWidth = outlineWidths[i];
      int fontSize = this.fontSize;
      if (fontSizes != null && fontSizes.length > i && fontSizes[i] > 0)
        fontSize = fontSizes[i];
      g.setFont(FontFactory.getFont(true, false, fontSize));
      FontMetrics fm = g.getFontMetrics();

      // In a normal row the column x positions are 45, 75, 344, 399, 454, 529, 609, 705. In an
      // extended row column 2 sits 50 pixels left of the usual third column, at 294, and that
      // shift is undone after drawing. Later columns then take the previous gap, so columns 3 to 8
      // land on 344 through 705.
      if (extended && i == 2) {
        offsetX += columnOffsets[2] - 50;
      } else if (extended && i > 2) {
        offsetX += columnOffsets[i - 1];
      } else {
        offsetX += columnOffsets[i];
      }

      // Rectangles are measured only once per setTexts. An optional prefix of one character and a
      // colon selects alignment: L starts the box 5 pixels left of the column x, C centers it, and
      // any other letter starts it 5 pixels right. Lines separated by # share the widest line's
      // width plus 10.
      if (bounds == null) {
        String text = texts[i];
        String alignment = "C";
        if (text.matches(".:.*")) {
          alignment = text.split(":", 2)[0].toUpperCase();
          text = text.split(":", 2)[1];
        }
        String[] textLines = text.split("#");
        int heightExtension = 10;
        int textWidth = 0;
        for (String t : textLines) {
          textWidth = Math.max(textWidth, fm.stringWidth(t) + heightExtension);
        }
        // Every box is 28 pixels high and starts at y 1, that is 18 minus 14 minus 3.
        int textHeight = getHeight() + 2;
        int textX = offsetX - (texts[i].length() < 4 ? 2 : 0);
        if (alignment.equals("L"))
          textX -= heightExtension / 2;
        else if (alignment.equals("C"))
          textX -= textWidth / 2;
        else
          textX += heightExtension / 2;
        int textY = offsetY - textHeight / 2 - 3;
        curBounds[i] = new Rectangle(textX, textY, textWidth, textHeight);
      }
      // Drawing uses the full entry as set; the stripped text above served only for measuring.
      String text = texts[i];

      if (getStage().isDebug()) {
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(2f));
        g.draw(curBounds[i]);
      }

      // Hovering uses the rectangles from the previous paint, so nothing counts as hovered on the
      // first paint after setTexts. The index is the same for every column, and its action is
      // remembered even when hover is disabled.
      int idx = findHoveredIndex(context);
      if (idx >= 0 && actions != null && actions.length > idx) {
        hoverAction = actions[idx];
      }
      boolean isHovered = hoverEnabled && idx == i;
      if (isHovered)
        context.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

      // Without colors every column is white; once set, colors needs an entry for each text.
      Color c = colors == null ? Color.WHITE : colors[i];
      Rectangle bounds = TextRenderer.drawText(context.getGraphics(), context.getOpacity(), text, offsetX - (text.length() < 4 ? 2 : 0), offsetY, oWidth, fontSize, true, isHovered, c, Color.BLACK);
      // The arrow points down for ascending and up for descending order. It is drawn as size 9
      // text 5 pixels right of the drawn column, at the drawn bounds' bottom minus the current
      // font's line height minus 1.
      if (sortColumn == i) {
        String arrow = sortAscending ? "\u25BC" : "\u25B2";
        int arrowY = bounds.y + bounds.height - g.getFontMetrics().getHeight() - 1;
        TextRenderer.drawText(context.getGraphics(), context.getOpacity(), arrow, bounds.x + bounds.width + 5, arrowY, oWidth, 9, false, false, c, Color.BLACK);
      }

      if (extended && i == 2) {
        offsetX -= columnOffsets[2] - 50;
      }
    }
    // Caching the rectangles here stops measuring until the next setTexts.
    bounds = curBounds;
    clickAction = hoverAction;
  }

  @Override
  public Object getClickFunction() {
    return clickAction;
  }

  /**
   * Finds the index that is selected by mouse coordinates. Uses the bounds
   * computed during the last paint.
   * 
   * @param ctx
   *          the currently active PaintContext
   * @return the hovered box index, -1 if none
   */
  private final int findHoveredIndex(PaintContext ctx) {
    // The mouse position is converted to local coordinates first. The first rectangle containing
    // it wins and null entries are skipped.
    int idx = -1;
    Rectangle[] buttonList = bounds;
    if (buttonList != null) {
      Point2D.Double mp = new Point2D.Double(ctx.getMouseXPos(), ctx.getMouseYPos());
      convertScreenCoordinatesToLocalCoordinates(mp);
      for (int i = 0; i < buttonList.length; i++) {
        if (buttonList[i] != null && buttonList[i].contains(mp)) {
          idx = i;
          break;
        }
      }
    }
    return idx;
  }

  @Override
  public int getWidth() {
    return 770;
  }

  @Override
  public int getHeight() {
    return 26;
  }

  /**
   * @param texts
   *          the texts to set
   */
  public void setTexts(String... texts) {
    this.texts = texts;
    this.bounds = null;
    // Clearing bounds makes the next paint remeasure the columns.
    this.extended = this.texts.length > 8;
  }

  /**
   * @param colors
   *          the colors to set
   */
  public void setColors(Color[] colors) {
    this.colors = colors;
  }

  public String[] getTexts() {
    return this.texts;
  }

  public String[] getActions() {
    return actions;
  }

  /**
   * @param actions
   *          the actions to set
   */
  public void setActions(String... actions) {
    this.actions = actions;
  }

  /**
   * @return the columnOffsets
   */
  public int[] getColumnOffsets() {
    return columnOffsets;
  }

  /**
   * @param columnOffsets
   *          the columnOffsets to set
   */
  public void setColumnOffsets(int[] columnOffsets) {
    this.columnOffsets = columnOffsets;
  }

  /**
   * @return the fontSizes
   */
  public int[] getFontSizes() {
    return fontSizes;
  }

  /**
   * @param fontSizes
   *          the fontSizes to set
   */
  public void setFontSizes(int... fontSizes) {
    this.fontSizes = fontSizes;
  }

  /**
   * @return the hoverEnabled
   */
  public boolean isHoverEnabled() {
    return hoverEnabled;
  }

  /**
   * @param hoverEnabled
   *          the hoverEnabled to set
   */
  public void setHoverEnabled(boolean hoverEnabled) {
    this.hoverEnabled = hoverEnabled;
  }

  /**
   * @return the fontSize
   */
  public int getFontSize() {
    return fontSize;
  }

  /**
   * @param fontSize
   *          the fontSize to set
   */
  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  /**
   * @return the outlineWidth
   */
  public int getOutlineWidth() {
    return outlineWidth;
  }

  /**
   * @param outlineWidth
   *          the outlineWidth to set
   */
  public void setOutlineWidth(int outlineWidth) {
    this.outlineWidth = outlineWidth;
  }

  /**
   * @return the outlineWidths
   */
  public int[] getOutlineWidths() {
    return outlineWidths;
  }

  /**
   * @param outlineWidths
   *          the outlineWidths to set
   */
  public void setOutlineWidths(int... outlineWidths) {
    this.outlineWidths = outlineWidths;
  }

  public int getSortColumn() {
    return sortColumn;
  }

  public void setSortColumn(int sortColumn) {
    this.sortColumn = sortColumn;
  }

  public boolean isSortAscending() {
    return sortAscending;
  }

  public void setSortAscending(boolean sortAscending) {
    this.sortAscending = sortAscending;
  }

  @Override
  public void getAllImagesInUse(Set allImages) {
    // Only the level icons loaded in the constructor are reported.
    addAllImagesInUse(allImages, icons);
  }
}
