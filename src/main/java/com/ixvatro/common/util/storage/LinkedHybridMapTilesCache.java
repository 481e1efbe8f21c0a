package com.ixvatro.common.util.storage;

/**
 * User-owned cache of hybrid (satellite with streets) map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedHybridMapTilesCache extends LinkedCache {

	public LinkedHybridMapTilesCache() {
		super("shared_hybrid_tiles");
	}
}
