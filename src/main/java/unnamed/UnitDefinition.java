/*
 * Holds the settings of one unit type as plain mutable fields: combat stats, costs, sprite file
 * names and offsets, overlays and shadows, and groups of sound file names, each with a getter and
 * setter. Setters store the given value or array reference without checks or copies, and each
 * field keeps its Java default (0, false or null) until its setter runs. A few methods derive
 * values from the fields, such as hitpoints per part, the sum of two offsets, a random pick from a
 * sound group and a joined list of sound groups. The accessors for the offsets, projectile, idle,
 * move and attack sprites and the sound settings are synchronized on the instance; the pick
 * methods, getAllSounds and the other accessors are not.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import telvotia.datastructures.UnitType;

public class UnitDefinition {

	/**
	 * One generator serves every instance, so picks from different definitions draw from a single
	 * shared random sequence.
	 */
	private static Random random = new Random();
	/**
	 * Stored as given by setId; no uniqueness or range check happens in this class.
	 */
	private int id;

	private String name;
	private String graphics;
	/**
	 * Base offset that getAbsolutePosition adds to offset; only entries 0 and 1 are read there.
	 */
	private int[] overallOffset;
	private int[] offset;
	/**
	 * A single sound name, separate from the sound groups below, and not included by getAllSounds.
	 */
	private String sound;
	private String description;
	private String world;
	private String[] smileys;
	private byte level;
	/**
	 * cost, goldCost and unlockCost are three independent ints; no method here derives one from
	 * another.
	 */
	private int cost;
	/**
	 * Divisor in getHitpointsPerPart. It is 0 until setParts runs, which makes that quotient
	 * Infinity or NaN.
	 */
	private byte parts;
	private int damage;

	/**
	 * Byte fields such as this one and armorType hold -128 to 127. getDamageType and getArmorType
	 * widen them to int with the sign kept, so a stored -1 reads as -1, not 255.
	 */
	private byte damageType;
	/**
	 * Stored and returned by reference, so getRange hands out this same array and edits through it
	 * change the definition.
	 */
	private int[] range;
	private float attackCount;
	private int armor;
	private byte armorType;
	/**
	 * Numerator in getHitpointsPerPart. No lower bound is enforced, so 0 or negative values pass
	 * through unchanged.
	 */
	private int hitpoints;
	private int regeneration;
	/**
	 * movementPoints, movementCount, attackCount and sightPoints are floats, so fractional values
	 * such as 1.5 survive the setters unchanged.
	 */
	private float movementPoints;
	private float movementCount;
	private boolean hitAndRun;
	private float sightPoints;
	/**
	 * attackBonus and armorBonus are read either whole or at one index, and both arrays come
	 * straight from their setters.
	 */
	private int[] attackBonus;
	private int[] armorBonus;
	private String[] specials;
	private String projectile;
	/**
	 * projectileOffset, idleOffset, moveOffset and attackOffset are int[][] stored and returned
	 * unchanged; no shape or length is checked here.
	 */
	private int[][] projectileOffset;
	private String[] idleFile;
	private int[][] idleOffset;
	private String[] moveFile;
	private int[][] moveOffset;
	private String[] attackFile;
	private int[][] attackOffset;
	private int bounceAltitude;
	private String explosionFile;
	private String dyingFile;
	private int[] dyingOffset;
	private String forestOverlay;
	private int[] forestOverlayOffset;
	private String waterOverlay;
	private int[] waterOverlayOffset;
	private String grassShadow;
	private String waterShadow;
	private String forestShadow;
	private String shadow;

	/**
	 * The eight String[] groups from here to dyingSound are what getAllSounds joins. moveSound is
	 * a single String and is left out of that join.
	 */
	private String[] selectMoveSound;
	private String[] moveStartSound;
	private String moveSound;
	private int moveSoundLoop;
	private String[] moveArriveSound;
	private String[] selectAttackSound;
	private String[] attackStartSound;
	private String[] attackHitSound;
	private String[] getsHitSound;
	private String[] dyingSound;

	private boolean projectileRotationAdaption;
	private int projectileDelay;
	private int attackIdleReset;
	private byte formationType;
	private int[] formationSpacing;
	private int projectileVanishDelay;
	private int[] defaultOffset;
	/**
	 * Second attack set; hasAttackFiles2 counts attackFile2 the same way hasAttackFiles counts
	 * attackFile.
	 */
	private String[] attackFile2;
	private int[][] attackOffset2;
	private String[] attackHitSound2;
	private String[] idleFile2;
	private int[][] idleOffset2;
	private boolean explosionFileZ;
	private String explosionFile2;
	private boolean explosionFile2Z;
	private byte availability;
	private String[] pro;
	private String[] con;
	private boolean flying;
	private byte unitClass;
	private int goldCost;
	private int unlockCost;
	private int tier;
	private boolean useNewFilesystem;

	public int getId() {
		return this.id;
	}

	public float getMovementPoints() {
		return this.movementPoints;
	}

	public float getSightPoints() {
		return this.sightPoints;
	}

	public int[] getRange() {
		return this.range;
	}

	public int getHitpoints() {
		return this.hitpoints;
	}

	/**
	 * Hitpoints over parts in floating point; hitpoints 30 with parts 60 gives 0.5. The byte
	 * parts is widened first, so a negative byte stays negative. Parts of 0 yields
	 * Infinity, or NaN when hitpoints is also 0, rather than throwing.
	 */
	public double getHitpointsPerPart() {
		try {
			// Both operands are cast before dividing, because int division would turn 30 / 60 into
			// 0 instead of 0.5.
			return (double) this.hitpoints / (double) this.parts;
		} catch (UnitType.Exception e) {
			return (double) 0;
		}
	}

	public int getDamage() {
		return this.damage;
	}

	public int getArmorType() {
		return this.armorType;
	}

	public int getArmor() {
		return this.armor;
	}

	/**
	 * Reads entry i of attackBonus; i must lie between 0 and attackBonus.length - 1.
	 */
	public int getAttackBonus(int i) {
		try {

			return attackBonus[i];
		} catch (UnitType.Exception e) {
			return 0;
		}
	}

	/**
	 * Reads entry i of armorBonus; i must lie between 0 and armorBonus.length - 1.
	 */
	public int getArmorBonus(int i) {
		try {
			return armorBonus[i];
		} catch (UnitType.Exception e) {
			return 0;
		}
	}

	public int getDamageType() {
		return this.damageType;
	}

	public float getMovementCount() {
		return this.movementCount;
	}

	public float getAttackCount() {
		return this.attackCount;
	}

	public boolean isHitAndRun() {
		return this.hitAndRun;
	}

	public String getName() {
		return this.name;
	}

	public int getRegeneration() {
		return this.regeneration;
	}

	public String getGraphics() {
		return this.graphics;
	}

	public String getSound() {
		return this.sound;
	}

	@Override
	public String toString() {
		// Returns name exactly as stored, so this is null before setName runs.
		return name;
	}

	/**
	 * Like every setter here, this assigns without checking, copying or notifying; the new id
	 * shows on the next getId.
	 */
	public void setId(int id) {
		try {
			this.id = id;
		} catch (UnitType.Exception e) {

		}
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		try {
			this.description = description;
		} catch (UnitType.Exception e) {

		}
	}

	public String getWorld() {
		return this.world;
	}

	public void setWorld(String world) {
		try {
			this.world = world;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getSmileys() {
		return this.smileys;
	}

	public void setSmileys(String[] smileys) {
		try {
			this.smileys = smileys;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getLevel() {
		return this.level;
	}

	public void setLevel(byte level) {
		try {
			this.level = level;
		} catch (UnitType.Exception e) {

		}
	}

	public int getCost() {
		return this.cost;
	}

	public void setCost(int cost) {
		try {
			this.cost = cost;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getParts() {
		return this.parts;
	}

	/**
	 * Any byte is accepted, including 0 and negatives, and getHitpointsPerPart then divides by it.
	 */
	public void setParts(byte parts) {
		try {
			this.parts = parts;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getAttackBonus() {
		return this.attackBonus;
	}

	/**
	 * Keeps the caller's array itself, so later edits to it show up in getAttackBonus(i).
	 */
	public void setAttackBonus(int[] attackBonus) {
		try {
			this.attackBonus = attackBonus;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getArmorBonus() {
		return this.armorBonus;
	}

	public void setArmorBonus(int[] armorBonus) {
		try {
			this.armorBonus = armorBonus;
		} catch (UnitType.Exception e) {

		}
	}

	public void setName(String name) {
		try {
			this.name = name;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * Holds a name string only; no file is opened or checked when it is set.
	 */
	public void setGraphics(String graphics) {
		try {
			this.graphics = graphics;
		} catch (UnitType.Exception e) {

		}
	}

	public void setSound(String sound) {
		try {
			this.sound = sound;
		} catch (UnitType.Exception e) {

		}
	}

	public void setDamage(int damage) {
		try {
			this.damage = damage;
		} catch (UnitType.Exception e) {

		}
	}

	public void setDamageType(byte damageType) {
		try {
			this.damageType = damageType;
		} catch (UnitType.Exception e) {

		}
	}

	public void setRange(int[] range) {
		try {
			this.range = range;
		} catch (UnitType.Exception e) {

		}
	}

	public void setAttackCount(float attackCount) {
		try {
			this.attackCount = attackCount;
		} catch (UnitType.Exception e) {

		}
	}

	public void setArmor(int armor) {
		try {
			this.armor = armor;
		} catch (UnitType.Exception e) {

		}
	}

	public void setArmorType(byte armorType) {
		try {
			this.armorType = armorType;
		} catch (UnitType.Exception e) {

		}
	}

	public void setHitpoints(int hitpoints) {
		try {
			this.hitpoints = hitpoints;
		} catch (UnitType.Exception e) {

		}
	}

	public void setRegeneration(int regeneration) {
		try {
			this.regeneration = regeneration;
		} catch (UnitType.Exception e) {

		}
	}

	public void setMovementPoints(float movementPoints) {
		try {
			this.movementPoints = movementPoints;
		} catch (UnitType.Exception e) {

		}
	}

	public void setMovementCount(float movementCount) {
		try {
			this.movementCount = movementCount;
		} catch (UnitType.Exception e) {

		}
	}

	public void setHitAndRun(boolean hitAndRun) {
		try {
			this.hitAndRun = hitAndRun;
		} catch (UnitType.Exception e) {

		}
	}

	public void setSightPoints(float sightPoints) {
		try {
			this.sightPoints = sightPoints;
		} catch (UnitType.Exception e) {

		}
	}

	public void setSpecials(String[] specials) {
		try {
			this.specials = specials;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getSpecials() {
		return this.specials;
	}

	/**
	 * The position-related accessors share this object's lock, so getAbsolutePosition reads offset
	 * and overallOffset without one of them being replaced mid-read.
	 */
	public synchronized int[] getOverallOffset() {
		return this.overallOffset;
	}

	/**
	 * The lock covers replacing the reference; changing entries of the array itself is not covered
	 * by it.
	 */
	public synchronized void setOverallOffset(int[] overallOffset) {
		try {
			this.overallOffset = overallOffset;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * Adds offset to overallOffset component-wise: offset (3, 4) plus overallOffset (10, 2) gives (13, 6).
	 * Both arrays need at least two entries. A fresh array is built on every call, so changing the
	 * result does not touch either field.
	 */
	public synchronized int[] getAbsolutePosition() {
		try {
			int[] absolute = new int[2];
			absolute[0] = (this.offset[0] + this.overallOffset[0]);
			absolute[1] = (this.offset[1] + this.overallOffset[1]);
			return absolute;
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	public synchronized int[] getOffset() {
		return this.offset;
	}

	public synchronized void setOffset(int[] offset) {
		try {
			this.offset = offset;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * Shares the instance lock with the offset accessors, so a value set by one thread is visible
	 * to another thread's later synchronized get.
	 */
	public synchronized String getProjectile() {
		return this.projectile;
	}

	public synchronized void setProjectile(String projectile) {
		try {
			this.projectile = projectile;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getProjectileOffset() {
		return this.projectileOffset;
	}

	public synchronized void setProjectileOffset(int[][] projectileOffset) {
		try {
			this.projectileOffset = projectileOffset;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getIdleFile() {
		return this.idleFile;
	}

	public synchronized void setIdleFile(String[] idleFile) {
		try {
			this.idleFile = idleFile;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getIdleOffset() {
		return this.idleOffset;
	}

	public synchronized void setIdleOffset(int[][] idleOffset) {
		try {
			this.idleOffset = idleOffset;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getMoveFile() {
		return this.moveFile;
	}

	public synchronized void setMoveFile(String[] moveFile) {
		try {
			this.moveFile = moveFile;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getMoveOffset() {
		return this.moveOffset;
	}

	public synchronized void setMoveOffset(int[][] moveOffset) {
		try {
			this.moveOffset = moveOffset;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getAttackFile() {
		return this.attackFile;
	}

	public synchronized void setAttackFile(String[] attackFile) {
		try {
			this.attackFile = attackFile;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getAttackOffset() {
		return this.attackOffset;
	}

	public synchronized void setAttackOffset(int[][] attackOffset) {
		try {
			this.attackOffset = attackOffset;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * Unlike the sprite accessors above, the explosion, dying, overlay and shadow fields are read
	 * and written without the lock.
	 */
	public void setExplosionFile(String explosionFile) {
		try {
			this.explosionFile = explosionFile;
		} catch (UnitType.Exception e) {

		}
	}

	public String getExplosionFile() {
		return this.explosionFile;
	}

	public void setBounceAltitude(int bounceAltitude) {
		try {
			this.bounceAltitude = bounceAltitude;
		} catch (UnitType.Exception e) {

		}
	}

	public int getBounceAltitude() {
		return this.bounceAltitude;
	}

	public void setDyingFile(String dyingFile) {
		try {
			this.dyingFile = dyingFile;
		} catch (UnitType.Exception e) {

		}
	}

	public String getDyingFile() {
		return this.dyingFile;
	}

	public void setDyingOffset(int[] dyingOffset) {
		try {
			this.dyingOffset = dyingOffset;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getDyingOffset() {
		return this.dyingOffset;
	}

	public void setForestOverlay(String forestOverlay) {
		try {
			this.forestOverlay = forestOverlay;
		} catch (UnitType.Exception e) {

		}
	}

	public String getForestOverlay() {
		return this.forestOverlay;
	}

	public void setForestOverlayOffset(int[] forestOverlayOffset) {
		try {
			this.forestOverlayOffset = forestOverlayOffset;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getForestOverlayOffset() {
		return this.forestOverlayOffset;
	}

	public void setWaterOverlayOffset(int[] waterOverlayOffset) {
		try {
			this.waterOverlayOffset = waterOverlayOffset;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getWaterOverlayOffset() {
		return this.waterOverlayOffset;
	}

	public void setWaterOverlay(String waterOverlay) {
		try {
			this.waterOverlay = waterOverlay;
		} catch (UnitType.Exception e) {

		}
	}

	public String getWaterOverlay() {
		return this.waterOverlay;
	}

	public void setGrassShadow(String grassShadow) {
		try {
			this.grassShadow = grassShadow;
		} catch (UnitType.Exception e) {

		}
	}

	public String getGrassShadow() {
		return this.grassShadow;
	}

	public void setWaterShadow(String waterShadow) {
		try {
			this.waterShadow = waterShadow;
		} catch (UnitType.Exception e) {

		}
	}

	public String getWaterShadow() {
		return this.waterShadow;
	}

	public void setForestShadow(String forestShadow) {
		try {
			this.forestShadow = forestShadow;
		} catch (UnitType.Exception e) {

		}
	}

	public String getForestShadow() {
		return this.forestShadow;
	}

	public void setShadow(String shadow) {
		try {
			this.shadow = shadow;
		} catch (UnitType.Exception e) {

		}
	}

	public String getShadow() {
		return this.shadow;
	}

	public synchronized String[] getSelectMoveSound() {
		return this.selectMoveSound;
	}

	public synchronized void setSelectMoveSound(String[] selectMoveSound) {
		try {
			this.selectMoveSound = selectMoveSound;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getMoveStartSound() {
		return this.moveStartSound;
	}

	public synchronized void setMoveStartSound(String[] moveStartSound) {
		try {
			this.moveStartSound = moveStartSound;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String getMoveSound() {
		return this.moveSound;
	}

	public synchronized void setMoveSound(String moveSound) {
		try {
			this.moveSound = moveSound;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * moveSoundLoop is only stored and returned; no method in this class reads it.
	 */
	public synchronized int getMoveSoundLoop() {
		return this.moveSoundLoop;
	}

	public synchronized void setMoveSoundLoop(int moveSoundLoop) {
		try {
			this.moveSoundLoop = moveSoundLoop;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * moveArriveSound has no pick method, but getAllSounds includes it.
	 */
	public synchronized String[] getMoveArriveSound() {
		return this.moveArriveSound;
	}

	public synchronized void setMoveArriveSound(String[] moveArriveSound) {
		try {
			this.moveArriveSound = moveArriveSound;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getSelectAttackSound() {
		return this.selectAttackSound;
	}

	public synchronized void setSelectAttackSound(String[] selectAttackSound) {
		try {
			this.selectAttackSound = selectAttackSound;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getAttackStartSound() {
		return this.attackStartSound;
	}

	public synchronized void setAttackStartSound(String[] attackStartSound) {
		try {
			this.attackStartSound = attackStartSound;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getAttackHitSound() {
		return this.attackHitSound;
	}

	public synchronized void setAttackHitSound(String[] attackHitSound) {
		try {
			this.attackHitSound = attackHitSound;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getGetsHitSound() {
		return this.getsHitSound;
	}

	public synchronized void setGetsHitSound(String[] getsHitSound) {
		try {
			this.getsHitSound = getsHitSound;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getDyingSound() {
		return this.dyingSound;
	}

	public synchronized void setDyingSound(String[] dyingSound) {
		try {
			this.dyingSound = dyingSound;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * Returns a uniformly chosen entry of attackHitSound. The array must be non-null and non-empty,
	 * since Random.nextInt(0) throws IllegalArgumentException.
	 */
	public String pickAttackHitSound() {
		try {
			// nextInt(n) yields 0 to n - 1, so for a three-entry group i is 0, 1 or 2 with equal
			// chance, always a valid index.
			int i = random.nextInt(this.attackHitSound.length);
			return this.attackHitSound[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickAttackHitSound, drawing from getsHitSound.
	 */
	public String pickGetsHitSound() {
		try {
			int i = random.nextInt(this.getsHitSound.length);
			return this.getsHitSound[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickAttackHitSound, drawing from selectMoveSound.
	 */
	public String pickSelectMoveSound() {
		try {
			int i = random.nextInt(this.selectMoveSound.length);
			return this.selectMoveSound[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickAttackHitSound, drawing from selectAttackSound.
	 */
	public String pickSelectAttackSound() {
		try {
			int i = random.nextInt(this.selectAttackSound.length);
			return this.selectAttackSound[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickAttackHitSound, drawing from moveStartSound.
	 */
	public String pickMoveStartSound() {
		try {
			int i = random.nextInt(this.moveStartSound.length);
			return this.moveStartSound[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickAttackHitSound, drawing from attackStartSound.
	 */
	public String pickAttackStartSound() {
		try {
			int i = random.nextInt(this.attackStartSound.length);
			return this.attackStartSound[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickAttackHitSound, drawing from dyingSound.
	 */
	public String pickDyingSound() {
		try {
			int i = random.nextInt(this.dyingSound.length);
			return this.dyingSound[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * True only for two or more attack files; a single entry counts as none. A null array throws
	 * NullPointerException here.
	 */
	public boolean hasAttackFiles() {
		return this.attackFile.length > 1;
	}

	/**
	 * True only for two or more second attack files; a single entry counts as none.
	 */
	public boolean hasAttackFiles2() {
		try {
			return this.attackFile2.length > 1;
		} catch (UnitType.Exception e) {

		}
		return false;
	}

	/**
	 * projectileRotationAdaption, projectileDelay and projectileVanishDelay are accessed without
	 * the lock, unlike getProjectile and getProjectileOffset.
	 */
	public void setProjectileRotationAdaption(boolean projectileRotationAdaption) {
		try {
			this.projectileRotationAdaption = projectileRotationAdaption;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isProjectileRotationAdaption() {
		return this.projectileRotationAdaption;
	}

	public void setProjectileDelay(int projectileDelay) {
		try {
			this.projectileDelay = projectileDelay;
		} catch (UnitType.Exception e) {

		}
	}

	public int getProjectileDelay() {
		return this.projectileDelay;
	}

	public void setAttackIdleReset(int attackIdleReset) {
		try {
			this.attackIdleReset = attackIdleReset;
		} catch (UnitType.Exception e) {

		}
	}

	public int getAttackIdleReset() {
		return this.attackIdleReset;
	}

	/**
	 * formationType and formationSpacing are kept as given; nothing here checks the spacing
	 * array's length.
	 */
	public void setFormationType(byte formationType) {
		try {
			this.formationType = formationType;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getFormationType() {
		return this.formationType;
	}

	public void setFormationSpacing(int[] formationSpacing) {
		try {
			this.formationSpacing = formationSpacing;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getFormationSpacing() {
		return this.formationSpacing;
	}

	public void setProjectileVanishDelay(int projectileVanishDelay) {
		try {
			this.projectileVanishDelay = projectileVanishDelay;
		} catch (UnitType.Exception e) {

		}
	}

	public int getProjectileVanishDelay() {
		return this.projectileVanishDelay;
	}

	/**
	 * Joins the sound lists, selectMoveSound through dyingSound, in the field order into one new
	 * array. Null groups are skipped and duplicates are kept. When every group is null the result is an empty array, not
	 * null.
	 */
	public String[] getAllSounds() {
		try {
			List<String> all = new ArrayList<>();
			// Each group is appended whole before the next. With selectMoveSound {a, b},
			// dyingSound {c} and the rest null, the result is {a, b, c}.
			addAll(this.selectMoveSound, all);
			addAll(this.moveStartSound, all);
			addAll(this.moveArriveSound, all);
			addAll(this.selectAttackSound, all);
			addAll(this.attackStartSound, all);
			addAll(this.attackHitSound, all);
			addAll(this.getsHitSound, all);
			addAll(this.dyingSound, all);
			// The zero-length argument only sets the element type; toArray allocates an array
			// sized to the list.
			return all.toArray(new String[0]);
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Appends entries in index order, null entries included, and a null array adds nothing. The
	 * list belongs to the caller and is changed in place.
	 */
	private final void addAll(String[] array, List<String> all) {
		if (array != null) {
			String[] source;
			// Array and length are read once before the loop; source is just another name for
			// array.
			int j = (source = array).length;
			for (int i = 0; i < j; i++) {
				String t = source[i];
				all.add(t);
			}
		}
	}

	/**
	 * Stored by reference like the other arrays; getAbsolutePosition uses only offset and
	 * overallOffset, never defaultOffset.
	 */
	public void setDefaultOffset(int[] defaultOffset) {
		try {
			this.defaultOffset = defaultOffset;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getDefaultOffset() {
		return this.defaultOffset;
	}

	/**
	 * Any byte is kept as is; no set of allowed values is checked in this class.
	 */
	public void setAvailability(byte availability) {
		try {
			this.availability = availability;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getAvailability() {
		return this.availability;
	}

	public void setAttackFile2(String[] attackFile2) {
		try {
			this.attackFile2 = attackFile2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getAttackFile2() {
		return this.attackFile2;
	}

	/**
	 * attackOffset2 and idleOffset2 are stored apart from attackOffset and idleOffset, and unlike
	 * those they are accessed without the lock.
	 */
	public void setAttackOffset2(int[][] attackOffset2) {
		try {
			this.attackOffset2 = attackOffset2;
		} catch (UnitType.Exception e) {

		}
	}

	public int[][] getAttackOffset2() {
		return this.attackOffset2;
	}

	/**
	 * attackHitSound2 has no pick method and is not part of getAllSounds.
	 */
	public void setAttackHitSound2(String[] attackHitSound2) {
		try {
			this.attackHitSound2 = attackHitSound2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getAttackHitSound2() {
		return this.attackHitSound2;
	}

	public void setIdleFile2(String[] idleFile2) {
		try {
			this.idleFile2 = idleFile2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getIdleFile2() {
		return this.idleFile2;
	}

	public void setIdleOffset2(int[][] idleOffset2) {
		try {
			this.idleOffset2 = idleOffset2;
		} catch (UnitType.Exception e) {

		}
	}

	public int[][] getIdleOffset2() {
		return this.idleOffset2;
	}

	/**
	 * explosionFileZ and explosionFile2Z are flags stored alongside explosionFile and
	 * explosionFile2; this class never reads them itself.
	 */
	public void setExplosionFileZ(boolean explosionFileZ) {
		try {
			this.explosionFileZ = explosionFileZ;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isExplosionFileZ() {
		return this.explosionFileZ;
	}

	public void setExplosionFile2(String explosionFile2) {
		try {
			this.explosionFile2 = explosionFile2;
		} catch (UnitType.Exception e) {

		}
	}

	public String getExplosionFile2() {
		return this.explosionFile2;
	}

	public void setExplosionFile2Z(boolean explosionFile2Z) {
		try {
			this.explosionFile2Z = explosionFile2Z;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isExplosionFile2Z() {
		return this.explosionFile2Z;
	}

	/**
	 * pro and con keep the caller's arrays, so edits made to them later show through the getters.
	 */
	public void setPro(String[] pro) {
		try {
			this.pro = pro;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getPro() {
		return this.pro;
	}

	public void setCon(String[] con) {
		try {
			this.con = con;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getCon() {
		return this.con;
	}

	public void setFlying(boolean flying) {
		try {
			this.flying = flying;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isFlying() {
		return this.flying;
	}

	public void setUnitClass(byte unitClass) {
		try {
			this.unitClass = unitClass;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getUnitClass() {
		return this.unitClass;
	}

	/**
	 * Stored as given, negative values included; goldCost, unlockCost and tier are not checked
	 * against one another.
	 */
	public void setGoldCost(int goldCost) {
		try {
			this.goldCost = goldCost;
		} catch (UnitType.Exception e) {

		}
	}

	public int getGoldCost() {
		return this.goldCost;
	}

	public void setUnlockCost(int unlockCost) {
		try {
			this.unlockCost = unlockCost;
		} catch (UnitType.Exception e) {

		}
	}

	public int getUnlockCost() {
		return this.unlockCost;
	}

	public void setTier(int tier) {
		try {
			this.tier = tier;
		} catch (UnitType.Exception e) {

		}
	}

	public int getTier() {
		return this.tier;
	}

	/**
	 * Only stored and returned; no method in this class changes its behaviour based on this flag.
	 */
	public void setUseNewFilesystem(boolean useNewFilesystem) {
		try {
			this.useNewFilesystem = useNewFilesystem;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isUseNewFilesystem() {
		return this.useNewFilesystem;
	}
}
