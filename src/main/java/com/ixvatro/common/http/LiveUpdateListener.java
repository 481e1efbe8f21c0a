package com.ixvatro.common.http;

/**
 * Receives single results while a response is still being parsed, e.g. one Odv or one departure.
 */
public interface LiveUpdateListener {
	public void onContentUpdate(Object sender, Object content);
}
