package com.ixvatro.efa.gis;

import com.ixvatro.common.util.storage.LinkedCache;

/**
 * User-owned cache of GIS vector data linked to their owners (e.g. offline trips).
 */
public class LinkedGISDataCache extends LinkedCache {

	public LinkedGISDataCache() {
		super("shared_gis_data");
	}
}
