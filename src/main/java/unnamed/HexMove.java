package unnamed;

/**
 * A hex report from message type 19 ("unitId:x,y"). The battle view sends ACTION -8 with the id
 * once hex (x, y) lies inside the visible board, and keeps it queued until then.
 */
public class HexMove {

    public final int id;
    public final int x;
    public final int y;

    public HexMove(int id, int x, int y)
    {
        this.id = id;
        this.x = x;
        this.y = y;
    }

}
