/*
 * Shared game settings held as static constants: map size, color tables, team sizes, German
 * interface texts, time values, parallel game-type name and icon arrays, an experience threshold
 * table, reward values, and many small byte codes grouped by name prefix. The class is abstract
 * and has no instance members, so it is used only through static access. Every field except
 * debugLog is final. debugLog is a mutable static flag that any code can change at runtime.
 */
package unnamed;

import java.awt.Color;

public abstract class GameConstants {
	/**
	 * Map size in cells: 36 by 25 gives 900 cells.
	 */
	public static final int MAP_WIDTH = 36;
	public static final int MAP_HEIGHT = 25;

	/**
	 * Prints lobby join requests and answers to standard output when set.
	 */
	public static boolean debugLog = false;

	/**
	 * Five opaque colors built from 0xRRGGBB integers. The same five values open PALETTE_COLORS in
	 * the same order, so any index from 0 to 4 gives equal RGB in both tables, while palette
	 * indexes 5 to 9 have no player counterpart.
	 */
	public static final Color[] PLAYER_COLORS = { new Color(0xffff00),
			new Color(0x46FFAF), new Color(0x242EFF), new Color(0xF600FF),
			new Color(0xEF0000) };
	public static final Color[] PALETTE_COLORS = { new Color(0xffff00),
			new Color(0x46FFAF), new Color(0x242EFF), new Color(0xF600FF),
			new Color(0xEF0000), new Color(0xFF7777), new Color(0xFFB400),
			new Color(0xBAFF00), new Color(0x19D6FF), new Color(0x8400FF) };

	public static final int[] TEAM_SIZES = { 10, 6, 3, 2 };

	/**
	 * These Strings are compile-time constants, so the compiler inlines their values into the
	 * classes that use them. After changing one, those classes must be recompiled.
	 */
	public static final String READY_LABEL = "Bereit";
	public static final String BARRACKS_LABEL = "Baracke";
	public static final String ATTACK_PHASE_LABEL = "Angriffsphase";
	public static final String MOVE_PHASE_LABEL = "Bewegungsphase";
	public static final String WAITING_LABEL = "Warte auf andere Spieler...";
	public static final String WON_LABEL = "Gewonnen!";
	public static final String LOST_LABEL = "Verloren!";
	public static final String FIELD_UNITS_LABEL = "Feldeinheiten";

	/**
	 * The text contains the non-ASCII character ä, so the encoding given to the compiler must
	 * match the file's encoding.
	 */
	public static final String REINFORCEMENT_LABEL = "Verstärkung";

	public static final long TURN_TIME_LIMIT = 1600;

	/**
	 * Written in hex: 0x14 is 20, 0x0A is 10, 0x96 is 150 and 0x32 is 50, which matches the names.
	 */
	public static final int INDEX_20 = 0x14;

	public static final int INDEX_10 = 0x0A;
	/**
	 * Milliseconds in one hour, 3,600,000. The product is computed in int, fits well below
	 * Integer.MAX_VALUE, and is then widened to long.
	 */
	public static final long HOUR = 60 * 60 * 1000;

	public static final int INDEX_150 = 0x96;

	public static final int INDEX_50 = 0x32;
	/**
	 * Byte codes that are compile-time constants, so they can serve as case labels in a switch on
	 * a byte.
	 */
	public static final byte ENTRY_0 = 0;
	public static final byte ENTRY_1 = 1;
	public static final byte ENTRY_2 = 2;
	public static final byte ENTRY_3 = 3;
	public static final byte ENTRY_4 = 4;
	public static final byte ENTRY_5 = 5;
	public static final byte ENTRY_6 = 6;
	public static final byte ENTRY_7 = 7;
	public static final byte ENTRY_8 = 8;
	public static final byte ENTRY_9 = 9;
	public static final byte ENTRY_10 = 10;
	public static final byte ENTRY_11 = 11;
	public static final byte ENTRY_12 = 12;
	public static final byte ENTRY_13 = 13;
	public static final byte ENTRY_14 = 14;
	public static final byte ENTRY_15 = 15;
	public static final byte ENTRY_16 = 16;
	public static final byte ENTRY_17 = 17;
	public static final byte ENTRY_18 = 18;
	public static final byte ENTRY_19 = 19;
	public static final byte ENTRY_20 = 20;
	public static final byte ENTRY_21 = 21;
	public static final byte ENTRY_22 = 22;
	public static final byte ENTRY_23 = 23;
	public static final byte ENTRY_24 = 24;
	public static final byte ENTRY_26 = 26;
	public static final byte ENTRY_27 = 27;
	public static final byte ENTRY_28 = 28;
	public static final byte ENTRY_29 = 29;
	public static final byte ENTRY_30 = 30;
	public static final byte ENTRY_31 = 31;
	public static final byte ENTRY_32 = 32;
	public static final byte ENTRY_33 = 33;
	public static final byte ENTRY_34 = 34;
	public static final byte ENTRY_35 = 35;
	/**
	 * INT_0 and INT_1 are int, unlike the byte constants around them. Assigning them to a byte
	 * variable still compiles because they are constants in range.
	 */
	public static final int INT_0 = 0;
	public static final int INT_1 = 1;
	/**
	 * NEG_A and NEG_B both cover -2 to -8. Names from both groups in one switch would be duplicate
	 * case labels and would not compile, and the same applies to the other groups that repeat 0 to
	 * 5.
	 */
	public static final byte NEG_A_1 = -1;
	public static final byte NEG_A_2 = -2;
	public static final byte NEG_A_3 = -3;
	public static final byte NEG_A_4 = -4;
	public static final byte NEG_A_5 = -5;
	public static final byte NEG_A_6 = -6;
	public static final byte NEG_A_7 = -7;
	public static final byte NEG_A_8 = -8;
	public static final byte NEG_B_2 = -2;
	public static final byte NEG_B_3 = -3;
	public static final byte NEG_B_4 = -4;
	public static final byte NEG_B_5 = -5;
	public static final byte NEG_B_6 = -6;
	public static final byte NEG_B_7 = -7;
	public static final byte NEG_B_8 = -8;
	public static final byte NEG_B_9 = -9;
	public static final byte NEG_B_10 = -10;
	public static final byte NEG_B_11 = -11;
	public static final byte NEG_B_12 = -12;
	public static final byte OPTION_0 = 0;
	public static final byte OPTION_1 = 1;
	public static final byte OPTION_2 = 2;
	public static final byte OPTION_NEG_1 = -1;
	public static final byte OPTION_NEG_2 = -2;
	public static final int INT_5 = 5;
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	public static final byte MODE_4 = 4;
	public static final byte MODE_5 = 5;
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = 1;
	public static final byte KIND_2 = 2;
	public static final byte KIND_3 = 3;
	/**
	 * GAME_TYPE_NAMES, GAME_TYPE_ICONS and GAME_TYPE_ICONS_SMALL are parallel four-entry arrays
	 * indexed by the same game type, so a new entry in one needs matching entries in the other
	 * two. Entries 0 and 3 point to the same relative file in both icon arrays.
	 */
	public static final String[] GAME_TYPE_NAMES = { "Deathmatch",
			"Kill the King", "Domination", "Story" };
	public static final String[] GAME_TYPE_ICONS = { "../../icon_gametype_deathmatch.png",
			"icon-whiteglow_killtheking.png",
			"icon-whiteglow_domination.png",
			"../../icon_gametype_story.png" };

