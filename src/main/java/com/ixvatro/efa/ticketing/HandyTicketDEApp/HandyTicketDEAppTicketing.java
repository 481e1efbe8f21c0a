/*
 * Sells nothing itself. It lists tickets through AvailableTicketsLoader and marks them
 * non-purchasable. A purchase is turned into a SOAP getVBAuskunftIDRequest built from the selected
 * trip, the ticket and configuration, and the request ID from the reply is handed to an intent.
 * loadAvailableTickets stores the Context that createMissingAppIntent later uses to detect the
 * installed app. loadStopID2KVP fills the stop-ID ranges that getKVP and getPV search when no
 * network is selected.
 */
package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.HandyTicketDETrafficNetworkConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.request.wrappers.CurrentPositionNameResolver;
import com.ixvatro.efa.http.request.wrappers.ICurrentPositionNameResolverListener;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager.AvailableTicketsSharedResult;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader.AvailableTicketsLoaderCallback;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.efa.ticketing.handyticketdelib.HTDTrafficNetworkSelectionDialog;
import com.ixvatro.efa.ticketing.handyticketdelib.HTDTrafficNetworkSelectionDialog.TrafficNetwork;
import com.ixvatro.template.TicketingBaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ticketing backend that does not sell in-app. It asks the SOAP service for a VB-Auskunft request
 * ID and hands that ID to the external app package "de.norlalin.htd.android" through an intent.
 */
public class HandyTicketDEAppTicketing extends MobileTicketing
{
	private static final String LOG_TAG = "HandyTicketDEAppTicketing";

	/**
	 * Set only by loadAvailableTickets. While it is null, createMissingAppIntent builds a plain
	 * Intent instead of a launch intent.
	 */
	private Context context;

	/**
	 * Holds at most one request. firePurchaseRequest detaches and aborts the previous one before
	 * replacing it.
	 */
	private HttpPostRequest purchaseTicketRequest;
	/**
	 * Searched in insertion order, so when ranges overlap the first matching range wins.
	 */
	private final ArrayList<KVPRange> kvpRanges = new ArrayList<KVPRange>();
	
	/**
	 * With the app installed, the intent is the package's launch intent. Otherwise it is an empty
	 * Intent. Either way it carries the request ID under REF_EXT_VBA_RESULT plus the package and
	 * display name extras.
	 */
	protected Intent createMissingAppIntent(String openTicketRequestID)
	{
		Intent intent;
		
		if(context != null && isHtdPackageInstalled(context.getPackageManager()))
		{
			PackageManager packageManager = context.getPackageManager();
			intent = packageManager.getLaunchIntentForPackage("de.norlalin.htd.android");	
		}
		else
			intent = new Intent();

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("REF_EXT_VBA_RESULT", openTicketRequestID);
		intent.putExtra("com.ixvatro.ticketing.MissingAppPackage", "de.norlalin.htd.android");
		intent.putExtra("com.ixvatro.ticketing.MissingAppName", "Handyticket Deutschland");
		
		return intent;
	}
	
