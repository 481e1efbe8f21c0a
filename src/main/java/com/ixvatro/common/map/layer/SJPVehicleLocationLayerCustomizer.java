/*
 * Sends a vehicle location request for the layer, provided the layer is visible. If the layer
 * hides positions, its timer is stopped instead. Otherwise a given line is requested, or else the
 * given vehicle modes within the rectangle. With no line and no modes, nothing is sent.
 */
package com.ixvatro.common.map.layer;

import android.graphics.Point;

import com.ixvatro.common.map.layer.customizer.VehicleLocationLayerCustomizer;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.veloc.VelocRequest;

import java.util.HashSet;

public class SJPVehicleLocationLayerCustomizer extends VehicleLocationLayerCustomizer
{			
	public void sendRequest(VehicleLocationLayer layer, HashSet<Integer> vehicleMods, Line line, Point upperLeft, Point lowerRight)
	{
		if (!layer.isVisible())
			return;
		
		
		if (layer.hideVehiclePositions())
			layer.stopRequestTimer();
		else if (line != null)
		{
			VelocRequest pRequest = new VelocRequest(line, layer);
			pRequest.start();
		}
		else if (vehicleMods.size() != 0)
		{
			VelocRequest pRequest = new VelocRequest(layer.minDelayTimeForVehicleToShow, vehicleMods, upperLeft, lowerRight, layer);
			pRequest.start();
		}

	}	
}
