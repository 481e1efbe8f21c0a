package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * One point of a Route, in the route's map coordinates, with the structural level it lies on.
 */
public class RoutePoint implements Serializable {

	public double x;
	public double y;
	public short level;

	public RoutePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public RoutePoint(double x, double y, short level) {
		this(x, y);
		this.level = level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Euclidean distance to (x, y) in map units.
	 */
	public double distanceTo(double x, double y) {
		return Math.hypot(this.x - x, this.y - y);
	}

	public RoutePoint copy() {
		return new RoutePoint(x, y, level);
	}
}
