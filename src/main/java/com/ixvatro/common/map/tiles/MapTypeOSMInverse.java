/*
 * Fills the inherited map type fields for inverted OpenStreetMap tiles, taking the config file,
 * base URL and extension from AppConfig's Map_OSM_Inverse_Layer1 settings.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * Inverted OpenStreetMap tiles (AppConfig Map_OSM_Inverse_Layer1_*).
 */
public class MapTypeOSMInverse extends MapType {

    public MapTypeOSMInverse() {
        mapConfig = new MapConfiguration(AppConfig.getInstance().Map_OSM_Inverse_Layer1_ConfigFile, null);
        localizedName = R.string.map_type_osm_inverse;
        mapBaseUrl = AppConfig.getInstance().Map_OSM_Inverse_Layer1_BaseUrl;
        mapExtension = AppConfig.getInstance().Map_OSM_Inverse_Layer1_Extension;
        // It sets no zoomOffset, unlike MapTypeOSM, so it keeps the value MapType gives it.
        cacheName = "osm_inverse";
    }
}
