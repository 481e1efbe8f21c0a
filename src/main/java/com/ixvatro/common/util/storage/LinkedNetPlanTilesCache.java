package com.ixvatro.common.util.storage;

/**
 * User-owned cache of network plan tiles linked to their owners.
 */
public class LinkedNetPlanTilesCache extends LinkedCache {

	public LinkedNetPlanTilesCache() {
		super("shared_netplan_tiles");
	}
}
