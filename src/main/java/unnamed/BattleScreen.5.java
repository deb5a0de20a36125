package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.CommonTextField;
import base.KImage;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen
  implements TileUpdateListener, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener {

  private static final String buttonLargePath     = "pics/telvotia/_interface/buttons/button-large-noglow";
  private static final String buttonLargeHoverPath     = "pics/telvotia/_interface/buttons/button-large-noglow_hover";
  private static final String buttonGreenLargePath     = "pics/telvotia/_interface/buttons/button-green-large-noglow";
  private static final String previousLabel       = "Vorherige";
  private static final String nextLabel           = "N\u00e4chste";
  public static boolean debugMode = false;
  private static final String CHAT_TEAM_ENABLED_HOVER_ICON = "pics/telvotia/chat_toggle_team-enabled_hover.png";
  private static final String CHAT_TEAM_DISABLED_ICON = "pics/telvotia/chat_toggle_team-disabled.png";
  private static final int               CHAT_PANEL_HEIGHT = 225;
  private static final int PANEL_WIDTH = 345;
  private static final int FOOD_PANEL_X = 220;
  private static final int MAP_WIDTH = 781;
  private static final int MAP_HEIGHT = 647;

  private static final String CHAT_GROUP_ID = "chat";
  private static final String chatInputId = "chatinput";
  
  private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
  private static final String[] ICON_SUFFIXES;
  private static final String[] CLASS_ICON_NAMES;
  
  public static final String[] CLASS_KEYS;
  
  private static final Object LOCK;

  private static final Color HIGHLIGHT_COLOR;

  public GameWindow game;

  private Stage stage;
  private Map<Integer, Unit> unitsById;
  private LinkedHashMap<Point, MapCell> tilesByPoint;
  private Sprite[] markerSprites;
  private int viewOffsetX;
  private int viewOffsetY;
  private TextSprite bannerSprite;

  private boolean canMove;
  private boolean boardEnabled;
  private CommonTextField chatInput;
  private TextPanelSprite chatPanel;
  private Rectangle boardBounds = new Rectangle();
  private Frame frame;
  private Unit attackerUnit;
  private Unit defenderUnit;
  private ShapeSprite destinationSprite;
  private SpriteFactory spriteFactory;
  private ImageSprite reinforcementInfoButton;

  /**
   * Wraps addSprite in a Runnable so adding a sprite can be handed off and run later.
   */
  class SpriteAdder implements Runnable {

    private final Sprite sprite;
    public SpriteAdder(Sprite sprite) {
      this.sprite = sprite;
    }

    @Override
    public void run() {
      try {
        stage.addSprite(sprite);
      } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
      }
    }
  }

  
  private final void showUnitInfo(final Unit unit) {
    final Player player = game.findPlayerByHandle(unit.getOwnerHandle());
    
    String groupName = "Active Unit Info";
    
    // This runs before setInfoUnit, so it still sees the previously shown unit in defenderUnit
    // next to the new one.
    updateAuraHighlight(defenderUnit, unit);
    setInfoUnit(unit);
    // The group is rebuilt on every call, so sprites of the previously shown unit go away. A null
    // player then leaves only the empty panel.
    stage.removeSpritesOfGroup(groupName);
    stage.addGroup(groupName, "ALL_UI_BACKGROUND_TILES");
    stage.getSprite(groupName).addAnimationStep(new AnimationStep(stage.getDefaultWidth() - FOOD_PANEL_X, PANEL_WIDTH));
    
    if (player == null) {
      return;
    }

    ImageSprite sprite = new ImageSprite(3000001, game.getImage("pics/telvotia/displaybox-ingame_unit_filled.png"), null, null, null);
    sprite.setGroupID(groupName);
    sprite.addAnimationStep(new AnimationStep(sprite.getWidth() / 2, sprite.getHeight() /2 - 16));
    stage.addSprite(sprite);
    
    // Owner name

    Color unitColor = Palette.PALETTE_COLORS[((PlayerSlot) game.getPlayerSlots().get(player.slot)).colorIndex];
    
    // These two owner names are never shown as an owner label.
    if (!player.name.equals("AlliedPuppetMaster") && !player.name.equals("EnemyPuppetMaster")) {
      TextSprite ownerName = new TextSprite(3000002, player.name, 11, 1, unitColor, Color.BLACK);
      ownerName.setGroupID(groupName);
      ownerName.setTextStyle(1);
      ownerName.addAnimationStep(new AnimationStep(106, -5));
      stage.addSprite(ownerName);
    }
    
    // Unit name
    TextSprite name = new TextSprite(3000002, unit.getDisplayName() + (debugMode ? " id: " + unit.getSerial() : ""), 11, 1, unitColor, Color.BLACK);
    name.setGroupID(groupName);
    name.setTextStyle(1);
    name.addAnimationStep(new AnimationStep(106, 14));
    stage.addSprite(name);
    
    // Unit description
    if (unit.getUnitType().getDescription() != null && !unit.getUnitType().getDescription().equals("")) {
      RectangleSprite subName = new RectangleSprite(3000002, "Info Unit Description:" + unit.getUnitType().getDescription(), Color.BLACK, new Rectangle(-name.getWidth() / 2, -name.getHeight() / 2, name.getWidth(), name.getHeight()), true, "UnitDescription");
      subName.setGroupID(groupName);
      subName.setTooltipEnabled(true);
      subName.addAnimationStep(new AnimationStep(106, 14));
      stage.addSprite(subName);
    }
    
    // Unit smiley
    KImage backImage = game.getImage("pics/telvotia/smileys/back_player" + ((PlayerSlot) game.getPlayerSlots().get(game.getLocalPlayer().slot)).colorIndex + ".png");
    
    if (!game.isFreeForAll()) {
      backImage = game.getImage("pics/telvotia/smileys/back_t" + ((PlayerSlot) game.getPlayerSlots().get(game.getLocalPlayer().slot)).colorIndex + "-p" + game.getLocalPlayer().teamPosition + ".png");
    }
    
    spriteFactory.addImageSprite(3000001, backImage, null, groupName, 21 + 17, 35 + 25, null);
    
    UnitSmileySprite smiley = new UnitSmileySprite(3000002, null, unit, null, game);
    smiley.configure(0, Anchor.BOTTOM_CENTER.getValue(), game, -1, false);
    smiley.setGroupID(groupName);
    smiley.addAnimationStep(new AnimationStep(21 + 17 + unit.getUnitType().getAbsolutePosition()[0], 35 + 35 + unit.getUnitType().getAbsolutePosition()[1]));
    
    stage.addSprite(smiley);
    
    UnitShadowSprite shadow = new UnitShadowSprite(3000001, null, unit, game.getResources());
    shadow.setGroupID(groupName);
    shadow.addAnimationStep(new AnimationStep(21 + 17 + unit.getUnitType().getPosition()[0], 35 + 35 + unit.getUnitType().getPosition()[1]));
    
    stage.addSprite(shadow);
    
    // Attack distance
    String[] attackIcons = { "attackdistance-1", "attackdistance-2", "attackdistance-3", "heal"};
    // getAttack is used as an index into a four-entry table and must be 0 to 3.
    KImage attackOverviewIcon = game.getImage("pics/telvotia/icons_skills_"+attackIcons[unit.getUnitType().getAttack()]+".png");
    spriteFactory.addNamedImageSprite(3000002, "Info Attack Distance", attackOverviewIcon, null, groupName, 146 + attackOverviewIcon.getWidth(null) / 2, 37 + attackOverviewIcon.getHeight(null) / 2, "Info");
    
    int minDistance = unit.getUnitType().getLevels()[0];
    int maxDistance = unit.getUnitType().getLevels()[1];
    // Shows "3" when both levels are equal, otherwise a range such as "1-3".
    String distanceString = minDistance == maxDistance ? "" + minDistance : minDistance + "-" + maxDistance;
    
    TextSprite attackOverview = new TextSprite(3000002, distanceString, 11, 1, Color.WHITE, Color.BLACK);
    attackOverview.setGroupID(groupName);
    attackOverview.setTextStyle(1);
    attackOverview.addAnimationStep(new AnimationStep(204 - attackOverview.getWidth()/2, 40 + attackOverview.getHeight() / 2));
    
    stage.addSprite(attackOverview);
    
    // Sight distance
    
    KImage lineOfSightOverviewIcon = game.getImage("pics/telvotia/icons_skills_sightdistance.png");
    spriteFactory.addNamedImageSprite(3000002, "Info Sight Distance", lineOfSightOverviewIcon, null, groupName, 146 + lineOfSightOverviewIcon.getWidth(null) / 2, 57 + lineOfSightOverviewIcon.getHeight(null) / 2, "Info");
    
    // A radius like 2.5 shows as "2½" and 3.0 as "3".
    TextSprite lineOfSightOverview = new TextSprite(3000002, ("" + unit.getUnitType().getRadius()).replace(".5", "\u00bd").replace(".0", ""), 11, 1, Color.WHITE, Color.BLACK);
    lineOfSightOverview.setGroupID(groupName);
    lineOfSightOverview.setTextStyle(1);
    lineOfSightOverview.addAnimationStep(new AnimationStep(204 - lineOfSightOverview.getWidth()/2, 61 + lineOfSightOverview.getHeight() / 2));
    
    stage.addSprite(lineOfSightOverview);
    
    // Attack type
    
    String[] strengthIcons = { "attack-1", "attack-2", "attack-3", "heal"};
    KImage attackTypeIcon = game.getImage("pics/telvotia/icons_skills_"+strengthIcons[unit.getUnitType().getAttack()]+".png");
    spriteFactory.addNamedImageSprite(3000002, "Info Attack Type", attackTypeIcon, null, groupName, 82 + attackTypeIcon.getWidth(null) / 2, 37 + attackTypeIcon.getHeight(null) / 2, "Info");
    
    // A cost of 0 or less leaves the label blank.
    TextSprite attackStrengthOverview = new TextSprite(3000002, ""+ (unit.getUnitType().getCost() > 0 ? unit.getUnitType().getCost() : ""), 11, 1, Color.WHITE, Color.BLACK);
    attackStrengthOverview.setGroupID(groupName);
    attackStrengthOverview.setTextStyle(1);
    attackStrengthOverview.addAnimationStep(new AnimationStep(144 - attackStrengthOverview.getWidth()/2, 40 + attackStrengthOverview.getHeight() / 2));
       
    stage.addSprite(attackStrengthOverview);
    
    // Only a factor other than 1 is shown, truncated to int: 2.7 displays as "2 ×".
    if (unit.getUnitType().getScale() != 1f) {
      TextSprite attackFactorOverview = new TextSprite(3000002, (int) unit.getUnitType().getScale() + " \u00d7", 11, 1, ColorUtil.parseColor("193,193,193"), Color.BLACK);
      attackFactorOverview.setGroupID(groupName);
      attackFactorOverview.setTextStyle(1);
      attackFactorOverview.addAnimationStep(new AnimationStep(130 - attackFactorOverview.getWidth(), 38 + attackStrengthOverview.getHeight() / 2));
      
      stage.addSprite(attackFactorOverview);
    }
    
    // Movement
    
    KImage movementOverviewIcon = game.getImage("pics/telvotia/icons_skills_move.png");
    spriteFactory.addNamedImageSprite(3000002, "Info Movement", movementOverviewIcon, null, groupName, 82 + movementOverviewIcon.getWidth(null) / 2, 60 + movementOverviewIcon.getHeight(null) / 2, "Info");
    
    TextSprite movementOverview = new TextSprite(3000002, ("" + unit.getUnitType().getSpeedFactor()).replace(".5", "\u00bd").replace(".0", ""), 11, 1, Color.WHITE, Color.BLACK);
    movementOverview.setGroupID(groupName);
    movementOverview.setTextStyle(1);
    movementOverview.addAnimationStep(new AnimationStep(144 - movementOverview.getWidth()/2, 62 + movementOverview.getHeight() / 2));

    stage.addSprite(movementOverview);
    
    if (unit.getUnitType().getRotation() != 1f) {
      TextSprite movementFactorOverview = new TextSprite(3000002, (int) unit.getUnitType().getRotation() + " \u00d7", 11, 1, ColorUtil.parseColor("193,193,193"), Color.BLACK);
      movementFactorOverview.setGroupID(groupName);
      movementFactorOverview.setTextStyle(1);
      movementFactorOverview.addAnimationStep(new AnimationStep(130 - movementFactorOverview.getWidth(), 62 + movementOverview.getHeight() / 2));
      
      stage.addSprite(movementFactorOverview);
    }
    
    List<Sprite> actionSprites = new ArrayList<>();
    // Iterates a fresh array from toArray, not the live collection.
    for (final Action action : unit.getActions().toArray(new Action[unit.getActions().size()])) {
      ImageSprite actionSprite = new ImageSprite(3000002, "TemporarySpecial:" + action.name, game.getImage("pics/telvotia/" + action.iconPath) , null, null, "TemporarySpecial"); 
      actionSprite.setGroupID(groupName);
      actionSprites.add(actionSprite);
      stage.addSprite(actionSprite);
    }
    
    stage.alignSprites(actionSprites, 87 + 6, 111 + 19, 0,3);
    
    // Life bar  
    ButtonSprite currentHP = new ButtonSprite(3000003, null, "bar-vessel_0", null, 30, 28, ""+unit.getHealth(), 11, Color.WHITE, Color.BLACK, null, true);
    currentHP.setGroupID(groupName);
    currentHP.setHoverEnabled(false);
    // The float cast keeps the ratio from truncating to 0 for anything below full health. Example:
    // width 60 at 15 of 30 HP gives 30 px.
    int barWidth = (int) (currentHP.getWidth() * ((float) unit.getHealth() / unit.getUnitType().getHealth()));
    int centerX = currentHP.getWidth() / 2;
    int centerY = 29+55 + currentHP.getHeight() / 2;
    // Positions are centre based, so the clip starts at minus half the size, and its width
    // barWidth shows only the filled share of the bar.
    currentHP.addAnimationStep(new AnimationStep(centerX, centerY, new Rectangle(-currentHP.getWidth() / 2, -currentHP.getHeight() / 2, barWidth, currentHP.getHeight())));
    
    currentHP.setTextStyle(1);
    stage.addSprite(currentHP);  
    
    ButtonSprite maxHP = new ButtonSprite(3000002, null, "bar-vessel_empty", null, 30, 28, ""+unit.getHealth(), 11, Color.WHITE, Color.BLACK, null, true);
    maxHP.setGroupID(groupName);
    maxHP.setHoverEnabled(false);
    maxHP.addAnimationStep(new AnimationStep(centerX, centerY));
    
    maxHP.setTextStyle(1);
    stage.addSprite(maxHP);  

    byte unitClass = unit.getUnitType().getRank();
    String iconPath = classIconPath(unitClass, false);
    String className = unitClassName(unitClass);

    ImageSprite classSprite = new ImageSprite(3000002, className, game.getImage(iconPath), null, null, "Info");
    classSprite.setGroupID(groupName);
    classSprite.addAnimationStep(new AnimationStep(111 - classSprite.getWidth()/2, 115 - classSprite.getHeight() / 2));
    stage.addSprite(classSprite);
    
    TextSprite text = new TextSprite(3000002, "gut#gegen", 11, 1, Color.WHITE);
    text.setOutlineColor(Color.BLACK);
    text.setGroupID(groupName);
    text.addAnimationStep(new AnimationStep(150 - text.getWidth()/2, 115 - text.getHeight() / 2));
    stage.addSprite(text);
    
    final ClassMatch classMatch = game.getClassMatch(unitClass);
    int classOffsetX = 137 + text.getWidth() / 2;
    // Icons run left to right after the text, each overlapping the previous one by 2 px.
    for (Byte targetClass : classMatch.strongAgainst) {
      String targetIconPath = classIconPath(targetClass, true);
      String targetClassName = unitClassName(targetClass);
      ImageSprite targetClassSprite = new ImageSprite(3000002, targetClassName, game.getImage(targetIconPath), null, null, "Info");
      targetClassSprite.setGroupID(groupName);
      targetClassSprite.addAnimationStep(new AnimationStep(classOffsetX + targetClassSprite.getWidth() / 2, 115 - targetClassSprite.getHeight() / 2));
      stage.addSprite(targetClassSprite);
      classOffsetX += targetClassSprite.getWidth() - 2;
    }
  }
  
  public static String unitClassName(byte unitClass) {
    try {
      // CLASS_KEYS is indexed directly by the class byte.
      return "Info Unit Class:" + CLASS_KEYS[unitClass];
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
      return null;
    }
  }
  
  public static String classIconPath(byte unitClass, boolean targetIcon) {
    // Suffix index 1 is for an icon showing a target class, 0 is for the unit's own class.
    return COMMAND_ICON_PREFIX + CLASS_ICON_NAMES[unitClass] + ICON_SUFFIXES[targetIcon ? 1 : 0];
  }

  /**
   * At most one unit carries the showing-info flag. Passing null clears it.
   */
  private final void setInfoUnit(final Unit unit) {
    if (defenderUnit != null) {
      defenderUnit.setShowingInfo(false);
    }
    defenderUnit = unit;
    if (defenderUnit != null) {
      defenderUnit.setShowingInfo(true);
    }
  }

  /**
   * Zero-duration steps hide every marker and the destination sprite at once.
   */
  private final void resetSprites() {
    try {
      for (final Sprite sprite : markerSprites) {
        sprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
      }
      destinationSprite.addAnimationStep(new TimedAnimationStep(0, 0, false));
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
  }



  private final void showAttackTiles(Unit attacker) {
    stage.removeSpritesOfGroup("ALL_ATTACK_TILES");
    if (attacker != null) {
      synchronized (this) {
        for (Unit target : attacker.getAttackableUnits()) {
          // Targets without a board position get no mark.
          if (target.getPosition() != null) {
            Color color = HIGHLIGHT_COLOR;
            byte markAlpha = -128;
            // Read as unsigned, byte -1 is 255 and -128 is 128. So only the unit matching
            // attackerUnit's serial gets full alpha and an extra red mark. The other targets stay
            // at 128.
            if (attackerUnit != null && attackerUnit.getSerial() == target.getSerial()) {
              markAlpha = -1;
              ShapeSprite targetMark = createShapeSprite(target.getSerial() + "O", "ALL_ATTACK_TILES", 2000000, Color.RED);
              Point2D.Double targetPixel = pointToPixel(target.getPosition());
              targetMark.addAnimationStep(new AnimationStep(0, (int) targetPixel.x, (int) targetPixel.y, 255));
            }
            
            Sprite attackMark = createTileSprite(tilesByPoint.get(target.getPosition()), color, markAlpha, target.getSerial() + "E");
            attackMark.setGroupID("ALL_ATTACK_TILES");
            stage.addSprite(attackMark);
          }
        }
      }      
    }
    stage.repaint();
  }
  
  public int tileDistance(Point p1, Point p2) {
    try {
      int dx = p1.x - p2.x;
      int dy = p1.y - p2.y;
  
      // When dx and dy have the same sign, the distance is the larger of the two, otherwise their
      // sum. For example, (3,1) to (1,0) gives dx=2, dy=1 and a distance of 2, while (1,0) to
      // (0,1) gives dx=1, dy=-1 and a distance of 2. If one delta is zero, signum differs from the
      // other, so the sum equals the nonzero delta.
      if (Math.signum(dx) == Math.signum(dy)) {
        return Math.max(Math.abs(dx), Math.abs(dy));
      } else {
        return Math.abs(dx) + Math.abs(dy);
      }
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
    
    return 0;
  }
  
  private final Sprite createTileSprite(MapCell cell, Color color, byte alpha, String name) {
    try {
      // Replace the tile's range mark with an attack mark
      final String id = cell.position.x + ":" + cell.position.y + ":rangemark";
      stage.removeSprite(id);
      
      final Point2D.Double pixel = pointToPixel(cell.position); 
      LabelSprite attackMark = new LabelSprite(1999999, name, color);
      attackMark.addAnimationStep(new AnimationStep(0, (int) pixel.x, (int) pixel.y, 1.0F, 0.0F, alpha, false));
      attackMark.setGroupID("ALL_ATTACK_TILES");
      stage.addSprite(attackMark);
      return attackMark;      
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
    
    return null;
  }

  private final void updateUnitEffects(final boolean active, final byte timeline) {
    for (final Unit unit : unitsById.values()) {
      unit.setActive(active);

      // The entrench effect is added only for a placed, unmoved unit with that special on timeline
      // 1. The per-unit sprite name stops it from being added twice.
      if (unit.isPlaced() && unit.hasSpecial("Entrench") && !unit.hasMoved() && timeline == 1) {
        String entrenchName = "Special:" + unit.getSerial() + ":Entrench";
        if (stage.getSprite(entrenchName) == null) {
          ImageSprite entrenchEffectSprite = new ImageSprite(2000000, entrenchName, game.getImage("pics/telvotia/_units/effects/befestigt/effect_befestigt_001.png"), null, null, null);
          entrenchEffectSprite.setGroupID("" + unit.getSerial());
          entrenchEffectSprite.addAnimationStep(new AnimationStep(0, 0));

          stage.addSprite(entrenchEffectSprite);
        }
      }
    }
  }

  /**
   * The contents are fields split on '#':
   * text#target[#lifetime[#displayTime[#direction[#offset]]]]. With fewer than two fields nothing
   * happens. Empty text fades out the target's existing bubble instead of creating one.
   */
  private final void showSpeechBubble(final String contents) {
    final String[] parts = contents.split("#");
    if (parts.length > 1) {
      final String target = parts[1];
      if (parts[0].equals("")) {
        final BubbleSprite sprite = (BubbleSprite) stage.getSprite(target + ":Bubble");
        if (sprite != null) {
          sprite.setActive(false);
          sprite.getFrame().cancelAnimationSteps();
          sprite.getFrame().addAnimationStep(new TimedAnimationStep(0,0,true));
        }
      } else if (stage.getSprite("" + target) != null) {
        stage.removeSprite(target + ":Bubble");
        Integer time = null;
        if (parts.length > 3 && parts[3].matches("[0-9]+")) {
          // A display time is taken only when that field is all digits. Otherwise it is ignored.
          time = new Integer(parts[3]);
        }
        int direction = 0;
        if (parts.length > 4) {
          if ("left".equals(parts[4])) {
            direction = 3;
          } else if ("right".equals(parts[4])) {
            direction = 1;
          } else if ("bottom".equals(parts[4])) {
            direction = 2;
          }
        }
       
        int offset = 0;
        int xOffset = 0;
        int yOffset = 0;
        // The offset may be negative. A non-numeric value leaves it 0.
        if (parts.length > 5 && parts[5].matches("-?[0-9]+")) {
          offset = Integer.parseInt(parts[5]);
        }
        if (offset != 0) {
          // Directions 0 and 2 shift the bubble along x, directions 1 and 3 along y. An unknown or
          // missing direction word stays 0.
          if (direction == 0 || direction == 2) {
            xOffset = offset;
          } else {
            yOffset = offset;
          }
        }
        
        UnitDefinition def = null;
        int xp = 0;
        // Only an all-digit target is looked up as a unit id for its definition and experience.
        // Other targets get a null definition and 0 experience.
        if (target.matches("[0-9]+")) {
          final Unit u = unitsById.get(new Integer(target));
          if (u != null) {
            def = u.getUnitType();
            xp = u.getExperience();
          }
        }
        // The bubble is cut unless a third field exists and is a positive integer. When present,
        // that field must parse as an int, here and again for the lifetime below.
        boolean cut = parts.length > 2 && Integer.parseInt(parts[2]) > 0 ? false : true;
        // Direction 0 gets a box 15 px taller than the other directions.
        SpeechBubbleSprite sprite = new SpeechBubbleSprite(2999990, target + ":Bubble", parts[0], (byte) direction, 14, 1, new Rectangle(36,25 + (direction == 0 ? 15 : 0)), def, game.getResources(), this, cut);
        sprite.setOffset(xOffset, yOffset);
        if (time != null) {
          sprite.setDisplayTime(time.intValue());
          // A display time of 0 also drops the fade, so the bubble vanishes at once.
          if (time.intValue() == 0) {
            sprite.setFadeTime(0);
          }
        }
        sprite.addAnimationStep(new AnimationStep(0,0));
        sprite.setGroupID(target);
        sprite.setClickCommand("BUBBLECLICK");
        stage.addSprite(sprite);
        sprite.setExperience(xp);

        if (parts.length > 2) {
          int lifetime = Integer.parseInt(parts[2]);
          sprite.setLifetime(lifetime);
          if (lifetime > 0) {
            sprite.setTimed(true);
          }
        }
      }
    }
    
  }

  @Override
  public Rectangle getVisibleBoardBounds() {
    try {
      final Rectangle rect = new Rectangle(boardBounds);
      // The copy leaves boardBounds unchanged. Shifting by the negative view offset turns it into
      // the visible area.
      rect.translate(-viewOffsetX, -viewOffsetY);
      return rect;
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
      return null;
    }
  }
  
  private final void updateBanner(final String contents) {
    bannerSprite.cancelAnimationSteps();
    // Empty contents fade the banner out at once. "text#ms" shows the text for ms, then fades it
    // over 50. Plain text stays up. Pending steps are cancelled first so an older banner cannot
    // finish over a new one.
    if (!contents.equals("")) {
      if (contents.split("#").length > 1) {
        bannerSprite.setText(contents.split("#")[0]);
        bannerSprite.addAnimationStep(new AnimationStep(504, 45 + bannerSprite.getHeight() / 2));
        // The second field must parse as an int.
        bannerSprite.addAnimationStep(new AnimationStep(Integer.parseInt(contents.split("#")[1]), 504, 45 + bannerSprite.getHeight() / 2, 1.0F, 0.0F, -1, false));        

        bannerSprite.addAnimationStep(new AnimationStep(50, 504, 45 + bannerSprite.getHeight() / 2, 1.0F, 0.0F, 0, false));        
      } else {
        bannerSprite.setText(contents);
        bannerSprite.addAnimationStep(new AnimationStep(504, 45 + bannerSprite.getHeight() / 2));
      }
    } else {
      bannerSprite.addAnimationStep(new AnimationStep(0, 504, 45 + bannerSprite.getHeight() / 2, 1.0F, 0.0F, 0, false));
    }
  }

  private final void showGameResult(String contents) {
    // Hides the in-game UI tiles before the result title animates.
    stage.getSprite("ALL_UI_TILES").addAnimationStep(new AnimationStep(0, 0, 0, 0f, 0f, 0, false));
    
    final ImageSprite spot = (ImageSprite) stage.getSprite("PhaseChangeSprite");
    if (contents.equals("Win")) {
      spot.setImage(game.getImage("pics/telvotia/_interface/intertitles/you_won.png"));
      game.playSound("pics/telvotia/_sounds/combat/jingle_fightWon_Alex.mid");
    } else {
      spot.setImage(game.getImage("pics/telvotia/_interface/intertitles/you_lost.png"));
      game.playSound("pics/telvotia/_sounds/combat/jingle_fightLost_Alex.mid");
    }
    
    final float factor1 = 1.1f;
    final float factor2 = .83f;
    // The title starts one image height above the top edge and drops to the centre over 400.
    spot.addAnimationStep(new AnimationStep(0, frame.getWidth() / 2, -spot.getHeight(), 1f, 0f, -1, false));
    spot.addAnimationStep(new AnimationStep(400, frame.getWidth() / 2, frame.getHeight() / 2, 1f, 0f, -1, false));
    // This squashes the title to 1.1 × 0.83 and moves it down by the lost height less 6. For a
    // height of 200 that is 200 − 166 − 6 = 28 px. It then restores over 70, holds 1000 and fades
    // over 500.
    spot.addAnimationStep(new TimedAnimationStep(100, frame.getWidth() / 2, -6 + frame.getHeight() / 2 + (int) (spot.getHeight() - spot.getHeight() * factor2), factor1, factor2));
    spot.addAnimationStep(new TimedAnimationStep(70, frame.getWidth() / 2, frame.getHeight() / 2, 1f, 1f));
    spot.addAnimationStep(new TimedAnimationStep(1000));
    spot.addAnimationStep(new AnimationStep(500, frame.getWidth() / 2, frame.getHeight() / 2, 1f, 0f, 0, true));

    // Play is disabled and the selection cleared before the listeners and chat go. After this the
    // screen takes no further mouse, key or chat input.
    boardEnabled = false;
    selectUnit((Unit) null);
    // Remove overlay listeners
    stage.removeMouseListener(this);
    stage.removeMouseMotionListener(this);
    stage.removeKeyListener(this);
    stage.removeSprite(chatInputId);
    stage.removeSprite(CHAT_GROUP_ID);
    chatPanel.setReceiveMouseEventsEnabled(false);
    chatInput.setEditable(false);
  }

  private final void applyUnitEffect(final String entry) {
    try {
      // The entry format is type;unitKey[;force]. Only the exact word "force" in the third field
      // forces the effect.
      byte type = Byte.parseByte(entry.split(";")[0]);
      long unitKey = Long.parseLong(entry.split(";")[1]);
      if (entry.split(";").length > 2) {
        triggerUnitEffect(type, unitKey, entry.split(";")[2].equals("force"));
      } else {
        triggerUnitEffect(type, unitKey, false);
      }
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
  }

  private final void setTeamChatEnabled(final String entry) {
    try {
      // Only the exact strings "true" and "false" change canMove. Other values do nothing. "false"
      // also calls moveBanner with -1.
      if ("true".equals(entry)) {
        this.canMove = true;
      } else if ("false".equals(entry)) {
        this.canMove = false;
        moveBanner(-1L);
      }
    } catch (final TelvoTiaGameManagerImpl$Exception ignored) {
    }
  }
}
