package com.ixvatro.common.util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Plan metadata stored as JSON through Gson. Public instance fields are serialized; the static
 * constants are not.
 */
public class NetworkPlan implements Serializable {
    
    public static final String DOWNLOAD_TYPE_AUTO = "AUTO";
    public static final String DOWNLOAD_TYPE_ON_DEMAND = "ON_DEMAND";
    
    /**
     * Unique key of the NetworkPlan.
     */
    public String key = null;
    
    /**
     * Default label and description of the network plan.
     */
    public NetworkPlanI18n defaultI18n = new NetworkPlanI18n();
    
    /**
     * Download url.
     */
    public String downloadUrl = null;

    /**
     * Language specific labels and descriptions, keyed by language.
     */
    public HashMap<String, NetworkPlanI18n> i18n = new HashMap<String, NetworkPlanI18n>();
    
    /**
     * Timestamp of the data.
     */
    public long modificationStamp = -1;
    
    /**
     * This is the timestamp of the version of the networkplan
     * that is thought to be the latest by the server
     */
    public long officialModificationStamp = -1;
    
    /**
     * Thumbnail url.
     */
    public String thumbnailUrl = null;
    
    /**
     * Type of download that indicates either it is available by default (AUTO)
     * or only on demand (ON_DEMAND)
     * 
     * @see NetworkPlan#DOWNLOAD_TYPE_AUTO
     * @see NetworkPlan#DOWNLOAD_TYPE_ON_DEMAND
     */
    public String downloadType = DOWNLOAD_TYPE_AUTO;

    /**
     * Flag that is true if the network plan is downloaded
     */
    public boolean downloaded = false;
    
    public class NetworkPlanI18n implements Serializable
    {
        public String label = null;
        public String description = null;
    }
    
    public static NetworkPlan create(String serialized)
    {
        // Fields missing from the JSON keep the defaults set here (-1 stamps, AUTO, not
        // downloaded), because Gson uses the no-argument constructor.
        return new Gson().fromJson(serialized, NetworkPlan.class);
    }
    
    /**
     * Serialize the NetworkPlan into a JSON string.
     * 
     * @return The serialized NetworkPlan as string.
     */
    public String serialize()
    {
        return new Gson().toJson(this);
    }
    
    
    public void setLabel(String label)
    {
        defaultI18n.label = label;
    }

    /**
     * Creates the entry for lang on first use. Its description stays null until setDescription is
     * called with the same lang. lang is used as given, so "de" and "DE" are separate entries.
     */
    public void setLabel(String label, String lang)
    {
        NetworkPlanI18n i18nEntry;
        if(i18n.containsKey(lang))
        {
            i18nEntry = i18n.get(lang);
        }
        else
        {
            i18nEntry = new NetworkPlanI18n();
            i18n.put(lang, i18nEntry);
        }
        i18nEntry.label = label;
    }
    
    public void setDescription(String description)
    {
        defaultI18n.description = description;
    }

    public void setDescription(String description, String lang)
    {
        NetworkPlanI18n i18nEntry;
        if(i18n.containsKey(lang))
        {
            i18nEntry = i18n.get(lang);
        }
        else
        {
            i18nEntry = new NetworkPlanI18n();
            i18n.put(lang, i18nEntry);
        }
        i18nEntry.description = description;
    }

    public String getDownloadType() {
        return downloadType;
    }

    /**
     * Not checked against the two constants; any string is stored.
     */
    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }

    public boolean isDownloaded() {
        return downloaded ;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
