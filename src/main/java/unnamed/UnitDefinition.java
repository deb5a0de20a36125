package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import telvotia.datastructures.UnitType;

/**
 * Plain holder for one unit's definition data. Setters store the given reference as is and getters
 * hand back the stored one, so arrays are shared with callers, not copied.
 */
public class UnitDefinition {

	/**
	 * One generator shared by every instance and by all the pickRandom methods.
	 */
	private static Random random = new Random();
	private int id;

	private String name;
	private String description;
	private int[] position;
	private int[] offset;
	private String sprite;
	private String label;
	private String tooltip;
	private String[] frames;
	private byte size;
	private int speed;
	private byte maxHealth;
	private int cost;

	private byte attack;
	private int[] levels;
	private float scale;
	private int priority;
	private byte tier;
	private int health;
	private int level;
	private float speedFactor;
	private float rotation;
	private boolean flying;
	private float radius;
	private int[] values;
	private int[] counts;
	private String[] names;
	private String title;
	private int[][] grid;
	private String[] tags;
	private int[][] gridAlt;
	private String[] tagsAlt;
	private int[][] gridB;
	private String[] alternates;
	private int[][] gridC;
	private int order;
	private String category;
	private String extra;
	private int[] extraCounts;
	private String extraName;
	private int[] extraValues;
	private String extraKey;
	private int[] extraIndices;
	private String keyName;
	private String keyLabel;
	private String keyTitle;
	private String keyDetail;

	private String[] variantsA;
	private String[] variantsB;
	private String variantHint;
	private int variantCount;
	private String[] variantsC;
	private String[] variantsD;
	private String[] variantsE;
	private String[] variantsF;
	private String[] variantsG;
	private String[] variantsH;

	private boolean enabled;
	private int minLevel;
	private int maxLevel;
	private byte kind;
	private int[] costs;
	private int bonus;
	private int[] extraLevels;
	private String[] extraNames;
	private int[][] extraGrid;
	private String[] extraTags;
	private String[] extraAlt;
	private int[][] extraAltGrid;
	private boolean hidden;
	private String note;
	private boolean locked;
	private byte group;
	private String[] groupNames;
	private String[] groupAlt;
	private boolean built;
	private byte rank;
	private int sellPrice;
	private int upkeep;
	private int buildTime;
	private boolean visible;

	public int getId() {
		return this.id;
	}

	public float getSpeedFactor() {
		return this.speedFactor;
	}

	public float getRadius() {
		return this.radius;
	}

	public int[] getLevels() {
		return this.levels;
	}

	public int getHealth() {
		return this.health;
	}

	/**
	 * Health over maxHealth in floating point; health 30 with maxHealth 60 gives 0.5. The byte
	 * maxHealth is widened first, so a negative byte stays negative. A maxHealth of 0 yields
	 * Infinity, or NaN when health is also 0, rather than throwing.
	 */
	public double getHealthRatio() {
		try {
			double ratio = (double) this.health / (double) this.maxHealth;

			return ratio;
		} catch (UnitType.Exception e) {
			return (double) 0;
		}
	}

	public int getCost() {
		return this.cost;
	}

	public int getTier() {
		return this.tier;
	}

	public int getPriority() {
		return this.priority;
	}

	/**
	 * Reads entry i of values; i must lie between 0 and values.length - 1.
	 */
	public int getValue(int i) {
		try {

			return values[i];
		} catch (UnitType.Exception e) {
			return 0;
		}
	}

	/**
	 * Reads entry i of counts; i must lie between 0 and counts.length - 1.
	 */
	public int getCount(int i) {
		try {
			return counts[i];
		} catch (UnitType.Exception e) {
			return 0;
		}
	}

	public int getAttack() {
		return this.attack;
	}

	public float getRotation() {
		return this.rotation;
	}

	public float getScale() {
		return this.scale;
	}

	public boolean isFlying() {
		return this.flying;
	}

	public String getName() {
		return this.name;
	}

	public int getLevel() {
		return this.level;
	}

	public String getDescription() {
		return this.description;
	}

