/*
 * Persists the HandyTicketDE MSISDN, PIN, UID and selected traffic network in SharedPreferences.
 * The constructor first collects the kvpId of every configured traffic network from AppConfig and
 * only then calls load, because load checks the stored network against that list. Setters turn
 * null into "" and replace a non-empty PIN with its MD5 hex digest, so the raw PIN is never held.
 * save writes all four keys and commits.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.SharedPreferences;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.TicketingSettings;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class HandyTicketDESettings extends TicketingSettings
{
    public final static String KEY_MSISDN = "Ticketing.HandyTicketDE.MSISDN";
    public final static String KEY_PIN = "Ticketing.HandyTicketDE.PIN";    
    private final static String KEY_UID = "Ticketing.HandyTicketDE.UID";
    private final static String KEY_USER_SELECTED_TRAFFIC_NETWORK = "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork";

    /**
     * The "" defaults double as the fallback values that load passes to getString when a key is
     * absent.
     */
    String pin = "";
    String uid = "";
    String msisdn = "";
    
    String userSelectedTrafficNetwork = null;
    
    String version = "2.0.2";
    String portalVersion = "5.4.2";
    
    List<String> validTNs;
    
    public HandyTicketDESettings(SharedPreferences preferences)
    {
        super(preferences);
        
        // This list must be filled before load() below, which uses it to validate the stored
        // traffic network.
        validTNs = new ArrayList<String>(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.size());
        
        for (AppConfig.HandyTicketDETrafficNetworkConfig currentTrafficNetworkConfig : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values())
        {
            validTNs.add(currentTrafficNetworkConfig.kvpId);
        }
        
        load();
    }

    /**
     * The PIN is encoded as UTF-8 bytes and digested with MD5, giving 16 bytes. Each byte becomes
     * two lowercase hex digits, so the result is 32 characters long; for example, byte -1 is
     * formatted as "ff". If any exception occurs, the stack trace is printed and null is returned.
     */
    protected String generateMD5Hash(String pin)
    {
        String retVal = null;
        
        try
        {
            byte[] pinBytes = pin.getBytes("UTF-8");
            
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = digest.digest(pinBytes);

            StringBuilder hexHashStr = new StringBuilder();
                       
            for (int i = 0; i < hashBytes.length; i++)
            {
                hexHashStr.append(String.format("%02x", hashBytes[i]));
            }
            
            retVal = hexHashStr.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return retVal;
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    /**
     * Returns the stored MD5 hex digest, not the PIN as entered.
     */
    public String getPin()
    {
        return pin;
    }

    public String getPortalVersion()
    {
        return portalVersion;
    }
    
    public String getUid()
    {
        return uid;
    }

    public String getUserSelectedTrafficNetwork()
    {
        return userSelectedTrafficNetwork;
    }

    public String getVersion()
    {
        return version;
    }
    
    @Override
    public void load()
    {
        msisdn = preferences.getString(KEY_MSISDN, msisdn);
        pin = preferences.getString(KEY_PIN, pin);        
        uid = preferences.getString(KEY_UID, uid);
        
        // The fallback is the kvpId of the first entry in the config map's iteration order. An
        // empty map makes iterator().next() throw NoSuchElementException.
        String defaultTN = preferences.getString(KEY_USER_SELECTED_TRAFFIC_NETWORK, 
                AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.entrySet().iterator().next().getValue().kvpId);
        
        // if the read userSelectedTrafficNetwork isn't valid anymore, set the first available tn
        if(this.validTNs.contains(defaultTN))
        {
            this.userSelectedTrafficNetwork = defaultTN;
        }
        else
        {
            this.userSelectedTrafficNetwork = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.entrySet().iterator().next().getValue().kvpId;
        }       
    }
    
    @Override
    public void save()
    {
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.putString(KEY_MSISDN, msisdn);
        editor.putString(KEY_PIN, pin);
        editor.putString(KEY_UID, uid);
        editor.putString(KEY_USER_SELECTED_TRAFFIC_NETWORK, userSelectedTrafficNetwork);
        
        editor.commit();
    }
    
    public void setMsisdn(String msisdn)
    {
        this.msisdn = (msisdn != null) ? msisdn : "";
    }
    
    public void setPin(String pin)
    {
        // A null or empty PIN becomes "", which makes isValidPin false. Any other value is stored
        // only as its digest.
        if(pin != null && !pin.equals(""))
        {
            this.pin = generateMD5Hash(pin);            
        }
        else
        {
            this.pin = "";
        }
    }
    
    public void setUid(String uid)
    {
        this.uid = (uid != null) ? uid : "";
    }

    public void setUserSelectedTrafficNetwork(String userSelectedTrafficNetwork)
    {
        // An id not in the configured list, including null, is ignored and the current selection
        // stays.
        if(this.validTNs.contains(userSelectedTrafficNetwork))
        {
            this.userSelectedTrafficNetwork = userSelectedTrafficNetwork;
        }
    }

    @Override
    public String toString()
    {
        // The pin shown here is the stored digest.
        return "HandyTicketDESettings [pin=" + pin + ", uid=" + uid + ", msisdn=" + msisdn + ", userSelectedTrafficNetwork=" + userSelectedTrafficNetwork + "]";
    }
}
