package com.ixvatro.common.util.storage;

/**
 * User-owned cache of inverted OpenStreetMap map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedOSMInverseMapTilesCache extends LinkedCache {

	public LinkedOSMInverseMapTilesCache() {
		super("shared_osm_inverse_tiles");
	}
}
