package com.ixvatro.common.util.storage;

/**
 * System-owned cache of topographic map tiles.
 */
public class TopMapTilesCache extends TilesCache {

	public TopMapTilesCache() {
		super("top_tiles");
	}
}
