package com.ixvatro.common.util.storage;

/**
 * System-owned cache of satellite map tiles.
 */
public class SatMapTilesCache extends TilesCache {

	public SatMapTilesCache() {
		super("sat_tiles");
	}
}
