package com.ixvatro.common.util.storage;

/**
 * User-owned cache of ITLOS map tiles linked to their owners (e.g. offline trips).
 */
public class LinkedITLOSMapTilesCache extends LinkedCache {

	public LinkedITLOSMapTilesCache() {
		super("shared_it_los_tiles");
	}
}
