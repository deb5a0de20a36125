/*
 * Mutable record; GameContext.setRecords takes an array of these.
 */
package unnamed;

public class PlayerRecord {
	public long timestamp;
	public byte type;
	public int amount;
	public long value;
}
