package com.ixvatro.common.util.storage;

/**
 * User-owned cache of topographic map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedTopMapTilesCache extends LinkedCache {

	public LinkedTopMapTilesCache() {
		super("shared_top_tiles");
	}
}
