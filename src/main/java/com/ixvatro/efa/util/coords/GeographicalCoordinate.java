package com.ixvatro.efa.util.coords;

/**
 * Base of the geographical coordinates (decimal and degree/minute/second): latitude and
 * longitude in radians, plus the ellipsoidal height.
 */
public abstract class GeographicalCoordinate
{
	/** The height. */
	private double height = 0;

	public GeographicalCoordinate()
	{
	}

	public GeographicalCoordinate(GeographicalCoordinate value)
	{
		this.height = value.height;
	}

	public GeographicalCoordinate(double height)
	{
		this.height = height;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public abstract double getRadLatitude();

	public abstract double getRadLongitude();

	public abstract void setRadLatitude(double radLatitude);

	public abstract void setRadLongitude(double radLongitude);
}
