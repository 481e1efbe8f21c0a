package com.ixvatro.efa.util.coords.projection;

/**
 * A projected (plane) coordinate: x (easting), y (northing) and height, independent of the
 * projection that made it.
 */
public class ProjectionCoordinate
{
	private final double xValue;
	private final double yValue;
	private final double height;

	public ProjectionCoordinate(double xValue, double yValue, double height)
	{
		this.xValue = xValue;
		this.yValue = yValue;
		this.height = height;
	}

	public double getXValue() {
		return xValue;
	}

	public double getYValue() {
		return yValue;
	}

	public double getHeight() {
		return height;
	}
}
