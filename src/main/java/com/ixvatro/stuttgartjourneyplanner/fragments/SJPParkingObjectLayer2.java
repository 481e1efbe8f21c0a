/*
 * Turns parking objects delivered to the map layer into POI points whose icon depends on object
 * type and realtime occupancy. It also opens the tooltip of one preselected object.
 * setSelectedParkingObject stores the object to highlight. When onContentUpdate later receives
 * that object while the map is centred exactly on it, the tooltip is shown via the UI handler and
 * the selection is cleared.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.Context;
import android.os.Handler;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.ParkingObjectLayer2;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

public class SJPParkingObjectLayer2 extends ParkingObjectLayer2 {

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the layer.
     */
    Handler UI = new Handler();
    private Odv selectedParkingObject;
	public SJPParkingObjectLayer2(Context context, MapConfiguration configuration, int Priority) {
		super(context, configuration, Priority);
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		if (newContent instanceof Odv) {
			Odv p = (Odv) newContent;
			// The tag and the POI type are applied on every update, also to points already on the
			// layer.
			p.getTags().add("TAG_PARKING");
			p.setType(Odv.TYPE_ODV_POI);
			boolean hasRealtime = false;
			// Realtime occupancy is used only when this attribute is the string "1".
			if (p.getAttributes().containsKey("RealtimeAvailable") && "1".equals(p.getAttributes().get("RealtimeAvailable"))) {
				hasRealtime = true;
			}
			// Points already on the layer are not added again.
			if (!containsPoint(p)) {
				String occupied = "";
				if (hasRealtime && p.getCoordInfoDetails() != null && p.getCoordInfoDetails().realTimeInfo != null) {
					// Realtime information available
					double d = p.getCoordInfoDetails().realTimeInfo.freePlaces;
					int realtimeOccPercentage = p.getCoordInfoDetails().realTimeInfo.occupiedPlaces;
					// occupiedPlaces is read as a percentage: 65 gives "_low", 85 gives "_high"
					// and 90 or more gives "_full"; without realtime data the suffix stays empty.
					if (realtimeOccPercentage < 70) {
						occupied = "_low";
					}
					else if ( realtimeOccPercentage >=70 && realtimeOccPercentage < 90 ) {
						occupied = "_high";
					}
					else {
						occupied = "_full";
					}
				}
				String type = "parking_house";
				// Type "2" selects the spot icon and anything else the house icon, so 85 percent
				// on a spot gives the bitmap name parking_spot_high.
				if ("2".equals(p.getAttributes().get("ParkingObjectType"))) {
					type = "parking_spot";
				}
				p.setIcon(ImageHelper.getBitmap(getContext(), type + occupied));
				addPoint(p);
			}
			// The map centre must equal the object's coordinates exactly, compared as doubles, for
			// the tooltip to open.
			if (selectedParkingObject != null && p.getID().equals(selectedParkingObject.getID()) && myMapView.getCenter().getCoordX() == selectedParkingObject.getCoordX() && myMapView.getCenter().getCoordY() == selectedParkingObject.getCoordY()) {
					for (final PointLayer.InteractablePoint point1 : getPoints()) {
						if (point1.odv.getID().equals(selectedParkingObject.getID())) {
							UI.post(new Runnable() {
								@Override
								public void run() {
									// Show the tooltip of the selected parking object.
									showTooltipOfPoint(getPoints().indexOf(point1));
									// After the tooltip opens the view shifts by a quarter of its
									// height, and clearing the selection stops later updates from
									// repeating this.
									myMapView.moveViewByPixels(0.0, -myMapView.getHeight()/4);
									selectedParkingObject = null;
								}
							});
							// Only the first matching point is handled.
							return;
						}
					}
			}
		}
	}
	
	public void setSelectedParkingObject(Odv selectedParkingObject) {
		this.selectedParkingObject = selectedParkingObject;
	}
}
