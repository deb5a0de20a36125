/*
 * Builds the lobby's unit-selection view on the shared stage and reacts to its input. setContext
 * must run first: it builds the stage, keeps it in the stage field and calls buildUi, which lays
 * out the panels, a strip of available unit types sorted by damage, a field roster box and, on
 * maps with reinforcement, a second roster box, each with fifteen slots and a food bar. Clicks in
 * the strip or on roster entries become ACTION messages sent through the game client. Server
 * updates arrive in updatePlayerList, which rebuilds both boxes through refreshPlayerUnits. Drags
 * and the scroll bar share stripOffset to move the strip, hovering fills the unit-info panel or a
 * tooltip, and a running tutorial thread gates actions and receives hover signals.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.layout.Orientation;

import base.KImage;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance receives stage actions, key, mouse, mouse-motion and scroll-bar change events.
 * buildUi registers it with the stage, and onEnter removes the key and mouse registrations and
 * clears the action listener.
 */
public class UnitSelectionScreen extends LobbyState implements ActionListener,
		KeyListener, MouseMotionListener, MouseListener, ChangeListener {

	/**
	 * Both food-bar ids start with "Info", so hovering either one in mouseMoved reaches
	 * showTooltip, which maps both to the same supply tooltip key.
	 */
	private static final String UNIT_FOOD_BAR_ID = "Info UnitFoodBar";
	private static final String REINFORCEMENT_FOOD_BAR_ID = "Info ReinforcementFoodBar";

	/**
	 * Width used for the red highlight drawn over an empty food bar in requestUnitChange: 110 + 7
	 * gives a 117 by 16 rounded rectangle with corner arcs of 6.
	 */
	private static final int FOOD_BAR_WIDTH = 110;
	private static final int PANEL_RIGHT_OFFSET = 229;
	private static final int STRIP_TOP_Y = 69;
	/**
	 * With PANEL_RIGHT_OFFSET at 229 this is 219. It places the right clip box in buildTopPanel
	 * and the unit-info group in showUnitInfo, both measured from the stage's right edge.
	 */
	private static final int RIGHT_PANEL_X_OFFSET = PANEL_RIGHT_OFFSET - 10;
	/**
	 * Top y of the right clip box. It equals STRIP_TOP_Y, so both clip boxes under the top panel
	 * start at y 69.
	 */
	private static final int STRIP_BOTTOM_Y = 69;
	/**
	 * Top-left corner of the scroll bar. buildUnitStrip adds half the bar's width and height to
	 * these to get the position it passes to the bar's step.
	 */
	private static final int SCROLL_X = 730;
	private static final int SCROLL_Y = 67;
	/**
	 * Height of the visible band of the top panel pattern, and the y at which its lower corners,
	 * border strip and lower rivets sit.
	 */
	private static final int PANEL_HEIGHT2 = 199;

	/** Unit-Bild im Truppenstreifen */
	public static final String UNITSTRIP_UNIT_PREFIX = "UnitstripUnit";
	/** Unit für die Truppenzusammenstellung */
	public static final String UNIT_PREFIX = "Unit";

	/**
	 * Values stored in selectedSide. actionPerformed also compares selectedSide with the literal
	 * 1, so the two constants must stay 0 and 1.
	 */
	private static final byte SIDE_UNITS = 0;
	/** Verstärkungseinheit ausgewählt */
	public static final byte SIDE_REINFORCEMENT = 1;

	/**
	 * Each of these ids starts with "Info", which mouseMoved uses to send hovers to showTooltip;
	 * showTooltip maps each fixed id to its own tooltip key.
	 */
	public static final String INFO_ATTACK_DISTANCE_ID = "Info Attack Distance";
	public static final String INFO_ARMOR_TYPE_ID = "Info Armor Type";
	public static final String INFO_SIGHT_DISTANCE_ID = "Info Sight Distance";
	public static final String INFO_ATTACK_TYPE_ID = "Info Attack Type";
	public static final String INFO_REGENERATION_ID = "Info Regeneration";
	public static final String INFO_MOVEMENT_ID = "Info Movement";
	public static final String INFO_HITPOINTS_ID = "Info Hitpoints";
	/** ID des Tooltips */
	public static final String TOOLTIP_ID = "ToolTip";
	/** ID des Tooltiphintergrunds */
	public static final String TOOLTIP_BACK_ID = "ToolTip Back";

	/**
	 * Click function of the special-ability icons built in showUnitInfo. No branch in
	 * actionPerformed matches it, so such clicks fall through to UnitChooserDialog.handleAction.
	 */
	private static final String SPECIAL_ID = "Special";

	/**
	 * Action command that selects the field side. It is the click function of the field box, each
	 * of its slot boxes, its outline and the "unitbutton" header button.
	 */
	private static final String SWITCH_ADD_UNIT_ID = "switch add unit";
	/** ID für die Verstärkungseinheit */
	public static final String SWITCH_REINFORCEMENT_UNIT_ID = "switch reinforcement unit";
	/**
	 * Serves both as the sprite id of the field box image and as the group id of everything inside
	 * it, so refreshPlayerUnits clears the box contents by group. Slot layers are named by
	 * appending ":BACK:" and the slot index.
	 */
	private static final String UNIT_ADD_BACK_ID = "unit add back";
	private static final String REINFORCEMENT_ADD_BACK_ID = "reinforcement add back";
	private static final String SELECTION_OUTLINE_UNITS_ID = "selection outline units";
	private static final String SELECTION_OUTLINE_REINFORCEMENT_ID = "selection outline reinforcement";

	/**
	 * Id of the highlight placed under the hovered strip cell. showUnitInfo removes the previous
	 * one before adding a new one, so at most one exists.
	 */
	private static final String UNIT_UNDERLAY_ID = "UnitUnderlay";

	private Stage stage;
	/**
	 * Last countdown sprite created by updateTimer, either the unlimited-time text or a
	 * TimerSprite. updateTimer also removes the stage sprite named "countdown" before rebuilding.
	 */
	private Sprite countdownSprite;
	/**
	 * Green fill bar of the phase timer, recreated by each updateTimer call inside the
	 * "PhaseTimeBarBack" group.
	 */
	private BarSprite phaseTimeBar;
	/**
	 * Last pointer position recorded by mouseMoved. The null-event branch of mouseMoved looks up
	 * sprites at these coordinates.
	 */
	private int mouseX;
	/**
	 * Set by mousePressed when the press lands on a unit sprite and cleared by mouseReleased.
	 * mouseDragged scrolls the strip only while it is true.
	 */
	private boolean dragging;
	/**
	 * Vertical shift of the strip in pixels: zero at the top and negative when scrolled down.
	 * mouseDragged and stateChanged both write it and place the strip group at y 69 plus this
	 * value.
	 */
	private int stripOffset;
	/**
	 * Set once a drag has moved the strip and cleared on release. actionPerformed ignores strip
	 * picks while it is set.
	 */
	private boolean stripDragged = false;
	/**
	 * Row index of the last strip row, since rows hold nine units: 0 for up to nine units, 1 for
	 * ten to eighteen. It bounds scrolling in mouseDragged and stateChanged.
	 */
	private int maxStripPage;
	/**
	 * Reference y for mouseDragged. mouseMoved overwrites it at the end of every drag event, so
	 * each event adds only the movement since the previous one.
	 */
	private int mouseY;
	private boolean cursorIsPointer;
	/**
	 * Running tutorial thread, or null. When set, it vets each action and gets the event after the
	 * bubble handling; updateTimer then shows the unlimited-time text, and refreshPlayerUnits
	 * skips its automatic side switch.
	 */
	private TutorialThread tutorial;
	/**
	 * Name last passed to startTutorial. Ctrl+T reuses it to restart the tutorial in debug mode.
	 */
	private String tutorialName;
	/** Momentan-ausgewählte Seite der Truppenauswahl */
	public byte selectedSide = 0;
	/**
	 * Maps a unit id to its position in the sorted strip and is filled by buildUnitStrip.
	 * showUnitInfo turns the position into a column (position % 9) and a row (position / 9).
	 */
	private Map<Integer, Integer> unitStripIndex;

	/**
	 * SpriteFactory bound to the stage. This class uses it for plain and named images, the
	 * overflow highlight and the hover tooltip.
	 */
	private SpriteFactory tooltipHelper;
	/**
	 * Summed food cost of the field roster and of the reinforcement roster, as last computed by
	 * refreshPlayerUnits. requestUnitChange adds a new unit's cost to the matching sum to predict
	 * an overflow before the request is sent.
	 */
	private int unitFoodCost;
	private int reinforcementFoodCost;

	/**
	 * buildStage has to run before buildUi, because buildUi reads context.getStage() and every
	 * later handler uses the stage field it sets.
	 */
	@Override
	public void setContext(GameWindow context) {
		super.context = context;
		super.context.buildStage();
		buildUi();
	}

	/**
	 * Clears the stage and sets a background trend from black to the local team's palette color,
	 * then registers this object for input and creates the root and strip groups. It then builds
	 * chat, bottom panel, window shading, top panel and strip in that order. The strip comes last
	 * and in turn builds the roster boxes on the groups created here.
	 */
	private final void buildUi() {
		stage = context.getStage();
		tooltipHelper = new SpriteFactory(stage);

		stage.removeAll();
		stage.setBackground(null);
		stage.setBackgroundTrend(new Color[] {
				new Color(0, 0, 0),
				GameWindow.TEAM_COLOR_PALETTE[context.getTeamColors().get(
						context.getLocalPlayer().team).colorCode] });

		stage.setActionListener(this);
		stage.addKeyListener(this);
		stage.addMouseMotionListener(this);
		stage.addMouseListener(this);

		// Root group at the origin. The top panel, clip boxes, scroll bar, roster boxes, phase
		// timer and unit-info group all hang from it.
		stage.addGroup("ALL_LOBBY_TILES");
		stage.getSprite("ALL_LOBBY_TILES").addAnimationStep(new AnimationStep(0, 0));

		// Einheitenstreifen
		stage.addGroup("LOBBY_UNIT_STRIPClip", "ALL_LOBBY_TILES");
		// The clip group's step carries the rectangle at (13, 72), sized 747 by 122. The strip
		// group nests inside it, so scrolling shifts the strip group while this rectangle stays
		// fixed.
		stage.getSprite("LOBBY_UNIT_STRIPClip").addAnimationStep(
				new AnimationStep(0, 0, 0, 1.0f, 0.0f, -1, false,
						new Rectangle(13, 72, 747, 122)));
		stage.addGroup("LOBBY_UNIT_STRIP", "LOBBY_UNIT_STRIPClip");
		stage.getSprite("LOBBY_UNIT_STRIP").addAnimationStep(
				new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));

		TipBubbleSprite.loadImages(context.getServer());

		context.buildChat();
		buildBottomPanel();
		context.buildWindowShading();
		buildTopPanel();
		buildUnitStrip(false);
	}

	/**
	 * Removes the previous bottom panel, its top strip and the Ready button by id first, so a
	 * repeat call replaces them instead of adding copies. The unnamed corner, rivet and barracks
	 * sprites are not removed this way.
	 */
	private final void buildBottomPanel() {
		stage.removeSprite("bottomPanel");
		stage.removeSprite("bottomPanelTop");
		stage.removeSprite("Ready");

		PanelSprite panelSpriteBottom = new PanelSprite(3000000, "bottomPanel",
				context.getImage("pics/telvotia/panel_pattern.gif"), 4, 1,
				0, 0);
		panelSpriteBottom.setGroupID(null);
		// The rectangle spans the full panel width and the 76 pixels above its lower edge. The
		// corners and border strip below are placed at stage height minus 76 to meet that band.
		panelSpriteBottom.addAnimationStep(new AnimationStep(0, panelSpriteBottom.getWidth() / 2, panelSpriteBottom.getHeight() / 2 - 47, 1,
				0, -1, false, new Rectangle(-panelSpriteBottom.getWidth() / 2, panelSpriteBottom.getHeight() / 2 - 76, panelSpriteBottom.getWidth(), 76)));
		stage.addSprite(panelSpriteBottom);

		KImage panel_borderleft;

		panel_borderleft = context.getImage("pics/telvotia/panel_corner-rightbottom.png");
		tooltipHelper.addImage(3000001, panel_borderleft, null,
				null, panel_borderleft.getWidth(null) / 2, stage.getDefaultSize().height - 76 - panel_borderleft.getHeight(null) / 2, null);
		panel_borderleft = context.getImage("pics/telvotia/panel_corner-leftbottom.png");
		tooltipHelper.addImage(3000001, panel_borderleft, null,
				null, stage.getDefaultWidth() - panel_borderleft.getWidth(null) / 2, stage.getDefaultSize().height - 76 - panel_borderleft.getHeight(null) / 2, null);

		// Width is the panel width minus both corner widths plus 2. panel_borderleft now holds the
		// second corner image, so its width is the one used here and in the x position.
		ShadingSprite topBottomPanel = new ShadingSprite(3000001,
				"bottomPanelTop", new KImage[] {
						context.getImage("pics/telvotia/panel_top.png"),
						context.getImage("pics/telvotia/panel_top.png"),
						context.getImage("pics/telvotia/panel_top.png") }, panelSpriteBottom.getWidth()
						- (panel_borderleft.getWidth(null) << 1) + 2, 12);
		topBottomPanel.setGroupID(null);
		topBottomPanel.addAnimationStep(new AnimationStep(topBottomPanel.getWidth() / 2 + panel_borderleft.getWidth(null) - 9,
				stage.getDefaultSize().height - 76
						- topBottomPanel.getHeight() / 2));
		stage.addSprite(topBottomPanel);

		KImage panel_rivet = context.getImage("pics/telvotia/_interface/other/rivet.png");
		tooltipHelper.addImage(3000001, panel_rivet, null, "bottomPanel", -panelSpriteBottom.getWidth() / 2 + panel_rivet.getWidth(null) / 2 - 4, panelSpriteBottom.getHeight() / 2 - panel_rivet.getHeight(null) / 2 + 4, null);
		tooltipHelper.addImage(3000001, panel_rivet, null, "bottomPanel", -panelSpriteBottom.getWidth() / 2 + panel_rivet.getWidth(null) / 2 - 4, panelSpriteBottom.getHeight() / 2 - panel_rivet.getHeight(null) / 2 - 62, null);
		tooltipHelper.addImage(3000001, panel_rivet, null, "bottomPanel", panelSpriteBottom.getWidth() / 2 - panel_rivet.getWidth(null) / 2 - 13, panelSpriteBottom.getHeight() / 2 - panel_rivet.getHeight(null) / 2 + 5, null);
		tooltipHelper.addImage(3000001, panel_rivet, null, "bottomPanel", panelSpriteBottom.getWidth() / 2 - panel_rivet.getWidth(null) / 2 - 13, panelSpriteBottom.getHeight() / 2 - panel_rivet.getHeight(null) / 2 - 62, null);


		ButtonSprite.loadImages(context.getServer());

		// Issues the "Ready" action. actionPerformed, and F1 in keyReleased, then swap the button
		// to the green image and disable it.
		ButtonSprite button_ready = new ButtonSprite(3000000, "Ready",
				"pics/telvotia/_interface/buttons/button-large-noglow",
				"pics/telvotia/_interface/buttons/button-large-noglow_hover", 51, 45,
				"Bereit!",
				16, Color.WHITE, Color.BLACK, "Ready", false, true);
		button_ready.setTextOffset(-3);
		button_ready.setGroupID(null);
		button_ready.addAnimationStep(new AnimationStep(
				stage.getDefaultWidth() - button_ready.getWidth() / 2 - 8,
				stage.getDefaultSize().height - (61 - button_ready.getHeight() / 2)));
		button_ready.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		stage.addSprite(button_ready);

		// The "Baracke" action asks the server to show the barracks through a chat command.
		// setText pads the label with spaces to leave room for the icon placed 48 pixels left of
		// the button's origin in its group.
		ButtonSprite button_join_barracks = new ButtonSprite(3000000,
				"Baracke",
				"pics/telvotia/_interface/buttons/button-large-noglow",
				"pics/telvotia/_interface/buttons/button-large-noglow_hover", 51, 45,
				"Baracke",
				16, Color.WHITE, Color.BLACK, "Baracke", false, true);
		button_join_barracks.setTextOffset(-3);
		button_join_barracks.setText("    Baracke");
		button_join_barracks.setGroupID(null);
		button_join_barracks.addAnimationStep(new AnimationStep(button_join_barracks.getWidth() / 2 + 4,
				stage.getDefaultSize().height - (61 - button_join_barracks.getHeight() / 2)));
		button_join_barracks.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		stage.addSprite(button_join_barracks);

		ImageSprite icon_join_barracks = new ImageSprite(3000001, context
				.getImage("pics/telvotia/_interface/other/char-blackoutline2px_barrack.png"), null, null, "Baracke");
		icon_join_barracks.setGroupID(button_join_barracks.getID());
		icon_join_barracks.addAnimationStep(new AnimationStep(-48, -3));
		stage.addSprite(icon_join_barracks);

	}

	/**
	 * Baut den Truppenstreifen inkl. Scrollbalken
	 */
	private final void buildUnitStrip(boolean keepScrollPosition) {
		// Each call starts a fresh index and lays out every unit with id 0 or above and
		// availability above 0 in rows of nine, at x = 37 + 79·column and y = 49 + 85·row in the
		// strip group. With keepScrollPosition true, as onDispose passes, it stops after placing
		// the strip group. The scroll bar, both roster boxes and their buttons are left as they
		// are.
		unitStripIndex = new HashMap<Integer, Integer>();
		int x = 0, y = 0;
		int index = 0;
		UnitDefinition[] unitsArray = context.getUnitsById().values()
				.toArray(new UnitDefinition[0]);
		// The sort is by getDamage ascending. Arrays.sort on objects is stable, so units with equal
		// damage keep the iteration order of getUnitsById.
		Arrays.sort(unitsArray, new Comparator() {

			// Uses only < and >, so it yields -1, 0 or 1 and cannot overflow the way a subtraction
			// of damages could.
			private int compareByDamage(UnitDefinition o1, UnitDefinition o2) {
				if (o1.getDamage() < o2.getDamage())
					return -1;
				else if (o1.getDamage() > o2.getDamage())
					return 1;
				else
					return 0;
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareByDamage((UnitDefinition) o1, (UnitDefinition) o2);
			}
		});
		// These offsets are repeated as literals in showUnitInfo for the hover underlay, and
		// mouseDragged limits scrolling in steps of 85, so changing them means changing those too.
		int startingY = 49;
		int stepX = 79;
		int stepY = 85;
		for (UnitDefinition def : unitsArray) {
			if (def.getId() >= 0 && def.getAvailability() > 0) {
				// The wrap happens before placing, so the tenth unit starts row 1 at column 0.
				// With twelve units the last one lands at column 2, row 1, position (195, 134),
				// and maxStripPage ends at 1.
				if (x == 9) {
					x = 0;
					y++;
				}
				unitStripIndex.put(def.getId(), index);
				// Transparent 82 by 60 parent for the cell. Its id "UnitBack:<id>" names the group
				// that onDispose clears for each unit.
				BoxSprite box = new BoxSprite(3000000, 
						"UnitBack:" + def.getId(), null,
						new Rectangle(82, 60), false);
				box.setTransparent(true);
				box.setGroupID("LOBBY_UNIT_STRIP");
				box.addAnimationStep(new AnimationStep(37 + stepX * x, startingY + stepY * y));
				box.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				stage.addSprite(box);

				// A Unit model built from the definition and zero arguments, used only to render
				// the figure and its shadow.
				Unit unit = new Unit(def, 0, 0, 0, false);

				// The id "UnitstripUnit:<id>" is looked up by actionPerformed, refreshPlayerUnits,
				// cheapestUnitCost and buildPlayerUnitSprites. initStack starts the count that
				// decreaseStack lowers for each placed unit, and actionPerformed refuses a pick
				// once getStackCount reaches zero.
				SmileyUnitSprite unitSprite = new SmileyUnitSprite(3000002, UNITSTRIP_UNIT_PREFIX + ":" + def.getId(), unit, null,
						context);
				unitSprite.setMode(0, Anchor.BOTTOM_CENTER.getValue(), context, -1,
						false);
				unitSprite.initStack();
				unitSprite.setGroupID(box.getID());
				unitSprite.addAnimationStep(new AnimationStep(0 + def.getAbsolutePosition()[0], 10
						+ def.getAbsolutePosition()[1]-4));
				stage.addSprite(unitSprite);

				UnitShadowSprite unitShadowSprite = new UnitShadowSprite(3000001,
						null, unit, context.getServer());
				unitShadowSprite.setGroupID(box.getID());
				unitShadowSprite.addAnimationStep(new AnimationStep(
						0 + def.getOverallOffset()[0], 10
						+ def.getOverallOffset()[1]-4));
				stage.addSprite(unitShadowSprite);

				// Invisible 75 by 65 hit box over the figure. Its click function starts with
				// UNITSTRIP_UNIT_PREFIX, which routes clicks to the strip branch of
				// actionPerformed. Its id contains "Unitstrip", so getUnitAt reads the unit id
				// from the part after the first colon.
				BoxSprite unitshape = new BoxSprite(3000003,
						"UnitstripUnitShape:" + def.getId(), Color.BLUE.brighter(),
						new Rectangle(75, 65), false, "UnitstripUnit:"
								+ def.getId());
				unitshape.setTransparent(true);
				unitshape.setGroupID(box.getID());
				unitshape.addAnimationStep(new AnimationStep(0, 0));
				stage.addSprite(unitshape);

				// The food icon and cost text sit near the cell's lower edge; their offsets use
				// twice the icon and text sizes.
				ImageSprite iconFood = new ImageSprite(3000003, context.getImage("pics/telvotia/_interface/other/char-blackoutline2px_food.png"),
						null, null, null);
				iconFood.setGroupID(box.getID());
				iconFood.addAnimationStep(new AnimationStep(-iconFood.getWidth() << 1, -3 + box.getHeight() - (iconFood.getHeight() << 1)));
				stage.addSprite(iconFood);

				TextSprite txt_food = new TextSprite(3000003, def.getCost() + "",
						14, Font.BOLD, Color.WHITE, Color.BLACK);
				txt_food.setGroupID(box.getID());
				txt_food.addAnimationStep(new AnimationStep(0, 2 + box.getHeight() - (txt_food.getHeight() << 1)));
				stage.addSprite(txt_food);

				x++;
				index++;
			}
		}
		// Maximale Seite im Truppenstreifen
		maxStripPage = y;

		// Places the strip group at (13, 69), the base to which mouseDragged and stateChanged add
		// stripOffset.
		stage.getSprite("LOBBY_UNIT_STRIP").addAnimationStep(new AnimationStep(0, 13, 69, 1f, 0, -1, false));

		if (keepScrollPosition)
			return;

		KImage[] uarrow = new KImage[] {
				context.getImage("pics/telvotia/_interface/buttons/scroll_button-up.png"),
				context.getImage("pics/telvotia/_interface/buttons/scroll_knob.png"),
				context.getImage("pics/telvotia/_interface/buttons/scroll_button-down.png") };
		KImage[] hovarrow = new KImage[] {
				context.getImage("pics/telvotia/_interface/buttons/scroll_button-up_hover.png"),
				context.getImage("pics/telvotia/_interface/buttons/scroll_knob_hover.png"),
				context.getImage("pics/telvotia/_interface/buttons/scroll_button-down_hover.png") };
		KImage[] pressarrow = new KImage[] {
				context.getImage("pics/telvotia/_interface/buttons/scroll_button-up_press.png"),
				context.getImage("pics/telvotia/_interface/buttons/scroll_knob_press.png"),
				context.getImage("pics/telvotia/_interface/buttons/scroll_button-down_press.png") };

		// Vertical scroll bar with id "schieber", 23 by 119. stateChanged maps its value to
		// stripOffset and mouseDragged maps stripOffset back, with value 0 matching offset 0.
		ScrollBar clip_bar = new ScrollBar(3000001, "schieber", uarrow, hovarrow,
				pressarrow, context.getImage("pics/telvotia/_interface/buttons/scroll_bar-right.png"), 23, 119, Orientation.Vertical);
		clip_bar.setGroupID("ALL_LOBBY_TILES");
		clip_bar.addAnimationStep(new AnimationStep(0, SCROLL_X
						+ clip_bar.getWidth() / 2, SCROLL_Y + clip_bar.getHeight() / 2, 1f, 0, -1, false));
		stage.addSprite(clip_bar);

		clip_bar.setChangeListener(this);


		ImageSprite stripAddUnits = new ImageSprite(3000000,
				UNIT_ADD_BACK_ID,  context.getImage(
				"pics/telvotia/_interface/boxes-n-bubbles/box-unitselection_5x3.png"), null, null,
				SWITCH_ADD_UNIT_ID);

		stripAddUnits.setGroupID("ALL_LOBBY_TILES");
		// Both boxes are centred on x 504 at y 362. With reinforcement, the field box moves left
		// by half its width plus 24, and the reinforcement box sits right of 504 by half its width
		// plus 21.
		stripAddUnits.addAnimationStep(new AnimationStep(504 - (context.getMapHeader().hasReinforcement ? (stripAddUnits.getWidth() / 2 + 24) : 0), 362));
		stage.addSprite(stripAddUnits);

		if (context.getMapHeader().hasReinforcement) {
			ImageSprite stripAddReinforcement = new ImageSprite(3000000,
					REINFORCEMENT_ADD_BACK_ID,  context.getImage(
					"pics/telvotia/_interface/boxes-n-bubbles/box-unitselection_5x3.png"), null, null,
					SWITCH_REINFORCEMENT_UNIT_ID);
			stripAddReinforcement.setGroupID("ALL_LOBBY_TILES");
			stripAddReinforcement.addAnimationStep(new AnimationStep(504 + (stripAddReinforcement.getWidth() / 2) + 21, 362));
			stage.addSprite(stripAddReinforcement);
		}

		buildUnitButtons();
	}

	/**
	 * baut Positionbuttons, Boxen und die Bilder der Einheiten
	 */
	private final void buildUnitButtons() {
		// Called by buildUnitStrip, and again from refreshPlayerUnits after every roster update
		// once both box groups are emptied. It builds the food bars, the header buttons, fifteen
		// slots per box and the selection outlines, in that order.
		buildFoodBars();

		ButtonSprite button_take_units = new ButtonSprite(3000002,
				"unitbutton",
				"pics/telvotia/_interface/buttons/button-large-noglow", 
				"pics/telvotia/_interface/buttons/button-large-noglow_hover",
				51, 18, "Feldeinheiten", 16, Color.WHITE,
				Color.BLACK, SWITCH_ADD_UNIT_ID, false, true);
		button_take_units.setTextOffset(-3);
		button_take_units.setGroupID(UNIT_ADD_BACK_ID);
		button_take_units.addAnimationStep(new AnimationStep(-131, -129));
		stage.addSprite(button_take_units);

		if (context.getMapHeader().hasReinforcement) {
			ButtonSprite button_take_reinforcement = new ButtonSprite(3000002,
					"reinforcementbutton",
					"pics/telvotia/_interface/buttons/button-large-noglow", 
					"pics/telvotia/_interface/buttons/button-large-noglow_hover",
					51, 23, "Verstärkung", 16, Color.WHITE, Color.BLACK,
					SWITCH_REINFORCEMENT_UNIT_ID, false, true);
			button_take_reinforcement.setTextOffset(-3);
			button_take_reinforcement.setGroupID(REINFORCEMENT_ADD_BACK_ID);
			button_take_reinforcement.addAnimationStep(new AnimationStep(-131, -129));
			stage.addSprite(button_take_reinforcement);
		} else {
			// Without a reinforcement box, the field header button is disabled.
			button_take_units.setEnabled(false);
		}

		// Slot centres relative to the box: five columns 83 apart and three rows 73 apart,
		// matching the 83 by 73 slot boxes. Slot i uses row i / 5 and column i % 5.
		int[][] unit_positions = new int[][]{
				//x	//y
				{-166, -73}, {-83, -73}, {0, -73}, {83, -73}, {166, -73},
				{-166, 0}, {-83, 0}, {0, 0}, {83, 0}, {166, 0},
				{-166, 73}, {-83, 73}, {0, 73}, {83, 73}, {166, 73},
		};

		for (int i = 0; i < 15; i++) {
			BoxSprite box_pos = new BoxSprite(3000001, null, Color.WHITE, new Rectangle(83, 73));
			box_pos.setGroupID(UNIT_ADD_BACK_ID);
			box_pos.setClickFunction(SWITCH_ADD_UNIT_ID);
			box_pos.addAnimationStep(new AnimationStep(0, unit_positions[i][0], unit_positions[i][1], 51));
			// Slots at or beyond the map's maxUnits are filled black and get no layer; with
			// maxUnits 10, slots 10 to 14 are black. buildPlayerUnitSprites must therefore only
			// receive indexes below maxUnits.
			if (context.getMapHeader().maxUnits <= i) {
				box_pos.setFillColor(Color.BLACK);
				box_pos.addAnimationStep(new TimedAnimationStep(0, 52, false));
			} else {
				// The layer id, for example "unit add back:BACK:3", names this background image
				// and also the group of the shade and of the unit sprites that
				// buildPlayerUnitSprites adds later. Any leftovers of that group are removed
				// first.
				String id = UNIT_ADD_BACK_ID + ":BACK:" + i;
				stage.removeSpritesOfGroup(id);
				// With a special start the background uses only the team color; otherwise the file
				// name also carries the local player's own color code.
				KImage unitImage = context.getImage("pics/telvotia/smileys/back_player" + context.getTeamColors().get(context.getLocalPlayer().team).colorCode + ".png");
				if (!context.hasSpecialStart()) {
					unitImage = context.getImage("pics/telvotia/smileys/back_t" + context.getTeamColors().get(context.getLocalPlayer().team).colorCode + "-p" + context.getLocalPlayer().colorCode + ".png");
				}
				ImageSprite icon_unit = new ImageSprite(3000002, id,unitImage, null, null, null);
				icon_unit.setGroupID(UNIT_ADD_BACK_ID);
				icon_unit.addAnimationStep(new AnimationStep(unit_positions[i][0], unit_positions[i][1]));
				// Empty slots get a timed step with 0 here, while buildPlayerUnitSprites gives an
				// occupied slot one with -1. setSelectedSide uses the same 0 and -1 for unselected
				// and selected outlines.
				icon_unit.addAnimationStep(new TimedAnimationStep(0, 0, false));
				stage.addSprite(icon_unit);

				ShadedSprite unit_shade = new ShadedSprite(3000002, context.getImage("pics/telvotia/smileys/back_player_disposed.png"),context.getImage("pics/telvotia/smileys/back_player_disposed.png"), null);
				unit_shade.setGroupID(id);
				unit_shade.addAnimationStep(new AnimationStep(0, 0));
				stage.addSprite(unit_shade);
			}

			stage.addSprite(box_pos);

			if (context.getMapHeader().hasReinforcement) {
				// The reinforcement box repeats the field layout with 81 by 70 slots, the
				// reinforcement click function, and a timed step of 26 instead of 52 for blocked
				// slots.
				BoxSprite box_pos2 = new BoxSprite(3000001, null, Color.WHITE, new Rectangle(81, 70));
				box_pos2.setClickFunction(SWITCH_REINFORCEMENT_UNIT_ID);
				box_pos2.setGroupID(REINFORCEMENT_ADD_BACK_ID);
				box_pos2.addAnimationStep(new AnimationStep(0, unit_positions[i][0], unit_positions[i][1], 51));
				if (context.getMapHeader().maxUnits <= i) {
					box_pos2.setFillColor(Color.BLACK);
					box_pos2.addAnimationStep(new TimedAnimationStep(0, 26, false));
				} else {
					String id = REINFORCEMENT_ADD_BACK_ID + ":BACK:" + i;
					stage.removeSpritesOfGroup(id);
					KImage unitImage = context.getImage("pics/telvotia/smileys/back_player" + context.getTeamColors().get(context.getLocalPlayer().team).colorCode + ".png");
					if (!context.hasSpecialStart()) {
						unitImage = context.getImage("pics/telvotia/smileys/back_t" + context.getTeamColors().get(context.getLocalPlayer().team).colorCode + "-p" + context.getLocalPlayer().colorCode + ".png");
					}
					ImageSprite icon_unit = new ImageSprite(3000002, id,unitImage, null, null, null);
					icon_unit.setGroupID(REINFORCEMENT_ADD_BACK_ID);
					icon_unit.addAnimationStep(new AnimationStep(unit_positions[i][0], unit_positions[i][1]));
					icon_unit.addAnimationStep(new TimedAnimationStep(0, 0, false));
					stage.addSprite(icon_unit);

					ShadedSprite unit_shade = new ShadedSprite(3000002, context.getImage("pics/telvotia/smileys/back_player_disposed.png"),context.getImage("pics/telvotia/smileys/back_player_disposed.png"), null);
					unit_shade.setGroupID(id);
					unit_shade.addAnimationStep(new AnimationStep(0, 0));
					stage.addSprite(unit_shade);
				}

				stage.addSprite(box_pos2);
			}
		}

		buildSelectionOutlines();
	}

	/**
	 * baut die Bars fuer den noetigen Proviant der Einheiten und Verstaerkung
	 */
	private final void buildFoodBars() {
		// Each side gets an icon, a 129-wide empty bar, a 119-wide green bar drawn over it at the
		// same spot, and a text grouped under the empty bar. The green bar's id starts with
		// "Info", so hovering it shows the supply tooltip.
		ImageSprite icon_food = new ImageSprite(3000000,
				context.getImage("pics/telvotia/_interface/icons/icon-whiteglow_food.png"), 
				null, null, null);
		icon_food.setGroupID(UNIT_ADD_BACK_ID);
		icon_food.addAnimationStep(new AnimationStep(80, -135));
		stage.addSprite(icon_food);

		// The three-part image arrays are shared by the field and the reinforcement bars.
		KImage[] empty = new KImage[]{context.getImage("pics/telvotia/_interface/bars/bar-small-whiteglow_empty_left.png"),
									  context.getImage("pics/telvotia/_interface/bars/bar-small-whiteglow_empty_center.png"),
									  context.getImage("pics/telvotia/_interface/bars/bar-small-whiteglow_empty_right.png")};
		KImage[] full = new KImage[]{context.getImage("pics/telvotia/_interface/bars/bar-small_green_left.png"),
									 context.getImage("pics/telvotia/_interface/bars/bar-small_green_center.png"),
									 context.getImage("pics/telvotia/_interface/bars/bar-small_green_right.png")};
		BarSprite food_bar_empty = new BarSprite(3000000, "unitBarEmpty", empty, 129);
		food_bar_empty.setGroupID(UNIT_ADD_BACK_ID);
		food_bar_empty.addAnimationStep(new AnimationStep(150, -121 - food_bar_empty.getHeight() / 2));
		stage.addSprite(food_bar_empty);

		BarSprite food_bar = new BarSprite(3000002, UNIT_FOOD_BAR_ID, full, 119);
		food_bar.setGroupID(UNIT_ADD_BACK_ID);
		// A click on the bar issues "Info", which matches no branch in actionPerformed and so goes
		// to UnitChooserDialog.handleAction.
		food_bar.setClickFunction("Info");
		food_bar.addAnimationStep(new AnimationStep(150, -121 - food_bar_empty.getHeight() / 2));
		stage.addSprite(food_bar);


		stage.removeSprite("UnitFoodText");
		// Starts by showing the whole getAvailablePoints() value. refreshPlayerUnits later replaces it
		// with what remains after the chosen units.
		TextSprite food = new TextSprite("UnitFoodText", 3000003, "" + context.getAvailablePoints(), 11, Font.BOLD, Color.WHITE, Color.BLACK, -1);
		food.setAlignment(1);
		food.setGroupID(food_bar_empty.getID());
		food.addAnimationStep(new AnimationStep(1, 0));
		stage.addSprite(food);

		if (context.getMapHeader().hasReinforcement) {
			ImageSprite icon_food_reinforcement = new ImageSprite(3000000,
					context.getImage("pics/telvotia/_interface/icons/icon-whiteglow_food.png"),
					null, null, null);
			icon_food_reinforcement.setGroupID(REINFORCEMENT_ADD_BACK_ID);
			icon_food_reinforcement.addAnimationStep(new AnimationStep(80, -135));
			stage.addSprite(icon_food_reinforcement);

			BarSprite food_bar_empty_reinforcement = new BarSprite(3000000, "reinforcementBarEmpty", empty, 129);
			food_bar_empty_reinforcement.setGroupID(REINFORCEMENT_ADD_BACK_ID);
			food_bar_empty_reinforcement.addAnimationStep(new AnimationStep(150, -121 - food_bar_empty_reinforcement.getHeight() / 2));
			stage.addSprite(food_bar_empty_reinforcement);

			BarSprite food_bar_reinforcement = new BarSprite(3000002, REINFORCEMENT_FOOD_BAR_ID, full, 119);
			food_bar_reinforcement.setGroupID(REINFORCEMENT_ADD_BACK_ID);
			food_bar_reinforcement.setClickFunction("Info");
			food_bar_reinforcement.addAnimationStep(new AnimationStep(150, -121 - food_bar_empty_reinforcement.getHeight() / 2));
			stage.addSprite(food_bar_reinforcement);


			stage.removeSprite("ReinforcementFoodText");
			// Also starts at the full getAvailablePoints() value; refreshPlayerUnits later
			// subtracts the reinforcement cost.
			TextSprite food_reinforcement = new TextSprite("ReinforcementFoodText", 3000003, "" + context.getAvailablePoints(), 11, Font.BOLD, Color.WHITE, Color.BLACK, -1);
			food_reinforcement.setAlignment(1);
			food_reinforcement.setGroupID(food_bar_empty_reinforcement.getID());
			food_reinforcement.addAnimationStep(new AnimationStep(1, 0));
			stage.addSprite(food_reinforcement);
		}
	}

	/**
	 * baut den Rahmen, welcher die gerade gewaehlte Seite der Boxes markiert,
	 * Einheiten oder Verstärkung
	 */
	private final void buildSelectionOutlines() {
		// Reads selectedSide, so outlines rebuilt by refreshPlayerUnits keep marking the side
		// chosen before the rebuild. The chosen side's outline gets a step to y -20; the other
		// gets the four-argument form with a trailing 0.
		ImageSprite outline = new ImageSprite(3000001, SELECTION_OUTLINE_UNITS_ID,
				context.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-unitselection-selected_5x3.png"),
				null, null, SWITCH_ADD_UNIT_ID);
		outline.setGroupID(UNIT_ADD_BACK_ID);

		if (selectedSide == SIDE_UNITS)
			outline.addAnimationStep(new AnimationStep(0, -20));
		else
			outline.addAnimationStep(new AnimationStep(0, 0, -20, 0));

		stage.addSprite(outline);

		if (context.getMapHeader().hasReinforcement) {
			ImageSprite outline2 = new ImageSprite(3000001, SELECTION_OUTLINE_REINFORCEMENT_ID,
					context.getImage("pics/telvotia/_interface/boxes-n-bubbles/box-unitselection-selected_5x3.png"),
					null, null, SWITCH_REINFORCEMENT_UNIT_ID);
			outline2.setGroupID(REINFORCEMENT_ADD_BACK_ID);

			if (selectedSide == SIDE_REINFORCEMENT)
				outline2.addAnimationStep(new AnimationStep(0, -20));
			else
				outline2.addAnimationStep(new AnimationStep(0, 0, -20, 0));

			stage.addSprite(outline2);
		}
	}

	/**
	 * baut die obere Leiste
	 */
	private final void buildTopPanel() {
		// Lays out the top panel: a pattern band 199 high, lower corners, a border strip, rivets
		// at the corners and 220 and 234 pixels from the right edge, the separator, a sound
		// toggle, two clip boxes behind the strip and the info panel, the title and a one-line
		// hint.
		PanelSprite panelSpriteTop = new PanelSprite(3000000, "topPanel", context
				.getImage("pics/telvotia/panel_pattern.gif"), 4, 1, 0, 0);
		panelSpriteTop.setGroupID("ALL_LOBBY_TILES");
		panelSpriteTop.addAnimationStep(new AnimationStep(0, panelSpriteTop.getWidth() / 2, panelSpriteTop
				.getHeight() / 2, 1, 0, -1, false,
				new Rectangle(-panelSpriteTop.getWidth() / 2, -panelSpriteTop
						.getHeight() / 2, panelSpriteTop.getWidth(), PANEL_HEIGHT2)));
		stage.addSprite(panelSpriteTop);

		KImage panel_borderright;
		panel_borderright = context.getImage("pics/telvotia/panel_corner-lefttop.png");
		tooltipHelper.addImage(3000000, panel_borderright, null, "ALL_LOBBY_TILES", panel_borderright.getWidth(null) / 2, PANEL_HEIGHT2 + panel_borderright.getHeight(null) / 2, null);
		// The reassignment leaves the second corner in panel_borderright, and its width sets the
		// border strip's length and x.
		panel_borderright = context.getImage("pics/telvotia/panel_corner-righttop.png");
		tooltipHelper.addImage(3000000, panel_borderright, null, "ALL_LOBBY_TILES", stage.getDefaultWidth() - panel_borderright.getWidth(null) / 2, PANEL_HEIGHT2 + panel_borderright.getHeight(null) / 2, null);

		ShadingSprite topTopPanel = new ShadingSprite(3000001, null,
				new KImage[] {
						context.getImage("pics/telvotia/panel_bottom.png"),
						context.getImage("pics/telvotia/panel_bottom.png"),
						context.getImage("pics/telvotia/panel_bottom.png"), },
				stage.getDefaultWidth() - (panel_borderright.getWidth(null) << 1) + 24, 12);
		topTopPanel.setGroupID("ALL_LOBBY_TILES");
		topTopPanel.addAnimationStep(new AnimationStep(topTopPanel.getWidth() / 2 + panel_borderright.getWidth(null) - 14, PANEL_HEIGHT2
				+ topTopPanel.getHeight() / 2));
		stage.addSprite(topTopPanel);

		KImage panel_rivet = context.getImage("pics/telvotia/_interface/other/rivet.png");
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", panel_rivet.getWidth(null) / 2 - 4, panel_rivet.getHeight(null) / 2 - 2, null);
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", panel_rivet.getWidth(null) / 2 - 4, panel_rivet.getHeight(null) / 2 + PANEL_HEIGHT2
				- 17, null);
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", stage.getDefaultWidth() - panel_rivet.getWidth(null) / 2 + 4, panel_rivet.getHeight(null) / 2 - 2, null);
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", stage.getDefaultWidth() - panel_rivet.getWidth(null) / 2 + 4, panel_rivet.getHeight(null) / 2 + PANEL_HEIGHT2
				- 17, null);
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", stage.getDefaultWidth() - panel_rivet.getWidth(null) / 2
						- 220, panel_rivet.getHeight(null) / 2
						+ PANEL_HEIGHT2 - 17, null);
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", stage.getDefaultWidth() - panel_rivet.getWidth(null) / 2
						- 220, panel_rivet.getHeight(null) / 2 - 2, null);
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", stage.getDefaultWidth() - panel_rivet.getWidth(null) / 2
						- 234, panel_rivet.getHeight(null) / 2
						+ PANEL_HEIGHT2 - 17, null);
		tooltipHelper.addImage(3000001, panel_rivet, null,
				"ALL_LOBBY_TILES", stage.getDefaultWidth() - panel_rivet.getWidth(null) / 2
						- 234, panel_rivet.getHeight(null) / 2 - 2, null);

		PanelSprite sepPanel = new PanelSprite(3000000, null, context.getImage("pics/telvotia/panel_vr.png"), 1, 2, 0, 0);
		sepPanel.setGroupID("ALL_LOBBY_TILES");
		sepPanel.addAnimationStep(new AnimationStep(stage.getDefaultWidth() -
				PANEL_RIGHT_OFFSET - 5, 110, new Rectangle(-1,
				-sepPanel.getHeight() / 2 + 19, 2,
				PANEL_HEIGHT2)));
		stage.addSprite(sepPanel);

		KImage ts_on = context.getImage("pics/telvotia/sound_on.gif");
		KImage ts_off = context.getImage("pics/telvotia/sound_on_hover.gif");
		// The toggle issues the "Sound" action. No branch in actionPerformed matches it, so it
		// reaches UnitChooserDialog.handleAction.
		tooltipHelper.addImage(3000000, ts_on, ts_off, null,
				stage.getDefaultWidth() - 9 - ts_on.getWidth(null) / 2, 39
						- ts_on.getHeight(null) / 2, "Sound");

		// The left box starts at x 13 like the strip clip and is 747 wide; the right box, 212
		// wide, is positioned from the stage width minus RIGHT_PANEL_X_OFFSET.
		Sprite clip_left = new DisplayBox(3000000, null, 747, 126);
		clip_left.setGroupID("ALL_LOBBY_TILES");
		clip_left.addAnimationStep(new AnimationStep(13 + clip_left
						.getWidth() / 2, STRIP_TOP_Y + clip_left.getHeight() / 2));
		stage.addSprite(clip_left);

		Sprite clip_right = new DisplayBox(3000000, null, 212, 126);
		clip_right.setGroupID("ALL_LOBBY_TILES");
		clip_right.addAnimationStep(new AnimationStep(stage.getDefaultWidth()
				- RIGHT_PANEL_X_OFFSET + clip_right.getWidth() / 2 - 4,
				STRIP_BOTTOM_Y + clip_right.getHeight() / 2));
		stage.addSprite(clip_right);

		TextSprite text = new TextSprite(3000001, "Einheitenauswahl", 16,
				Font.BOLD, Color.WHITE, Color.BLACK);
		text.setGroupID("ALL_LOBBY_TILES");
		text.addAnimationStep(new AnimationStep(64 + stage.getDefaultWidth() / 2 - text.getWidth()
				/ 2, 25));
		stage.addSprite(text);

		int centerx = 345;

		// The hint sentence is split into five text sprites so that two of its words can be
		// colored differently. alignSprites lines them up from x 345 plus half the first piece's
		// width, at y 48.
		List<Sprite> hintGroup = new ArrayList<Sprite>();

		int fontSize = 12;
		TextSprite hint1 = new TextSprite(3000001, "Wähle deine ", fontSize,
				Font.BOLD, Color.WHITE, Color.BLACK);
		hint1.setGroupID("ALL_LOBBY_TILES");
		hintGroup.add(hint1);
		stage.addSprite(hint1);

		TextSprite hint21 = new TextSprite(3000001, "Einheiten ", fontSize,
				Font.BOLD, ColorUtil.parseColor("255,193,193"), Color.BLACK);
		hint21.setGroupID("ALL_LOBBY_TILES");
		hintGroup.add(hint21);
		stage.addSprite(hint21);

		TextSprite hint22 = new TextSprite(3000001, "aus und klicke dann auf  \"", 12,
				Font.BOLD, Color.WHITE, Color.BLACK);
		hint22.setGroupID("ALL_LOBBY_TILES");
		hintGroup.add(hint22);
		stage.addSprite(hint22);

		TextSprite hint23 = new TextSprite(3000001, "Bereit!", fontSize,
				Font.BOLD, ColorUtil.parseColor("255,193,193"), Color.BLACK);
		hint23.setGroupID("ALL_LOBBY_TILES");
		hintGroup.add(hint23);
		stage.addSprite(hint23);

		TextSprite hint3 = new TextSprite(3000001, "\".", fontSize, Font.BOLD, Color.WHITE, Color.BLACK);
		hint3.setGroupID("ALL_LOBBY_TILES");
		hintGroup.add(hint3);
		stage.addSprite(hint3);


		stage.alignSprites(hintGroup, centerx + hint1.getWidth()/2, 48,
				0, 1);
	}



	/**
	 * Removes the key, mouse and motion registrations made in buildUi, clears the action listener,
	 * resets the cursor, empties the stage and stops the tutorial.
	 */
	@Override
	public void onEnter() {
		stage.setActionListener(null);
		stage.removeKeyListener(this);
		stage.removeMouseMotionListener(this);
		stage.removeMouseListener(this);

		stage.setDefaultCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		stage.removeAll();
		stopTutorial();
	}

	/**
	 * Startet das Tutorial mit bestimmten Namen
	 */
	public void startTutorial(String tutorialName) {
		// A null name is ignored. Otherwise chat sprites are cleared, the name is stored and a
		// finished thread is dropped. A new thread starts only when none is alive and the name is
		// one of the two known tutorial names. After a start, updateTimer(0) shows the
		// unlimited-time text, because tutorial is now set.
		if (tutorialName != null) {
			context.clearChatSprites();
			this.tutorialName = tutorialName;
			if (tutorial != null && !tutorial.isAlive())
				tutorial = null;
			if (tutorial == null) {
				if ("tutorialUnitSelection".equals(tutorialName)) {
					tutorial = new BarracksTutorial(this, stage, context);
				} else if ("tutorialUnitSelection1".equals(tutorialName)) {
					tutorial = new ReinforcementTutorial(this, stage, context);
				}
				if (tutorial != null) {
					tutorial.start();
					updateTimer(0);
				}
			}
		}
	}

	/**
	 * Tutorial stoppen
	 */
	private final void stopTutorial() {
		// Interrupts the thread and waits in join until it ends, so no tutorial step runs after
		// this returns. If the waiting thread is itself interrupted, join ends early and the field
		// is cleared anyway.
		if (tutorial != null) {
			tutorial.interrupt();
			try {
				tutorial.join();
			} catch (InterruptedException e) {
			}
			tutorial = null;
		}
	}

	/**
	 * For n incoming and m known players the merge makes up to n·m key comparisons.
	 * refreshPlayerUnits clears and rebuilds both boxes for each entry, so the boxes end up
	 * showing the roster of the last entry in the list.
	 */
	@Override
	public void updatePlayerList(List<UnitType2> players2) {

		// Merges incoming players into context.getPlayers() by key. Existing entries get their
		// fields copied over, unknown keys are appended, and every entry triggers a full roster
		// rebuild.
		for (UnitType2 player2 : players2) {
			boolean found = false;
			for (UnitType2 updatePlayer : context.getPlayers()) {
				if (updatePlayer.key.equals(player2.key)) {
					updatePlayer.unitIds = player2.unitIds;
					updatePlayer.reinforcementIds = player2.reinforcementIds;
					updatePlayer.ready = player2.ready;
					updatePlayer.colorCode = player2.colorCode;
					updatePlayer.points = player2.points;
					found = true;
					refreshPlayerUnits(updatePlayer);
					break;
				}
			}
			if (!found) {
				UnitType2 newplayer = new UnitType2(player2.key);
				newplayer.unitIds = player2.unitIds;
				newplayer.reinforcementIds = player2.reinforcementIds;
				newplayer.ready = player2.ready;
				newplayer.colorCode = player2.colorCode;
				newplayer.points = player2.points;
				context.getPlayers().add(newplayer);
				refreshPlayerUnits(newplayer);
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	/**
	 * In debug mode, Ctrl+D toggles the stage's debug flag, Ctrl+T restarts the tutorial under its
	 * last name and Ctrl+S stops it; the modifier test masks CTRL_MASK out of getModifiers. F1
	 * works in any mode and does what the Ready button does, without the sound.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		if (BattleScreen.debugMode) {
			if (e.getKeyCode() == KeyEvent.VK_D && (e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
				stage.setDebug(!stage.isDebug());
			}
			if (e.getKeyCode() == KeyEvent.VK_T && (e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
				// TUTORIAL START!
				stopTutorial();
				startTutorial(tutorialName);
			}
			if (e.getKeyCode() == KeyEvent.VK_S && (e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
				stopTutorial();
			}
		}
		if (e.getKeyCode() == KeyEvent.VK_F1) {
			sendReadyAction();

			ButtonSprite readyButton = (ButtonSprite) stage
					.getSprite("Ready");
			readyButton
					.setImagePath("pics/telvotia/_interface/buttons/button-green-large-noglow");
			readyButton.setEnabled(false);
		}

		if (e.getKeyCode() == KeyEvent.VK_SPACE) {

		}
	}

	/**
	 * Bubble clicks are handled before the tutorial gate, so they work even when the tutorial
	 * blocks that command. The tutorial then vets and receives every action before this class
	 * handles it. The remaining branches are tried in order and the first match wins.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// A click on a tip bubble still zooming in shows it at once. On a finished one it moves the tutorial to its
		// next step.
		if (e.getActionCommand().equals("BUBBLECLICK")) {
			TipBubbleSprite source = (TipBubbleSprite) e.getSource();

			if (source.isFinished()) {
				if (tutorial != null) tutorial.resumeWaiting();
			} else {
				source.open();
			}
		}

		if (tutorial != null && !tutorial.isAllowed(e.getActionCommand()))
			return;
		if (tutorial != null) tutorial.actionPerformed(e);

		if (e.getActionCommand().equals("Baracke")) {
			context.getChannel().sendServerMsg("/smw showbarracks", false, true);
			context.playSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav");
		}

		else if (e.getActionCommand().equals(SWITCH_ADD_UNIT_ID)) {
			setSelectedSide(SIDE_UNITS);

			context.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}

		else if (e.getActionCommand().equals(SWITCH_REINFORCEMENT_UNIT_ID)) {
			setSelectedSide(SIDE_REINFORCEMENT);

			context.playSound("pics/telvotia/_sounds/menu/button_small_junggle_converted.wav");
		}

		else if (e.getActionCommand().equals("OPEN_SBOX")) {
			context.getChannel().sendMsg("/sb-open", false, true);
		}

		else if (e.getActionCommand().equals("Ready")) {
			sendReadyAction();

			ButtonSprite readyButton = (ButtonSprite) stage
					.getSprite("Ready");
			readyButton
					.setImagePath("pics/telvotia/_interface/buttons/button-green-large-noglow");
			readyButton.setEnabled(false);

			context.playSound("pics/telvotia/_sounds/menu/button_accept_junggle.wav");
		}

		else if (e.getActionCommand().startsWith(UNITSTRIP_UNIT_PREFIX)) {
			// A strip pick is sent only while no drag has moved the strip and the unit's stack
			// count is above zero. The side flag is selectedSide == 1, so the pick goes to
			// whichever roster box is selected.
			UnitDefinition u = getUnitAt((Sprite) e.getSource());

			SmileyUnitSprite us = (SmileyUnitSprite) stage.getSprite(UNITSTRIP_UNIT_PREFIX + ":" + u.getId());

			if (u != null && !stripDragged && us.getStackCount() > 0) {
				requestUnitChange(u.getId(), false, selectedSide == 1);
				context.playSound("pics/telvotia/_sounds/menu/button_getUnit_junggle_converted.wav");
			}
		}

		else if (e.getActionCommand().startsWith(UNIT_PREFIX + ":" + context.getLocalNick())) {
			// The click function is "Unit:<nick>:<slot>" for field entries and
			// "Unit:<nick>:<slot>:R" for reinforcement ones, so add is true only for reinforcement
			// entries. getUnitIndex reads the slot from the source id, and the request removes
			// that slot from the matching roster.
			boolean add = ((String)((Sprite)e.getSource()).getClickFunction()).split(":").length > 3;
			int u = getUnitIndex((Sprite) e.getSource());
			if (u != -99) {
				requestUnitChange(u, true, add);
				context.playSound("pics/telvotia/_sounds/menu/button_cancel_acclivity_converted.wav");
			}
		}

		else {
			// the level-up chooser can show here too (channel type 17 before the battle)
			UnitChooserDialog.handleAction(e, context, true);
		}
	}

	/**
	 * Cancels any outline animation still queued, then starts a 500 ms step with -1 on the chosen
	 * side's outline and 0 on the other. The reinforcement outline is absent on maps without
	 * reinforcement, hence the null checks. The stored side is read by the next outline rebuild
	 * and by strip picks.
	 */
	private final void setSelectedSide(byte side) {
		Sprite outline2 = stage.getSprite(SELECTION_OUTLINE_REINFORCEMENT_ID);
		Sprite outline = stage.getSprite(SELECTION_OUTLINE_UNITS_ID);

		if (outline2 != null) {
			outline2.cancelAnimationSteps();
			outline2.addAnimationStep(new TimedAnimationStep(500,
					((side == SIDE_REINFORCEMENT) ? -1 : 0), false));
		}

		if (outline != null) {
			outline.cancelAnimationSteps();
			outline.addAnimationStep(new TimedAnimationStep(500,
					((side == SIDE_UNITS) ? -1 : 0), false));
		}

		selectedSide = side;
	}

	/**
	 * The ready message is an ACTION with UNIT_ID -3 and a zero HEX_POSITION. It carries no roster
	 * data.
	 */
	private final void sendReadyAction() {
		Protocol action = context.getProtocol()
				.newProtocol("ACTION");
		action.setInt("UNIT_ID", -3);
		Protocol hexpos = action.newProtocol("HEX_POSITION");
		hexpos.setInt("X_POSITION", 0);
		hexpos.setInt("Y_POSITION", 0);
		action.set("HEX_POSITION", hexpos);
		context.getGameClient().send(action);
	}

	/**
	 * Roster requests reuse the ACTION layout with UNIT_ID -2. X_POSITION holds the unit id when
	 * adding and the slot index when removing. Y_POSITION is 0 or 1 for removing or adding on the
	 * field side, and 2 or 3 on the reinforcement side. Adding unit 5 as reinforcement sends X 5,
	 * Y 3; removing field slot 2 sends X 2, Y 0.
	 */
	private final void requestUnitChange(int unit, boolean remove, boolean reinforcement) {
		if (!remove) {
			int cost = reinforcement?reinforcementFoodCost:unitFoodCost;
			// getUnitsById is looked up with a byte key here, as elsewhere in this class. Example
			// of an overflow: with 100 points available, 90 already spent on the field and a unit
			// costing 15, 15 + 90 = 105 exceeds 100, so the field's empty bar is highlighted.
			UnitDefinition us = context.getUnitsById().get((byte)unit);
			// If the pick would exceed the getAvailablePoints() limit, the empty bar of that side
			// flashes red. The request is still sent either way.
			if (us != null && us.getCost() + cost > context.getAvailablePoints()) {
				stage.removeSprite("ToMuchMoney");
				tooltipHelper.addHighlight(3000002, reinforcement?"reinforcementBarEmpty":"unitBarEmpty", false, Color.RED, new RoundRectangle2D.Double(0, 0, FOOD_BAR_WIDTH + 7, 16, 6, 6), 0, 0, null)
						.addAnimationStep(new TimedAnimationStep(500, 0, true));
			}
		}
		Protocol protocol = context.getProtocol().newProtocol("ACTION");
		protocol.setInt("UNIT_ID", -2);
		Protocol pos = protocol.newProtocol("HEX_POSITION");
		pos.setInt("X_POSITION", unit);
		int y = (remove ? 0 : 1);
		if (reinforcement)
			y = (remove ? 2 : 3);
		pos.setInt("Y_POSITION", y);
		protocol.set("HEX_POSITION", pos);
		context.getGameClient().send(protocol);
	}

	/**
	 * Index der Einheit des bestimmten Sprites
	 */
	private final int getUnitIndex(Sprite sprite) {
		// Strip ids yield the unit id from "UnitstripUnit:<id>". Roster ids yield the slot from
		// "Unit:<nick>:<slot>:…", for example 4 from "Unit:nick:4:12:R". Any other id, or none,
		// gives -99, which actionPerformed treats as no unit.
		if (sprite.getID() != null && sprite.getID().contains("Unitstrip")) {
			return context.getUnitsById().get(Byte.parseByte(sprite.getID().split(":")[1])).getId();
		}
		if (sprite.getID() != null && sprite.getID().startsWith(UNIT_PREFIX + ":")) {
			return Byte.parseByte(sprite.getID().split(":")[2]);
		}
		return -99;
	}

	/**
	 * Einheit anhand des Sprites
	 */
	private final UnitDefinition getUnitAt(Sprite sprite) {
		// For a strip id the unit id follows the first colon. For a roster hit box
		// "Unit:<nick>:<slot>:<unitId>" it is the fourth part, so "Unit:nick:4:12" resolves to
		// unit 12. Ids of neither form give null, which mouseMoved and mousePressed treat as not a
		// unit.
		if (sprite.getID() != null && sprite.getID().contains("Unitstrip")) {
			return context.getUnitsById().get(Byte.parseByte(sprite.getID().split(":")[1]));
		}
		if (sprite.getID() != null && sprite.getID().startsWith(UNIT_PREFIX + ":")) {
			return context.getUnitsById().get(Byte.parseByte(sprite.getID().split(":")[3]));
		}
		return null;
	}

	/**
	 * Rebuilds the phase bar on every call: an empty back bar 372 wide, centred near the bottom,
	 * and a green fill first set to its full rectangle. With a tutorial the fill stays full and
	 * the text shows unlimited time. Otherwise a timespan of 0 or more shrinks the fill to zero
	 * width over timespan × 1000 ms (60 gives 60000 ms), and a TimerSprite counts from timespan.
	 * With no tutorial and a timespan below 0, the bar stays full and no countdown appears.
	 */
	@Override
	public void updateTimer(long timespan) {
		stage.removeSpritesOfGroup("PhaseTimeBarBack");
		stage.removeSprite("PhaseTimeBarBack");
		stage.removeSprite("countdown");

		KImage[] imgs = new KImage[]{context.getImage("pics/telvotia/_interface/bars/bar-large_empty_left.png"), //Empty
						 context.getImage("pics/telvotia/_interface/bars/bar-large_empty_center.png"),
						 context.getImage("pics/telvotia/_interface/bars/bar-large_empty_right.png")};
		BarSprite phaseTimeBarB = new BarSprite(3000001, "PhaseTimeBarBack", imgs, 372);
		phaseTimeBarB.setGroupID("ALL_LOBBY_TILES");
		phaseTimeBarB.addAnimationStep(new AnimationStep(stage.getDefaultWidth() / 2,
				stage.getDefaultHeight() - (int)(phaseTimeBarB.getHeight() * 1.5) + 7));
		stage.addSprite(phaseTimeBarB);

		KImage[] imgs2 = new KImage[]{context.getImage("pics/telvotia/_interface/bars/bar-large_green_left.png"), //Fill
									 context.getImage("pics/telvotia/_interface/bars/bar-large_green_center.png"),
									 context.getImage("pics/telvotia/_interface/bars/bar-large_green_right.png")};
		phaseTimeBar = new BarSprite(3000002, "PhaseTimeBar", imgs2, 372);
		phaseTimeBar.setGroupID("PhaseTimeBarBack");
		phaseTimeBar.addAnimationStep(new AnimationStep(0, 0));

		stage.addSprite(phaseTimeBar);

		phaseTimeBar.addAnimationStep(new TimedAnimationStep(new Rectangle(-phaseTimeBar.getWidth() / 2, -phaseTimeBar.getHeight() / 2, phaseTimeBar.getWidth(), phaseTimeBar.getHeight())));

		if (tutorial != null) {
			if (countdownSprite != null)
				countdownSprite.addAnimationStep(new TimedAnimationStep(0, true));
			countdownSprite = new TextSprite("countdown", 3000003, "Unbegrenzte Zeit", 16, Font.BOLD, Color.WHITE, Color.BLACK, -1);

			countdownSprite.setGroupID("PhaseTimeBarBack");
			countdownSprite.addAnimationStep(new AnimationStep(0, 0));
			stage.addSprite(countdownSprite);
		} else if (timespan > -1) {
			phaseTimeBar.addAnimationStep(new TimedAnimationStep((int) (timespan * 1000), 0, 0,
					new Rectangle(-phaseTimeBar.getWidth() / 2, -phaseTimeBar.getHeight() / 2, 0, phaseTimeBar.getHeight())));
			countdownSprite = new TimerSprite(3000003, (int)timespan, 0, 18, Font.BOLD, Color.WHITE, Color.BLACK);
			countdownSprite.setGroupID("PhaseTimeBarBack");
			countdownSprite.addAnimationStep(new AnimationStep(0, 0));
			stage.addSprite(countdownSprite);
		}
	}

	/**
	 * Rebuilds both boxes from scratch, then fills them from one player's lists. For the local
	 * player every strip stack is reset first, so the decreases in buildPlayerUnitSprites reflect
	 * the current roster instead of piling up. The remaining-food text and bar use
	 * getAvailablePoints() minus cost: with 100 available and 30 spent, the text shows 70 and a
	 * bar of width w is cut to (int)(w × 0.7).
	 */
	private final void refreshPlayerUnits(UnitType2 player) {
		stage.removeSpritesOfGroup(UNIT_ADD_BACK_ID);
		stage.removeSpritesOfGroup(REINFORCEMENT_ADD_BACK_ID);

		buildUnitButtons();

		if (player.key.equals(context.getLocalNick())) {
			for (UnitDefinition def : context.getUnitsById().values()) {
				SmileyUnitSprite unit = (SmileyUnitSprite)stage.getSprite(UNITSTRIP_UNIT_PREFIX + ":" + def.getId());
				if (unit != null)
					unit.initStack();
			}
		}

		// unitIds holds the unit ids on the field roster, in slot order.
		int index = 0;
		unitFoodCost = 0;
		for (byte unitToBuild : player.unitIds) {
			buildPlayerUnitSprites(player, index++, unitToBuild, false);
			unitFoodCost += context.getUnitDefinition(unitToBuild).getCost();
		}

		TextSprite foodCostText = (TextSprite) stage.getSprite("UnitFoodText");
		if (foodCostText != null) {
			foodCostText.setText(( context.getAvailablePoints() - unitFoodCost) + "");
		}
		Sprite food = stage.getSprite(UNIT_FOOD_BAR_ID);
		if (food != null) {
			float progress = (context.getAvailablePoints() - unitFoodCost) / (float)context.getAvailablePoints();
			food.addAnimationStep(new TimedAnimationStep(new Rectangle(-food.getWidth()/2, -food.getHeight()/2, (int)(food.getWidth() * progress), food.getHeight())));
		}

		if (context.getMapHeader().hasReinforcement) {
			// Number of field roster entries, compared with getMaxUnits() in the side-switch test
			// below.
			int unitCount = index;
			int index2 = 0;
			reinforcementFoodCost = 0;
			// reinforcementIds holds the reinforcement roster. -99 marks an empty entry, which adds
			// no cost and no sprite.
			for (byte unitToBuild : player.reinforcementIds) {
				buildPlayerUnitSprites(player, index2++, unitToBuild, true);
				if (unitToBuild != -99) {
					reinforcementFoodCost += context.getUnitDefinition(unitToBuild).getCost();
				}
			}

			TextSprite foodCostText2 = (TextSprite) stage.getSprite("ReinforcementFoodText");
			if (foodCostText2 != null) {
				foodCostText2.setText((context.getAvailablePoints() - reinforcementFoodCost) + "");
			}
			Sprite food2 = stage.getSprite(REINFORCEMENT_FOOD_BAR_ID);
			if (food != null) {
				float progress = (context.getAvailablePoints() - reinforcementFoodCost) / (float)context.getAvailablePoints();
				food2.addAnimationStep(new TimedAnimationStep(new Rectangle(-food2.getWidth()/2, -food2.getHeight()/2, (int)(food2.getWidth() * progress), food2.getHeight())));
			}

			// Without a tutorial, the view switches itself to the reinforcement side once the
			// field side is full. That happens when the cheapest remaining unit no longer fits the
			// limit or the unit count reaches getMaxUnits(), but only if the field side is still
			// selected and no reinforcement is placed yet.
			if (tutorial == null)
				if (selectedSide != SIDE_REINFORCEMENT && !hasReinforcementUnits())
					if (cheapestUnitCost() > context.getAvailablePoints() - unitFoodCost || unitCount >= context.getMaxUnits())
						setSelectedSide(SIDE_REINFORCEMENT);
		}
	}

	/**
	 * Reads the local player's reinforcement list, whichever player refreshPlayerUnits is
	 * processing. Returns true at the first entry that is not -99.
	 */
	private final boolean hasReinforcementUnits() {
		for (Byte unit : context.getLocalPlayer().reinforcementIds) {
			if (unit != -99)
				return true;
		}

		return false;
	}

	/**
	 * Smallest cost among available unit types whose strip stack is still above zero; for example
	 * 15 when a 10-cost unit's stack is used up and a 15-cost one remains. With none left it
	 * returns Integer.MAX_VALUE, which passes the cost test in refreshPlayerUnits for any
	 * remaining points.
	 */
	private final int cheapestUnitCost() {
		int cheapest = Integer.MAX_VALUE;
		for (UnitDefinition def : context.getUnitsById().values()) {
			if (def.getAvailability() > 0) {
				if (def.getCost() < cheapest) {
					SmileyUnitSprite unit = (SmileyUnitSprite)stage.getSprite(UNITSTRIP_UNIT_PREFIX + ":" + def.getId());
					if (unit != null && unit.getStackCount() > 0) {
						cheapest = def.getCost();
					}
				}
			}
		}

		return cheapest;
	}

	/**
	 * A -99 entry is skipped without shifting later ones, because both callers advance the slot
	 * index for every entry. For the local player, the strip stack of that unit drops by one. The
	 * slot's layer must exist, which holds for indexes below maxUnits. For player "p", slot 2,
	 * unit 7 in reinforcement, the figure is "Unit:p:2:R" and the hit box is "Unit:p:2:7:R" with
	 * click function "Unit:p:2:R".
	 */
	private final void buildPlayerUnitSprites(UnitType2 player, int index, int unitToBuild, boolean reinforcement) {
		if (unitToBuild == -99)
			return;

		if (player.key.equals(context.getLocalNick())) {
			SmileyUnitSprite unit = (SmileyUnitSprite)stage.getSprite(UNITSTRIP_UNIT_PREFIX + ":" + unitToBuild);
			if (unit != null)
				unit.decreaseStack();
		}

		String layer = (reinforcement?REINFORCEMENT_ADD_BACK_ID:UNIT_ADD_BACK_ID) + ":BACK:" + index;
		// Gives the slot background a timed step with -1; empty slots keep the 0 set in
		// buildUnitButtons.
		stage.getSprite(layer).addAnimationStep(new TimedAnimationStep(0, -1, false));

		UnitDefinition def = context.getUnitsById().get((byte)unitToBuild);
		Unit unit = new Unit(def, 0, 0, 0, false);

		SmileyUnitSprite unitSprite = new SmileyUnitSprite(3000003,
				UNIT_PREFIX + ":" + player.key + ":" + index + (reinforcement?":R":""), unit, null, context);
		unitSprite.setMode(0, Anchor.BOTTOM_CENTER.getValue(), context, -1, false);
		unitSprite.setGroupID(layer);
		unitSprite.addAnimationStep(new AnimationStep(0 + def.getAbsolutePosition()[0], 10 + def.getAbsolutePosition()[1]));
		stage.addSprite(unitSprite);

		UnitShadowSprite unitShadowSprite = new UnitShadowSprite(3000001,
				null, unit, context.getServer());
		unitShadowSprite.setGroupID(layer);
		unitShadowSprite.addAnimationStep(new AnimationStep(
			0 + def.getOverallOffset()[0], 10 + def.getOverallOffset()[1]));
		stage.addSprite(unitShadowSprite);

		BoxSprite unitshape = new BoxSprite(3000003,
				UNIT_PREFIX + ":" + player.key + ":" + index + ":" + unitToBuild + (reinforcement?":R":""), Color.BLUE.brighter(),
				new Rectangle(75, 65), false, UNIT_PREFIX + ":" + player.key + ":" + index + (reinforcement?":R":""));
		unitshape.setTransparent(true);
		unitshape.setGroupID(layer);
		unitshape.addAnimationStep(new AnimationStep(0, 0));
		unitshape.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		stage.addSprite(unitshape);

		ImageSprite icon_food = new ImageSprite(3000002,
			context.getImage("pics/telvotia/_interface/other/char-blackoutline2px_food.png"),
			null, null, null);
		icon_food.setGroupID(layer);
		icon_food.addAnimationStep(new AnimationStep(
			-icon_food.getWidth() << 1, icon_food.getHeight() + 3));
		stage.addSprite(icon_food);

		TextSprite food = new TextSprite(3000002, "" + def.getCost(),
			14, Font.BOLD, Color.WHITE, Color.BLACK);
		food.setGroupID(layer);
		food.addAnimationStep(new AnimationStep(
			0, food.getHeight() + 2));
		stage.addSprite(food);


	}

	/**
	 * Adds the y movement since the last event to stripOffset and clamps it: a value above 0
	 * returns to 0, a single-row strip stays at 0, and the lower limit is -85 × maxStripPage, so
	 * with maxStripPage 2 an offset of -200 becomes -170. The scroll bar value is then
	 * -stripOffset × 100 / (65 × (maxStripPage + 1)), so -170 gives about 87.2; stateChanged
	 * inverts this formula.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {

		int sub = e.getY() - mouseY;
		int offSet;

		if (dragging) {
			offSet = stripOffset += sub;

			if (offSet > 0)
				stripOffset = 0;
			else if (maxStripPage < 1) {
				stripOffset = 0;
			} else {
				int tooBigOffset = -stripOffset;

				if (tooBigOffset > 85 * maxStripPage)
					stripOffset = -85 * maxStripPage;
			}
			stage.getSprite("LOBBY_UNIT_STRIP").addAnimationStep(new TimedAnimationStep(Integer.MAX_VALUE, 0 + 69 + stripOffset));
			ScrollBar bar = ((ScrollBar)stage.getSprite("schieber"));

			float artStripY = (-maxStripPage * 85 + 22 - 119);
			float advFact = 100f / artStripY;

			int indexFront = maxStripPage * 65;
			int indexBack = 65 + indexFront;
			float precent =  100 / (float) indexBack;
			float place = -stripOffset * precent;
			System.out.println(place);
			bar.setValue(place);
			stripDragged = true;
		}

		mouseMoved(e);
	}

	/**
	 * A drag can begin only when the first sprite returned by getSpritesAtWithSomeClick resolves
	 * to a unit type, either a strip cell or a roster hit box.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		Vector<Sprite> v = stage.getSpritesAtWithSomeClick(e.getX(), e.getY());
		if (v.size() > 0)
			if (getUnitAt(v.get(0)) != null)
				dragging = true;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		dragging = false;
		stripDragged = false;
	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * With an event, it records the position, hides the tooltip and notes whether one was removed.
	 * The first sprite under the pointer decides the rest: a unit type fills the info panel and
	 * gives the tutorial the sprite id, and an id starting with "Info" shows a tooltip and signals
	 * the tutorial. If a tooltip was removed and no Info sprite took over, the tutorial gets a
	 * null signal.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		if (e != null) {

			mouseX = e.getX();
			mouseY = e.getY();
			tooltipHelper.hideTooltip();
			boolean noMoreTip = stage
					.removeSprite(TOOLTIP_ID) != null;

			Vector<Sprite> v = stage.getSpritesAtWithSomeClick(
					e.getX(), e.getY());

			if (v.size() > 0) {
				Sprite op = v.get(0);

				UnitDefinition u = getUnitAt(op);

				if (u != null) {
					showUnitInfo(u);
					if (tutorial != null) tutorial.setUnitKey(op.getID());
				} else if (op.getID() != null && op.getID().startsWith("Info")) {
					showTooltip(op, e);
					if (tutorial != null) {
						noMoreTip = false;
						tutorial.setSignal(op.getID());
					}

				}
			} else if (cursorIsPointer) {
				stage.setDefaultCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				cursorIsPointer = false;
			}

			if (tutorial != null && noMoreTip) tutorial.setSignal(null);

		} else {
			// A null event repeats only the unit lookup at the stored position, using the
			// distance-sorted search instead of the clickable-sprite one.
			stage.removeSprite(TOOLTIP_ID);
			Vector<Sprite> v = stage.getSpritesAtSortedByDistance(
					mouseX, mouseY);

			if (v.size() > 0) {
				Sprite op = v.get(0);

				UnitDefinition u = getUnitAt(op);

				if (u != null) {
					showUnitInfo(u);
				}
			}

		}
	}

	/**
	 * Turns the sprite id into a tooltip key. Prefixed ids keep the text after the prefix, so
	 * "Info Special:Heals 5" gives "Heals 5", and "Info ClassType: text" keeps its leading space.
	 * Fixed Info ids and both food bars map to fixed labels, and any other id is passed on
	 * unchanged.
	 */
	private final void showTooltip(Sprite op, MouseEvent e) {
		tooltipHelper.hideTooltip();
		String key = op.getID();
		if (op.getID().startsWith("Info Unit Description:")) {
			key = op.getID().split("Info Unit Description:")[1];
		} else if (op.getID().startsWith("Info Special:")) {
			key = op.getID().split("Special:")[1];
		} else  if (op.getID().equals(INFO_ATTACK_TYPE_ID)) {
			key = "Schadensart";
		} else if (op.getID().equals(INFO_ATTACK_DISTANCE_ID)) {
			key = "Reichweite";
		} else if (op.getID().equals(INFO_REGENERATION_ID)) {
			key = "Lebensregeneration";
		} else if (op.getID().equals(INFO_ARMOR_TYPE_ID)) {
			key = "Rüstungstyp und Rüstungswert";
		} else if (op.getID().equals(INFO_MOVEMENT_ID)) {
			key = "Bewegungspunkte";
		} else if (op.getID().equals(INFO_SIGHT_DISTANCE_ID)) {
			key = "Sichtpunkte";
		} else if (op.getID().startsWith("Info Unit Class:")) {
			key = op.getID().split("Info Unit Class:")[1];
		} else if (op.getID().equals(INFO_HITPOINTS_ID)) {
			key = "Lebenspunkte";
		} else if (op.getID().equals(UNIT_FOOD_BAR_ID) || op.getID().equals(REINFORCEMENT_FOOD_BAR_ID)) {
			key = "Noch verfügbare Versorgung";
		} else if (op.getID().startsWith("Info ClassType:")) {
			key = op.getID().split("ClassType:")[1];
		}
		tooltipHelper.showTooltip(e.getPoint(), key);
	}

	/**
	 * Zeigt Informationen der Einheit an
	 * @param def die Einheit
	 */
	private final void showUnitInfo(UnitDefinition def) {
		// Redraws the hover view for one unit type, whose id must be in unitStripIndex. The
		// underlay uses the same cell formula as buildUnitStrip, so position 11 gives column 2,
		// row 1 and (195, 134). The info group is then removed and recreated at the right panel
		// with the name, figure, range, sight, damage, movement, specials, hitpoints and class
		// matchups.
		final String infoGroup = "LOBBY_UNIT_INFO";
		stage.removeSprite(UNIT_UNDERLAY_ID);
		int index = (int)unitStripIndex.get(def.getId());
		int x = index % 9;
		int y = (int)Math.floor(((double)index) / 9);
		int ID = 3000000;

		KImage pic = context.getImage("pics/telvotia/smileys/back_player" + context.getTeamColors().get(context.getOrCreateLocalPlayer().team).colorCode + ".png");
		if (!context.hasSpecialStart()) {
			pic = context.getImage("pics/telvotia/smileys/back_t" + context.getTeamColors().get(context.getLocalPlayer().team).colorCode + "-p" + context.getLocalPlayer().colorCode + ".png");
		}
		ImageSprite mainback = new ImageSprite(ID, UNIT_UNDERLAY_ID, pic, null, null, null);
		mainback.setGroupID("LOBBY_UNIT_STRIP");
		mainback.addAnimationStep(new AnimationStep(37 + 79 * x, 49 + 85 * y));
		stage.addSprite(mainback);

		stage.removeSpritesOfGroup(infoGroup);
		stage.addGroup(infoGroup, "ALL_LOBBY_TILES");
		stage.getSprite(infoGroup).addAnimationStep(new AnimationStep(stage.getDefaultWidth() - RIGHT_PANEL_X_OFFSET -3, 86));

		ImageSprite infoBackBook = new ImageSprite(ID + 1,
				context.getImage("pics/telvotia/_interface/boxes-n-bubbles/box_unitinfo_nonick.png"), null, null, null);
		infoBackBook.setGroupID(infoGroup);
		infoBackBook.addAnimationStep(new AnimationStep(infoBackBook.getWidth()/2, infoBackBook.getHeight()/2 - 16));
		stage.addSprite(infoBackBook);

		TextSprite unitNameText = new TextSprite(ID + 2, def.getName(),11, Font.BOLD, Color.WHITE, Color.BLACK);
		unitNameText.setGroupID(infoGroup);
		unitNameText.setAlignment(1);
		unitNameText.addAnimationStep(new AnimationStep(106, -4));
		stage.addSprite(unitNameText);

		// The description hit box covers the name text and exists only when the unit has a
		// graphics name. Its id carries that name, which showTooltip passes on as the key.
		if (def.getGraphics() != null && !def.getGraphics().equals("")) {
			BoxSprite descriptionButton = new BoxSprite(ID + 2, "Info Unit Description:" + def.getGraphics(), Color.BLACK, new Rectangle(-unitNameText.getWidth()/2, -unitNameText.getHeight()/2, unitNameText.getWidth(), unitNameText.getHeight()), true, "UnitDescription");
			descriptionButton.setGroupID(infoGroup);
			descriptionButton.setTransparent(true);
			descriptionButton.addAnimationStep(new AnimationStep(106, -4));
			stage.addSprite(descriptionButton);
		}

		tooltipHelper.addImage(ID + 1, pic, null, infoGroup, 41, 42, null);

		Unit u = new Unit(def, 0, 0, 0, true);

		SmileyUnitSprite unitSprite = new SmileyUnitSprite(ID + 2, "UnitInfoUnit", u, null, context);
		unitSprite.setMode(0, Anchor.BOTTOM_CENTER.getValue(), context, -1, false);
		unitSprite.setGroupID(infoGroup);
		unitSprite.addAnimationStep(new AnimationStep(41 + def.getAbsolutePosition()[0], 52 + def.getAbsolutePosition()[1]));
		stage.addSprite(unitSprite);

		UnitShadowSprite unitSpriteShadow = new UnitShadowSprite(ID + 1, null, u, context.getServer());
		unitSpriteShadow.setGroupID(infoGroup);
		unitSpriteShadow.addAnimationStep(new AnimationStep(41 + def.getOverallOffset()[0], 52 + def.getOverallOffset()[1]));
		stage.addSprite(unitSpriteShadow);

		// Both icon tables are indexed by getDamageType(), so the valid types are 0 to 3.
		final String[] dat = new String[] {
				"attackdistance-1",
				"attackdistance-2",
				"attackdistance-3",
				"heal"
		};
		KImage icon3 = context.getImage("pics/telvotia/icons_skills_" + dat[def.getDamageType()] + ".png");
		tooltipHelper.addNamedImage(ID + 2, INFO_ATTACK_DISTANCE_ID, icon3, null, infoGroup, 167, 16, "Info");

		int from = (def.getRange())[0];
		int to = (def.getRange())[1];
		// A range of [2, 2] shows "2" and [1, 3] shows "1-3".
		String atkStr = from == to ? from + "" : from + "-" + to;

		TextSprite attackText = new TextSprite(ID + 2, atkStr, 11, Font.BOLD, Color.WHITE, Color.BLACK);
		attackText.setGroupID(infoGroup);
		attackText.setAlignment(1);
		attackText.addAnimationStep(new AnimationStep(206 - attackText.getWidth()/2, 9 + attackText.getHeight()/2));
		stage.addSprite(attackText);

		KImage icon6 = context.getImage("pics/telvotia/icons_skills_sightdistance.png");
		tooltipHelper.addNamedImage(ID + 2, INFO_SIGHT_DISTANCE_ID, icon6, null, infoGroup, 164, 34, "Info");

		// The float text is shortened: "2.5" becomes "2½" and "3.0" becomes "3". The movement
		// points below use the same rule.
		String sightStr = ((def.getSightPoints() + "")).replace(".5", "½").replace(".0", "");
		TextSprite sightText = new TextSprite(ID + 2, sightStr, 11, Font.BOLD, Color.WHITE, Color.BLACK);
		sightText.setGroupID(infoGroup);
		sightText.setAlignment(1);
		sightText.addAnimationStep(new AnimationStep(206 - sightText.getWidth()/2, 27 + sightText.getHeight()/2));
		stage.addSprite(sightText);

		final String[] dat2 = new String[] {
				"attack-1",
				"attack-2",
				"attack-3",
				"heal"
		};
		KImage icon = context.getImage("pics/telvotia/icons_skills_" + dat2[def.getDamageType()] + ".png");
		tooltipHelper.addNamedImage(ID + 2, INFO_ATTACK_TYPE_ID, icon, null, infoGroup, 105, 16, "Info");

		// A damage of 0 or less leaves the text empty.
		TextSprite damgeText = new TextSprite(ID + 2, (def.getDamage() > 0 ? def.getDamage() : "") + "",
				11, Font.BOLD, Color.WHITE, Color.BLACK);
		damgeText.setGroupID(infoGroup);
		damgeText.setAlignment(1);
		damgeText.addAnimationStep(new AnimationStep(143 - damgeText.getWidth()/2, 9 + damgeText.getHeight()/2));
		stage.addSprite(damgeText);

		// Counts other than 1 appear left of the value in grey, for example "2 ×" for two attacks.
		// The movement count below works the same way.
		if (def.getAttackCount() != 1) {
			TextSprite damageLevel = new TextSprite(ID + 2, ((int) def.getAttackCount()) +" ×",
					11, Font.BOLD,
					ColorUtil.parseColor("193,193,193"), Color.BLACK);
			damageLevel.setGroupID(infoGroup);
			damageLevel.setAlignment(1);
			damageLevel.addAnimationStep(new AnimationStep(135 - damageLevel.getWidth(), 9 + damgeText.getHeight()/2));
			stage.addSprite(damageLevel);
		}

		KImage icon2 = context.getImage("pics/telvotia/icons_skills_move.png");
		tooltipHelper.addNamedImage(ID + 2, INFO_MOVEMENT_ID, icon2, null, infoGroup, 106, 34, "Info");

		TextSprite speedText = new TextSprite(ID + 2, ((def.getMovementPoints() + "")).replace(".5", "½").replace(".0", ""),
				11, Font.BOLD, Color.WHITE, Color.BLACK);
		speedText.setGroupID(infoGroup);
		speedText.setAlignment(1);
		speedText.addAnimationStep(new AnimationStep(143 - speedText.getWidth()/2, 27 + speedText.getHeight()/2));
		stage.addSprite(speedText);

		if (def.getMovementCount() != 1) {
			TextSprite speedLevel = new TextSprite(ID + 2, ((int) def.getMovementCount()) +" ×",
					11, Font.BOLD,
					ColorUtil.parseColor("193,193,193"), Color.BLACK);
			speedLevel.setGroupID(infoGroup);
			speedLevel.setAlignment(1);
			speedLevel.addAnimationStep(new AnimationStep(135 - speedLevel.getWidth(), 27 + speedText.getHeight()/2));
			stage.addSprite(speedLevel);
		}

		// Symbole der Spezialfähigkeiten
		List<Sprite> specialIcons = new ArrayList<Sprite>();
		Map specials = context.getNicknameMap();
		if (specials != null) {
			// Special keys have the form "key" or "key:value". The value replaces "$X" in the
			// ability's description and is empty without a colon. Keys not found in getNicknameMap()
			// are skipped.
			for (String special : def.getSpecials()) {
				String specialKey = special.split(":")[0];
				String specialValue = "";
				if (special.split(":").length > 1) {
					specialValue = special.split(":")[1];
				}
				ActionDef ability = (ActionDef) specials.get(specialKey);
				if (ability != null) {
					ImageSprite specialIcon = new ImageSprite(ID + 2, "Info Special:" + ability.title.replace("$X", specialValue),
							context.getImage("pics/telvotia/" + ability.description), null, null, SPECIAL_ID);
					specialIcon.setGroupID(infoGroup);
					specialIcons.add(specialIcon);
					stage.addSprite(specialIcon);
				}
			}
		}
		// Icons for recognised specials are laid out in one row from (117, 90).
		// ability.description supplies each icon's image path and ability.title its tooltip text.
		stage.alignSprites(specialIcons, 117, 90, 0, 3);

		// The bar is 70 wide and the hitpoints number sits on the same spot. The bar id equals
		// INFO_HITPOINTS_ID, so hovering it shows the hitpoints tooltip.
		BarSprite unitHpBar = new BarSprite(ID + 3, "Info Hitpoints",
				context.getImage("pics/telvotia/_interface/bars/bar-small_green_left.png"),
				context.getImage("pics/telvotia/_interface/bars/bar-small_green_center.png"),
				context.getImage("pics/telvotia/_interface/bars/bar-small_green_right.png"), 70);

		unitHpBar.setGroupID(infoGroup);
		unitHpBar.setClickFunction("Info");
		unitHpBar.addAnimationStep(new AnimationStep(39, 92));
		stage.addSprite(unitHpBar);

		TextSprite unitHpText = new TextSprite(ID + 4, def.getHitpoints() + "", 12,
				Font.BOLD, Color.WHITE, Color.BLACK);
		unitHpText.setGroupID(infoGroup);
		unitHpText.addAnimationStep(new AnimationStep(39, 92));
		stage.addSprite(unitHpText);


		byte cl = def.getUnitClass();
		String icon4 = BattleScreen.classIconPath(cl, false);
		String title = BattleScreen.unitClassName(cl);

		// The sentence names at most the first two classes in sp.traits, joined by " und ";
		// further classes still get icons but no words. Trait icons run right from x 159, each
		// placed the previous icon's width minus 2 after it.
		String yesVs = "Diese Einheitenklasse " + BattleScreen.ACTION_KEYS[cl] + " ist gut gegen ";
		ImageSprite unitTypeIcon = new ImageSprite(ID + 2, title,
				context.getImage(icon4), null, null, "Info");
		unitTypeIcon.setGroupID(infoGroup);
		unitTypeIcon.addAnimationStep(new AnimationStep(117, 56));
		stage.addSprite(unitTypeIcon);

		ClassMatch sp = context.getUnitTraits(cl);
		index = 0;
		int xt = 159;
		for (Byte targetType : sp.traits) {
			cl = targetType;
			icon4 = BattleScreen.classIconPath(cl, true);
			title = BattleScreen.unitClassName(cl);

			ImageSprite biggerIcon = new ImageSprite(ID + 2, title, context.getImage(
					icon4), null, null, "Info");
			biggerIcon.setGroupID(infoGroup);
			biggerIcon.addAnimationStep(new AnimationStep(xt, 56));

			stage.addSprite(biggerIcon);

			xt += biggerIcon.getWidth() - 2;

			if (index == 0)
				yesVs += BattleScreen.ACTION_KEYS[targetType];
			else if (index == 1)
				yesVs += " und " + BattleScreen.ACTION_KEYS[targetType];
			index++;
		}

		// The icon's id carries the sentence after "Info ClassType:", which showTooltip extracts
		// as the tooltip text.
		ImageSprite classTypesIcon = new ImageSprite(ID + 2, "Info ClassType: " + yesVs,
				context.getImage("pics/telvotia/_interface/icons/icon-cm-blackglow_vs.png"), null, null, null);
		classTypesIcon.setGroupID(infoGroup);
		classTypesIcon.setClickFunction("Info");
		classTypesIcon.addAnimationStep(new AnimationStep(139, 57));
		stage.addSprite(classTypesIcon);
	}

	@Override
	public void showMessage(String msg) {
	}

	@Override
	public void showError(String msg) {
	}

	/**
	 * Inverts the mapping in mouseDragged: stripOffset = (int)(-(65 + 65 × maxStripPage) × value /
	 * 100), so with maxStripPage 2 a value of 50 gives -97. With a single row the bar is set back
	 * to 0 and the strip does not move.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if (ScrollBar.class.isInstance(e.getSource())) {
			ScrollBar sb = (ScrollBar)stage.getSprite("schieber");

			if (sb != null) {
				if (maxStripPage >= 1) {
					stripOffset = (int) ((65 + maxStripPage * 65) * -sb.getValue() / 100.0F);

					stage.getSprite("LOBBY_UNIT_STRIP").addAnimationStep(new TimedAnimationStep(Integer.MAX_VALUE, 0 + 69 + stripOffset));
				} else
					((ScrollBar)stage.getSprite("schieber")).setValue(0);
			}
		}
	}

	@Override
	public void setUnitLabel(byte side, String string) {
	}

	/**
	 * stopTutorial joins the thread, so leaving waits until the tutorial has ended.
	 */
	@Override
	public void onLeave() {
		stopTutorial();
	}

	/**
	 * Removes the strip group and each listed unit type's cell group, then rebuilds only the strip
	 * through buildUnitStrip(true); the scroll bar, roster boxes and panels stay. The strip group
	 * is placed back at y 69, while stripOffset keeps its value.
	 */
	@Override
	public void onDispose() {
		stage.removeSpritesOfGroup("LOBBY_UNIT_STRIP");
		for (UnitDefinition def : context.getUnitsById().values()) {
			if (def.getId() >= 0 && def.getAvailability() > 0) {
				stage.removeSpritesOfGroup("UnitBack:" + def.getId());
			}
		}

		buildUnitStrip(true);
	}

}
