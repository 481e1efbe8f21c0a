/*
 * Fills the inherited map type fields for network plan tiles, taking the config file, base URL and
 * tile extension from the AppConfig singleton.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

/**
 * Network plan tiles (AppConfig Map_Interactive_Netplan_Layer1_*).
 */
public class MapTypeNetPlan extends MapType {

    public MapTypeNetPlan() {
        mapConfig = new MapConfiguration(AppConfig.getInstance().Map_Interactive_Netplan_Layer1_ConfigFile, null);
        localizedName = R.string.map_type_netplan;
        mapBaseUrl = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_BaseUrl;
        mapExtension = AppConfig.getInstance().Map_Interactive_Netplan_Layer1_Extension;
        // The cache name is a literal rather than a configured value; each shown map type uses its
        // own, such as "osm" or "sat".
        cacheName = "netplan";
    }
}
