/*
 * Shows one or two boxes for choosing a new unit, lets the player pick one, and removes them
 * again; all state lives on the shared stage under group and sprite names. showChooser builds each
 * box through createChoiceBox, which adds a background plus a choose button and calls addUnitInfo
 * to lay out the unit's stats inside it, then slides the boxes into place. When the last box's
 * arrival step ends, ChooserStopObserver calls showTopPanel, which builds the headline panel. A
 * click on a box button reaches handleAction, which sends the chosen ID in an ACTION protocol and
 * calls hideChooser to remove the "Box1", "Box2" and "TOPPANEL" groups.
 */
package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.KImage;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import telvotia.graphic.UnitChooser$NullPointerException;

/**
 * Dialog zur Auswahl neuer Einheiten nach einem Stufenaufstieg.
 */
public class UnitChooserDialog {

	// constants
	private static final String	UNIT_CHOSEN_OP	= "UnitChosen";

	// //////////////////////// PUBLIC METHODS //////////////////////////

	/**
	 * Zeigt die Auswahlboxen für eine oder zwei neue Einheiten.
	 * 
	 * @param unitIDs two unit IDs separated by ':'
	 */
	public static void showChooser (String unitIDs,
			GameWindow context, boolean withoutAnimation) {

		try {
			// parse both unit IDs
			byte unitID1 = Byte.parseByte(unitIDs.split(":")[0]);
			// The string must have a second field after ':'; equal IDs such as "4:4" take the
			// single-box branch, and that box is marked as a filler so its button reads "Okay"
			// instead of "<name> wählen".
			byte unitID2 = Byte.parseByte(unitIDs.split(":")[1]);

			// create choice box
			Sprite choiceBox1 = createChoiceBox(unitID1, context, "Box1",
					unitID1 == unitID2);

			// case of only one unit
			if(unitID1 == unitID2) {
				// set starting position of the box
				choiceBox1.addAnimationStep(
						new AnimationStep(0, 0, 0, 1.0f, 0,
								0, false));

				// add animation step where to go
				AnimationStep ani1 = new AnimationStep(
						withoutAnimation ? 0 : 2000, 504, 327, 1.0f, 0,
						0, false);
				// Only this arrival step gets the observer, with false, so the one-unit headline
				// panel is built once the box reaches 504,327; with withoutAnimation the move has
				// duration 0.
				ani1.setStopObserver(new ChooserStopObserver(context, false));
				// Steps are added in sequence: a start step at 0,0, the move, then a 1000-long
				// hold at the same target.
				choiceBox1.addAnimationStep(ani1);

				// add animation to stay in place
				choiceBox1.addAnimationStep(new AnimationStep(
						1000, 504, 327));
			}
			// case of 2 units
			else {
				// set starting position of the box
				choiceBox1.addAnimationStep(
						new AnimationStep(0, 0, 0, 1.0f, 0,
								0, false));

				// add animation step where to go
				choiceBox1.addAnimationStep(new AnimationStep(
						withoutAnimation ? 0 : 2000, 268, 327, 1.0f, 0,
						0, false));

				// add animation to stay in place
				choiceBox1.addAnimationStep(new AnimationStep(
						1000, 268, 327));

				// create choice box
				Sprite choiceBox2 = createChoiceBox(unitID2, context, "Box2",
						false);

				// set starting position of the box
				choiceBox2.addAnimationStep(
						new AnimationStep(0, 0, 0, 1.0f, 0,
								0, false));

				// add animation step where to go
				AnimationStep ani2 = new AnimationStep(
						withoutAnimation ? 0 : 2000, 751, 327, 1.0f, 0,
						0, false);
				// In the two-box case only the second box carries the observer, with true, so the
				// two-unit headline panel is built once, after the box bound for x 751 arrives;
				// the first box goes to x 268 without one.
				ani2.setStopObserver(new ChooserStopObserver(context, true));
				choiceBox2.addAnimationStep(ani2);

				// add animation to stay in place
				choiceBox2.addAnimationStep(new AnimationStep(
						1000, 751, 327));
			}
		} catch (UnitChooser$NullPointerException e) {}
	}

