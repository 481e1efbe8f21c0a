/*
 * Tiled map layer that clears its cached tiles when created and then refreshes them on a timer. On
 * each heartbeat while the layer is visible, it resets the tile manager and asks for a repaint
 * once more than updateInterval has passed since the last refresh, 60 seconds by default. If the
 * tile manager uses a MapBroker formatter, that formatter is given this layer's map type.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.view.View;

import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MapBrokerTileStorageFormatter;
import com.ixvatro.common.util.DateTimeHelper;

public class ITLOSLayer extends TiledLayer
{
	private String validityUrl;

	public long updateInterval = 1000 * 60;
	private long lastUpdate = -1;
	
	public ITLOSLayer(	Context context, View view, MapConfiguration config, 
			String cacheFolder, String tileCatalogUrl, String rootUrl, 
			boolean realTimeCheck)
	{
		super(context, view, config, cacheFolder, tileCatalogUrl, false, rootUrl, realTimeCheck, false);
		ITiletStorageFormatter formatter = tileManager.getTileStorageFormatter();
		if(formatter instanceof MapBrokerTileStorageFormatter)
		{
			MapBrokerTileStorageFormatter mapBrokerTileStorageFormatter = (MapBrokerTileStorageFormatter)formatter;
			mapBrokerTileStorageFormatter.setMapType(getMapType());
		}
		tileManager.removeCaches();
		forceTileRefresh();
	}
	
	protected void forceTileRefresh()
	{
		tileManager.reset();
		setNeedsRepaint();
		lastUpdate = DateTimeHelper.now();
	}

	@Override
	public void onHeartbeat(long millis)
	{
		super.onHeartbeat(millis);
		if(isVisible())
		{
			long now = DateTimeHelper.now();
			long diff = now - lastUpdate;
			// A negative difference, as after the clock is set back, also forces a refresh, so
			// refreshing does not stall until the clock catches up.
			if(diff < 0 || diff > updateInterval)
			{
				forceTileRefresh();
			}
		}
	}
	
}