	public static final String[] GAME_TYPE_ICONS_SMALL = { "../../icon_gametype_deathmatch.png",
			"icon_killtheking.png", "icon_domination.png",
			"../../icon_gametype_story.png" };
	public static final byte STAGE_0 = 0;
	public static final byte STAGE_1 = 1;
	public static final byte STAGE_2 = 2;
	public static final byte STAGE_3 = 3;
	public static final byte SIDE_1 = 1;
	public static final byte SIDE_0 = 0;
	public static final byte SIDE_3 = 3;
	public static final byte SIDE_2 = 2;
	public static final byte SLOT_0 = 0;
	public static final byte SLOT_1 = 1;
	public static final byte SLOT_2 = 2;
	public static final byte SLOT_3 = 3;
	public static final byte FACTION_0 = 0;
	public static final byte FACTION_1 = 1;
	public static final byte FACTION_2 = 2;
	public static final byte FACTION_3 = 3;
	public static final byte RANK_0 = 0;
	public static final byte RANK_1 = 1;
	public static final byte RANK_2 = 2;
	public static final byte RANK_3 = 3;
	public static final byte RANK_4 = 4;

	public static final byte RANK_5 = 5;
	public static final byte RANK_6 = 6;
	public static final byte RANK_7 = 7;
	public static final byte CLASS_0 = 0;
	public static final byte CLASS_1 = 1;
	public static final byte CLASS_2 = 2;
	public static final byte CLASS_3 = 3;
	public static final byte CLASS_4 = 4;
	public static final byte CLASS_5 = 5;
	public static final byte TIER_0 = 0;
	public static final byte TIER_1 = 1;
	public static final byte TIER_2 = 2;
	public static final byte CODE_0 = 0;
	public static final byte CODE_1 = 1;
	public static final byte CODE_2 = 2;
	public static final byte CODE_3 = 3;
	public static final byte CODE_4 = 4;
	public static final byte GROUP_A_0 = 0;
	public static final byte GROUP_B_0 = 0;
	public static final byte GROUP_B_1 = 1;
	public static final byte GROUP_C_0 = 0;
	public static final byte GROUP_C_1 = 1;
	public static final byte GROUP_C_2 = 2;
	public static final byte GROUP_C_3 = 3;
	public static final byte GROUP_C_4 = 4;
	public static final byte GROUP_C_5 = 5;
	public static final float FACTOR_1_25 = 1.25f;
	public static final int INDEX_0 = 0;
	public static final int INDEX_1 = 1;
	public static final int INDEX_2 = 2;
	public static final int INDEX_3 = 3;
	public static final int INDEX_4 = 4;
	public static final int INDEX_5 = 5;
	public static final int INDEX_6 = 6;
	public static final int INDEX_7 = 7;
	/**
	 * Thirty strictly ascending values starting at 0. Because they are sorted, a scan can find the
	 * highest index whose value does not exceed an amount: 1000 lands on index 3 (950), since
	 * index 4 is 1500.
	 */
	public static final int[] LEVEL_XP_THRESHOLDS = { 0, 200, 500, 950, 1500,
			2250, 3250, 4400, 6000, 7950, 10500, 13000, 16500, 21000, 26000,
			32000, 39500, 48000, 58500, 70500, 85000, 101500, 121500, 144500,
			171500, 202500, 239000, 281500, 330500, 387000 };

	/**
	 * Eight values that rise by 5 from 0 to 30, then jump to 60 at index 7.
	 */
	public static final int[] STAR_REWARDS = { 0, 5, 10, 15, 20, 25, 30, 60 };
	public static final byte FLAG_0 = 0;
	public static final byte FLAG_1 = 1;
}
