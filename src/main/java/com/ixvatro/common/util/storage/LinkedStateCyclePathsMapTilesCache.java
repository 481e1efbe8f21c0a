package com.ixvatro.common.util.storage;

/**
 * User-owned cache of state cycle path map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedStateCyclePathsMapTilesCache extends LinkedCache {

	public LinkedStateCyclePathsMapTilesCache() {
		super("shared_state_cycle_paths_tiles");
	}
}
