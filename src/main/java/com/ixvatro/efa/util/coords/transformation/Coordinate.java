package com.ixvatro.efa.util.coords.transformation;

/**
 * A coordinate as the CoordinateTransformer takes and returns it: x and y in the units of its
 * coordinate system (e.g. longitude and latitude for WGS84) and an optional height z.
 */
public class Coordinate
{
	private double x = 0;
	private double y = 0;
	private double z = 0;

	public Coordinate()
	{
	}

	public Coordinate(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public Coordinate(double x, double y, double z)
	{
		this(x, y);
		this.z = z;
	}

	public Coordinate(Coordinate other)
	{
		this(other.x, other.y, other.z);
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
