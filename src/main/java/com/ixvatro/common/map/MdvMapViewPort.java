/*
 * Captures the center and zoom level of a map surface viewport at construction and exposes them
 * read-only.
 */
package com.ixvatro.common.map;

import com.ixvatro.efa.basic.Odv;

public class MdvMapViewPort {

	private Odv center;
	private int zoomLevel;
	
	public MdvMapViewPort(MapSurfaceView.MapViewPort viewport) {
		center = viewport.center;
		zoomLevel = viewport.zoomLevel;
	}

	public Odv getCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}
	
}
