/*
 * Holds the settings of one kind of map: its layer configuration, the resource id of its display
 * name, its tile base URL, its file extension and its cache name. The constructor fills them from
 * the layer-one values of AppConfig. The static create method maps a type name to a MapType or
 * subclass instance, and setters let callers replace each value afterwards.
 */
package com.ixvatro.common.map.tiles;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.util.AppConfig;

public class MapType {
    protected String cacheName;

    protected int localizedName;
    protected String mapBaseUrl;
    protected MapConfiguration mapConfig;
    /**
     * Field initialisers run before the constructor body, so this URL is already set when the
     * constructor builds mapConfig from it.
     */
    protected String mapConfigUrl = AppConfig.getInstance().Map_Layer1_ConfigFile;
    protected String mapExtension;
    protected int zoomOffset;

    public MapType() {
        // Built eagerly on every construction, including each call to create that returns plain
        // MapType.
        mapConfig = new MapConfiguration(mapConfigUrl, null);
        localizedName = R.string.map_type_map;
        mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
        mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
        cacheName = "map";
    }


    /**
     * Names are compared case-insensitively, so "osm" and "OSM" both give MapTypeOSM. Any name
     * outside the seven listed raises IllegalArgumentException, and a null name fails on the first
     * equalsIgnoreCase call.
     */
    public static MapType create(String mapType) {
        if (mapType.equalsIgnoreCase("MAP")) {
            return new MapType();
        } else if (mapType.equalsIgnoreCase("OSM")) {
            return new MapTypeOSM();
        } else if (mapType.equalsIgnoreCase("OSM_INVERSE")) {
            return new MapTypeOSMInverse();
        } else if (mapType.equalsIgnoreCase("IT_LOS")) {
            return new MapTypeITLOS();
        } else if (mapType.equalsIgnoreCase("SATELLITE")) {
            return new MapTypeSatellite();
        } else if (mapType.equalsIgnoreCase("NETPLAN")) {
            return new MapTypeNetPlan();
        } else if (mapType.equalsIgnoreCase("TOP")) {
            return new MapTypeTop();
        } else {
            throw new IllegalArgumentException("Unknown MapType!");
        }
    }

    public String getCacheName() {
        return cacheName;
    }

    public int getLocalizedName() {
        return localizedName;
    }

    public String getMapBaseUrl() {
        return mapBaseUrl;
    }

    public MapConfiguration getMapConfig() {
        return mapConfig;
    }

    public String getMapExtension() {
        return mapExtension;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public void setLocalizedName(int localizedName) {
        this.localizedName = localizedName;
    }

    public void setMapBaseUrl(String mapBaseUrl) {
        this.mapBaseUrl = mapBaseUrl;
    }

    public void setMapConfig(MapConfiguration mapConfig) {
        this.mapConfig = mapConfig;
    }

    public void setMapExtension(String mapExtension) {
        this.mapExtension = mapExtension;
    }
}
