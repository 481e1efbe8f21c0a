package com.ixvatro.common.util.storage;

/**
 * User-owned cache of street map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedMapTilesCache extends LinkedCache {

	public LinkedMapTilesCache() {
		super("shared_map_tiles");
	}
}
