package com.ixvatro.common.util.storage;

/**
 * System-owned cache of street map tiles.
 */
public class MapTilesCache extends TilesCache {

	public MapTilesCache() {
		super("map_tiles");
	}
}
