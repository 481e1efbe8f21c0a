/*
 * Mutable holder for a projected point's northing, easting and height, passed between the Mercator
 * projection math and ProjectionCoordinate.
 */
package com.ixvatro.efa.util.coords.projection;

public class MercatorCoordinate {

	private double northValue;
	private double eastValue;
	private double height;
	
	public MercatorCoordinate() {
	}
	
	/**
	 * Northing comes before easting, so callers converting from X/Y pass Y first.
	 */
	public MercatorCoordinate(double northValue, double eastValue, double height) {
		this.northValue = northValue;
		this.eastValue = eastValue;
		this.height = height;
	}
	
	public MercatorCoordinate(MercatorCoordinate mercatorCoordinate) {
		this.northValue = mercatorCoordinate.northValue;
		this.eastValue = mercatorCoordinate.eastValue;
		this.height = mercatorCoordinate.height;
	}

	public double getEastValue() {
		return eastValue;
	}

	public double getHeight() {
		return height;
	}

	public double getNorthValue() {
		return northValue;
	}

	public void setEastValue(double eastValue) {
		this.eastValue = eastValue;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setNorthValue(double northValue) {
		this.northValue = northValue;
	}
}
