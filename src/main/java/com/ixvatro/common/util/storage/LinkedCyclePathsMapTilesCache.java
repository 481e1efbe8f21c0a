package com.ixvatro.common.util.storage;

/**
 * User-owned cache of cycle path map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedCyclePathsMapTilesCache extends LinkedCache {

	public LinkedCyclePathsMapTilesCache() {
		super("shared_cycle_paths_tiles");
	}
}