	private boolean isHtdPackageInstalled(PackageManager packageManager) {
	    PackageInfo info;
	    try {
	        // A NameNotFoundException means the package is absent, so the method returns false.
	        info = packageManager.getPackageInfo("de.norlalin.htd.android", 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        info = null;
	    }
	    return info != null;
	}
	
	/**
	 * Builds the SOAP body step by step. It picks a network config, fills the system, network, kvp
	 * and pv fields, adds start and destination places with tariff zones, and adds the region. It
	 * then posts the request and handles the reply asynchronously through the callback.
	 */
	protected void firePurchaseRequest(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback, final Odv origin, final Odv destination)
	{
		String net = null;
		
		if(ticket.getTrafficNetworkId() != null && ticket.getTrafficNetworkId().length() > 0)
			net = ticket.getTrafficNetworkId();
		
		HandyTicketDETrafficNetworkConfig htdTrafficNetworkConfig = null;
		
		// The ticket's traffic network ID is the config key. For example, net "ABC" present in the
		// map selects that config. Otherwise the first key in the map's iteration order is used.
		if(net != null && AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null &&
				AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.containsKey(net))
		{
			htdTrafficNetworkConfig = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(net);
		}
		else
		if(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs != null && !AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.isEmpty())
		{
			htdTrafficNetworkConfig = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet().iterator().next());
		}
		
		if(htdTrafficNetworkConfig == null)
		{
			// Reports the error and sends no request when no config exists at all.
			mobileTicketingCallback.exceptionThrown(new MobileTicketingException("No HTD config found!"));
			return;			
		}
		
		// The trip is read from global state. It is used for the first partial trip's mode of
		// transport and the tariff zones below.
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");

		XmlElement rootElem = new XmlElement("soapenv:Envelope");
		rootElem.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		rootElem.setAttribute("xmlns:aus", "http://auskunft.ws.teleservice.hac.de");

		XmlElement headerElem = new XmlElement("soapenv:Header");
		rootElem.addChild(headerElem);

		XmlElement bodyElem = new XmlElement("soapenv:Body");
		rootElem.addChild(bodyElem);

		XmlElement vbAuskunftIDRequestElem = new XmlElement("aus:getVBAuskunftIDRequest");
		bodyElem.addChild(vbAuskunftIDRequestElem);

		XmlElement portalTypElem = new XmlElement("aus:eingabePortalTyp");
		portalTypElem.setContent("1");
		vbAuskunftIDRequestElem.addChild(portalTypElem);

		portalTypElem = new XmlElement("aus:ausgabePortalTyp");
		portalTypElem.setContent("1");
		vbAuskunftIDRequestElem.addChild(portalTypElem);

		XmlElement systemNameElem = new XmlElement("aus:systemName");

		if(htdTrafficNetworkConfig != null)
		{
			systemNameElem.setContent(htdTrafficNetworkConfig.systemName);
			vbAuskunftIDRequestElem.addChild(systemNameElem);
		}

		XmlElement systemVersionElem = new XmlElement("aus:systemVersion");
		systemVersionElem.setContent("1");
		vbAuskunftIDRequestElem.addChild(systemVersionElem);

		TrafficNetwork trafficNetwork = null;

		if(ticket.getTrafficNetworkId() != null && ticket.getTrafficNetworkId().length() > 0)
			trafficNetwork = (TrafficNetwork) HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworksByNet(TicketingBaseActivity.currentTicketingActivity).get(ticket.getTrafficNetworkId());

		XmlElement tarifnetzKennungElem = new XmlElement("aus:tarifnetzKennung");

		// The selected network's net wins over the config name. If neither is set, the element is
		// added empty.
		if(trafficNetwork != null)
			tarifnetzKennungElem.setContent(trafficNetwork.net);
		else
		if(htdTrafficNetworkConfig != null)
			tarifnetzKennungElem.setContent(htdTrafficNetworkConfig.name);

		vbAuskunftIDRequestElem.addChild(tarifnetzKennungElem);		

		XmlElement appIdElem = new XmlElement("aus:appId");

		if(htdTrafficNetworkConfig != null)
		{
			appIdElem.setContent(htdTrafficNetworkConfig.appId);
			vbAuskunftIDRequestElem.addChild(appIdElem);
		}
		
		XmlElement kvpElem = new XmlElement("aus:kvp");

		// Priority order: a kvp forced for the first partial trip's mode of transport, then the
		// selected network's kvp, then a stop-ID range lookup. A value of 0 means none was found.
		int kvp = 0;
		
		if(AppConfig.getInstance().HandyTicketDE_ForceKVPForMot != null && AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.containsKey(((PartialTrip) trip.getPartialTrips().get(0)).getMot()))
			kvp = AppConfig.getInstance().HandyTicketDE_ForceKVPForMot.get(((PartialTrip) trip.getPartialTrips().get(0)).getMot());
		else if(trafficNetwork != null)
			kvp = trafficNetwork.kvp;
		else
			kvp = getKVP(origin.getID());

		// A kvp of 0 falls back to the configured kvpId. For example, kvp 0 with kvpId "12" sends
		// "12".
		if(htdTrafficNetworkConfig != null && kvp != 0)
			kvpElem.setContent("" + kvp);
		else
		if(htdTrafficNetworkConfig != null && htdTrafficNetworkConfig.kvpId != null)
		{
			// fails with a NumberFormatException if the configured id is not numeric
			Integer.parseInt(htdTrafficNetworkConfig.kvpId);
			kvpElem.setContent(htdTrafficNetworkConfig.kvpId);
		}
		else
			kvpElem.setContent("0");

		vbAuskunftIDRequestElem.addChild(kvpElem);

		XmlElement pvElem = new XmlElement("aus:pv");

		int pv = 0;

		if(trafficNetwork != null)
			pv = trafficNetwork.pv;
		else
		{
			getPV(origin.getID());
			pv = 0;
		}

		// A selected network's nonzero pv is sent. Otherwise the configured pv is sent.
		if(pv != 0 && htdTrafficNetworkConfig != null)
			pvElem.setContent(String.valueOf(pv));
		else
		if(htdTrafficNetworkConfig != null)
		{
			// fails with a NumberFormatException if the configured pv is not numeric
			Integer.parseInt(htdTrafficNetworkConfig.pv);
			pvElem.setContent(htdTrafficNetworkConfig.pv);
		}
		else
			pvElem.setContent("0");

		vbAuskunftIDRequestElem.addChild(pvElem);		

		// Splits "Town, Main St" into ortText "Town", used only without a place name, and
		// pointText " Main St", with its leading space kept. A name without a comma goes whole
		// into pointText.
		String[] splitStartName = origin.getNameWithoutPlatform().split(",");

		XmlElement startElem = new XmlElement("aus:start");
		vbAuskunftIDRequestElem.addChild(startElem);

		XmlElement ortTextElem = new XmlElement("aus:ortText");

		if(origin.getPlaceName() != null && !origin.getPlaceName().equals(""))
			ortTextElem.setContent(origin.getPlaceName());
		else
			ortTextElem.setContent(splitStartName[0]);

		startElem.addChild(ortTextElem);

		XmlElement pointTextElem = new XmlElement("aus:pointText");

		if(splitStartName != null && splitStartName.length > 1)
			pointTextElem.setContent(splitStartName[1]);
		else
			pointTextElem.setContent(origin.getNameWithoutPlatform());

		startElem.addChild(pointTextElem);

		// A pointId is sent only for stops, not for addresses or other point types.
		if(origin.getType().equals("stop"))
		{
			XmlElement pointIdElem = new XmlElement("aus:pointId");
			pointIdElem.setContent(origin.getID());
			startElem.addChild(pointIdElem);
		}

		XmlElement nrUniversalTypeElem = new XmlElement("aus:nrUniversalType");

		// The start gets the trip's first tariff zone and the destination its last. The element is
		// added even when there are no zones.
		if(trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
			nrUniversalTypeElem.setContent((String) trip.getTariffZones().get(0));

		startElem.addChild(nrUniversalTypeElem);

		String[] splitDestinationName = destination.getNameWithoutPlatform().split(",");

		XmlElement zielElem = new XmlElement("aus:ziel");
		vbAuskunftIDRequestElem.addChild(zielElem);

		ortTextElem = new XmlElement("aus:ortText");

		if(destination.getPlaceName() != null && !destination.getPlaceName().equals(""))
			ortTextElem.setContent(destination.getPlaceName());
		else
			ortTextElem.setContent(splitDestinationName[0]);

		zielElem.addChild(ortTextElem);

		pointTextElem = new XmlElement("aus:pointText");

		if(splitDestinationName != null && splitDestinationName.length > 1)
			pointTextElem.setContent(splitDestinationName[1]);
		else
			pointTextElem.setContent(destination.getNameWithoutPlatform());

		zielElem.addChild(pointTextElem);

		if(destination.getType().equals("stop"))
		{
			XmlElement pointIdElem = new XmlElement("aus:pointId");
			pointIdElem.setContent(destination.getID());
			zielElem.addChild(pointIdElem);
		}

		nrUniversalTypeElem = new XmlElement("aus:nrUniversalType");

		if(trip != null && trip.getTariffZones() != null && trip.getTariffZones().size() > 0)
			nrUniversalTypeElem.setContent((String) trip.getTariffZones().get(trip.getTariffZones().size() -1));

		zielElem.addChild(nrUniversalTypeElem);

		XmlElement gebietElem = new XmlElement("aus:gebiet");

		boolean gebietSet = false;

		try
		{
		    // The region properties file maps the ticket's category, or failing that its units, to
		    // the gebiet value.
		    InputStream inputStream = TicketingBaseActivity.currentTicketingActivity.getAssets().open("handyticket_regions.properties");
		    if (inputStream != null)
		    {
		        Properties props = new Properties();
				try
				{
					props.load(inputStream);
				}
				finally
				{
					inputStream.close();
				}
				
				if(ticket.getCategory() != null && props.containsKey(ticket.getCategory()))
				{
					gebietElem.setContent(props.getProperty(ticket.getCategory()));
					gebietSet = true;
				}
				else
				if(ticket.getUnits() != null && props.containsKey(ticket.getUnits()))
				{
					gebietElem.setContent(props.getProperty(ticket.getUnits()));
					gebietSet = true;
				}
		    }
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if(!gebietSet)
		{
			// With neither category nor units set, gebiet is sent empty.
			if(ticket.getCategory() != null)
				gebietElem.setContent(ticket.getCategory());
			else
			if(ticket.getUnits() != null)
				gebietElem.setContent(ticket.getUnits());
		}
			


		vbAuskunftIDRequestElem.addChild(gebietElem);

		if(purchaseTicketRequest != null)
		{
			purchaseTicketRequest.setHttpListener(null);
			purchaseTicketRequest.abort();
		}

		// The envelope is serialized twice, once for the log and once as the request body.
		MDVLogger.d(LOG_TAG, XmlElement.getXmlString(rootElem, XmlElement.DEFAULT_ENCODING, false));

		purchaseTicketRequest = new HttpPostRequest(AppConfig.getInstance().HandyTicketDEAuskunftServerBaseURL, XmlElement.getXmlString(rootElem, XmlElement.DEFAULT_ENCODING, false), new HttpListenerHelper()
		{
			@Override
			public void onAborted(HttpRequest httpRequest)
			{
				// The abort description is looked up from the request's return code.
				String description = httpRequest.getError(httpRequest.getReturnCode()).getDescription();
				mobileTicketingCallback.exceptionThrown(new MobileTicketingException(description));
			}

			@Override
			public void onResponseReceived(HttpRequest httpRequest)
			{
				VBAuskunftIDResponseHandler handler = new VBAuskunftIDResponseHandler();

				try
				{
					String response = httpRequest.getResponseAsString();
					MDVLogger.d(LOG_TAG, "parsing response " + response);

					Xml.parse(response, handler);

					String error = handler.getError();

					// A non-empty errorText or faultstring from the reply is reported instead of
					// opening the app.
					if(error != null && error.length() > 0)
					{
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(error));
						return;
					}

					Intent intent = createMissingAppIntent(handler.getRequestID());

					// The intent is started before ticketPurchased is reported. Any exception in
					// parsing or either callback is passed to exceptionThrown.
					mobileTicketingCallback.startIntent(intent);
					mobileTicketingCallback.ticketPurchased(ticket);
				}
				catch(Exception e)
				{
					mobileTicketingCallback.exceptionThrown(new MobileTicketingException(e));
				}
			}
		});

		purchaseTicketRequest.addHeader("SoapAction", "getVBAuskunftIDRequest");
		purchaseTicketRequest.start();
	}

	/**
	 * Parses the stop ID as an int and returns the kvp of the first range containing it, with both
	 * bounds inclusive. For example, range 1000–1999 with kvp 5 and stop "1500" gives 5. A
	 * non-numeric ID or no match gives 0.
	 */
	protected int getKVP(String stopID)
	{
		try
		{
			int id = Integer.parseInt(stopID);

			for(KVPRange range:kvpRanges)
			{
				if(range.fromStopID <= id && id <= range.toStopID)
					return range.kvp;
			}
		}
		catch(Exception e)
		{
		}

		return 0;
	}

	/**
	 * Same inclusive range search as getKVP, but returns the range's pv, which is 0 for lines
	 * without a fifth column.
	 */
	protected int getPV(String stopID)
	{
		try
		{
			int id = Integer.parseInt(stopID);

			for(KVPRange range:kvpRanges)
			{
				if(range.fromStopID <= id && id <= range.toStopID)
					return range.pv;
			}
		}
		catch(Exception e)
		{
		}

		return 0;
	}

	@Override
	public boolean genericAvailableTicketsPresent()
	{
		return false;
	}

	/**
	 * Returns null because purchased tickets are not kept by this backend.
	 */
	@Override
	public List<Ticket> getTickets(Context context)
	{
		return null;
	}

	@Override
	public void initStorageBackend(TicketingStorageManager ticketingStorageManager) throws TicketingStorageException
	{
	}
	
	/**
	 * The context stored here is what createMissingAppIntent later checks for the installed app.
	 */
	@Override
	public void loadAvailableTickets(final Trip trip, Context context, final AvailableTicketsSharedResult result)
	{
		this.context = context;
		
		AvailableTicketsLoader availableTicketsLoader = new AvailableTicketsLoader();

		AvailableTicketsLoaderCallback callback = new AvailableTicketsLoaderCallback()
		{
			@Override
			public void onTicketsLoaded(List<Ticket> availableTickets, String units, AvailableTicketsLoader ticketsLoader)
			{
				for(Ticket ticket:availableTickets)
				{
					// Each ticket takes the trip's first and last public transport stops and
					// cannot be bought in-app.
					ticket.setOrigin(trip.getFirstPublicTransportStop());
					ticket.setDestination(trip.getLastPublicTransportDestinationStop());
					ticket.setPurchasable(false);
					ticket.setSelectedTicketingBackend(getName());
				}

				result.addResult(trip, availableTickets, true);
			}

			@Override
			public void onTicketsLoadingFailed(Exception e)
			{
				result.reportError(new MobileTicketingException(e));
			}

			@Override
			public void onTicketLoadingStarted()
			{
			}
		};

		availableTicketsLoader.setCallback(callback);

		availableTicketsLoader.loadTickets(context, trip);
	}

	/**
	 * Each line is "net;from;to;kvp" with an optional ";pv", so "X;100;199;7;3" covers stops
	 * 100–199 with kvp 7 and pv 3. Lines with fewer than four fields are skipped. Unparsable
	 * numbers skip only that line. Earlier ranges are cleared first.
	 */
	public void loadStopID2KVP(ArrayList<String> csvLines)
	{
		kvpRanges.clear();

		for(String line:csvLines)
		{
			try
			{
				String[] values = line.split(";");

				if(values.length >= 4)
				{
					KVPRange kvpRange = new KVPRange();
					kvpRange.net = values[0];
					kvpRange.fromStopID = Integer.parseInt(values[1]);
					kvpRange.toStopID = Integer.parseInt(values[2]);
					kvpRange.kvp = Integer.parseInt(values[3]);

					if(values.length >= 5)
						kvpRange.pv = Integer.parseInt(values[4]);

					kvpRanges.add(kvpRange);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback)
	{
		// The trip is read from global state. When origin or destination is null, no position is
		// resolved and both are passed on as they are.
		final Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		final Odv origin = trip.getFirstPublicTransportStop();
		final Odv destination = trip.getLastPublicTransportDestinationStop();

		boolean startCurrentPosition = false;
		boolean destinationCurrentPosition = false;

		// a current position has to be resolved to a named place before requesting
		if(origin != null && destination != null)
		{
			startCurrentPosition = origin.getType().equals("current_position");
			destinationCurrentPosition = destination.getType().equals("current_position");
		}

		if(startCurrentPosition || destinationCurrentPosition)
		{
			final Odv currentPositionOdv = GlobalDataManager.getInstance().getCurrentOdv();

			ICurrentPositionNameResolverListener currentPositionNameResolverListener = new ICurrentPositionNameResolverListener()
			{
				@Override
				public void onAborted(HttpRequest httpRequest)
				{
					String description = httpRequest.getError(httpRequest.getReturnCode()).getDescription();
					mobileTicketingCallback.exceptionThrown(new MobileTicketingException(description));
				}

				@Override
				public void onResult(Odv resolvedCurrentPositionOdv)
				{
					// A resolved name equal to the localized unknown-point text counts as no
					// location.
					if(resolvedCurrentPositionOdv.getName().equals(I18n.get("UnknownPoint")))
					{
						mobileTicketingCallback.exceptionThrown(new MobileTicketingException(I18n.get("CurrentLocationUnavailable")));
						return;
					}

					// When both ends are the current position, only the origin is replaced by the
					// resolved place.
					if(origin.getType().equals("current_position"))
						firePurchaseRequest(ticket, mobileTicketingCallback, resolvedCurrentPositionOdv, destination);
					else
						firePurchaseRequest(ticket, mobileTicketingCallback, origin, resolvedCurrentPositionOdv);
				}
			};

			CurrentPositionNameResolver currentPositionNameResolver = new CurrentPositionNameResolver(currentPositionNameResolverListener);
			currentPositionNameResolver.resolveName(currentPositionOdv);
		}
		else
		{
			firePurchaseRequest(ticket, mobileTicketingCallback, origin, destination);	
		}
	}

	@Override
	public boolean supportsPurchasedTicketsManagement()
	{
		return false;
	}
	
	/**
	 * Collects the request ID and any error text from the reply by matching element names against
	 * qName.
	 */
	class VBAuskunftIDResponseHandler extends DefaultHandler
	{
		String error = null;
		String requestID = null;
		/**
		 * Reset at every start tag and appended to on every characters call, because a text node
		 * may arrive in several pieces.
		 */
		String currentText = "";
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			currentText += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// If both errorText and faultstring appear, the later one wins.
			if(qName.equals("requestID"))
				requestID = currentText;
			else if(qName.equals("errorText"))
				error = currentText;
			else if(qName.equals("faultstring"))
				error = currentText;
		}

		public String getError()
		{
			return error;
		}

		public String getRequestID()
		{
			return requestID;
		}

		public void setError(String error)
		{
			this.error = error;
		}

		public void setRequestID(String requestID)
		{
			this.requestID = requestID;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			currentText = "";
		}
	}
	
	/**
	 * One line of the stop-ID table. The bounds are inclusive, and pv stays 0 when the line has no
	 * fifth field.
	 */
	private class KVPRange
	{
		public String net;
		public int fromStopID;
		public int toStopID;
		public int kvp;
		public int pv;
	}
}
