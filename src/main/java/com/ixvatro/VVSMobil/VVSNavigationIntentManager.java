/*
 * Turns a purchaseticket deep link into a purchasable Ticket and stores it globally under
 * CURRENT_TICKET_TO_PURCHASE. handleURIParameters splits the query into decoded key/value pairs
 * and requires uniqueID, zones, origin and destination. It copies the zones and both stops into
 * two product-data objects, which it wraps in a ticket extension. getOdv turns each
 * colon-separated stop value into an Odv. Any exception, including a malformed item or a
 * non-numeric uniqueID, makes the method return false without saving anything.
 */
package com.ixvatro.VVSMobil;

import android.net.Uri;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.content.NavigationIntentManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VVSNavigationIntentManager extends NavigationIntentManager
{
    /**
     * Key under which handleURIParameters saves the parsed ticket in GlobalDataManager.
     */
    public static final String CURRENT_TICKET_TO_PURCHASE = "CurrentTicketToPurchase";

    /**
     * Splits a stop value on colons into ID, name and place name, setting each only when present;
     * "8001:Main:City" gives ID 8001, name Main and place City, while a value without colons sets
     * only the ID.
     */
    private Odv getOdv(String s)
    {
        Odv o = new Odv();
        o.setType("stop");
        String[] subParams = s.split(":");
        if(subParams.length>=1)
            o.setID(subParams[0]);
        if(subParams.length>=2)
            o.setName(subParams[1]);
        if(subParams.length>=3)
            o.setPlaceName(subParams[2]);
        return o;
    }

    @Override
    public boolean handleURIParameters(Uri uri)
    {
        try
        {
            if (uri==null || uri.getHost()==null)
                return false;

            // Rewrites the single-byte escape %DF as the two-byte UTF-8 escape %C3%9F, so the
            // UTF-8 decoding below accepts it.
            String uriStr = uri.toString().replaceAll("%DF", "%C3%9F");

            // With no "?", indexOf gives -1, so the whole URI becomes the parameter
            // string.
            String params = uriStr.substring(uriStr.indexOf("?") + 1);
            String[] items = params.split("&");


            // Hosts other than purchaseticket, and an empty parameter string, skip all parsing and
            // still return true.
            if("purchaseticket".equals(uri.getHost()) && !"".equals(params))
            {
                Ticket ticket = new Ticket();
                VVSEOSUptradeLibTicketExtension ext = new VVSEOSUptradeLibTicketExtension();
                VVSEOSUptradeLib.EOSProductData productData = new VVSEOSUptradeLib.EOSProductData();
                VVSEOSUptradeLib.EOSSimpleProductData simpleProductData = new VVSEOSUptradeLib.EOSSimpleProductData();

                HashMap<String, String> stringParams = new HashMap<String, String>();
                for(int ii=0; ii<items.length; ii++)
                {
                    // An item without "=" has no subParams[1], so it throws and the method returns
                    // false; a repeated key keeps its last value.
                    String[] subParams = items[ii].split("=");
                    stringParams.put(URLDecoder.decode(subParams[0], "UTF-8"), URLDecoder.decode(subParams[1], "UTF-8"));
                }
                // Each required key that is missing returns false at once, before anything is
                // saved.
                if(!stringParams.containsKey("uniqueID"))
                    return false;
                ticket.setUid(stringParams.get("uniqueID"));
                if(!stringParams.containsKey("zones"))
                    return false;
                String zones[] = stringParams.get("zones").split(":");
                List<String> tmsZones = new ArrayList<String>();
                for(String zone : zones)
                {
                   int pos = zone.indexOf("/");
                   String z = (pos==-1) ? zone : zone.substring(0, zone.indexOf("/"));
                   tmsZones.add(z);
                }
                productData.setTMSTariffZoneIdentifiers(tmsZones);
                simpleProductData.setTMSTariffZoneIdentifiers(tmsZones);
                if(stringParams.containsKey("category"))
                    ticket.setCategory(stringParams.get("category"));
                if(!stringParams.containsKey("origin"))
                    return false;
                Odv origin = getOdv(stringParams.get("origin"));
                VVSEOSUptradeLib.EOSLocation startLocation = new VVSEOSUptradeLib.EOSLocation();
                startLocation.setTMSIdentifier(origin.getID());
                startLocation.setTMSName(origin.getFullNameWithoutPlatform());
                startLocation.setTMSType(0);
                productData.setTMSStartLocation(startLocation);
                simpleProductData.setTMSStartLocation(startLocation);
                if(!stringParams.containsKey("destination"))
                    return false;
                Odv destination = getOdv(stringParams.get("destination"));
                VVSEOSUptradeLib.EOSLocation destinationLocation = new VVSEOSUptradeLib.EOSLocation();
                destinationLocation.setTMSIdentifier(destination.getID());
                destinationLocation.setTMSName(destination.getFullNameWithoutPlatform());
                destinationLocation.setTMSType(0);
                productData.setTMSDestinationLocation(destinationLocation);
                simpleProductData.setTMSDestinationLocation(destinationLocation);

                // The touched-zone text is the short-trip string when the uniqueID matches the
                // configured short-trip ID. Otherwise, when the ticket name matches the configured
                // name, it is a string keyed by the fare cut to a whole number.
                if(ticket.getUid()!=null && ticket.getUid().equals(AppConfig.getInstance().Ticket_ShortTripTicketID))
                {
                    ticket.setTouchedZones(I18n.get("Ticket.TouchedZones_ShortTrip"));
                }
                else if(AppConfig.getInstance().Ticket_TouchedZonesName != null && AppConfig.getInstance().Ticket_TouchedZonesName.equals(ticket.getName()))
                {
                    ticket.setTouchedZones(I18n.get("Ticket.TouchedZones_" + (int)ticket.getFare()));
                }

                productData.setTMSProductIdentifier(VVSEOSUptradeLib.getTMSProductIdentifierFromUID(ticket.getUid()));
                // parseInt throws for a non-numeric uniqueID, which ends in the catch and returns
                // false.
                productData.setTMSTariffLevelIdentifier(VVSEOSUptradeLib.getTMSTariffLevelIdentifier(ticket.getCategory(), Integer.parseInt(ticket.getUid())));
                simpleProductData.setTMSProductIdentifier(VVSEOSUptradeLib.getTMSProductIdentifierFromUID(ticket.getUid()));
                ext.setProductData(productData);
                ext.setSimpleProductData(simpleProductData);
                ticket.setTicketExtension(ext);
                ticket.setPurchasable(true);

                // Saving happens only after every required value has parsed, so a failed link
                // never reaches this call.
                GlobalDataManager.getInstance().saveGlobalValue(CURRENT_TICKET_TO_PURCHASE, ticket);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
