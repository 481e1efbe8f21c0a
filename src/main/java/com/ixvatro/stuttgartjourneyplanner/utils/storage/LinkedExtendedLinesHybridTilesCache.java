/*
 * Subclasses LinkedCache with only a constructor, which passes one fixed string key to the
 * superclass.
 */
package com.ixvatro.stuttgartjourneyplanner.utils.storage;

import com.ixvatro.common.util.storage.LinkedCache;

public class LinkedExtendedLinesHybridTilesCache extends LinkedCache {
	
	public LinkedExtendedLinesHybridTilesCache() {
		super( "shared_hybrid_tiles_extended_lines" );
	}
}
