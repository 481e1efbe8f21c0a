package com.ixvatro.common.util.storage;

/**
 * System-owned cache of hybrid (satellite with streets) map tiles.
 */
public class HybridMapTilesCache extends TilesCache {

	public HybridMapTilesCache() {
		super("hybrid_tiles");
	}
}
