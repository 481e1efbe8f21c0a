/*
 * Subclasses LinkedCache with only a constructor, which hands the superclass one fixed string key.
 */
package com.ixvatro.stuttgartjourneyplanner.utils.storage;

import com.ixvatro.common.util.storage.LinkedCache;

public class LinkedExtendedLinesMapTilesCache extends LinkedCache {
	
	public LinkedExtendedLinesMapTilesCache() {
		super( "shared_map_tiles_extended_lines" );
    }
}
