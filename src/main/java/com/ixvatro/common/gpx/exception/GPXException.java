package com.ixvatro.common.gpx.exception;

/**
 * A GPX file could not be imported. The code tells why: 1 outside the legal bounding box, 2 not
 * parsable, 3 too many track points.
 */
public class GPXException extends Exception {
	public final int code;

	public GPXException(int code, String message) {
		super(message);
		this.code = code;
	}
}
