package unnamed;

public class GridPosition {

    /**
     * Only the row can change after construction
     */
    public final byte column;
    public byte row;

    public GridPosition(byte column, byte row)
    {
        this.column = column;
        this.row = row;
    }
    
}
