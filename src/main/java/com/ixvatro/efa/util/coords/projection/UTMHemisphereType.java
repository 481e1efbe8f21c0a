package com.ixvatro.efa.util.coords.projection;

/**
 * The hemisphere a UTM coordinate belongs to.
 */
public enum UTMHemisphereType {
	NORTH_HEMISPHERE,
	SOUTH_HEMISPHERE,
	UNKNOWN_HEMISPHERE
}
