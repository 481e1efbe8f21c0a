/*
 * Subclasses LinkedCache with only a constructor, which gives the superclass its own fixed string
 * key.
 */
package com.ixvatro.stuttgartjourneyplanner.utils.storage;

import com.ixvatro.common.util.storage.LinkedCache;

public class LinkedExtendedLinesSatTilesCache extends LinkedCache {
	
	public LinkedExtendedLinesSatTilesCache() {
		super( "shared_sat_tiles_extended_lines" );
	}
}
