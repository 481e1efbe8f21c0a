package com.ixvatro.common.util.storage;

/**
 * System-owned cache of cycle path map tiles.
 */
public class CyclePathsMapTilesCache extends TilesCache {

	public CyclePathsMapTilesCache() {
		super("cycle_paths_tiles");
	}
}
