package com.ixvatro.common.util.storage;

/**
 * System-owned cache of ITLOS map tiles.
 */
public class ITLOSMapTilesCache extends TilesCache {

	public ITLOSMapTilesCache() {
		super("it_los_tiles");
	}
}
