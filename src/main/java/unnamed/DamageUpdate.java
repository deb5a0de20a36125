package unnamed;

/**
 * Damage dealt to unit unitId by unit sourceId (UPDATE_DAMAGE) at a hex. The damage bonus byte
 * holds one flag per bit.
 */
public class DamageUpdate {
	public final int unitId;
	public final int amount;
	public final int sourceId;
	public final int column;
	public final int row;
	private byte damageBonus = 0;

	public DamageUpdate(int unitId, int amount, int sourceId, int column, int row) {
		this.unitId = unitId;
		this.amount = amount;
		this.sourceId = sourceId;
		this.column = column;
		this.row = row;
	}

	public void setDamageBonus(byte damageBonus) {
		this.damageBonus = damageBonus;
	}

	/**
	 * True when bit number flag of the damage bonus is set.
	 */
	public boolean hasFlag(int flag) {
		return (damageBonus & (1 << flag)) != 0;
	}
}
