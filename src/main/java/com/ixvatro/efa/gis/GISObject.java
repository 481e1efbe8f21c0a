/*
 * Reads and writes map objects as binary records and rebuilds the right kind of object from a
 * stream. Each record starts with a format byte and a type byte. These are followed by
 * length-prefixed fields in a fixed order: ID, name, center X, center Y, level, z-index, sort key,
 * then an attribute count and key/value pairs. `readObject` consumes the two leading bytes and
 * hands the rest to `fromBytes` on a new `Area`, `Street` or `GISPoint`. `toBytes` writes the
 * whole record, so its field order and `fromBytes` must change together.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class GISObject {
	/**
	 * Each constant's number is the type byte that `toBytes` writes and `readObject` matches.
	 */
	public enum GisType {
		GIS_TYPE_GENERIC(0), GIS_TYPE_STREET(1), GIS_TYPE_AREA(2), GIS_TYPE_POINT(3);

		private int value;

		GisType(final int aVal) {
			this.value = aVal;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Held only in memory; neither `toBytes` nor `fromBytes` touches this state.
	 */
	public enum DynamicState {
		STATE_DEFAULT(0), STATE_HIGHLIGHTED(1), STATE_BEACON_NEARBY(2);

		private int value;

		DynamicState(final int aVal) {
			this.value = aVal;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * First byte of every record; `readObject` rejects a stream whose first byte differs.
	 */
	private static byte BINARY_FORMAT_ID = (byte)0x04;

	protected GisType gisType = GisType.GIS_TYPE_GENERIC;
	private String id;
	private String name;
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	private DynamicState dynamicState = DynamicState.STATE_DEFAULT;
	private int level = 0;
	private int zIndex = 0;
	private long sortKey = 0;
	/**
	 * -1 marks a center that was never set or read.
	 */
	private double centerCoordX = -1;
	private double centerCoordY = -1;

	/**
	 * Returns null when the stream is already at its end. Any other format byte throws. A type
	 * byte matching no case, such as 0 for `GIS_TYPE_GENERIC`, also returns null, but only after
	 * both leading bytes have been consumed.
	 */
	public static GISObject readObject(final ByteArrayInputStream anStream) throws Exception {
		// read format
		final int format = anStream.read();
		if (format == -1) {
			return null;
		}
		if (format != BINARY_FORMAT_ID) {
			throw new Exception("Unsupported format '" + format + "'!");
		}

		// read type
		final int type = anStream.read();

		GISObject gisObj = null;
		if (type == GisType.GIS_TYPE_AREA.getValue()) {
			Area retValue = new Area();
			retValue.fromBytes(anStream);
			gisObj = retValue;
		} else if (type == GisType.GIS_TYPE_STREET.getValue()) {
			Street retValue = new Street();
			retValue.fromBytes(anStream);
			gisObj = retValue;
		} else if (type == GisType.GIS_TYPE_POINT.getValue()) {
			GISPoint retValue = new GISPoint();
			retValue.fromBytes(anStream);
			gisObj = retValue;
		}

		return gisObj;
	}

	/**
	 * Compares IDs only, matching `hashCode`, so objects with the same ID but different names or
	 * coordinates are equal.
	 */
	public boolean equals(final Object anObject) {
		return anObject instanceof GISObject && ((GISObject)anObject).getID().equals(this.getID());
	}

	public int hashCode() {
		return this.getID() == null ? 0 : this.getID().hashCode();
	}

	/**
	 * Expects the stream to sit just past the format and type bytes, as `readObject` leaves it.
	 * One 1024-byte buffer is reused for every length prefix and short field.
	 */
	public void fromBytes(final ByteArrayInputStream anStream) {

		final byte buffer[] = new byte[1024];
		final DataConverter dc = DataConverter.getInstance();

		// Read ID
		anStream.read(buffer, 0, 2);
		// Each field is a 2-byte WORD length followed by that many bytes. The string is built from
		// only the first `stringLength` bytes, because the buffer may hold leftovers from earlier
		// fields.
		int stringLength = dc.getWORD(buffer, 0);
		final String id = new String(readField(anStream, buffer, stringLength), 0, stringLength);
		this.setID(id);

		// Read Name
		anStream.read(buffer, 0, 2);
		stringLength = dc.getWORD(buffer, 0);
		final String name = new String(readField(anStream, buffer, stringLength), 0, stringLength);
		this.setName(name);

		// Read Center X
		anStream.read(buffer, 0, 2);
		final int centerXAsStringLength = dc.getWORD(buffer, 0);
		// Coordinates travel as a DWORD in tenths: 1234.5 is written as 12345 and read back as
		// 1234.5.
		final long centerCoordX = dc.getDWORD(readField(anStream, buffer, centerXAsStringLength), 0);
		this.setCenterCoordX((double)centerCoordX / 10d);

		// Read Center Y
		anStream.read(buffer, 0, 2);
		final int centerYAsStringLength = dc.getWORD(buffer, 0);
		final long centerCoordY = dc.getDWORD(readField(anStream, buffer, centerYAsStringLength), 0);
		this.setCenterCoordY((double)(centerCoordY) / 10d);

		// Read level
		anStream.read(buffer, 0, 2);
		stringLength = dc.getWORD(buffer, 0);
		final String levelStr = new String(readField(anStream, buffer, stringLength), 0, stringLength);
		// Level, z-index and sort key travel as decimal text; text that is not a number makes the
		// parse throw `NumberFormatException`.
		this.setLevel(Integer.parseInt(levelStr));

		// Read Z-Index
		anStream.read(buffer, 0, 2);
		stringLength = dc.getWORD(buffer, 0);
		final String zIndexStr = new String(readField(anStream, buffer, stringLength), 0, stringLength);
		this.setzIndex(Integer.parseInt(zIndexStr));

		// Read sort key
		anStream.read(buffer, 0, 2);
		stringLength = dc.getWORD(buffer, 0);
		final String sortKey = new String(readField(anStream, buffer, stringLength), 0, stringLength);
		this.setSortKey(Long.parseLong(sortKey));

		// read attributes
		anStream.read(buffer, 0, 2);
		// The count is followed by that many key/value pairs. `put` lets a repeated key keep its
		// last value and adds to whatever the map already holds.
		final int elementCount = dc.getWORD(buffer, 0);

		for (int i = 0; i < elementCount; i++) {
			// Read Key
			anStream.read(buffer, 0, 2);
			stringLength = dc.getWORD(buffer, 0);
			final String key = new String(readField(anStream, buffer, stringLength), 0, stringLength);

			// Read value
			anStream.read(buffer, 0, 2);
			stringLength = dc.getWORD(buffer, 0);
			final String value = new String(readField(anStream, buffer, stringLength), 0, stringLength);

			this.attributes.put(key, value);
		}

	}

	private static byte[] readField(final ByteArrayInputStream anStream, final byte[] buffer, final int length) {
		// Reuses the caller's buffer when the field fits and allocates otherwise. The returned
		// array can be longer than `length`, so callers bound their reads by `length` or offset 0.
		final byte[] target = length > buffer.length ? new byte[length] : buffer;
		anStream.read(target, 0, length);
		return target;
	}

	/**
	 * Hands out the map itself, so changes made through it alter what `toBytes` writes next.
	 */
	public HashMap<String, String> getAttributes() {
		return this.attributes;
	}

	public double getCenterCoordX() {
		return this.centerCoordX;
	}

	public double getCenterCoordY() {
		return this.centerCoordY;
	}

	public DynamicState getDynamicState() {
		return this.dynamicState;
	}

	public String getID() {
		return this.id;
	}

	public int getLevel() {
		return this.level;
	}

	public String getName() {
		return this.name;
	}

	public int getzIndex() {
		return this.zIndex;
	}

	public void setCenterCoordX(final double aXCoord) {
		this.centerCoordX = aXCoord;
	}

	public void setCenterCoordY(final double aYCoord) {
		this.centerCoordY = aYCoord;
	}

	public void setDynamicState(final DynamicState aState) {
		this.dynamicState = aState;
	}

	public void setID(final String aId) {
		this.id = aId;
	}

	public void setLevel(final int aLevel) {
		this.level = aLevel;
	}

	public void setName(final String aName) {
		this.name = aName;
	}

	public void setzIndex(final int zIndex) {
		this.zIndex = zIndex;
	}

	/**
	 * Writes the format and type bytes too, so `readObject` can read the record back. ID and name
	 * must be non-null, or `getBytes` throws.
	 */
	public void toBytes(final ByteArrayOutputStream anStream) throws IOException {

		final DataConverter dc = DataConverter.getInstance();
		// write format
		anStream.write(BINARY_FORMAT_ID);

		// write gisType
		anStream.write(this.gisType.getValue());

		// Write ID
		byte[] buffer = this.getID().getBytes();
		anStream.write(dc.WORDToBytes(buffer.length));
		anStream.write(buffer, 0, buffer.length);

		// Write Name
		buffer = this.getName().getBytes();
		anStream.write(dc.WORDToBytes(buffer.length));
		anStream.write(buffer, 0, buffer.length);

		// Write Center X
		buffer = dc.DWORDToBytes((long)(this.centerCoordX * 10d));
		// A length prefix is written even for the fixed-size DWORD, so the reader can use the same
		// prefix-then-bytes pattern as for strings.
		anStream.write(dc.WORDToBytes(buffer.length));
		anStream.write(buffer, 0, buffer.length);

		// Write Center Y
		buffer = dc.DWORDToBytes((long)(this.centerCoordY * 10d));
		anStream.write(dc.WORDToBytes(buffer.length));
		anStream.write(buffer, 0, buffer.length);

		// Write level
		buffer = String.valueOf(this.level).getBytes();
		anStream.write(dc.WORDToBytes(buffer.length));
		anStream.write(buffer, 0, buffer.length);

		// Write Z-Index
		buffer = String.valueOf(this.zIndex).getBytes();
		anStream.write(dc.WORDToBytes(buffer.length));
		anStream.write(buffer, 0, buffer.length);

		// Write sort key
		buffer = String.valueOf(this.sortKey).getBytes();
		anStream.write(dc.WORDToBytes(buffer.length));
		anStream.write(buffer, 0, buffer.length);

		// write attributes
		anStream.write(dc.WORDToBytes(this.attributes.size()));

		for (final String key : this.attributes.keySet()) {
			// Write Key
			buffer = key.getBytes();
			anStream.write(dc.WORDToBytes(buffer.length));
			anStream.write(buffer, 0, buffer.length);

			// Write value
			buffer = this.attributes.get(key).getBytes();
			anStream.write(dc.WORDToBytes(buffer.length));
			anStream.write(buffer, 0, buffer.length);
		}
	}

	/**
	 * The sort key is serialized but plays no part in `equals` or `hashCode`.
	 */
	public long getSortKey() {
		return this.sortKey;
	}

	public void setSortKey(final long sortKey) {
		this.sortKey = sortKey;
	}

}
