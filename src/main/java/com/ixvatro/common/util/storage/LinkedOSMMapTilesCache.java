package com.ixvatro.common.util.storage;

/**
 * User-owned cache of OpenStreetMap map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedOSMMapTilesCache extends LinkedCache {

	public LinkedOSMMapTilesCache() {
		super("shared_osm_tiles");
	}
}
