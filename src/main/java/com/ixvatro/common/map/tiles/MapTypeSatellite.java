/*
 * Fills the inherited map type fields for satellite tiles from the AppConfig singleton, and gives
 * them the fixed cache name "sat".
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * Satellite tiles (AppConfig Map_Satellite_Layer1_*).
 */
public class MapTypeSatellite extends MapType {

    public MapTypeSatellite() {
        // The MapConfiguration is built from the configured config file, with null as its second
        // argument, as in the other map types.
        mapConfig = new MapConfiguration(AppConfig.getInstance().Map_Satellite_Layer1_ConfigFile, null);
        localizedName = R.string.map_type_satellite;
        mapBaseUrl = AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
        mapExtension = AppConfig.getInstance().Map_Satellite_Layer1_Extension;
        cacheName = "sat";
    }
}
