package com.ixvatro.efa.util.coords;

/**
 * A cartesian geocentric coordinate (X, Y, Z in metres from the ellipsoid's centre).
 */
public class GeocentricCoordinate
{
	private double x = 0;
	private double y = 0;
	private double z = 0;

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
