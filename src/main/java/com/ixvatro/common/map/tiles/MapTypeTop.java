/*
 * Fills the inherited map type fields for topographic tiles from the AppConfig singleton, under
 * the fixed cache name "top".
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * Topographic tiles (AppConfig Map_Top_Layer1_*).
 */
public class MapTypeTop extends MapType {

    public MapTypeTop() {
        // Like the satellite type, it leaves zoomOffset at the value MapType gives it.
        mapConfig = new MapConfiguration(AppConfig.getInstance().Map_Top_Layer1_ConfigFile, null);
        localizedName = R.string.map_type_top;
        mapBaseUrl = AppConfig.getInstance().Map_Top_Layer1_BaseUrl;
        mapExtension = AppConfig.getInstance().Map_Top_Layer1_Extension;
        cacheName = "top";
    }
}
