/*
 * Fills the inherited map type fields for OpenStreetMap tiles, taking the config file, base URL,
 * extension and zoom offset from the AppConfig singleton.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * OpenStreetMap tiles (AppConfig Map_OSM_Layer1_*).
 */
public class MapTypeOSM extends MapType {

    public MapTypeOSM() {
        mapConfig = new MapConfiguration(AppConfig.getInstance().Map_OSM_Layer1_ConfigFile, null);
        localizedName = R.string.map_type_osm;
        mapBaseUrl = AppConfig.getInstance().Map_OSM_Layer1_BaseUrl;
        mapExtension = AppConfig.getInstance().Map_OSM_Layer1_Extension;
        cacheName = "osm";
        // Of the map types shown, only this one sets zoomOffset; the others keep the value MapType
        // gives it.
        zoomOffset = AppConfig.getInstance().Map_OSM_Layer1_ZoomOffset;
    }
}
