/*
 * Models a street as a polyline route plus an end level, stored in a binary stream after the
 * fields the parent class writes. fromBytes and toBytes use the same order: a 4-byte end level, a
 * 2-byte point count, then two 4-byte coordinates for each point. Coordinates are stored as
 * hundredths and truncated on write, so 12.345 is written as 1234 and read back as 12.34.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Street extends GISObject {

	private Route route;
	/**
	 * Stays at Integer.MAX_VALUE until fromBytes or setEndLevel assigns it.
	 */
	private int endLevel = Integer.MAX_VALUE;
	
	public Street() {
		super();
		gisType = GisType.GIS_TYPE_STREET;
	}
	
	@Override
	public void fromBytes(ByteArrayInputStream inStream) {
		super.fromBytes(inStream);
		// One scratch buffer is reused for every field, and only its first 2 or 4 bytes are filled
		// each time.
		byte[] buffer = new byte[8];
		DataConverter dc = DataConverter.getInstance();
		inStream.read(buffer, 0, 4);
		setEndLevel((int)dc.getDWORD(buffer, 0));
		// A new Route replaces any existing one, so reading never appends to earlier points.
		route = new Route();
		inStream.read(buffer, 0, 2);
		int numRoutePoints = dc.getWORD(buffer, 0);
		for (int i = 0; i < numRoutePoints; i++) {
			inStream.read(buffer, 0, 4);
			long coordX = dc.getDWORD(buffer, 0);
			inStream.read(buffer, 0, 4);
			long coordY = dc.getDWORD(buffer, 0);
			// Dividing by 100.0 turns the stored hundredths back into doubles, e.g. 1234 becomes
			// 12.34.
			RoutePoint routePoint = new RoutePoint(coordX / 100.0, coordY / 100.0);
			getRoute().addPoint(routePoint);
		}
	}
	
	public int getEndLevel() {
		return endLevel;
	}
	
	public Route getRoute() {
		return route;
	}
	
	public void setEndLevel(int endLevel) {
		this.endLevel = endLevel;
	}
	
	public void setRoute(Route route) {
		this.route = route;
	}
	
	@Override
	public void toBytes(ByteArrayOutputStream outStream) throws IOException {
		super.toBytes(outStream);
		DataConverter dc = DataConverter.getInstance();
		outStream.write(dc.DWORDToBytes(endLevel));
		// The count goes before the points so fromBytes knows how many coordinate pairs follow,
		// and route must be non-null by this point.
		outStream.write(dc.WORDToBytes(route.getNumRoutePoints()));
		for (int i = 0; i < route.getNumRoutePoints(); i++) {
			RoutePoint routePoint = route.getPoint(i);
			outStream.write(dc.DWORDToBytes((long)(routePoint.getX() * 100)));
			outStream.write(dc.DWORDToBytes((long)(routePoint.getY() * 100)));
		}
	}
	
	@Override
	public String toString() {
		// The end level appears in brackets after the level, and each attribute is followed by a
		// comma, including the last.
		String string = "Name:" + getName() + ";ID:" + getID() + ";Coords:" + getCenterCoordX() + "," + getCenterCoordY() + "," + getLevel() + "[," + getEndLevel() + "]"
				+ ";sortKey:" + getSortKey() + ";zIndex:" + getzIndex();
		if (getAttributes() != null && getAttributes().size() > 0) {
			string = string + ";Attributes:";
			for (String key : getAttributes().keySet()) {
				string = string + key + "=" + getAttributes().get(key) + ",";
			}
		}
		return string;
	}
}
