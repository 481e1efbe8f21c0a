/*
 * Formats meters: above 1000 as kilometers with at most one decimal (1534 gives "1.5km", 2000
 * gives "2km"), otherwise as truncated whole meters.
 */
package com.ixvatro.common.util;

import java.text.DecimalFormat;

public class LocationHelper {
	public static String distance2String(double distance)
	{
		if(distance>1000.0)
		{
			DecimalFormat f = new DecimalFormat("#.#");
			return f.format(distance*0.001) + "km";
		}
		return ((int)distance) + "m";
	}
}
