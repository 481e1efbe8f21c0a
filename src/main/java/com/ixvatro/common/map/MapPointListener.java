package com.ixvatro.common.map;

import com.ixvatro.efa.basic.Odv;

/**
 * Told when the user taps a point of a point layer.
 */
public interface MapPointListener {
	public void onPointClicked(Odv point);
}
