/*
 * Pairs a byte kind with a list of byte values, storing the caller's list itself.
 */
package unnamed;

import java.util.List;

public class ByteGroup {

    public final byte kind;
    public final List<Byte> values;

    public ByteGroup(byte kind, List<Byte> values)
    {
        this.kind = kind;
        this.values = values;
    }

}