	/**
	 * Erstellt ein neues Auswahlrechteck.
	 */
	private static Sprite createChoiceBox (byte unitID,
			GameWindow context, String groupName,
			boolean isFillerBox) {

		try {
			// reference to the scene
			Stage s = context.getStage();
			// Each box is its own stage group ("Box1" or "Box2"); the group sprite returned at the
			// end is what showChooser animates, and its children move with it.
			s.addGroup(groupName);

			// add background
			Sprite background = new ImageSprite(3000010,
					"Background" + unitID, context.getImage(
							"pics/telvotia/interface/dialog-full_earned-unit_001.png"),
					null, null, null);
			background.setGroupID(groupName);
			background.addAnimationStep(new AnimationStep(0, 0));
			// The background is named "Background"+unitID, and the button and addUnitInfo both use
			// that name as a group, so it must be on the stage before them.
			s.addSprite(background);

			// get unit
			UnitDefinition unit = context.getUnitsById().get(unitID);
			// add infomaterial to unit
			addUnitInfo(unit, context);

			// add choose button
			ButtonSprite setNewPlayer = new ButtonSprite(3000012,
					"Unit:" + unitID, "button_sw",
					"button-hover_sw", 37, 10,
					isFillerBox ?
							"Okay" : unit.getName() + " wählen",
					11, Color.white,
					Color.black, UNIT_CHOSEN_OP + ":" + unitID);
			// The button joins the background's group rather than groupName, and its action
			// command "UnitChosen:"+unitID is what handleAction later splits on ':' to recover the
			// ID.
			setNewPlayer.setGroupID("Background" + unitID);
			// Both offsets start from the background's centre, so the button always sits 228 right
			// of and 263 below the background's top-left corner, whatever its size.
			setNewPlayer.addAnimationStep(new AnimationStep(
					-(background.getWidth() / 2) + 228,
					-(background.getHeight() / 2) + 263));
			setNewPlayer.setMouseCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			s.addSprite(setNewPlayer);

			// return the group sprite of the box
			return s.getSprite(groupName);

		} catch (UnitChooser$NullPointerException e) {
			// On the caught exception no group sprite exists to return, so the caller receives
			// null.
			return null;
		}

	}

	/**
	 * Sendet die gewählte Einheit an den Server und schließt die Auswahl.
	 */
	public static void handleAction (ActionEvent event,
			GameWindow context, boolean firstCode) {

		try {
			// Commands that do not start with "UnitChosen" are ignored, leaving the chooser on
			// screen.
			if (event.getActionCommand().startsWith(UNIT_CHOSEN_OP)) {
				// The ID is the text after the first ':', e.g. "UnitChosen:12" yields 12; it must
				// fit in a byte.
				byte unitID = Byte.parseByte(
						event.getActionCommand().split(":")[1]);
				Protocol action = context.getProtocol().newProtocol("ACTION");
				// UNIT_ID carries -6 or -9 depending on firstCode rather than a unit ID; the
				// chosen ID travels as the X value of HEX_POSITION, with Y fixed at 0.
				action.setInt("UNIT_ID", firstCode ? -6 : -9);
				Protocol position = action.newProtocol("HEX_POSITION");
				position.setInt("X_POSITION", unitID);
				position.setInt("Y_POSITION", 0);
				// The nested position protocol is attached to the action under the same
				// HEX_POSITION key before the action is sent.
				action.set("HEX_POSITION", position);
				context.getGameClient().send(action);
				// The boxes and panel are removed right after sending, without waiting for any
				// reply.
				hideChooser(context);
			}
		} catch (UnitChooser$NullPointerException e) {}
	}

	/**
	 * Entfernt die Auswahlboxen und das obere Panel.
	 */
	public static void hideChooser (GameWindow context) {

		try {
			// All three groups are removed each time, so Box2 is removed even after a single-box
			// choice.
			context.getStage().removeSpritesOfGroup("Box1");
			context.getStage().removeSpritesOfGroup("Box2");
			context.getStage().removeSpritesOfGroup("TOPPANEL");
		} catch (UnitChooser$NullPointerException e) {}
	}

