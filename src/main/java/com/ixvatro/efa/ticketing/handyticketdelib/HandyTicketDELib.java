/*
 * Connects the app's MobileTicketing framework to the HTD library's activities for ticket
 * purchases. purchaseTicket reads the selected trip from GlobalDataManager and first resolves any
 * current-position endpoint to a named place. It then either builds a getVBAuskunftIDRequest XML
 * and passes it straight to HTDActivity (firePurchaseRequest), or wraps the request in a SOAP
 * envelope, posts it to the configured Auskunft server and opens HTDActivity with the returned
 * request ID (fireRequestIdRequest). loadAvailableTickets loads offers through
 * AvailableTicketsLoader, tags them with this backend and marks them non-purchasable, and starts a
 * hidden HTD sync while the app preference says it has not run. kvpRanges, filled by
 * loadStopID2KVP, maps numeric stop ID ranges to kvp and pv values for getKVP and getPV; while it
 * is empty those lookups return 0 and the config values are used instead.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.template.TicketingBaseActivity;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ticketing plugin that hands ticket purchases over to the HTDLib.
 */
public class HandyTicketDELib extends MobileTicketing
{
	private final static String LOG_TAG = "HandyTicketDELib";
	
	/**
	 * Stop ID ranges from loadStopID2KVP, scanned in insertion order by getKVP and getPV, so when
	 * ranges overlap the earlier entry wins.
	 */
	private final ArrayList<KVPRange> kvpRanges = new ArrayList<KVPRange>();

