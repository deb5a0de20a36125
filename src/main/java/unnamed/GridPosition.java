/*
 * Holds a fixed team byte and a colour code that can be changed after construction.
 */
package unnamed;

public class GridPosition {

    public final byte team;
    public byte colorCode;

    public GridPosition(byte team, byte colorCode)
    {
        this.team = team;
        this.colorCode = colorCode;
    }
    
}