	public String getSprite() {
		return this.sprite;
	}

	/**
	 * Returns the name field as is, so it is null until setName is called.
	 */
	@Override
	public String toString() {
		return name;
	}

	public void setId(int id) {
		try {
			this.id = id;
		} catch (UnitType.Exception e) {

		}
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		try {
			this.label = label;
		} catch (UnitType.Exception e) {

		}
	}

	public String getTooltip() {
		return this.tooltip;
	}

	public void setTooltip(String tooltip) {
		try {
			this.tooltip = tooltip;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getFrames() {
		return this.frames;
	}

	public void setFrames(String[] frames) {
		try {
			this.frames = frames;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getSize() {
		return this.size;
	}

	public void setSize(byte size) {
		try {
			this.size = size;
		} catch (UnitType.Exception e) {

		}
	}

	public int getSpeed() {
		return this.speed;
	}

	public void setSpeed(int speed) {
		try {
			this.speed = speed;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getMaxHealth() {
		return this.maxHealth;
	}

	public void setMaxHealth(byte maxHealth) {
		try {
			this.maxHealth = maxHealth;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getValues() {
		return this.values;
	}

	public void setValues(int[] values) {
		try {
			this.values = values;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getCounts() {
		return this.counts;
	}

	public void setCounts(int[] counts) {
		try {
			this.counts = counts;
		} catch (UnitType.Exception e) {

		}
	}

	public void setName(String name) {
		try {
			this.name = name;
		} catch (UnitType.Exception e) {

		}
	}

	public void setDescription(String description) {
		try {
			this.description = description;
		} catch (UnitType.Exception e) {

		}
	}

	public void setSprite(String sprite) {
		try {
			this.sprite = sprite;
		} catch (UnitType.Exception e) {

		}
	}

	public void setCost(int cost) {
		try {
			this.cost = cost;
		} catch (UnitType.Exception e) {

		}
	}

	public void setAttack(byte attack) {
		try {
			this.attack = attack;
		} catch (UnitType.Exception e) {

		}
	}

	public void setLevels(int[] levels) {
		try {
			this.levels = levels;
		} catch (UnitType.Exception e) {

		}
	}

	public void setScale(float scale) {
		try {
			this.scale = scale;
		} catch (UnitType.Exception e) {

		}
	}

	public void setPriority(int priority) {
		try {
			this.priority = priority;
		} catch (UnitType.Exception e) {

		}
	}

	public void setTier(byte tier) {
		try {
			this.tier = tier;
		} catch (UnitType.Exception e) {

		}
	}

	public void setHealth(int health) {
		try {
			this.health = health;
		} catch (UnitType.Exception e) {

		}
	}

	public void setLevel(int level) {
		try {
			this.level = level;
		} catch (UnitType.Exception e) {

		}
	}

	public void setSpeedFactor(float speedFactor) {
		try {
			this.speedFactor = speedFactor;
		} catch (UnitType.Exception e) {

		}
	}

	public void setRotation(float rotation) {
		try {
			this.rotation = rotation;
		} catch (UnitType.Exception e) {

		}
	}

	public void setFlying(boolean flying) {
		try {
			this.flying = flying;
		} catch (UnitType.Exception e) {

		}
	}

	public void setRadius(float radius) {
		try {
			this.radius = radius;
		} catch (UnitType.Exception e) {

		}
	}

	public void setNames(String[] names) {
		try {
			this.names = names;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getNames() {
		return this.names;
	}

	/**
	 * The position-related accessors share this object's lock, so getAbsolutePosition reads offset
	 * and position without one of them being replaced mid-read.
	 */
	public synchronized int[] getPosition() {
		return this.position;
	}

	public synchronized void setPosition(int[] position) {
		try {
			this.position = position;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * Adds offset to position component-wise: offset (3, 4) plus position (10, 2) gives (13, 6).
	 * Both arrays need at least two entries. A fresh array is built on every call, so changing the
	 * result does not touch either field.
	 */
	public synchronized int[] getAbsolutePosition() {
		try {
			int[] absolute = new int[2];
			absolute[0] = (this.offset[0] + this.position[0]);
			absolute[1] = (this.offset[1] + this.position[1]);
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

	public synchronized String getTitle() {
		return this.title;
	}

	public synchronized void setTitle(String title) {
		try {
			this.title = title;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getGrid() {
		return this.grid;
	}

	public synchronized void setGrid(int[][] grid) {
		try {
			this.grid = grid;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getTags() {
		return this.tags;
	}

	public synchronized void setTags(String[] tags) {
		try {
			this.tags = tags;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getGridAlt() {
		return this.gridAlt;
	}

	public synchronized void setGridAlt(int[][] gridAlt) {
		try {
			this.gridAlt = gridAlt;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getTagsAlt() {
		return this.tagsAlt;
	}

	public synchronized void setTagsAlt(String[] tagsAlt) {
		try {
			this.tagsAlt = tagsAlt;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getGridB() {
		return this.gridB;
	}

	public synchronized void setGridB(int[][] gridB) {
		try {
			this.gridB = gridB;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getAlternates() {
		return this.alternates;
	}

	public synchronized void setAlternates(String[] alternates) {
		try {
			this.alternates = alternates;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int[][] getGridC() {
		return this.gridC;
	}

	public synchronized void setGridC(int[][] gridC) {
		try {
			this.gridC = gridC;
		} catch (UnitType.Exception e) {

		}
	}

	public void setCategory(String c) {
		try {
			this.category = c;
		} catch (UnitType.Exception e) {

		}
	}

	public String getCategory() {
		return this.category;
	}

	public void setOrder(int o) {
		try {
			this.order = o;
		} catch (UnitType.Exception e) {

		}
	}

	public int getOrder() {
		return this.order;
	}

	public void setExtra(String extra2) {
		try {
			this.extra = extra2;
		} catch (UnitType.Exception e) {

		}
	}

	public String getExtra() {
		return this.extra;
	}

	public void setExtraCounts(int[] extraCounts2) {
		try {
			this.extraCounts = extraCounts2;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getExtraCounts() {
		return this.extraCounts;
	}

	public void setExtraName(String name) {
		try {
			this.extraName = name;
		} catch (UnitType.Exception e) {

		}
	}

	public String getExtraName() {
		return this.extraName;
	}

	public void setExtraValues(int[] values) {
		try {
			this.extraValues = values;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getExtraValues() {
		return this.extraValues;
	}

	public void setExtraIndices(int[] indices) {
		try {
			this.extraIndices = indices;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getExtraIndices() {
		return this.extraIndices;
	}

	public void setExtraKey(String k) {
		try {
			this.extraKey = k;
		} catch (UnitType.Exception e) {

		}
	}

	public String getExtraKey() {
		return this.extraKey;
	}

	public void setKeyName(String k) {
		try {
			this.keyName = k;
		} catch (UnitType.Exception e) {

		}
	}

	public String getKeyName() {
		return this.keyName;
	}

	public void setKeyLabel(String k) {
		try {
			this.keyLabel = k;
		} catch (UnitType.Exception e) {

		}
	}

	public String getKeyLabel() {
		return this.keyLabel;
	}

	public void setKeyTitle(String k) {
		try {
			this.keyTitle = k;
		} catch (UnitType.Exception e) {

		}
	}

	public String getKeyTitle() {
		return this.keyTitle;
	}

	public void setKeyDetail(String k) {
		try {
			this.keyDetail = k;
		} catch (UnitType.Exception e) {

		}
	}

	public String getKeyDetail() {
		return this.keyDetail;
	}

	public synchronized String[] getVariantsA() {
		return this.variantsA;
	}

	public synchronized void setVariantsA(String[] variants) {
		try {
			this.variantsA = variants;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getVariantsB() {
		return this.variantsB;
	}

	public synchronized void setVariantsB(String[] variants) {
		try {
			this.variantsB = variants;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String getVariantHint() {
		return this.variantHint;
	}

	public synchronized void setVariantHint(String hint) {
		try {
			this.variantHint = hint;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized int getVariantCount() {
		return this.variantCount;
	}

	public synchronized void setVariantCount(int c) {
		try {
			this.variantCount = c;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getVariantsC() {
		return this.variantsC;
	}

	public synchronized void setVariantsC(String[] variants) {
		try {
			this.variantsC = variants;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getVariantsD() {
		return this.variantsD;
	}

	public synchronized void setVariantsD(String[] variants) {
		try {
			this.variantsD = variants;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getVariantsE() {
		return this.variantsE;
	}

	public synchronized void setVariantsE(String[] variants) {
		try {
			this.variantsE = variants;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getVariantsF() {
		return this.variantsF;
	}

	public synchronized void setVariantsF(String[] variants) {
		try {
			this.variantsF = variants;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getVariantsG() {
		return this.variantsG;
	}

	public synchronized void setVariantsG(String[] variants) {
		try {
			this.variantsG = variants;
		} catch (UnitType.Exception e) {

		}
	}

	public synchronized String[] getVariantsH() {
		return this.variantsH;
	}

	public synchronized void setVariantsH(String[] variants) {
		try {
			this.variantsH = variants;
		} catch (UnitType.Exception e) {

		}
	}

	/**
	 * Returns a uniformly chosen entry of variantsF. The array must be non-null and non-empty,
	 * since Random.nextInt(0) throws IllegalArgumentException.
	 */
	public String pickRandomF() {
		try {
			int i = random.nextInt(this.variantsF.length);
			return this.variantsF[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickRandomF, drawing from variantsG.
	 */
	public String pickRandomG() {
		try {
			int i = random.nextInt(this.variantsG.length);
			return this.variantsG[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickRandomF, drawing from variantsA.
	 */
	public String pickRandomA() {
		try {
			int i = random.nextInt(this.variantsA.length);
			return this.variantsA[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickRandomF, drawing from variantsD.
	 */
	public String pickRandomD() {
		try {
			int i = random.nextInt(this.variantsD.length);
			return this.variantsD[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickRandomF, drawing from variantsB.
	 */
	public String pickRandomB() {
		try {
			int i = random.nextInt(this.variantsB.length);
			return this.variantsB[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickRandomF, drawing from variantsE.
	 */
	public String pickRandomE() {
		try {
			int i = random.nextInt(this.variantsE.length);
			return this.variantsE[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Same as pickRandomF, drawing from variantsH.
	 */
	public String pickRandomH() {
		try {
			int i = random.nextInt(this.variantsH.length);
			return this.variantsH[i];
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * True only for two or more alternates; a single entry counts as none. A null array throws
	 * NullPointerException here.
	 */
	public boolean hasAlternates() {
		return this.alternates.length > 1;
	}

	/**
	 * True only for two or more extra names; a single entry counts as none.
	 */
	public boolean hasExtraNames() {
		try {
			return this.extraNames.length > 1;
		} catch (UnitType.Exception e) {

		}
		return false;
	}

	public void setEnabled(boolean enabled) {
		try {
			this.enabled = enabled;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setMinLevel(int l) {
		try {
			this.minLevel = l;
		} catch (UnitType.Exception e) {

		}
	}

	public int getMinLevel() {
		return this.minLevel;
	}

	public void setMaxLevel(int l) {
		try {
			this.maxLevel = l;
		} catch (UnitType.Exception e) {

		}
	}

	public int getMaxLevel() {
		return this.maxLevel;
	}

	public void setKind(byte k) {
		try {
			this.kind = k;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getKind() {
		return this.kind;
	}

	public void setCostsArray(int[] costs2) {
		try {
			this.costs = costs2;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getCostsArray() {
		return this.costs;
	}

	public void setBonus(int b) {
		try {
			this.bonus = b;
		} catch (UnitType.Exception e) {

		}
	}

	public int getBonus() {
		return this.bonus;
	}

	/**
	 * Joins variantsA through variantsH in that fixed order into one new array. Null groups are
	 * skipped and duplicates are kept. When every group is null the result is an empty array, not
	 * null.
	 */
	public String[] getAllVariants() {
		try {
			List<String> all = new ArrayList<>();
			addAll(this.variantsA, all);
			addAll(this.variantsB, all);
			addAll(this.variantsC, all);
			addAll(this.variantsD, all);
			addAll(this.variantsE, all);
			addAll(this.variantsF, all);
			addAll(this.variantsG, all);
			addAll(this.variantsH, all);
			return (String[]) all.toArray(new String[0]);
		} catch (UnitType.Exception e) {

		}
		return null;
	}

	/**
	 * Appends every element of array to all in order, including null elements. A null array adds
	 * nothing.
	 */
	private final void addAll(String[] array, List<String> all) {
		if (array != null) {
			String[] source;
			int j = (source = array).length;
			for (int i = 0; i < j; i++) {
				String t = source[i];
				all.add(t);
			}
		}
	}

	public void setExtraLevels(int[] extraLevels2) {
		try {
			this.extraLevels = extraLevels2;
		} catch (UnitType.Exception e) {

		}
	}

	public int[] getExtraLevels() {
		return this.extraLevels;
	}

	public void setGroup(byte group2) {
		try {
			this.group = group2;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getGroup() {
		return this.group;
	}

	public void setExtraNames(String[] extraNames2) {
		try {
			this.extraNames = extraNames2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getExtraNames() {
		return this.extraNames;
	}

	public void setExtraGrid(int[][] extraGrid2) {
		try {
			this.extraGrid = extraGrid2;
		} catch (UnitType.Exception e) {

		}
	}

	public int[][] getExtraGrid() {
		return this.extraGrid;
	}

	public void setExtraTags(String[] extraTags2) {
		try {
			this.extraTags = extraTags2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getExtraTags() {
		return this.extraTags;
	}

	public void setExtraAlt(String[] extraAlt2) {
		try {
			this.extraAlt = extraAlt2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getExtraAlt() {
		return this.extraAlt;
	}

	public void setExtraAltGrid(int[][] extraAltGrid2) {
		try {
			this.extraAltGrid = extraAltGrid2;
		} catch (UnitType.Exception e) {

		}
	}

	public int[][] getExtraAltGrid() {
		return this.extraAltGrid;
	}

	public void setHidden(boolean hidden2) {
		try {
			this.hidden = hidden2;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setNote(String note2) {
		try {
			this.note = note2;
		} catch (UnitType.Exception e) {

		}
	}

	public String getNote() {
		return this.note;
	}

	public void setLocked(boolean locked2) {
		try {
			this.locked = locked2;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setGroupNames(String[] groupNames2) {
		try {
			this.groupNames = groupNames2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getGroupNames() {
		return this.groupNames;
	}

	public void setGroupAlt(String[] groupAlt2) {
		try {
			this.groupAlt = groupAlt2;
		} catch (UnitType.Exception e) {

		}
	}

	public String[] getGroupAlt() {
		return this.groupAlt;
	}

	public void setBuilt(boolean built2) {
		try {
			this.built = built2;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isBuilt() {
		return this.built;
	}

	public void setRank(byte rank2) {
		try {
			this.rank = rank2;
		} catch (UnitType.Exception e) {

		}
	}

	public byte getRank() {
		return this.rank;
	}

	public void setSellPrice(int sellPrice2) {
		try {
			this.sellPrice = sellPrice2;
		} catch (UnitType.Exception e) {

		}
	}

	public int getSellPrice() {
		return this.sellPrice;
	}

	public void setUpkeep(int upkeep2) {
		try {
			this.upkeep = upkeep2;
		} catch (UnitType.Exception e) {

		}
	}

	public int getUpkeep() {
		return this.upkeep;
	}

	public void setBuildTime(int buildTime2) {
		try {
			this.buildTime = buildTime2;
		} catch (UnitType.Exception e) {

		}
	}

	public int getBuildTime() {
		return this.buildTime;
	}

	public void setVisible(boolean visible2) {
		try {
			this.visible = visible2;
		} catch (UnitType.Exception e) {

		}
	}

	public boolean isVisible() {
		return this.visible;
	}
}
