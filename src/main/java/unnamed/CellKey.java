/*
 * Immutable grid cell with a column, a row and an occupied flag. equals and hashCode use only
 * column and row, so two keys that differ only in occupied are equal and collapse to one entry in
 * a set.
 */
package unnamed;

public class CellKey {
	public final int column;
	public final int row;
	public final boolean occupied;
	
	public CellKey(int column, int row, boolean occupied) {
		this.column = column;
		this.row = row;
		this.occupied = occupied;
	}

	@Override
	public int hashCode() {
		return Integer.valueOf(column).hashCode() ^ Integer.valueOf(row).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CellKey)) {
			return false;
		}
		CellKey that = (CellKey) obj;
		return that.column == this.column && that.row == this.row;
	}

}
