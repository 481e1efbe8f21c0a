package com.ixvatro.common.util.storage;

/**
 * System-owned cache of OpenStreetMap map tiles.
 */
public class OSMMapTilesCache extends TilesCache {

	public OSMMapTilesCache() {
		super("osm_tiles");
	}
}
