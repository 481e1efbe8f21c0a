/*
 * Shows trip event locations as entrance markers. Each drawLayer call removes the points it added
 * last time. It then reads a set of TripEvents stored in GlobalDataManager under a fixed key and
 * adds a copy of each located event with the entrance icon. The added copies are tracked in odvs,
 * so the next call can remove them.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SurroundingEntrancesLayer extends SurroundingPointsLayer
{
	private final static String LOG_TAG = "SurroundingEntancesLayer";
	Bitmap icon = null;
	/**
	 * Holds only the points this layer added, so it removes exactly those on the next draw.
	 */
	List<Odv> odvs = new ArrayList<Odv>();

	public SurroundingEntrancesLayer(Context context, MapConfiguration config, String key, String stopIdBuild, int updateDelay)
	{		
		super(context, config, key, stopIdBuild, updateDelay, false);
		icon = ImageHelper.getBitmap(getContext(), "entrance");
		if(icon == null)
			Log.d(LOG_TAG, "Warning: Icon is null.");
	}

	@Override
	public void drawLayer(Canvas canvas)
	{
		for(Odv odv : odvs)
		{
			removePoint(odv);
		}
		odvs.clear();
		// The stored value must be a Set of TripEvent. When it is absent, the old points are
		// already gone and no entrances are shown.
		Set<TripEvent> tripEvents = (Set<TripEvent>) GlobalDataManager.getInstance().getGlobalValue("SurroundingEntrancesLayer.TripEvents");
		if(tripEvents == null)
			return;

		Log.d(LOG_TAG ,"#TripEvents: "+tripEvents.size());
		for(TripEvent tripEvent : tripEvents)
		{
			if(tripEvent.getLocation()!=null)
			{
				// Copied so that the icon is set on the copy rather than on the event's own
				// location.
				Odv o=tripEvent.getLocation().copy();
				if(icon !=null)
					o.setIcon(icon);
				odvs.add(o);
				addPoint(o);		
			}			
		}	
		
	}


	@Override
	public void drawTooltips(Canvas canvas)
	{
	}


}