	/**
	 * Fires a purchase request through the HTDLib.
	 * 
	 * @param ticketToPurchase the requested ticket
	 */
	protected void firePurchaseRequest(final Ticket ticketToPurchase, final MobileTicketingCallback mobileTicketingCallback, Odv start, Odv end)
	{
		// When HandyTicketDE_ForceKVPForMot is set, the kvp lookup below reads the mot of this
		// trip's first partial trip, so the selected trip must then exist and have at least one
		// partial trip.
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		// Root of the request handed to ExternalConnector as a string; unlike fireRequestIdRequest
		// it has no aus: prefix and no SOAP envelope.
		XmlElement getAuskunftRequestElement = new XmlElement("getVBAuskunftIDRequest");

		XmlElement eingabePortalElement = new XmlElement("eingabePortalTyp");
		eingabePortalElement.setContent("1");
		getAuskunftRequestElement.addChild(eingabePortalElement);
		
		XmlElement ausgabePortalElement = new XmlElement("ausgabePortalTyp");
		ausgabePortalElement.setContent("1");
		getAuskunftRequestElement.addChild(ausgabePortalElement);

		String prefKey = null;
		// start auskunft request via intent!
		// fill the getVBAuskunft
		if(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs!=null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty())
			prefKey = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next();

		XmlElement systemNameElement = new XmlElement("systemName");
		if(prefKey!=null)
		{
			systemNameElement.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).systemName);
			getAuskunftRequestElement.addChild(systemNameElement);
		}

		XmlElement systemVersionElement = new XmlElement("systemVersion");
		systemVersionElement.setContent("1");
		getAuskunftRequestElement.addChild(systemVersionElement);

		XmlElement tarifnetzElement = new XmlElement("tarifnetzKennung");
		if(prefKey!=null)
		{
			tarifnetzElement.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).name);
			getAuskunftRequestElement.addChild(tarifnetzElement);
		}
		
		XmlElement appIdElement = new XmlElement("appId");
		if(prefKey!=null)
		{
			appIdElement.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).appId);
			getAuskunftRequestElement.addChild(appIdElement);
		}
		
		MDVLogger.d("KVP","config key "+prefKey);
		XmlElement kvpElement = new XmlElement("kvp");
		int kvp = 0;
		// A mot listed in HandyTicketDE_ForceKVPForMot overrides the stop range lookup, e.g. a
		// first leg whose mot maps to 7 sends kvp 7 whatever the start stop is.
		if(AppConfig.getInstance().HandyTicketDE_ForceKVPForMot!= null && AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.containsKey(((PartialTrip )trip.getPartialTrips().get(0)).getMot()))
		{
			kvp = AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.get(((PartialTrip )trip.getPartialTrips().get(0)).getMot());
		}
		else {
			kvp = getKVP(start.getID());
		}
			// Fallback chain: a non-zero kvp is kept, else the config's kvpId is parsed, else 0 is
			// sent; with no config the third branch runs, so both the element and kvp become 0
			// even if the lookup found a value. The final kvp is reused for setInitialKvp below.
			if(prefKey!=null && kvp != 0)
		{
			MDVLogger.d("KVP",kvp+" getKVP");
			kvpElement.setContent(""+kvp);
		}
		else 
		if(prefKey!=null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).kvpId!=null)
		{
			// A non-numeric kvpId makes Integer.parseInt throw NumberFormatException, which is not
			// caught in this method.
			kvp = Integer.parseInt(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).kvpId);
			MDVLogger.d("KVP"," AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId="+AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).kvpId);
			kvpElement.setContent(""+kvp);
		}
		else 
		{
			MDVLogger.d("KVP"," AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(configKey).kvpId="+(prefKey != null ? AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).kvpId : null));
			kvpElement.setContent("0");
			kvp = 0;
		}
		getAuskunftRequestElement.addChild(kvpElement);

		XmlElement pvElement = new XmlElement("pv");
		if(prefKey!=null)
		{
			pvElement.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).pv);
			getAuskunftRequestElement.addChild(pvElement);
		}
		
		// Names are split at commas, so "Town, Stop" gives ortText "Town" and pointText "Stop",
		// and "A, B, C" drops "C"; a name without a comma is sent whole as pointText and, when
		// there is no place name, as ortText too.
		String[] startParts = start.getNameWithoutPlatform().split(",");
		
		XmlElement anfangElement = new XmlElement("start");
		getAuskunftRequestElement.addChild(anfangElement);
		
		XmlElement anfangOrtElement = new XmlElement("ortText");
		if(start.getPlaceName() != null && !start.getPlaceName().equals("")) {
			anfangOrtElement.setContent(start.getPlaceName());
		} else {
			anfangOrtElement.setContent(startParts[0].trim());
		}
		anfangElement.addChild(anfangOrtElement);
		
		XmlElement anfangPunktElement = new XmlElement("pointText");
		if(startParts != null && startParts.length > 1) {
			anfangPunktElement.setContent(startParts[1].trim());
		} else {
			anfangPunktElement.setContent(start.getNameWithoutPlatform());
		}
		anfangElement.addChild(anfangPunktElement);
		
		// pointId is sent only for points of type "stop"; any other point is described only by its
		// texts.
		if(start.getType().equals("stop")) {
			XmlElement anfangIdElement = new XmlElement("pointId");
			anfangIdElement.setContent(start.getID());
			anfangElement.addChild(anfangIdElement);
		}
		// The start gets the first tariff zone and the destination the last, so a single zone is
		// sent for both; with no zones the element is added empty.
		XmlElement startNrUniversalTypeElement = new XmlElement("nrUniversalType");
		if(trip != null && trip.getTariffZones()!=null && trip.getTariffZones().size()>0)
			startNrUniversalTypeElement.setContent( trip.getTariffZones().get(0));
		anfangElement.addChild(startNrUniversalTypeElement);
		
		String[] endParts = end.getNameWithoutPlatform().split(",");
		XmlElement zielElement = new XmlElement("ziel");
		getAuskunftRequestElement.addChild(zielElement);
		
		XmlElement zielOrtElement = new XmlElement("ortText");
		if(end.getPlaceName() != null && !end.getPlaceName().equals("")) {
			zielOrtElement.setContent(end.getPlaceName());
		} else {
			zielOrtElement.setContent(endParts[0].trim());
		}
		zielElement.addChild(zielOrtElement);
		
		XmlElement zielPunktElement = new XmlElement("pointText");
		if(endParts != null && endParts.length > 1) {
			zielPunktElement.setContent(endParts[1].trim());
		} else {
			zielPunktElement.setContent(end.getNameWithoutPlatform());
		}
		zielElement.addChild(zielPunktElement);
		
		if(end.getType().equals("stop")) {
			XmlElement zielIdElement = new XmlElement("pointId");
			zielIdElement.setContent(end.getID());
			zielElement.addChild(zielIdElement);
		}

		XmlElement endNrUniversalTypeElement = new XmlElement("nrUniversalType");
		if(trip != null && trip.getTariffZones()!=null && trip.getTariffZones().size()>0)
			endNrUniversalTypeElement.setContent( trip.getTariffZones().get(trip.getTariffZones().size()-1));
		zielElement.addChild(endNrUniversalTypeElement);
		
		XmlElement gebietElement = new XmlElement("gebiet");
		
		// modelConSet records whether handyticket_regions.properties mapped the ticket's category,
		// tried first, or its units to a gebiet value; otherwise the raw category or units is
		// sent, and with neither the element stays empty.
		boolean modelConSet = false;
		try{
		
			InputStream inputStream =
		        TicketingBaseActivity.currentTicketingActivity.getAssets().open("handyticket_regions.properties");
	
			if(inputStream != null) 
			{
	
				Properties props = new Properties();
				props.load(inputStream);
	
				if(ticketToPurchase.getCategory() != null && props.containsKey(ticketToPurchase.getCategory())) {
					gebietElement.setContent(props.getProperty(ticketToPurchase.getCategory()));
					modelConSet = true;
				} else if(ticketToPurchase.getUnits() != null && props.containsKey(ticketToPurchase.getUnits())) {
					gebietElement.setContent(props.getProperty(ticketToPurchase.getUnits()));
					modelConSet = true;
				}
			} 
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if(!modelConSet) {
			if(ticketToPurchase.getCategory() != null) {
				gebietElement.setContent(ticketToPurchase.getCategory());
			} else if(ticketToPurchase.getUnits() != null){
				gebietElement.setContent(ticketToPurchase.getUnits());
			}
		}
		
		getAuskunftRequestElement.addChild(gebietElement);
		
		Log.d(LOG_TAG, "Opening Lib with FUNKTION_TICKETKAUF:  " + getAuskunftRequestElement.toString());
	    
		// The connector travels to HTDActivity as the EXTERNAL_CONNECTOR intent extra; here update
		// mode is off and start function 1 is used, while initHTDLib turns update mode on with
		// start function 50.
		ExternalConnector excon = new ExternalConnector();
		excon.setInitialKvp(kvp);
		excon.setAuskunftRequest(getAuskunftRequestElement.toString());
		
		excon.setDoUpdate(false);
		// HTDActivity soll Ticketkauf starten
		excon.setStartFunction(1);
		
		try
		{
			Intent intent = new Intent();
			intent.setClass(TicketingBaseActivity.currentTicketingActivity, HTDActivity.class);
			intent.putExtra("EXTERNAL_CONNECTOR", excon);
			// Uses request code 1, while the sync in initHTDLib uses 50.
			TicketingBaseActivity.currentTicketingActivity.startActivityForResult(intent, 1);
		}
		catch (Exception e)
		{
			// A failure to open the activity is logged and shown as a toast;
			// mobileTicketingCallback is not notified on this path.
			MDVLogger.w(LOG_TAG, "Error during HTDLib call via Intent.", e);
			Toast.makeText(TicketingBaseActivity.currentTicketingActivity, TicketingBaseActivity.currentTicketingActivity.getResources().getString(R.string.ticketing_couldnotinitialize), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the same request as firePurchaseRequest but with aus: names inside a SOAP envelope,
	 * posts it to HandyTicketDEAuskunftServerBaseURL, and opens HTDActivity only after the reply
	 * yields a requestID. Config, HTTP and reply errors go to
	 * mobileTicketingCallback.exceptionThrown.
	 */
	protected void fireRequestIdRequest(final Ticket ticketToPurchase, final MobileTicketingCallback mobileTicketingCallback, Odv start, Odv end)
	{
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		XmlElement envelopeElem = new XmlElement("soapenv:Envelope");
		envelopeElem.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		envelopeElem.setAttribute("xmlns:aus", "http://auskunft.ws.teleservice.hac.de");
		
		XmlElement headerElem = new XmlElement("soapenv:Header");
		envelopeElem.addChild(headerElem);
		
		XmlElement bodyElem = new XmlElement("soapenv:Body");
		envelopeElem.addChild(bodyElem);
		
		XmlElement getAuskunftRequestElement = new XmlElement("aus:getVBAuskunftIDRequest");
		bodyElem.addChild(getAuskunftRequestElement);
		
		XmlElement eingabePortalElement = new XmlElement("aus:eingabePortalTyp");
		eingabePortalElement.setContent("1");
		getAuskunftRequestElement.addChild(eingabePortalElement);

		XmlElement ausgabePortalElement = new XmlElement("aus:ausgabePortalTyp");
		ausgabePortalElement.setContent("1");
		getAuskunftRequestElement.addChild(ausgabePortalElement);
		
		String prefKey = null;
		
		// Here prefKey comes from the ticket's traffic network id, not the first config entry, and
		// stays null for tickets without one.
		if(ticketToPurchase.getTrafficNetworkId() != null && ticketToPurchase.getTrafficNetworkId().length() > 0)
		{
			prefKey = ticketToPurchase.getTrafficNetworkId();
		} 
			

		// fall back to the first configured traffic network
		AppConfig.HandyTicketDETrafficNetworkConfig prefInfo = null;
		
		// prefInfo falls back to the first configured network when prefKey is missing or unknown;
		// it is null only when no config exists, which ends the call with an exception.
		if(prefKey != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs!= null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.containsKey(prefKey))
			prefInfo = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey);
		else if(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs!=null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty())
			prefInfo = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next());
		
		if(prefInfo == null)
		{
			mobileTicketingCallback.exceptionThrown(new MobileTicketingException("No HTD config found!"));
			return;
		}
		
		HTDTrafficNetworkSelectionDialog.TrafficNetwork trafficNetwork = null;
		
		if(ticketToPurchase.getTrafficNetworkId() != null && ticketToPurchase.getTrafficNetworkId().length() > 0)
		{
			// A matching entry from the selection dialog's network list supplies net, kvp and pv
			// ahead of prefInfo; the cast expects that map to hold TrafficNetwork values.
			trafficNetwork = (HTDTrafficNetworkSelectionDialog.TrafficNetwork) HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworksByNet(TicketingBaseActivity.currentTicketingActivity).get(ticketToPurchase.getTrafficNetworkId());
		}
		XmlElement systemNameElement = new XmlElement("aus:systemName");
		// The request is built and sent only when prefKey names an existing config entry; a
		// prefInfo found only by fallback leads to the exception at the end of the method.
		if(prefKey!=null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.containsKey(prefKey))
		{
			systemNameElement.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).systemName);
			getAuskunftRequestElement.addChild(systemNameElement);

			XmlElement systemVersionElement = new XmlElement("aus:systemVersion");
			systemVersionElement.setContent("1");
			getAuskunftRequestElement.addChild(systemVersionElement);

			XmlElement tarifnetzElement = new XmlElement("aus:tarifnetzKennung");
			if(trafficNetwork != null)
				tarifnetzElement.setContent(trafficNetwork.net);
			else if(prefInfo!= null)
				tarifnetzElement.setContent(prefInfo.name);
			getAuskunftRequestElement.addChild(tarifnetzElement);
			
			XmlElement appIdElement = new XmlElement("aus:appId");
			if(prefKey!=null)
			{
				appIdElement.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).appId);
				getAuskunftRequestElement.addChild(appIdElement);
			}
			
			XmlElement kvpElement = new XmlElement("aus:kvp");
			int kvp = 0;
			// kvp precedence: the forced value for the first leg's mot, then the selected traffic
			// network, then the stop range lookup.
			if(AppConfig.getInstance().HandyTicketDE_ForceKVPForMot!= null && AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.containsKey(((PartialTrip )trip.getPartialTrips().get(0)).getMot()))
			{
				kvp = AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.get(((PartialTrip )trip.getPartialTrips().get(0)).getMot());
			}
			else if(trafficNetwork != null)
				kvp = trafficNetwork.kvp;
			else 
				kvp = getKVP(start.getID());
				// Despite its indentation this block runs after every branch above; e.g. a traffic
				// network with kvp 0 and a config kvpId of "12" sets kvp to 12 and sends the kvpId
				// text as is.
				if(prefInfo != null && kvp != 0) {
					kvpElement.setContent(""+kvp);
					
				} else if(prefInfo != null && prefInfo.kvpId != null) {
					kvp = Integer.parseInt(prefInfo.kvpId);
					
					kvpElement.setContent(prefInfo.kvpId);
				} else {
					kvp = 0;
					kvpElement.setContent("0");
				}
			getAuskunftRequestElement.addChild(kvpElement);

			XmlElement pvElement = new XmlElement("aus:pv");
			// pv is non-zero only when the selected traffic network supplies it.
			int pv = 0;
			if(trafficNetwork != null)
				pv = trafficNetwork.pv;
			else
				getPV(start.getID());
				
			// A non-zero pv is written as a number, otherwise prefInfo.pv is sent; the "0" branch
			// is reached only when prefInfo is null.
			if(pv != 0 && prefInfo != null) {
				pvElement.setContent(String.valueOf(pv));
			} else if(prefInfo != null) {
				pvElement.setContent(prefInfo.pv);
			} else
				pvElement.setContent("0");
			
			getAuskunftRequestElement.addChild(pvElement);
			
			// Start and destination texts, pointId and tariff zones follow the same rules as in
			// firePurchaseRequest.
			String[] startParts = start.getNameWithoutPlatform().split(",");
			
			XmlElement anfangElement = new XmlElement("aus:start");
			getAuskunftRequestElement.addChild(anfangElement);
			
			XmlElement anfangOrtElement = new XmlElement("aus:ortText");
			if(start.getPlaceName() != null && !start.getPlaceName().equals("")) {
				anfangOrtElement.setContent(start.getPlaceName());
			} else {
				anfangOrtElement.setContent(startParts[0].trim());
			}
			anfangElement.addChild(anfangOrtElement);
			
			XmlElement anfangPunktElement = new XmlElement("aus:pointText");
			if(startParts != null && startParts.length > 1) {
				anfangPunktElement.setContent(startParts[1].trim());
			} else {
				anfangPunktElement.setContent(start.getNameWithoutPlatform());
			}
			anfangElement.addChild(anfangPunktElement);
			
			if(start.getType().equals("stop")) {
				XmlElement anfangIdElement = new XmlElement("aus:pointId");
				anfangIdElement.setContent(start.getID());
				anfangElement.addChild(anfangIdElement);
			}
			XmlElement startNrUniversalTypeElement = new XmlElement("aus:nrUniversalType");
			if(trip != null && trip.getTariffZones()!=null && trip.getTariffZones().size()>0)
				startNrUniversalTypeElement.setContent( trip.getTariffZones().get(0));
			anfangElement.addChild(startNrUniversalTypeElement);

			String[] endParts = end.getNameWithoutPlatform().split(",");
			XmlElement zielElement = new XmlElement("aus:ziel");
			getAuskunftRequestElement.addChild(zielElement);
			
			XmlElement zielOrtElement = new XmlElement("aus:ortText");
			if(end.getPlaceName() != null && !end.getPlaceName().equals("")) {
				zielOrtElement.setContent(end.getPlaceName());
			} else {
				zielOrtElement.setContent(endParts[0].trim());
			}
			zielElement.addChild(zielOrtElement);
			
			XmlElement zielPunktElement = new XmlElement("aus:pointText");
			if(endParts != null && endParts.length > 1) {
				zielPunktElement.setContent(endParts[1].trim());
			} else {
				zielPunktElement.setContent(end.getNameWithoutPlatform());
			}
			zielElement.addChild(zielPunktElement);
			
			if(end.getType().equals("stop")) {
				XmlElement zielIdElement = new XmlElement("aus:pointId");
				zielIdElement.setContent(end.getID());
				zielElement.addChild(zielIdElement);
			}

			XmlElement endNrUniversalTypeElement = new XmlElement("aus:nrUniversalType");
			if(trip != null && trip.getTariffZones()!=null && trip.getTariffZones().size()>0)
				endNrUniversalTypeElement.setContent( trip.getTariffZones().get(trip.getTariffZones().size()-1));
			zielElement.addChild(endNrUniversalTypeElement);
			
			XmlElement gebietElement = new XmlElement("aus:gebiet");
			
			boolean modelConSet = false;
			// Unlike firePurchaseRequest, any exception while reading the regions asset is caught
			// here, leaving gebiet to the fallback below.
			try{
			
				InputStream inputStream =
			        TicketingBaseActivity.currentTicketingActivity.getAssets().open("handyticket_regions.properties");
		
				if(inputStream != null) 
				{
		
					Properties props = new Properties();
					props.load(inputStream);
		
					if(ticketToPurchase.getCategory() != null && props.containsKey(ticketToPurchase.getCategory())) {
						gebietElement.setContent(props.getProperty(ticketToPurchase.getCategory()));
						modelConSet = true;
					} else if(ticketToPurchase.getUnits() != null && props.containsKey(ticketToPurchase.getUnits())) {
						gebietElement.setContent(props.getProperty(ticketToPurchase.getUnits()));
						modelConSet = true;
					}
				} 
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if(!modelConSet) {
				if(ticketToPurchase.getCategory() != null) {
					gebietElement.setContent(ticketToPurchase.getCategory());
				} else if(ticketToPurchase.getUnits() != null){
					gebietElement.setContent(ticketToPurchase.getUnits());
				}
			}
			
			getAuskunftRequestElement.addChild(gebietElement);

			// Only one request is held at a time; a pending one has its listener cleared before
			// the abort so the abort is not reported through the old callback.
			if(purchaseTicketRequest != null)
			{
				purchaseTicketRequest.setHttpListener(null);
				purchaseTicketRequest.abort();
			}
			
			// Final so the response listener can fill it once the reply arrives; kvp is set now,
			// before customizeHTDTicketRequest sees the connector.
			final ExternalConnector excon = new ExternalConnector();
			excon.setInitialKvp(kvp);
		
			// The whole envelope, not only the request element, forms the POST body.
			String body = XmlElement.getXmlString(envelopeElem, XmlElement.DEFAULT_ENCODING, false);
			
			purchaseTicketRequest = new HttpPostRequest(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL, body, new HttpListenerHelper() {
				@Override
				public void onAborted(HttpRequest httpRequest)
				{
					// Reports the error description for the request's return code to the callback.
					String error = httpRequest.getError(httpRequest.getReturnCode()).getDescription();
					mobileTicketingCallback.exceptionThrown(new MobileTicketingException(error));
				}
				
				@Override
				public void onResponseReceived(HttpRequest httpRequest)
				{
					// A fresh handler per reply, so requestID and error never carry over between
					// responses.
					VBAuskunftIDResponseHandler responseHandler = new VBAuskunftIDResponseHandler();
					
					try
					{
						String result = httpRequest.getResponseAsString();
						Log.d(LOG_TAG, "parsing response " + result);
						Xml.parse(result, responseHandler);
						
						// Any errorText or faultstring in the reply ends the purchase with that
						// text; an empty string counts as no error.
						if(responseHandler.getError() != null && responseHandler.getError().length() > 0)
						{
							mobileTicketingCallback.exceptionThrown(new MobileTicketingException(responseHandler.getError()));
							return;
						}
						
						Log.d(LOG_TAG, "Opening Lib with FUNKTION_TICKETKAUF with id:  " + responseHandler.getRequestID());
						
						// A true result means the customizer set up excon itself; on false the
						// defaults set the request ID, update mode off and start function 1.
						if (!AppConfig.getInstance().Ticketing_Customizer.customizeHTDTicketRequest(excon, ticketToPurchase, start, end, responseHandler))
						{
							excon.setAuskunftRequestID(responseHandler.getRequestID());
							excon.setDoUpdate(false);
							excon.setStart( "Heilbronn Hauptbahnhof" );
							// HTDActivity soll StartFunction starten
							excon.setStartFunction( 1 );
						}
						
						// A failure to open HTDActivity is caught here and shown as a toast, so it
						// reaches neither the outer catch nor the callback.
						try
						{
							Intent intent = new Intent();
							intent.setClass(TicketingBaseActivity.currentTicketingActivity, HTDActivity.class);
							intent.putExtra("EXTERNAL_CONNECTOR", excon);
							TicketingBaseActivity.currentTicketingActivity.startActivityForResult(intent, 1);
						}
						catch (Exception e)
						{
							MDVLogger.w(LOG_TAG, "Error during HTDLib call via Intent.", e);
							Toast.makeText(TicketingBaseActivity.currentTicketingActivity, TicketingBaseActivity.currentTicketingActivity.getResources().getString(R.string.ticketing_couldnotinitialize), Toast.LENGTH_LONG).show();
						}
					} 
					catch (Exception exception)
					{
						// Parse or customizer failures are wrapped and passed to the callback.
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(exception));
					}
				}
			});
			
			// The SoapAction header names the operation; after start the method returns, and the
			// reply is handled by the listener above.
			purchaseTicketRequest.addHeader("SoapAction", "getVBAuskunftIDRequest");
			purchaseTicketRequest.start();
	
			Log.d(LOG_TAG, getAuskunftRequestElement.toString());
			return;
		}
		// Reached when prefKey is null or is not a key of the config map.
		mobileTicketingCallback.exceptionThrown(new MobileTicketingException("No HTD config found!"));
	}

	/**
	 * SAX handler that collects requestID and any errorText or faultstring from the reply,
	 * gathering each element's text between its start and end tags.
	 */
	public class VBAuskunftIDResponseHandler extends DefaultHandler {
		String error;
		String requestID;
		String currentText = "";
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// characters can be called several times for one text node, so the chunks are
			// appended.
			currentText += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// Matched on the qualified name; a repeated element overwrites the earlier value, and
			// errorText and faultstring share the error field.
			if(name.equals("requestID")) {
				requestID = currentText;
			} else if(name.equals("errorText")) {
				error = currentText;
			} else if(name.equals("faultstring")) {
				error = currentText;
			}
		}
		
		public String getError() {
			return error;
		}
		
		public String getRequestID() {
			return requestID;
		}

		public void setError(String error) {
			this.error = error;
		}

		public void setRequestID(String requestID) {
			this.requestID = requestID;
		}
		
		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			// Reset at each start tag so a leaf element's text holds only its own characters.
			currentText = "";
		}
	}
	
	/**
	 * Most recent SOAP request, kept so a new purchase can abort the pending one.
	 */
	private HttpPostRequest purchaseTicketRequest;
	
	
	/**
	 * One parsed line of loadStopID2KVP: an inclusive stop ID range in network net with its kvp
	 * and pv; pv stays 0 when the line has no fifth field.
	 */
	private class KVPRange{
		public String net;
		public int fromStopID;
		public int toStopID;
		public int kvp;
		public int pv;
	}
	
	/**
	 * Returns the kvp of the first range containing the numeric stop ID, or 0 when the ID is not
	 * numeric (the parse exception is swallowed) or no range matches; e.g. with range 1000 to 1999
	 * and kvp 5, "1500" gives 5 and "de:123" gives 0. Callers treat 0 as not found.
	 */
	protected int getKVP(String id)
	{
		
		try{
			int stopID = Integer.parseInt(id);
		  
			for(KVPRange pair: kvpRanges)
			{
				if(pair.fromStopID <= stopID && stopID <= pair.toStopID)
					return pair.kvp;
			}
		} catch (Exception e) {
			
		}
		
		return 0;
	}
	
	/**
	 * Same lookup as getKVP but returns pv, which is also 0 when the matching range had no pv
	 * field.
	 */
	protected int getPV(String id)
	{
		
		try{
			int stopID = Integer.parseInt(id);
		  
			for(KVPRange pair: kvpRanges)
			{
				if(pair.fromStopID <= stopID && stopID <= pair.toStopID)
					return pair.pv;
			}
		} catch (Exception e) {
			
		}
		
		return 0;
	}

	/**
	 * Starts HTDHiddenActivity in update mode with start function 50 and request code 50; any
	 * failure is only logged. This method does not set the htdlib_synchronized preference.
	 */
	protected void initHTDLib(int kvp)
	{
		try
		{
			ExternalConnector externalConnector = new ExternalConnector();
			externalConnector.setInitialKvp(kvp);
			// Update-Modus soll aktiviert werden
			externalConnector.setDoUpdate(true);
			// HTDHiddenActivity soll StartFunction starten
			externalConnector.setStartFunction(50);
			Intent intent = new Intent();
			intent.setClass(TicketingBaseActivity.currentTicketingActivity, HTDHiddenActivity.class);
			intent.putExtra("EXTERNAL_CONNECTOR", externalConnector);
			TicketingBaseActivity.currentTicketingActivity.startActivityForResult(intent, 50);
		}
		catch (Exception e)
		{
			MDVLogger.w("SideBarActivity", "Error during HTDLib synchronization.", e);
		}
	}

	/**
	 * Reports through result.addResult or result.reportError; a null trip returns without touching
	 * result.
	 */
	@Override
	public void loadAvailableTickets(final Trip trip, Context ctx, final TicketingManager.AvailableTicketsSharedResult result)
	{
		if(trip!=null)
		{
			int kvp = 0;
			Log.d(LOG_TAG, " setInitial KVP and Update");
			String prefKey = null;
			if(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs!=null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty())
				prefKey = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next();
			// The kvp for the sync comes from the origin's stop range, else the first config's
			// kvpId, else stays 0.
			kvp = getKVP(trip.getOrigin().getID());
			if(prefKey!=null && kvp == 0 && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).kvpId!=null)
			{
				kvp = Integer.parseInt(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(prefKey).kvpId);
			}
  
			// The sync runs while htdlib_synchronized is not "true"; a missing preference defaults
			// to "false", and parseBoolean reads any other text as false.
			boolean synchronised = Boolean.parseBoolean(ProfileManager.getInstance().getAppPreference("htdlib_synchronized", Boolean.FALSE.toString()));
	  
			if(!synchronised)
			{
				initHTDLib(kvp);
			}
		
			AvailableTicketsLoader availableTicketsLoader = new AvailableTicketsLoader();
			availableTicketsLoader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
				
				@Override
				public void onTicketsLoaded(List<Ticket> availableTickets, String attributionMarkup, AvailableTicketsLoader ticketingLoader) {
					
					
					// Each offer is tied to the trip's first and last public transport stops,
					// marked non-purchasable and assigned to this backend by name before the list
					// is passed on.
					for (Ticket ticket : availableTickets) {
						ticket.setOrigin(trip.getFirstPublicTransportStop());
						ticket.setDestination(trip.getLastPublicTransportDestinationStop());
						ticket.setPurchasable(false);
						ticket.setTicketingBackends(new String[]{getName()});
						ticket.setSelectedTicketingBackend(getName());
					}
					 
					result.addResult(trip, availableTickets, true);
				}

				@Override
				public void onTicketLoadingStarted()
				{
				}

				@Override
				public void onTicketsLoadingFailed(Exception exception)
				{
					result.reportError(new AvailableTicketsLoadingException(exception));
				}
			});
			
			availableTicketsLoader.loadTickets(ctx, trip);
		}
	}

	/**
	 * Resolves a current-position endpoint first; then fireRequestIdRequest is used when
	 * HandyTicketDEAuskunftServerBaseURL is set, and firePurchaseRequest otherwise.
	 */
	@Override
	public void purchaseTicket(final Ticket ticketToPurchase, final MobileTicketingCallback mobileTicketingCallback)
	{
  
		// trip must be non-null here; start or end may be null, in which case both flags stay
		// false and the values go to the fire methods as they are.
		final Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		Odv start = trip.getFirstPublicTransportStop();
		Odv end = trip.getLastPublicTransportDestinationStop();
		
		boolean startIsCurrent = false;
		boolean endIsCurrent = false;
		
		if(start != null && end != null) {
			startIsCurrent = start.getType().equals("current_position");
			endIsCurrent = end.getType().equals("current_position");
		}
		
		if(startIsCurrent || endIsCurrent)
		{
			final Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
			
			CurrentPositionNameResolver resolver = new CurrentPositionNameResolver(new ICurrentPositionNameResolverListener() {
				@Override
				public void onAborted(HttpRequest httpRequest)
				{
					String error = httpRequest.getError(httpRequest.getReturnCode()).getDescription();
					mobileTicketingCallback.exceptionThrown(new MobileTicketingException(error));
				}

				@Override
				public void onResult(Odv result)
				{
					// A resolved name equal to the UnknownPoint text means no usable location and
					// is reported as CurrentLocationUnavailable.
					if(result.getName().equals(I18n.get("UnknownPoint")))
					{
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(I18n.get("CurrentLocationUnavailable")));
					}
					else
					{
						// If start is the current position the resolved point replaces start,
						// otherwise it replaces end; when both are current positions only start is
						// replaced.
						if(start.getType().equals("current_position"))
							if(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL != null)
								fireRequestIdRequest(ticketToPurchase, mobileTicketingCallback, result, end);
							else
								firePurchaseRequest(ticketToPurchase, mobileTicketingCallback, result, end);					
						else
							if(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL != null)
								fireRequestIdRequest(ticketToPurchase, mobileTicketingCallback, start, result);
							else
								firePurchaseRequest(ticketToPurchase, mobileTicketingCallback, start, result);
					}
				}				
			});
			
			resolver.resolveName(currentOdv);			
		}
		else 
		{
			if(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL != null)
				fireRequestIdRequest(ticketToPurchase, mobileTicketingCallback, start, end);
			else
				firePurchaseRequest(ticketToPurchase, mobileTicketingCallback, start, end);
  
			// Success is reported right after the request is fired, before any HTD activity result
			// or SOAP reply; the resolver path does not call ticketPurchased.
			mobileTicketingCallback.ticketPurchased(ticketToPurchase);
		}
	}

	/**
	 * This plugin does not keep purchased tickets.
	 * 
	 * @return an empty list
	 */
	@Override
	public List<Ticket> getTickets(Context ctx)
	{
		return new ArrayList<>();
	}

	/**
	 * Replaces kvpRanges with lines of the form net;from;to;kvp[;pv], e.g. "X;1000;1999;5;2" gives
	 * stops 1000 to 1999 kvp 5 and pv 2. Lines with fewer than four fields are skipped, and a line
	 * with a non-numeric field is logged and dropped while the others still load.
	 */
	public void loadStopID2KVP(ArrayList<String> mappingsStrings)
	{
		kvpRanges.clear();
		
		for(String mapping: mappingsStrings)
		{
			try
			{
				String[] mappingParts = mapping.split(";");
				if(mappingParts.length >= 4)
				{
					KVPRange range = new KVPRange();
					range.net = mappingParts[0];
					range.fromStopID = Integer.parseInt(mappingParts[1]);
					range.toStopID = Integer.parseInt(mappingParts[2]);
					range.kvp = Integer.parseInt(mappingParts[3]);
					if(mappingParts.length >= 5)
						range.pv = Integer.parseInt(mappingParts[4]);
					kvpRanges.add(range);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Currently not used by this plugin
	 */
	@Override
	public void initStorageBackend(final TicketingStorageManager ticketingStorageManager) throws TicketingStorageException {
		// nothing to do
	}

	@Override
	public boolean supportsPurchasedTicketsManagement()
	{
		// False, in line with getTickets always returning an empty list.
		return false;
	}

	@Override
	public boolean genericAvailableTicketsPresent()
	{
		 return false;
	}
}
