package com.ixvatro.common.util.storage;

/**
 * System-owned cache of network plan tiles.
 */
public class NetPlanTilesCache extends TilesCache {

	public NetPlanTilesCache() {
		super("netplan_tiles");
	}
}
