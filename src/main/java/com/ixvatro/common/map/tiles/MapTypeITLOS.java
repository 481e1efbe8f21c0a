package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;

/**
 * IT LOS traffic tiles from the map broker (AppConfig Map_IT_LOS_BaseUrl) on the geometry of the
 * layer-1 map.
 */
public class MapTypeITLOS extends MapType {

    public MapTypeITLOS() {
        localizedName = R.string.map_type_it_los;
        mapBaseUrl = AppConfig.getInstance().Map_IT_LOS_BaseUrl;
        cacheName = "it_los";
    }
}
