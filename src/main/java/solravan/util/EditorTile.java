/*
 * Holds one map tile for the editor, its tile type and grid point, and converts it to and from a
 * Protocol message. toProtocol writes the keys that fromProtocol reads, so a tile sent one way can
 * be rebuilt the other.
 */
package solravan.util;

import base.module.Protocol;

import java.awt.Point;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * EditorTile is used in the editor to store tile data.
 * 
 */
public class EditorTile implements Serializable {
	private static final long serialVersionUID = 1L;
	private TileType type;
	private Point position;
	/**
	 * Not written by Java serialization, so a deserialized tile has null here until it is
	 * reassigned.
	 */
	public transient Map<Byte, EditorTile> neighbours;

	public EditorTile(final TileType type_, final Point position_) {
		type = type_;
		position = position_;
		neighbours = new HashMap<Byte, EditorTile>();
	}

	public Point getPosition() {
		return position;
	}

	public TileType getType() {
		return type;
	}

	public void setType(final TileType type_) {
		try {
			type = type_;
		} catch (final EditorTileFailure f) {

		}
	}

	/**
	 * Nests the x and y coordinates in a HEX_POSITION sub-protocol, and stores the tile type as
	 * its byte id.
	 */
	public Protocol toProtocol(final Protocol data_) {
		try {
			final Protocol protocol = data_.newProtocol("TILE_UPDATE");
			final Protocol positionProtocol = data_.newProtocol("HEX_POSITION");
			positionProtocol.setInt("X_POSITION", position.x);
			positionProtocol.setInt("Y_POSITION", position.y);
			protocol.set("HEX_POSITION", positionProtocol);
			protocol.setByte("TILE_ID", type.id);
			return protocol;
		} catch (final EditorTileFailure f) {
			return null;
		}
	}

	/**
	 * The rebuilt tile gets a new empty neighbours map from the constructor, because neighbour
	 * links are not part of the message.
	 */
	public static EditorTile fromProtocol(final Protocol data_) {
		try {
			final Protocol positionProtocol = data_.get("HEX_POSITION");
			final Point position = new Point(positionProtocol.getInt("X_POSITION"), positionProtocol.getInt("Y_POSITION"));
			final byte id = data_.getByte("TILE_ID");
			return new EditorTile(TileType.fromId(id), position);
		} catch (final EditorTileFailure f) {
			return null;
		}
	}
}
