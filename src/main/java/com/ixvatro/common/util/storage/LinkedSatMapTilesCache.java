package com.ixvatro.common.util.storage;

/**
 * User-owned cache of satellite map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedSatMapTilesCache extends LinkedCache {

	public LinkedSatMapTilesCache() {
		super("shared_sat_tiles");
	}
}