	/**
	 * Zeigt das Einheiteninfomaterial auf dem Hintergrund der Auswahl
	 */
	private static void addUnitInfo (
			UnitDefinition unit, GameWindow context) {

		// add sprites to new group inside background of unitID
		Stage s = context.getStage();
		// The info group is nested under the sprite named "Background"+id, which createChoiceBox
		// adds first; the lookup of that sprite just below depends on the same order.
		s.addGroup("LOBBY_UNIT_INFO" + unit.getId(),
				"Background" + unit.getId());

		// get background size
		Sprite background = s.getSprite("Background" + unit.getId());

		// move group origin to the upper left corner of the background
		s.getSprite("LOBBY_UNIT_INFO" + unit.getId())
				.addAnimationStep(new AnimationStep (
				-(background.getWidth() / 2), -(background.getHeight() / 2)));

		// From here on, coordinates are measured from the background's top-left corner, since the
		// group origin was shifted by half the background's width and height.
		Color stringColor = Color.white;

		// add unit name
		TextSprite unitName = new TextSprite (
				3000013, unit.getName(), 11, 1,
				stringColor, Color.black);
		unitName.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		unitName.setAlignment(1);
		// Name and headings sit at fixed spots: name at 98,34, "Beschreibung" at 321,34 with the
		// description below at 321,79, "Pro" at 261,131 and "Contra" at 373,131.
		unitName.addAnimationStep(new AnimationStep (
				98, 34));
		s.addSprite(unitName);

		// add "Beschreibung"
		TextSprite unitDescription = new TextSprite (
				3000013, "Beschreibung", 11, 1,
				stringColor, Color.black);
		unitDescription.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		unitDescription.setAlignment(1);
		unitDescription.addAnimationStep(new AnimationStep (
				321, 34));
		s.addSprite(unitDescription);

		// add label
		TextSprite unitLabel = new TextSprite (
				3000013, unit.getDescription(), 11, 0,
				stringColor, Color.black);
		unitLabel.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		unitLabel.setAlignment(1);
		unitLabel.addAnimationStep(new AnimationStep (
				321, 79));
		s.addSprite(unitLabel);
		
		// add "Pro"
		TextSprite proLabel = new TextSprite (
				3000013, "Pro", 11, 1,
				stringColor, Color.black);
		proLabel.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		proLabel.setAlignment(1);
		proLabel.addAnimationStep(new AnimationStep (
				261, 131));
		s.addSprite(proLabel);
		
		// add "Contra"
		TextSprite contraLabel = new TextSprite (
				3000013, "Contra", 11, 1,
				stringColor, Color.black);
		contraLabel.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		contraLabel.setAlignment(1);
		contraLabel.addAnimationStep(new AnimationStep (
				373, 131));
		s.addSprite(contraLabel);

		// add pro arguments
		String[] groupNames = unit.getPro();
		// Pro entries fill a column from x 202 and contra entries one from x 333; both start at y
		// 160 but use separate counters, so lists of different lengths end at different heights.
		String[] groupAlts = unit.getCon();
		int y1 = 160;
		int x1 = 202;
		for (int i = 0; i < groupNames.length; i++) {
			TextSprite ts = new TextSprite (
					3000013, groupNames[i], 11,
					0, stringColor, Color.black);
			// A multi-line entry is pushed 5 further down before placement, giving it extra space
			// from the entry above.
			if (ts.isMultiLine())
				y1 += 5;
			ts.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
			ts.setAlignment(1);
			// Centring the text at x1+8+width/2 puts its left edge 8 right of the bullet drawn at
			// x1 on the same line.
			ts.addAnimationStep(new AnimationStep (
					x1 + 8 + ts.getWidth() / 2, y1));
			s.addSprite(ts);

			addImageSprite(3000013,
					context.getImage(
							"pics/telvotia/bullet-small_shaded.png"),
					null, "LOBBY_UNIT_INFO" + unit.getId(), x1, y1, null, s);

			// The next entry starts below this one plus a 2 gap; e.g. two single-line entries 14
			// high land at y 160 and 176.
			y1 += ts.getHeight() + 2;
		}

		// add contra arguments
		int y2 = 160;
		int x2 = 333;
		// Same layout as the pro column, driven by its own y2 counter.
		for (int i = 0; i < groupAlts.length; i++) {
			TextSprite ts = new TextSprite (
					3000013, groupAlts[i], 11,
					0, stringColor, Color.black);
			if (ts.isMultiLine())
				y2 += 5;
			ts.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
			ts.setAlignment(1);
			ts.addAnimationStep(new AnimationStep (
					x2 + 8 + ts.getWidth() / 2, y2));
			s.addSprite(ts);

			addImageSprite(3000013,
					context.getImage(
							"pics/telvotia/bullet-small_shaded.png"),
					null, "LOBBY_UNIT_INFO" + unit.getId(), x2, y2, null, s);

			y2 += ts.getHeight() + 2;
		}

		// add middle plane
		addLabelSprite(3000012, "UnitInfoBack",
				context
						.getImage("pics/telvotia/smileys/back_player"
								+ context.getTeamColors().get(context.getOrCreateLocalPlayer().team).colorCode
								+ ".png"),
				null, "LOBBY_UNIT_INFO" + unit.getId(), 97, 89, null, s);

		// add unit sprite
		SmileyUnitSprite sus = new SmileyUnitSprite(3000013, null,
				new Unit(unit, 0, 0, 0, false), null, context);
		sus.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		// The portrait's x is shifted by the first entry of getAbsolutePosition(), so that array
		// needs at least one element.
		sus.addAnimationStep(new AnimationStep (
				97 + unit.getAbsolutePosition()[0], 99));
		s.addSprite(sus);

		// add attack range
		String[] rangeStrings = { "attackdistance-1", "attackdistance-2",
				"attackdistance-3", "heal" };
		// getDamageType() indexes a four-entry table, so it must be 0 to 3; 3 selects the heal icon.
		KImage attackDistance = context.getImage(
				"pics/telvotia/icons_skills_"
						+ rangeStrings[unit.getDamageType()] + ".png");
		// Adding half the icon size to 98,149 puts the icon's top-left corner there; the attack
		// type, sight and move icons follow the same pattern at 34,149, 98,169 and 34,169.
		addLabelSprite(3000012, "Info Attack Distance", attackDistance, null,
				"LOBBY_UNIT_INFO" + unit.getId(),
				98 + attackDistance.getWidth(null) / 2,
				149 + attackDistance.getHeight(null) / 2, "Info", s);

		// add levels
		int lvl1 = unit.getRange()[0];
		// getRange() must hold at least two entries.
		int lvl2 = unit.getRange()[1];
		String lvlString = "";
		// Equal bounds give a single number, e.g. a range of 2 and 2 shows "2", while 1 and 3
		// shows "1-3".
		if (lvl1 == lvl2)
			lvlString += "" + lvl1;
		else
			lvlString += lvl1 + "-" + lvl2;
		TextSprite levelsString = new TextSprite (
				3000012, lvlString, 11, 1,
				Color.white, Color.black);
		levelsString.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		levelsString.setAlignment(1);
		// Centring at 156 minus half the width makes the text end at x 156 whatever its length;
		// the sight value below uses the same right edge.
		levelsString.addAnimationStep(new AnimationStep (
				156 - levelsString.getWidth() / 2,
				152 + levelsString.getHeight() / 2));
		s.addSprite(levelsString);

		// add sight range
		KImage sightRange = context.getImage(
				"pics/telvotia/icons_skills_sightdistance.png");
		addLabelSprite(3000012, "Info Sight Distance", sightRange, null,
				"LOBBY_UNIT_INFO" + unit.getId(),
				98 + sightRange.getWidth(null) / 2,
				169 + sightRange.getHeight(null) / 2, "Info", s);

		TextSprite sightRangeString = new TextSprite (
				3000012, "" + unit.getSightPoints(), 11,
				1, Color.white, Color.black);
		sightRangeString.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		sightRangeString.setAlignment(1);
		sightRangeString.addAnimationStep(new AnimationStep (
				156 - sightRangeString.getWidth() / 2,
				172 + sightRangeString.getHeight() / 2));
		s.addSprite(sightRangeString);

		// add attack type
		String[] iconStrings = { "attack-1", "attack-2", "attack-3", "heal" };
		// Attack type uses the same getDamageType() index as the distance icon, into a parallel
		// four-entry table.
		KImage attackRange = context.getImage(
				"pics/telvotia/icons_skills_"
						+ iconStrings[unit.getDamageType()] + ".png");
		addLabelSprite(3000012, "Info Attack Type", attackRange, null,
				"LOBBY_UNIT_INFO" + unit.getId(),
				34 + attackRange.getWidth(null) / 2,
				149 + attackRange.getHeight(null) / 2, "Info", s);

		// add costs
		TextSprite costString = new TextSprite (
				3000012, "" + (unit.getDamage() > 0 ?
						unit.getDamage() : ""), 11, 1,
				Color.white, Color.black);
		// A damage of 0 or less yields an empty string, so no number appears beside the attack
		// type icon.
		costString.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		costString.setAlignment(1);
		// Ends at x 96, the right edge also used by the movement value, mirroring the 156 column
		// on the right.
		costString.addAnimationStep(new AnimationStep (
				96 - costString.getWidth() / 2,
				152 + costString.getHeight() / 2));
		s.addSprite(costString);

		// add multiplier if it is not 1
		if (unit.getAttackCount() != 1f) {
			// Shown only when the multiplier is not exactly 1; the int cast truncates, so 2.5
			// reads "2 ×".
			TextSprite groupCount = new TextSprite (
					3000012, (int) unit.getAttackCount() + " ×",
					11, 1,
					FontFactory.parseColor("193,193,193"), Color.black);
			groupCount.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
			groupCount.setAlignment(1);
			// Placed left of the cost value at the same height, taken from costString's height.
			groupCount.addAnimationStep(new AnimationStep (
					85 - groupCount.getWidth(),
					152 + costString.getHeight() / 2));
			s.addSprite(groupCount);
		}

		// add movement range
		KImage moveRange = context.getImage("pics/telvotia/icons_skills_move.png");
		addLabelSprite(3000012, "Info Movement", moveRange, null,
				"LOBBY_UNIT_INFO" + unit.getId(),
				34 + moveRange.getWidth(null) / 2,
				169 + moveRange.getHeight(null) / 2, "Info", s);

		TextSprite moveRangeString = new TextSprite (
				3000012, "" + unit.getMovementPoints(),
				11, 1,
				Color.white, Color.black);
		moveRangeString.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		moveRangeString.setAlignment(1);
		moveRangeString.addAnimationStep(new AnimationStep (
				96 - moveRangeString.getWidth() / 2,
				172 + moveRangeString.getHeight() / 2));
		s.addSprite(moveRangeString);

		// add speed multiplier if it is not 1
		if (unit.getMovementCount() != 1f) {
			// Same rule for the movement multiplier, aligned with the movement value at y 172.
			TextSprite groupCount = new TextSprite (
					3000012, (int) unit.getMovementCount() + " ×",
					11, 1,
					FontFactory.parseColor("193,193,193"), Color.black);
			groupCount.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
			groupCount.setAlignment(1);
			groupCount.addAnimationStep(new AnimationStep (
					85 - groupCount.getWidth(),
					172 + moveRangeString.getHeight() / 2));
			s.addSprite(groupCount);
		}

		// add class
		// add skill and grade
		byte grade = unit.getUnitClass();
		// The class byte selects both the icon path and the sprite name through BattleScreen;
		// false here and true in the trait loop pick different icon variants.
		String skillPath = BattleScreen.classIconPath(grade, false);
		String gradeString = BattleScreen.unitClassName(grade);
		ImageSprite skillSprite = new ImageSprite(
				3000012, gradeString,
				context.getImage(skillPath), null, null, "Info");
		skillSprite.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		skillSprite.addAnimationStep(new AnimationStep (
				59 - skillSprite.getWidth() / 2,
				217 - skillSprite.getHeight() / 2));
		s.addSprite(skillSprite);

		// add classPrivileges
		TextSprite classPrivileges = new TextSprite (
				3000012, "gut#gegen", 11, 1,
				Color.white);
		classPrivileges.setBorderColor(Color.black);
		classPrivileges.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		classPrivileges.addAnimationStep(new AnimationStep (
				98 - classPrivileges.getWidth() / 2,
				217 - classPrivileges.getHeight() / 2));
		s.addSprite(classPrivileges);

		// separate match of class against all others
		ClassMatch match = context.getUnitTraits(grade);
		// Trait icons start right of the "gut#gegen" text, at 85 plus half its width; each icon is
		// centred at the running x plus half its own width.
		int secondaryClasses = 85 + classPrivileges.getWidth() / 2;
		// Each entry of the traits list from getUnitTraits gets one icon; an empty list leaves
		// only the text, while a null list would fail in this loop.
		for (Byte secondarySkill : match.traits) {
			String skillPath2 = BattleScreen.classIconPath(secondarySkill, true);
			String gradeString2 = BattleScreen.unitClassName(secondarySkill);
			ImageSprite skillSprite2 = new ImageSprite(
					3000012, gradeString2,
					context.getImage(skillPath2), null, null, "Info");
			skillSprite2.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
			skillSprite2.addAnimationStep(new AnimationStep (
					secondaryClasses + skillSprite2.getWidth() / 2,
					217 - skillSprite2.getHeight() / 2));
			s.addSprite(skillSprite2);

			// Advancing by width minus 2 makes neighbouring icons overlap by 2; e.g. from 105 with
			// icons 16 wide, the centres fall at 113 and 127.
			secondaryClasses += skillSprite2.getWidth() - 2;
		}

		// The health-count sprites are collected without positions because their x depends on the
		// health bar's width, which is known only once that bar is built below.
		List<Sprite> addedSprites = new ArrayList<Sprite>();
		// add health count if health is more than 1
		if (unit.getParts() > 1) {
			// Only units with more than one part get the entity icon and count; otherwise the list
			// stays empty and the later layout loop does nothing.
			ImageSprite id = new ImageSprite(3000012,
					context.getImage(
							"pics/telvotia/icons_skills_entities.png"),
					null, null, null);
			id.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
			addedSprites.add(id);
			s.addSprite(id);

			TextSprite groupCount = new TextSprite (
					3000012, unit.getParts() + "",
					11, 1,
					Color.white, Color.black);
			groupCount.setAlignment(1);
			groupCount.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
			addedSprites.add(groupCount);
			s.addSprite(groupCount);
		}

		// add vitals
		ButtonSprite cleanPlace = new ButtonSprite(3000012,
				null, "bar-vessel_0", null,
				25, 20, unit.getHitpoints() + "",
				11, Color.white, Color.black, null);
		cleanPlace.setGroupID("LOBBY_UNIT_INFO" + unit.getId());
		// The health bar is a button used only for display, so it is made inactive; its text is
		// the hitpoint value.
		cleanPlace.setInactive(true);
		cleanPlace.addAnimationStep(new AnimationStep (
				59 + cleanPlace.getWidth() / 2,
				117 + cleanPlace.getHeight() / 2));
		cleanPlace.setTextStyle(1);
		s.addSprite(cleanPlace);

		// lay out health icon and count in a row right of the health bar
		int healthX = 59 + cleanPlace.getWidth();
		// Placement starts at the bar's right edge, 59 plus its width; each sprite is centred at
		// the running x, which then grows by its width. E.g. bar 40, icon 12, count 8 gives
		// centres 105 and 115.
		for (Sprite added : addedSprites) {
			added.addAnimationStep(new AnimationStep (
					healthX + added.getWidth() / 2,
					117 + cleanPlace.getHeight() / 2));
			healthX += added.getWidth();
		}

	}

