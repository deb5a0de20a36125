// Stands in for the host platform's message type (base.module.Protocol): a typed message with named
// fields, nested messages and arrays. The spec string given to getTranscoder is not decoded; a field
// that was never set reads as 0, false, null or an empty array.
package base.module;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Protocol implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String typeName;
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	protected Protocol(String typeName) {
		this.typeName = typeName;
	}

	/** A factory for messages; the definition is kept out of the messages and not decoded. */
	public static Protocol getTranscoder(String definition) {
		return new Protocol(null);
	}

	public Protocol newProtocol(String type) {
		return new Protocol(type);
	}

	public String getTypeName() {
		return typeName;
	}

	public boolean contains(String name) {
		return fields.containsKey(name);
	}

	public Protocol get(String name) {
		return (Protocol) fields.get(name);
	}

	public void set(String name, Protocol value) {
		fields.put(name, value);
	}

	/** The array under name (Protocols or Strings); an empty one is created when none is set. */
	public Vector getArray(String name) {
		Vector array = (Vector) fields.get(name);
		if (array == null) {
			array = new Vector();
			fields.put(name, array);
		}
		return array;
	}

	public void addToArray(String name, Protocol value) {
		getArray(name).add(value);
	}

	private Number number(String name) {
		Object value = fields.get(name);
		return value == null ? Integer.valueOf(0) : (Number) value;
	}

	public byte getByte(String name) {
		return number(name).byteValue();
	}

	public int getInt(String name) {
		return number(name).intValue();
	}

	public long getLong(String name) {
		return number(name).longValue();
	}

	public float getFloat(String name) {
		return number(name).floatValue();
	}

	public String getString(String name) {
		return (String) fields.get(name);
	}

	public boolean getBoolean(String name) {
		return getBoolean(name, false);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		Object value = fields.get(name);
		return value == null ? defaultValue : (Boolean) value;
	}

	/** Callers pass bytes and small int constants; the value is kept as a byte. */
	public void setByte(String name, int value) {
		fields.put(name, (byte) value);
	}

	public void setInt(String name, int value) {
		fields.put(name, value);
	}

	public void setLong(String name, long value) {
		fields.put(name, value);
	}

	public void setFloat(String name, float value) {
		fields.put(name, value);
	}

	public void setString(String name, String value) {
		fields.put(name, value);
	}

	public void setBoolean(String name, boolean value) {
		fields.put(name, value);
	}

	public String toString() {
		return typeName + fields;
	}
}
