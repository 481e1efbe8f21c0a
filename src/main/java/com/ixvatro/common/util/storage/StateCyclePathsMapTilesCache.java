package com.ixvatro.common.util.storage;

/**
 * System-owned cache of state cycle path map tiles.
 */
public class StateCyclePathsMapTilesCache extends TilesCache {

	public StateCyclePathsMapTilesCache() {
		super("state_cycle_paths_tiles");
	}
}