	/**
	 * Adds an image sprite to the given group.
	 */
	private static void addImageSprite (int id, KImage icon,
			KImage border, String groupID, int x, int y, String desc,
			Stage where) {

		try {
			// Builds an unnamed image sprite, puts it in groupID with a single position step, then
			// adds it to the stage; exceptions of the caught type are dropped.
			Sprite imageSprite = new ImageSprite(id, icon, border, null, desc);
			imageSprite.setGroupID(groupID);
			imageSprite.addAnimationStep(new AnimationStep (
					x, y));
			where.addSprite(imageSprite);
		} catch (UnitChooser$NullPointerException e) {}
	}

	/**
	 * Adds a named image sprite to the given group.
	 */
	private static void addLabelSprite (int id, String string,
			KImage icon, KImage border, String groupID, int x, int y,
			String desc, Stage where) {

		try {
			// Like addImageSprite, but passes string as the sprite name, which is how the info
			// icons get names such as "Info Sight Distance".
			Sprite labelSprite = new ImageSprite(id, string,
					icon, border, null, desc);
			labelSprite.setGroupID(groupID);
			labelSprite.addAnimationStep(new AnimationStep (
					x, y));
			where.addSprite(labelSprite);
		} catch (UnitChooser$NullPointerException e) {}
	}

