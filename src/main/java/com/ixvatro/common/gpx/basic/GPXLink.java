package com.ixvatro.common.gpx.basic;

import java.io.Serializable;

/**
 * A GPX link element: the target URL (href) and an optional text.
 */
public class GPXLink implements Serializable {
	public String url;
	public String text;
}
