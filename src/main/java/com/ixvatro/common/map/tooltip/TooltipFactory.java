/*
 * Builds the map's tooltip variants, each method returning a new instance sized by the given
 * maximum width, with the parking variant also taking an Odv.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvatro.efa.basic.Odv;

public class TooltipFactory {

	public DeparturesTooltip createDeparturesTooltip(Context activityContext, int maxWidth, int maxHeight, Bitmap oevIcon) {
		return new DeparturesTooltip(activityContext,maxWidth,maxHeight);
	}
	
	public Tooltip createTooltip(Context activityContext, int maxWidth) {
		return new Tooltip(activityContext,maxWidth);
	}

	public DisruptionTooltip createDisruptionTooltip(Context activityContext,int maxWidth, Bitmap oevIcon) {
		return new DisruptionTooltip(activityContext,maxWidth);
	}

	public ParkingObjectTooltip createParkingTooltip(Context activityContext, int maxWidth, Odv odv) {
		return new ParkingObjectTooltip(activityContext,odv,maxWidth);
	}

	/**
	 * Vehicle-sharing tooltips are plain Tooltip instances, built the same way as createTooltip.
	 */
	public Tooltip createVehicleSharingTooltip(Context activityContext, int maxWidth, Odv odv) {
		return createTooltip(activityContext,maxWidth);
	}
}