	/**
	 * Zeigt das obere Panel mit einer Überschrift über den Einheitenboxen
	 * 
	 * @param context
	 * @param twoUnits
	 */
	private static void buildTopPanel (
			GameWindow context, boolean twoUnits) {

		// add base layer panel and other elements
		int panelWidth = 1008;
		// The strip is 1008 wide and 58 tall; the corners, belt, rivets and text panel below are
		// all placed relative to panelHeight.
		int panelHeight = 58;

		Stage s = context.getStage();
		s.addGroup("TOPPANEL");
		s.getSprite("TOPPANEL").addAnimationStep(new AnimationStep (
				0, 0));

		// add background filler of uniform colour
		RectangleSprite shadowFiller = new RectangleSprite(
				3000000, null, FontFactory.parseColor("192,192,192"),
				new Rectangle(panelWidth, 345 + 346), false);
		shadowFiller.setGroupID("TOPPANEL");
		// The filler is 1008 by 691 and centred at 504,345, roughly half of each size, so it spans
		// from the group origin.
		shadowFiller.addAnimationStep(new AnimationStep (
				0, 504, 345, 1.0f, 0,
				-128,
				false));
		s.addSprite(shadowFiller);

		// add standard panel
		Sprite standardPanel = new PanelSprite (
				3000012, "topPanel",
				context.getImage("pics/telvotia/panel_pattern.gif"),
				4, 1, 0, 0);
		standardPanel.setGroupID("TOPPANEL");
		// The clip rectangle, given relative to the panel centre, keeps the panel's full width but
		// only its top panelHeight (58) rows.
		standardPanel.addAnimationStep(new AnimationStep (
				0, standardPanel.getWidth() / 2,
				standardPanel.getHeight() / 2, 1.0f, 0,
				-1, false,
				new Rectangle (
						-(standardPanel.getWidth() / 2),
						-(standardPanel.getHeight() / 2),
						standardPanel.getWidth(), panelHeight)));
		s.addSprite(standardPanel);

		// add corners and rivets
		KImage corner = context
				.getImage("pics/telvotia/panel_corner-lefttop.png");
		// Corners hang below the strip with their top edge at panelHeight, the left one flush with
		// x 0 and the right one flush with the stage's default width.
		addImageSprite(3000012, corner, null, "TOPPANEL",
				corner.getWidth(null) / 2, panelHeight + corner.getHeight(null)
						/ 2, null, s);
		// corner is reused for the right image, and this right corner's width is what the bottom
		// belt uses for both sides.
		corner = context.getImage("pics/telvotia/panel_corner-righttop.png");
		addImageSprite(3000012, corner, null, "TOPPANEL",
				s.getDefaultWidth() - corner.getWidth(null) / 2, panelHeight
						+ corner.getHeight(null) / 2, null, s);

		// All three slots of the shading sprite get the same bottom image.
		KImage[] sdh = new KImage[3];
		sdh[0] = context.getImage("pics/telvotia/panel_bottom.png");
		sdh[1] = context.getImage("pics/telvotia/panel_bottom.png");
		sdh[2] = context.getImage("pics/telvotia/panel_bottom.png");
		// Belt width is the default width minus two corner widths plus 24, e.g. 1008 with corners
		// 30 wide gives 972.
		Sprite bottomBelt = new ShadingSprite (
				3000013, null, sdh, s.getDefaultWidth()
						- (corner.getWidth(null) << 1) + 24, 12);
		bottomBelt.setGroupID("TOPPANEL");
		// Its left edge lies 14 short of the corner width, so in the example above the belt spans
		// x 16 to 988, running under both corners, which start at 0 and 978.
		bottomBelt.addAnimationStep(new AnimationStep (
				bottomBelt.getWidth() / 2 + corner.getWidth(null) - 14, panelHeight
						+ bottomBelt.getHeight() / 2));
		s.addSprite(bottomBelt);

		// Four rivets: two per side, at y offsets -2 and +41 from half the rivet height, the left
		// pair shifted 4 past x 0 and the right pair 4 past the default width.
		KImage rivet = context.getImage("pics/telvotia/_interface/other/rivet.png");
		// add rivets, left side first
		addImageSprite(3000013, rivet, null, "TOPPANEL",
				rivet.getWidth(null) / 2 - 4, rivet.getHeight(null) / 2 - 2,
				null, s);
		addImageSprite(3000013, rivet, null, "TOPPANEL",
				rivet.getWidth(null) / 2 - 4, rivet.getHeight(null) / 2 + 41,
				null, s);
		addImageSprite(3000013, rivet, null, "TOPPANEL",
				s.getDefaultWidth() - rivet.getWidth(null) / 2 + 4,
				rivet.getHeight(null) / 2 - 2, null, s);
		addImageSprite(3000013, rivet, null, "TOPPANEL",
				s.getDefaultWidth() - rivet.getWidth(null) / 2 + 4,
				rivet.getHeight(null) / 2 + 41, null, s);

		// Print text into panel as a distinct textpane
		TextPanelSprite tps = new TextPanelSprite (
				3000012, context.getServer(), null,
				s.getDefaultWidth(), panelHeight);
		tps.setGroupID("TOPPANEL");
		// The text panel fills the strip exactly: full default width, panelHeight tall, centred at
		// half of each.
		tps.addAnimationStep(new AnimationStep (
				tps.getWidth() / 2,
				tps.getHeight() / 2));
		s.addSprite(tps);

		// The printed string is assembled in parts: a fixed formatting prefix, a headline chosen
		// by twoUnits, a fixed separator, then body text chosen by twoUnits, all passed to print
		// in one call.
		String s2 = "##°+9002°°>CENTER<>{textborder}<16W°";

		if (twoUnits)
			s2 += " _Neue Einheiten stehen zur Auswahl";
		else
			s2 += " _Neue Einheit erhalten";

		s2 += "°r°#°+9505°°W°";

		if (twoUnits)
			s2 += "Anlässlich deines Stufenanstiegs kannst du °[255,193,193]°zwischen °W°folgenden neuen "
					+ "EInheiten °[255,193,193]°wählen:"
			;
		else
			s2 += "Anlässlich deines Stufenaufstiegs erhältst du eine neue °[255,193,193]°Einheit:";

		tps.print(s2);

	}

