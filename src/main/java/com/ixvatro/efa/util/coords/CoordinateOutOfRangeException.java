package com.ixvatro.efa.util.coords;

/**
 * Thrown when a coordinate value lies outside the range a projection or transformation accepts.
 */
public class CoordinateOutOfRangeException extends RuntimeException {

	/**
	 * @param value the rejected value
	 * @param minValue the lowest accepted value
	 * @param maxValue the highest accepted value
	 */
	public CoordinateOutOfRangeException(String value, String minValue, String maxValue) {
		super("Coordinate value " + value + " is outside [" + minValue + ", " + maxValue + "]");
	}
}
