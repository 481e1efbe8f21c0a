/*
 * Mutable holder for a Gauss-Krüger point: heightValue is the northing and rightValue the easting,
 * as GaussKruegerProjection fills them, plus a height.
 */
package com.ixvatro.efa.util.coords.projection;

public class GaussKruegerCoordinate {
	
	double rightValue;
	double heightValue;
	double height;
	
	public GaussKruegerCoordinate() {
	}
	
	/**
	 * Takes the northing before the easting, so swapping the first two arguments silently
	 * transposes the point.
	 */
	public GaussKruegerCoordinate (double heightValue,double rightValue,double height) {
		this.heightValue = heightValue;
		this.rightValue = rightValue;
		this.height = height;
	}
	
	/**
	 * Copies all three values, so later setters on either object do not affect the other.
	 */
	public GaussKruegerCoordinate(GaussKruegerCoordinate gaussKruegerCoordinate) {
		this.heightValue = gaussKruegerCoordinate.heightValue;
		this.rightValue = gaussKruegerCoordinate.rightValue;
		this.height = gaussKruegerCoordinate.height;
	}

	public double getHeight() {
		return height;
	}

	public double getHeightValue() {
		return heightValue;
	}

	public double getRightValue() {
		return rightValue;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public void setHeightValue(double heightValue) {
		this.heightValue = heightValue;
	}

	public void setRightValue(double rightValue) {
		this.rightValue = rightValue;
	}

}
