package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import base.KImage;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.util.Arrays;
import java.util.Map;
import javax.swing.event.ChangeListener;

import telvotia.graphic.TelvoTiaGameManagerImpl$Exception;

public class BattleScreen implements EditorView, MouseListener, MouseMotionListener, KeyListener, ActionListener,
                              ChangeListener {
    private Stage stage;
    private Map<Integer, Unit> unitsById;

    private SpriteFactory spriteFactory;

    private BarSprite camera;

    // food part
    private Sprite foodInfoBox;
    private TextSprite statusDisplay;
    private TextSprite dialogPanel;
    private TextSprite foodBonusLabel;
    private TextSprite foodSurplusLabel;
    private TextSprite reinforcementBonusLabel;
    private TextSprite bottomPanel;

    private boolean needsLayout = false;

    // sound stuff
    private SoundEffectCache battleModel;

    private ButtonSprite movePhaseBar;
    private ButtonSprite forfeitButton;

    private ImageSprite reinforcementInfoButton;
    private ImageSprite foodInfoButton;
    private ReinforcementBoxSprite reinforcementInfoSprite;

    private boolean foodInfoExpanded = false;

    private ButtonSprite readyButton;
    private ButtonSprite previousUnitButton;
    private ButtonSprite nextUnitButton;

    private static final Object COMMANDER_UNIT_TYPE;

    private boolean controlEnabled = false;

    /**
     * Right edge (x) and centre (y) of the phase banners.
     */
    private Point bannerPosition = new Point(1002, 593);

    /** resource path of large empty-state button image */
    private static final String buttonLargePath= "pics/telvotia/_interface/buttons/button-large-noglow";

    /** resource path of large green empty-state button image */
    private static final String buttonGreenLargePath= "pics/telvotia/_interface/buttons/button-green-large-noglow";

    /** 'previous unit' button label */
    private static final String previousLabel= "Vorherige";

    private static final String teamChatEnabledHoverPath= "pics/telvotia/chat_toggle_team-enabled_hover.png";

    private static final String teamChatDisabledPath= "pics/telvotia/chat_toggle_team-disabled.png";

    private static final String teamChatDisabledHoverPath= "pics/telvotia/chat_toggle_team-disabled_hover.png";

    private static final String stickyChatEnabledPath= "pics/telvotia/chat_toggle_sticky-enabled.png";

    /**
     * Bonus food added to the seat-index capacity in updateFoodBar.
     */
    private int foodBonus = 0;
    /**
     * Bonus shown in the reinforcement column and added to the map size in the bottom-right value.
     */
    private int bonusCount = 0;

    /** food left over after the placed units, set by updateFoodBar */
    private int cursorX;
    /** number of placed units counted by updateFoodBar */
    private int cursorY;
    
    /**
     * Left offset of the right-hand header items; the logo and sound icon are placed relative to
     * it.
     */
    private static final int FOOD_PANEL_X = 352 - 132;
    
    private static final int MAP_WIDTH = 781;

    private static final String COMMAND_ICON_PREFIX = "pics/telvotia/_interface/icons/icon-cm-blackglow_";
    
    private static final boolean DEFAULT_FALSE_FLAG= false;
    
/** main game object */
    public GameWindow game;
    
    /**
     * Recomputes free food from the units and shrinks the green bar's clip rectangle to the free
     * share. It does nothing until buildLayout has created the bar.
     */
    private void updateFoodBar() {
        if(camera != null) {
            int usedFood = 0;
            int unitsPlaced = 0;
            Unit[] unitsToCheck = unitsById.values().toArray(new Unit[0]);
            for(Unit unitToCheck: unitsToCheck) {
                // Only flying, living units with a non-negative type id count; each one costs its
                // type's speed value in food.
                if(unitToCheck.flying && unitToCheck.isAlive() && unitToCheck.getUnitType().getId() >= 0) {
                    usedFood += unitToCheck.getUnitType().getSpeed();
                    unitsPlaced++;
                }
            }
            // Capacity is the seat index plus the fortress bonus; it must be nonzero, because the
            // ratio below divides by it and would otherwise not be finite. Worked example: seat
            // index 10 and bonus 2 give 12; units using 3 leave 9, so the ratio is 9 / 12 = 0.75.
            final float widthAvailable = ((float)game.getSeatIndex()) + foodBonus;
            final float widthUsed = (widthAvailable - (float)usedFood) / widthAvailable;
            cursorX = (int) (widthAvailable - usedFood);
            cursorY = unitsPlaced;
            // The clip keeps the bar's left edge and scales only its width; with the example ratio
            // of 0.75, three quarters of the bar stays visible.
            camera.addAnimationStep(new TimedAnimationStep(new Rectangle(-camera.getWidth() / 2, -camera.getHeight() / 2, (int) (camera.getWidth() * widthUsed), camera.getHeight())));
            dialogPanel.setText((int) (widthAvailable - usedFood) + "");
            refreshReinforcementLabels();
        }
    }
    
    /**
     * Text widths change with the value, so each label is re-centred after setText on column x 44
     * or 74 and row y -1 or 23, matching where buildLayout first put them. All four labels must
     * exist, so before buildLayout has created them this does nothing.
     */
    private void refreshReinforcementLabels() {
        if(foodBonusLabel != null && foodSurplusLabel != null &&
           reinforcementBonusLabel != null && bottomPanel != null) {
           foodBonusLabel.setText("+" + foodBonus);
           foodBonusLabel.addAnimationStep(new AnimationStep(44 - (foodBonusLabel.getWidth() / 2), -1));
           foodSurplusLabel.setText(cursorX + "");
           foodSurplusLabel.addAnimationStep(new AnimationStep(44 - (foodSurplusLabel.getWidth() / 2), 23));
           reinforcementBonusLabel.setText("+" + (bonusCount));
           reinforcementBonusLabel.addAnimationStep(new AnimationStep(74 - (reinforcementBonusLabel.getWidth() / 2), -1));
           // Bottom-right value = bonusCount + map size - placed units. For example, map size 5,
           // bonus 1 and 2 placed gives 4.
           bottomPanel.setText("" + (bonusCount + game.getMapSize() - cursorY));
           bottomPanel.addAnimationStep(new AnimationStep(74 - (bottomPanel.getWidth() / 2), 23));
        }
    }
    
    /**
     * Collects each entry's defense byte into a row indexed by its rank, keeping the iteration
     * order of getPlayers2. Ranks with no entries stay null, and a rank at or above numTeams
     * throws ArrayIndexOutOfBoundsException, which is not caught here. If the library exception is
     * thrown, null is returned.
     */
    private byte[][] groupUnitBytesByTeam() {
        try {
            final byte[][] groupedUnits = new byte[game.getMapHeader().numTeams][];
            for(UnitType2 unitType: game.getPlayers2()) {
                final int rank = unitType.rank;
                if(groupedUnits[rank] == null) {
                    groupedUnits[rank] = new byte[] { unitType.defense };
                }
                else {
                    final int byteLength = groupedUnits[rank].length;
                    // Each append copies the row into a new array one byte longer.
                    groupedUnits[rank] = Arrays.copyOf(groupedUnits[rank], byteLength + 1);
                    groupedUnits[rank][byteLength] = unitType.defense;
                }
            }
            return groupedUnits;
        } catch (TelvoTiaGameManagerImpl$Exception e) {
        }
        return null;
    }
    
    /**
     * Adds one sprite to the stage when run, so the add can be handed to another thread or queue.
     * The library exception is swallowed, and the sprite is then simply not added.
     */
    class SpriteAdder implements Runnable {
        private final Sprite sprite;
        
        public SpriteAdder(final Sprite sprite) {
            this.sprite = sprite;
        }
        
        @Override
        public void run() {
            try {
                stage.addSprite(sprite);
            } catch (TelvoTiaGameManagerImpl$Exception e) {}
        }
    }
    
    /**
     * Rebuilds the UI layer. The background group is always emptied first, so repeated calls do
     * not stack duplicate sprites. With containable false the method stops after clearing, leaving
     * the UI empty.
     */
    private final void buildLayout(final boolean containable) {
        // Button images are loaded before any ButtonSprite below is created.
        ButtonSprite.loadImages(game.getServer());
        stage.addGroup("ALL_UI_BACKGROUND_TILES", "ALL_UI_TILES");
        stage.removeSpritesOfGroup("ALL_UI_BACKGROUND_TILES");
        stage.getSprite("ALL_UI_BACKGROUND_TILES").addAnimationStep(new AnimationStep(0, 0));
        if (!containable) {
            return;
        }
        
        // panel background tiles
        final PanelSprite panel = new PanelSprite(3000000, "uiback", game.getImage("pics/telvotia/panel_pattern.gif"), 4, 1, 0, 0);
        panel.setGroupID("ALL_UI_BACKGROUND_TILES");
        // Sprite coordinates are centres, so the rectangle is offset by half the size. The clip
        // covers the full-width top strip, 43 px high.
        final Area panelArea = new Area(new Rectangle(-panel.getWidth() / 2, -panel.getHeight() / 2, panel. getWidth(), 43));
        
        // construct infoPanelArea
        final Area infoPanelArea = new Area(new Rectangle(-panel.getWidth() / 2 + (MAP_WIDTH), -panel.getHeight() / 2 + 43, 227, panel.getHeight() - 43));
        panelArea.add(infoPanelArea);
        panel.addAnimationStep(new AnimationStep(panel.getWidth() / 2, panel.getHeight() / 2, panelArea));
        stage.addSprite(panel);
        final KImage imageVr = game.getImage("pics/telvotia/panel_vr.png");
        
        // vertical divider bars
        spriteFactory.createSprite(3000001, imageVr, null, "ALL_UI_BACKGROUND_TILES", 283, -21, null);
        // x 780 sits at the map's right edge, next to MAP_WIDTH 781.
        spriteFactory.createSprite(3000001, imageVr, null, "ALL_UI_BACKGROUND_TILES", 780, -21, null);
        
        // horizontal divider bars
        final KImage imageHr = game.getImage("pics/telvotia/panel_hr.png");
        final PanelSprite horizontalResize = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize.setIgnoreClipOffscreenSpritesEnabled(true);
        // The four horizontal dividers differ only in y (43, 191, 317, 573); 43 is the top strip's
        // height.
        horizontalResize.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99,  43, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize);
        
        // horizontal divider bars
        final PanelSprite horizontalResize2 = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize2.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize2.setIgnoreClipOffscreenSpritesEnabled(true);
        horizontalResize2.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99, 191, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize2);
        
        // horizontal divider bars
        final PanelSprite horizontalResize3 = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize3.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize3.setIgnoreClipOffscreenSpritesEnabled(true);
        horizontalResize3.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99, 317, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize3);
        
        // horizontal divider bars
        final PanelSprite horizontalResize4 = new PanelSprite(3000000, null, imageHr, 2, 1, 0, 0);
        horizontalResize4.setGroupID("ALL_UI_BACKGROUND_TILES");
        horizontalResize4.setIgnoreClipOffscreenSpritesEnabled(true);
        horizontalResize4.addAnimationStep(new AnimationStep(0, stage.getDefaultWidth() - 99, 573, (float) 1, (float) 0, -1, false));
        stage.addSprite(horizontalResize4);

        addHeaderSprites();
        final KImage logoImage = game.getImage("pics/telvotia/sw_logo_small.png");
        // FOOD_PANEL_X + 594 puts the logo's left edge at x 814; half the image size is added
        // because positions are centres.
        spriteFactory.createSprite(3000001, logoImage, null, "ALL_UI_BACKGROUND_TILES", FOOD_PANEL_X + 594 + logoImage.getWidth(null) / 2, 9 + logoImage.getHeight(null) / 2, null);
        
        // 'sound on/off' image
        final KImage soundImage = game.getImage("pics/telvotia/sound_" + (GameWindow.soundEnabled ? "on" : "off") + ".gif");
        // The icon and its hover image are chosen from the sound setting at build time; a later
        // toggle needs a rebuild or its own update to change them.
        spriteFactory.createSprite(3000001, soundImage, game.getImage("pics/telvotia/sound_" + (GameWindow.soundEnabled ? "on" : "off") + "_hover.gif"), "ALL_UI_BACKGROUND_TILES", FOOD_PANEL_X + 736 + soundImage.getWidth(null) / 2, 657 + soundImage.getHeight(null) / 2, "SOUNDCLICK");
        // Brings the effect cache's mute state in line with the global setting on every build.
        if(GameWindow.soundEnabled) {
            battleModel.setMuted(false);
        } else {
            battleModel.setMuted(true);
        }
        
        // buttons
        readyButton = new ButtonSprite(3000001, "Ready Button", buttonLargePath, "pics/telvotia/_interface/buttons/button-large-noglow_hover", 47, 83, "Bereit!", 11, Color.WHITE, Color.BLACK, "READYBUTTON", false, true);
        readyButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        readyButton.setLayer(-2);
        readyButton.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 225 + (readyButton.getWidth() / 2), 609 + (readyButton.getHeight() / 2)));
        readyButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stage.addSprite(readyButton);
        
        previousUnitButton = new ButtonSprite(3000001, "Left Next Unit Button", buttonLargePath, "pics/telvotia/_interface/buttons/button-large-noglow_hover", 45, 5, previousLabel, 11, Color.WHITE, Color.BLACK, "LEFTNEXTUNITBUTTON", false, true);
        previousUnitButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        previousUnitButton.setLayer(-2);
        previousUnitButton.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 223 + (previousUnitButton.getWidth() / 2), 524 + (previousUnitButton.getHeight() / 2)));
        previousUnitButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stage.addSprite(previousUnitButton);
        
        nextUnitButton = new ButtonSprite(3000001, "Right Next Unit Button", buttonLargePath, "pics/telvotia/_interface/buttons/button-large-noglow_hover", 45, 5, "N\u00e4chste", 11, Color.WHITE, Color.BLACK, "RIGHTNEXTUNITBUTTON", false, true);
        nextUnitButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        nextUnitButton.setLayer(-2);
        nextUnitButton.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 81 + (nextUnitButton.getWidth() / 2), 524 + (nextUnitButton.getHeight() / 2)));
        nextUnitButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        stage.addSprite(nextUnitButton);
        
        // layout labels
        final TextSprite dialogPanelText = new TextSprite(3000001, "Verfügbare Einheiten", 11, 1, Color.WHITE, Color.BLACK);
        dialogPanelText.setGroupID("ALL_UI_BACKGROUND_TILES");
        dialogPanelText.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 113, 507 + (dialogPanelText.getHeight() / 2)));
        stage.addSprite(dialogPanelText);
        
        statusDisplay = new TextSprite(3000001, "" + 88 + "/" + 88, 11, 1, Color.WHITE, Color.BLACK);
        statusDisplay.setGroupID("ALL_UI_BACKGROUND_TILES");
        statusDisplay.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 100 - (statusDisplay.getWidth() / 2), 535 + (statusDisplay.getHeight() / 2)));
        stage.addSprite(statusDisplay);
        
        final ImageSprite topUnitBar = new ImageSprite(3000001, game.getImage("pics/telvotia/displaybox-ingame_units.png"), null, null, null);
        topUnitBar.setGroupID("ALL_UI_BACKGROUND_TILES");
        topUnitBar.addAnimationStep(new AnimationStep(stage.getDefaultWidth() - 220 + topUnitBar.getWidth() / 2, 329 + topUnitBar.getHeight() / 2));
        stage.addSprite(topUnitBar);
        
        movePhaseBar = new ButtonSprite(3000002, "bar", "bar-vessel_0", null, 30, 45, "Bewegungsphase", 11, Color.GREEN, Color.BLACK, null);
        movePhaseBar.setGroupID("ALL_UI_BACKGROUND_TILES");
        movePhaseBar.setVisible(DEFAULT_FALSE_FLAG);
        Rectangle imageDimensions = new Rectangle(-movePhaseBar.getWidth() / 2, -movePhaseBar.getHeight() / 2, movePhaseBar.getWidth(), movePhaseBar.getHeight());
        // The x is shifted left by half the width, so the banner's right edge sits on
        // bannerPosition.x. Both banners start hidden at the same place.
        movePhaseBar.addAnimationStep(new AnimationStep(bannerPosition.x - (movePhaseBar.getWidth() / 2), bannerPosition.y, imageDimensions));
        stage.addSprite(movePhaseBar);
        
        forfeitButton = new ButtonSprite(3000001, "bar1", "bar-vessel_empty", null, 30, 45, "Bewegungsphase", 11, Color.WHITE, Color.BLACK, null);
        forfeitButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        forfeitButton.setVisible(DEFAULT_FALSE_FLAG);
        imageDimensions = new Rectangle(-forfeitButton.getWidth() / 2, -forfeitButton.getHeight() / 2, forfeitButton.getWidth(), forfeitButton.getHeight());
        forfeitButton.addAnimationStep(new AnimationStep(bannerPosition.x - (forfeitButton.getWidth() / 2), bannerPosition.y, imageDimensions));
        stage.addSprite(forfeitButton);
        
        final DisplayBox forfeitBox = new DisplayBox(3000001, "ForfeitBox", 27, 27);
        forfeitBox.setGroupID("ALL_UI_BACKGROUND_TILES");
        // The box, the icon and the click area share one centre, 259,20, so the click area covers
        // the icon.
        forfeitBox.addAnimationStep(new AnimationStep(259, 20));
        stage.addSprite(forfeitBox);
        
        final ImageSprite forfeitIcon = new ImageSprite(3000002, game.getImage("pics/telvotia/_interface/icons/forfeit.gif"), null, null, null);
        forfeitIcon.setGroupID("ALL_UI_BACKGROUND_TILES");
        forfeitIcon.addAnimationStep(new AnimationStep(259, 20));
        stage.addSprite(forfeitIcon);
        
        BoxSprite forfeitClick = new BoxSprite(3000003, null, Color.BLUE, new Rectangle(27, 27), true, "Forfeit");
        forfeitClick.setGroupID("ALL_UI_BACKGROUND_TILES");
        forfeitClick.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        forfeitClick.setFilled(true);
        forfeitClick.addAnimationStep(new AnimationStep(259, 20));
        stage.addSprite(forfeitClick);
        
        final DisplayBox foodBox = new DisplayBox(3000001, "FoodBox", 152, 27);
        foodBox.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodBox.addAnimationStep(new AnimationStep(431, 20));
        stage.addSprite(foodBox);
        
        foodInfoButton = new ImageSprite(3000003, game.getImage("pics/telvotia/_interface/buttons/dropdown_button-down.png"), null, null, "Food Info Click");
        foodInfoButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        // y 43 is the bottom edge of the top strip, so the dropdown arrow hangs just below the
        // food box.
        foodInfoButton.addAnimationStep(new AnimationStep(431, 43));
        stage.addSprite(foodInfoButton);
        
        final ImageSprite foodIcon = new ImageSprite(3000002, game.getImage("pics/telvotia/_interface/icons/icon-whiteglow_food.png"), null, null, null);
        foodIcon.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodIcon.addAnimationStep(new AnimationStep(370, 20));
        stage.addSprite(foodIcon);
        
        final KImage foodBarLeftBack = game.getImage("pics/telvotia/_interface/bars/bar-small_empty_left.png");
        final KImage foodBarCenterBack = game.getImage("pics/telvotia/_interface/bars/bar-small_empty_center.png");
        final KImage foodBarRightBack = game.getImage("pics/telvotia/_interface/bars/bar-small_empty_right.png");
        
        final KImage[] foodBackImages = new KImage[] { foodBarLeftBack, foodBarCenterBack, foodBarRightBack};
        
        final BarSprite foodBarBack = new BarSprite(3000002, "FoodBarBack", foodBackImages, 119);
        foodBarBack.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodBarBack.addAnimationStep(new AnimationStep(439, 20));
        stage.addSprite(foodBarBack);
        
        // foodBar
        final KImage foodBarLeft = game.getImage("pics/telvotia/_interface/bars/bar-small_green_left.png");
        final KImage foodBarCenter = game.getImage("pics/telvotia/_interface/bars/bar-small_green_center.png");
        final KImage foodBarRight = game.getImage("pics/telvotia/_interface/bars/bar-small_green_right.png");
        
        final KImage[] images = new KImage[] { foodBarLeft, foodBarCenter, foodBarRight};
        
        // The green bar shares its centre with the empty bar behind it, so clipping it in
        // updateFoodBar reveals the empty bar as food is used up.
        camera = new BarSprite(3000002, "FoodBar", images, 119);
        camera.setGroupID("ALL_UI_BACKGROUND_TILES");
        imageDimensions = new Rectangle(-camera.getWidth() / 2, -camera.getHeight() / 2, camera.getWidth(), camera.getHeight());
        camera.addAnimationStep(new AnimationStep(439, 20, imageDimensions));
        stage.addSprite(camera);
        
        dialogPanel = new TextSprite(3000003, game.getSeatIndex() + "", 12, 1, Color.WHITE, Color.BLACK);
        dialogPanel.setGroupID("ALL_UI_BACKGROUND_TILES");
        dialogPanel.addAnimationStep(new AnimationStep(439, 20));
        stage.addSprite(dialogPanel);
        
        // This uses the same action name as foodInfoButton.
        BoxSprite foodInfoClick = new BoxSprite(3000004, "FoodInfoClick", Color.BLUE, new Rectangle(152, 27), true, "Food Info Click");
        foodInfoClick.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodInfoClick.setFilled(true);
        foodInfoClick.addAnimationStep(new AnimationStep(431, 20));
        stage.addSprite(foodInfoClick);
        // This must stay after camera and dialogPanel are assigned: camera being non-null lets the
        // method run, and it then writes to dialogPanel. The label fields are still null here, so
        // the label refresh is skipped; those labels are created later with the current values
        // instead.
        updateFoodBar();
        
        final DisplayBox foodBox2 = new DisplayBox(3000001, "ReinforcementBack", 247, 27);
        foodBox2.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodBox2.addAnimationStep(new AnimationStep(646, 20));
        stage.addSprite(foodBox2);
        
        // Clears the box's child labels from an earlier build before the box and its children are
        // created again.
        stage.removeSpritesOfGroup("FoodInfoBox");
        foodInfoBox = new ImageSprite(3000002, "FoodInfoBox", game.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-topbar-capacities.png"), null, null, null);
        foodInfoBox.setGroupID("ALL_UI_BACKGROUND_TILES");
        foodInfoBox.addAnimationStep(new AnimationStep(0, 431, 82, 0));
        // Re-applies the open state held in foodInfoExpanded after a rebuild.
        if(foodInfoExpanded) {
            foodInfoBox.addAnimationStep(new TimedAnimationStep(0, -1, DEFAULT_FALSE_FLAG));
        }
        stage.addSprite(foodInfoBox);

        final Color grey = ColorUtil.parseColor("212,212,212");
        
        final TextSprite maximumDisplay = new TextSprite(3000003, "Maximum:", 11, 1, grey, Color.black);
        // The child sprites are grouped under the box, with coordinates relative to its centre.
        // Rows are y -17, -1 and 23, and the divider at y 12 separates the first two rows from the
        // third.
        maximumDisplay.setGroupID(foodInfoBox.getID());
        maximumDisplay.setFontStyle(1);
        maximumDisplay.addAnimationStep(new AnimationStep(-40, -17));
        stage.addSprite(maximumDisplay);
        
        final TextSprite sichtweiteDisplay = new TextSprite(3000003, "Festungen:", 11, 1, grey, Color.black);
        sichtweiteDisplay.setGroupID(foodInfoBox.getID());
        sichtweiteDisplay.setFontStyle(1);
        sichtweiteDisplay.addAnimationStep(new AnimationStep(-42, -1));
        stage.addSprite(sichtweiteDisplay);
        
        final KImage dlImage = game.getImage("pics/telvotia/panel_hr.png");
        final PanelSprite divider = new PanelSprite(3000003, null, dlImage, 2, 1, 0, 0);
        divider.setGroupID(foodInfoBox.getID());
        imageDimensions = new Rectangle(-77, -1, 154, 2);
        divider.addAnimationStep(new AnimationStep(0, 12, imageDimensions));
        stage.addSprite(divider);
        
        final TextSprite totalDisplay = new TextSprite(3000003, "Frei:", 11, 1, grey, Color.BLACK);
        totalDisplay.setGroupID(foodInfoBox.getID());
        totalDisplay.setFontStyle(1);
        totalDisplay.addAnimationStep(new AnimationStep(-23, 23));
        stage.addSprite(totalDisplay);
        
        final KImage barIcon = game.getImage("pics/telvotia/_interface/other/char-blackoutline2px_food.png");
        spriteFactory.createSprite(3000003, barIcon, null, foodInfoBox.getID(), 8, -17, null);
        spriteFactory.createSprite(3000003, barIcon, null, foodInfoBox.getID(), 8, -1, null);
        spriteFactory.createSprite(3000003, barIcon, null, foodInfoBox.getID(), 8, 23, null);
        
        // Each row reads "value / value", with the left value centred on x 44, this slash at x 51
        // and the right value centred on x 74.
        final TextSprite leftBar = new TextSprite(3000003, "/", 11, 1, Color.WHITE, Color.BLACK);
        leftBar.setFontStyle(1);
        leftBar.setGroupID(foodInfoBox.getID());
        leftBar.addAnimationStep(new AnimationStep(51, -17));
        stage.addSprite(leftBar);
        
        final TextSprite barSeparator = new TextSprite(3000003, "/", 11, 1, Color.WHITE, Color.BLACK);
        barSeparator.setFontStyle(1);
        barSeparator.setGroupID(foodInfoBox.getID());
        barSeparator.addAnimationStep(new AnimationStep(51, -1));
        stage.addSprite(barSeparator);
        
        final TextSprite batteryLife = new TextSprite(3000003, "/", 11, 1, Color.WHITE, Color.BLACK);
        batteryLife.setFontStyle(1);
        batteryLife.setGroupID(foodInfoBox.getID());
        batteryLife.addAnimationStep(new AnimationStep(51, 23));
        stage.addSprite(batteryLife);
                
        final TextSprite maximumField = new TextSprite(3000003, game.getSeatIndex() + "", 11, 1, Color.WHITE, Color.BLACK);
        maximumField.setFontStyle(1);
        maximumField.setGroupID(foodInfoBox.getID());
        maximumField.addAnimationStep(new AnimationStep(44 - maximumField.getWidth() / 2, -17));
        stage.addSprite(maximumField);
        
        final TextSprite festungenField = new TextSprite(3000003, "+" + (foodBonus), 11, 1, Color.WHITE, Color.BLACK);
        festungenField.setFontStyle(1);
        festungenField.setGroupID(foodInfoBox.getID());
        festungenField.addAnimationStep(new AnimationStep(44 - festungenField.getWidth() / 2, -1));
        stage.addSprite(festungenField);
        // Kept in a field so refreshReinforcementLabels can update this label later. The same
        // applies to the next three value labels.
        foodBonusLabel = festungenField;
        
        final TextSprite freiField = new TextSprite(3000003, cursorX + "", 11, 1, Color.WHITE, Color.BLACK);
        freiField.setFontStyle(1);
        freiField.setGroupID(foodInfoBox.getID());
        freiField.addAnimationStep(new AnimationStep(44 - freiField.getWidth() / 2, 23));
        stage.addSprite(freiField);
        foodSurplusLabel = freiField;
        
        final TextSprite mapSizeField = new TextSprite(3000003, game.getMapSize() + "", 11, 1, Color.WHITE, Color.BLACK);
        mapSizeField.setFontStyle(1);
        mapSizeField.setGroupID(foodInfoBox.getID());
        mapSizeField.addAnimationStep(new AnimationStep(74 - mapSizeField.getWidth() / 2, -17));
        stage.addSprite(mapSizeField);
        
        final TextSprite bonusOutput = new TextSprite(3000003, "+" + bonusCount, 11, 1, Color.WHITE, Color.BLACK);
        bonusOutput.setFontStyle(1);
        bonusOutput.setGroupID(foodInfoBox.getID());
        bonusOutput.addAnimationStep(new AnimationStep(74 - bonusOutput.getWidth() / 2, -1));
        stage.addSprite(bonusOutput);
        reinforcementBonusLabel = bonusOutput;
        
        // Same formula as in refreshReinforcementLabels; cursorY holds the count from the
        // updateFoodBar call above.
        final TextSprite placedUnitsField = new TextSprite(3000003, "" + (bonusCount + game.getMapSize() - cursorY), 11, 1, Color.WHITE, Color.BLACK);
        placedUnitsField.setFontStyle(1);
        placedUnitsField.setGroupID(foodInfoBox.getID());
        placedUnitsField.addAnimationStep(new AnimationStep(74 - placedUnitsField.getWidth() / 2, 23));
        stage.addSprite(placedUnitsField);
        bottomPanel = placedUnitsField;

        final BoxSprite reinforcementInfoClick = new BoxSprite(3000004, null, Color.BLUE, new Rectangle(247, 27), true, "Reinforcement info click");
        reinforcementInfoClick.setGroupID("ALL_UI_BACKGROUND_TILES");
        reinforcementInfoClick.setFilled(true);
        reinforcementInfoClick.addAnimationStep(new AnimationStep(646, 20));
        stage.addSprite(reinforcementInfoClick);
        
        reinforcementInfoSprite = new ReinforcementBoxSprite(3000002, "ReinforcementQueueBox", 165);
        reinforcementInfoSprite.setGroupID("ALL_UI_BACKGROUND_TILES");
        reinforcementInfoSprite.addAnimationStep(new AnimationStep(0, 745, 35 + (reinforcementInfoSprite.getHeight() / 2), 0));
        stage.addSprite(reinforcementInfoSprite);
        // Re-applies the open state of the reinforcement box after a rebuild.
        if(needsLayout) {
            reinforcementInfoSprite.addAnimationStep(new TimedAnimationStep(0, -1, DEFAULT_FALSE_FLAG));
        }
        
        reinforcementInfoButton = new ImageSprite(3000003, game.getImage("pics/telvotia/_interface/buttons/dropdown_button-down.png"), null, null, "Reinforcement info click");
        reinforcementInfoButton.setGroupID("ALL_UI_BACKGROUND_TILES");
        reinforcementInfoButton.addAnimationStep(new AnimationStep(745, 43));
        stage.addSprite(reinforcementInfoButton);
        
        // The game-mode HUD is added only while control is enabled; other modes get none.
        if(controlEnabled && game.getMapHeader().gameMode == 1) {
            buildKillKingHud();
        }
        else if(controlEnabled && game.getMapHeader().gameMode == 2) {
            buildDominationHud();
        }
    }
}
