package com.ixvatro.stuttgartjourneyplanner.map.layers;

import android.content.Context;
import android.os.Handler;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.ParkingObjectLayer2;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

public class SJPParkingObjectLayer2 extends ParkingObjectLayer2 {

	Handler UI = new Handler();
	private Odv selectedParkingObject;

	/**
	 * Below -1 means unknown. The level from the feed is used only when no occupancy count exists
	 * and free places cannot be set against the NumberOfCarParkingPlaces attribute.
	 */
	public SJPParkingObjectLayer2(Context context, MapConfiguration config, int drawPriority) {
		super(context, config, drawPriority);
	}

	@Override
	public void onContentUpdate(Object sender, Object content)
	{
		if (!(content instanceof Odv))
			return ;

		Odv odv = (Odv)content;
		odv.getTags().add("TAG_PARKING");
		odv.setType("poi");

		// Only new points get an icon; a repeated update for a known point skips this block.
		if ((!containsPoint(odv)))
		{
			boolean realTime = odv.getAttributes().get("RealtimeAvailable").equals("1");
			String markerAppendix = "";
			if (realTime)
			{
				if (odv.getCoordInfoDetails() != null && odv.getCoordInfoDetails().realTimeInfo != null)
				{
					if ( (odv.getCoordInfoDetails().realTimeInfo.occupiedPlaces == -1) && (!(odv.getCoordInfoDetails().realTimeInfo.freePlaces != -1 && odv.getAttributes().containsKey("NumberOfCarParkingPlaces"))) )
					{
						if (odv.getCoordInfoDetails().realTimeInfo.occupiedLevel != -1)
						{
							if (odv.getCoordInfoDetails().realTimeInfo.occupiedLevel == 0)//0 - free places. LOW
							{
								markerAppendix = "_low";
							}
							else if (odv.getCoordInfoDetails().realTimeInfo.occupiedLevel == 1)//1 - some availability. HIGH
							{
								markerAppendix = "_high";
							}
							else //2 - full. FULL
							{
								markerAppendix = "_full";
							}
						}
					}
					else
					{

						// occupiedPlaces is read directly as a percentage, not as a count.
						int occupiedPercents = odv.getCoordInfoDetails().realTimeInfo.occupiedPlaces;

						if (occupiedPercents == -1)
						{
							try {
								int allPlaces = Integer.parseInt(odv.getAttributes().get("NumberOfCarParkingPlaces"));
								// A percentage is computed only when the free count is known, the
								// total is positive and some places are taken; otherwise it stays -1
								// and no suffix is added.
								if (odv.getCoordInfoDetails().realTimeInfo.freePlaces >= 0 && allPlaces > 0)
								{
									int occupiedPlaces = allPlaces - odv.getCoordInfoDetails().realTimeInfo.freePlaces;

									if (occupiedPlaces > 0)
									{
										// Example: 200 places, 50 free gives 150*100/200 = 75,
										// which is "_high" (70..89).
										occupiedPercents = occupiedPlaces*100/allPlaces;
									}
								}
							} catch(NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						}

						if (occupiedPercents != -1)
						{

							//Occupation level circle icon
							if (occupiedPercents < 70)
							{
								//low
								markerAppendix = "_low";
							}
							else if (occupiedPercents >= 70 && occupiedPercents < 90)
							{
								//high
								markerAppendix = "_high";
							}
							else
							{
								//full
								markerAppendix = "_full";
							}

						}						

					}
				}
			}

			String type = "parking_house";
			if (odv.getAttributes().get("ParkingObjectType").equals("2"))
				type = "parking_spot";

			// With a suffix the icon is, for example, "parking_house_high"; without one the plain
			// icon is used.
			odv.setIcon(ImageHelper.getBitmap(getContext(), type + markerAppendix));

			addPoint(odv);			
		}

		// The tooltip for the selected object opens only when the map is centred exactly on it, and the
		// posted step runs only while it still is and the point is still shown (each update posts it, and a
		// new zoom level fetches the points again). The selection is cleared afterwards, so it opens once.
		if (selectedParkingObject != null && odv.getID().equals(selectedParkingObject.getID()))
		{	
			if (myMapView.getCenter().getCoordX() == selectedParkingObject.getCoordX() &&
				myMapView.getCenter().getCoordY() == selectedParkingObject.getCoordY())
			{
				for (final PointLayer.InteractablePoint ip : this.getPoints())
				{
					if (ip.odv.getID().equals(selectedParkingObject.getID()))
					{	
						UI.post(new Runnable()
						{
							@Override
							public void run()
							{
								int index = getPoints().indexOf(ip);
								if (index < 0 || myMapView.getCenter().getCoordX() != ip.odv.getCoordX() || myMapView.getCenter().getCoordY() != ip.odv.getCoordY())
									return;
								showTooltipOfPoint(index);
								myMapView.moveViewByPixels(0, -myMapView.getHeight()/4);
								selectedParkingObject = null;
							}
						});
						break;
					}
				}
			}
		}
	}

	public void setSelectedParkingObject(Odv odv)
	{
		this.selectedParkingObject = odv;
	}

}
