package unnamed;

/**
 * Default values. The per-level arrays have six entries, one per level up to maxLevel 6.
 * moneyAmounts and minLevels have five. offers starts empty, not null.
 */
public class GameBalance {
	public int startingLevel = 5;
	public int maxLevel = 6;
	public int startingCoins = 5;
	public int[] levelXpThresholds = { 400, 1200, 2750, 5250, 9000, 14500 };
	public int[] levelRewards = { 30, 50, 80, 110, 150, 200 };
	public int[] unitCosts = { 1, 3, 7, 11, 16, 23 };
	public int[] unitLimits = { 1, 5, 9, 13, 19, 26 };
	public int[] chestPrices = { 250, 1000, 2500, 5000, 8000, 12000 };
	public int[] upgradeCosts = { 10, 15, 20, 25, 30, 40 };
	public int[] repairCosts = { 1, 5, 10, 16, 22, 28 };
	public int[] moneyAmounts = { 400, 700, 1100, 1800, 3000 };
	public byte[] minLevels = { 2, 4, 10, 17, 24 };
	public NamedCount[] offers = new NamedCount[0];
}
