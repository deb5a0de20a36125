package solravan.plugins.objectplugin;

import java.io.Serializable;

import solravan.util.EditorTile;

/**
 * EditorObject is an object placed on a tile in the editor.
 */
public class EditorObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/** object type name which represent the object */
	public String objectTypeName;

	/** the tile where the object is at */
	public EditorTile tile;

	/** the id of the object. */
	public byte ID;

	/** object provided data encoded in a string. */
	public String data;

	public EditorObject(final EditorTile tile_, final byte ID_, final String data_, final String objectTypeName_) {
		tile = tile_;
		ID = ID_;
		data = data_;
		objectTypeName = objectTypeName_;
	}

	/**
	 * OVERWRITE TO create a hash code from the EditorObject.
	 */
	@Override
	public int hashCode() {
		try {
			// Data hash fills the upper bits and the signed byte ID is added: hash 3 with ID 2
			// gives 196610, with ID -1 gives 196607. Data must be non-null.
			return (data.hashCode() << 16) + ID;
		} catch (final EditorObjectFailure f) {
			return 0;
		}
	}

	/**
	 * OVERWRITE TO check if two EditorObjects are equals.
	 */
	@Override
	public boolean equals(final Object o_) {
		if (o_ instanceof EditorObject) {
			final EditorObject object = (EditorObject) o_;
			// Only ID and data decide equality; tile and objectTypeName are ignored, in line with
			// hashCode.
			if ((object.ID == ID) && object.data.equals(data)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
