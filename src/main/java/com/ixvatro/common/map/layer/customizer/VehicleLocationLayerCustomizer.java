package com.ixvatro.common.map.layer.customizer;

import android.graphics.Point;

import com.ixvatro.common.map.layer.VehicleLocationLayer;
import com.ixvatro.efa.basic.Line;

import java.util.HashSet;

/**
 * Lets an app replace how the vehicle location layer requests vehicle positions
 * (AppConfig.Map_VehicleLocationLayer_Customizer).
 */
public abstract class VehicleLocationLayerCustomizer
{
	/**
	 * Sends the request for the vehicles of the given modes or line inside the box from upperLeft
	 * to lowerRight; the layer receives the response.
	 */
	public abstract void sendRequest(VehicleLocationLayer layer, HashSet<Integer> vehicleMods, Line line, Point upperLeft, Point lowerRight);
}
