package com.ixvatro.common.util.storage;

/**
 * System-owned cache of inverted OpenStreetMap map tiles.
 */
public class OSMInverseMapTilesCache extends TilesCache {

	public OSMInverseMapTilesCache() {
		super("osm_inverse_tiles");
	}
}