	/**
	 * Shows main panel above unit choice boxes.
	 * 
	 * @param context
	 * @param twoUnits
	 */
	public static void showTopPanel (GameWindow context,
			boolean twoUnits) {

		try {
			// Public entry used by the stop observer; exceptions of the caught type raised while
			// building the panel are swallowed here.
			buildTopPanel(context, twoUnits);
		} catch (UnitChooser$NullPointerException e) {}
	}

	/**
	 * Attached to the last box's arrival step, so the headline panel appears only after that box
	 * reaches its place; showBottomBox is passed on as twoUnits, true selecting the two-unit
	 * headline.
	 */
	private static class ChooserStopObserver
			implements AnimationStepStopObserver {

		// fields
		private GameWindow	context;
		private boolean	showBottomBox;

		// //////////////////////// constructors ////////////////////////////
		
		/**
		 * Konstruktor
		 * @param context
		 * @param showBottomBox
		 */
		public ChooserStopObserver (GameWindow context,
				boolean showBottomBox) {

			this.context = context;
			this.showBottomBox = showBottomBox;
		}

		// //////////////////////// public methods //////////////////////////

		/**
		 * Zeigt das topPanel
		 * 
		 * @see AnimationStepStopObserver#animationStoped(Sprite)
		 */
		public void animationStoped (Sprite stopped) {

			try {
				showTopPanel(context, showBottomBox);
			} catch (UnitChooser$NullPointerException e) {}
		}
	}

}
