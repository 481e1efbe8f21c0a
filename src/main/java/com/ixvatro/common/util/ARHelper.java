/*
 * Converts an angular offset from the view centre into a pixel offset, using a pinhole model whose
 * focal length in pixels comes from the field of view and pixel count.
 */
package com.ixvatro.common.util;

public class ARHelper {

	private static final double DEG_TO_RAD = Math.PI / 180.0;

	public static int getPixelOffset(float fieldOfViewDegrees, int numberOfPixels, float offsetDegrees) {
		double halfFieldOfViewRadian = (fieldOfViewDegrees * DEG_TO_RAD) / 2.0;
		double focalLengthPixels = numberOfPixels / (2.0 * Math.tan(halfFieldOfViewRadian));
		double offsetRadian = offsetDegrees * DEG_TO_RAD;
		return (int) (focalLengthPixels * Math.tan(offsetRadian));
	}
}
