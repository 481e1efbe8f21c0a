/*
 * Connects the app's ticket screens to one mobile ticketing service: it loads the available
 * tickets of each configured traffic network, prices and buys tickets, and syncs purchased tickets
 * between the server and local storage. Each network's lookup tables (tariff areas, places, user
 * types, ticket titles) are kept in trafficNetworks, filled by the loader callbacks. Those tables
 * translate between the numeric indexes the server exchanges and the display values shown on
 * tickets. Until every loader callback has counted down the shared counter, isInitialized stays
 * false, and work that needs the tables waits in initPhaseListeners. Pricing and purchase both
 * send the same XML payload built by determineFbeXmlPayload.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.model.HandyTicketDEOdv;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.OdvNameResolutionRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PSARequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PSAResponseHandler;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PricingTicketRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PurchaseTicketConfirmationRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.PurchaseTicketRequest;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.SyncTicketStoreRequest;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.PurchasedTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HandyTicketDE extends MobileTicketing
{

	public static boolean EXECUTE_REQUESTS_FOR_DEBUGGING_ONLY = true;
	static final String LOG_TAG = "HandyTicketDE";
	HandyTicketDESettings settings;
	/**
	 * Stays null until initStorageBackend runs; loadPurchasedTickets throws while it is null, and
	 * deletePurchasedTicket would fail.
	 */
	HandyTicketDEStorage storageBackend = null;
	HandyTicketDEAuthenticator authenticator;
	/**
	 * Holds the latest dynamic stop-name request; its listeners compare against this field, so
	 * replies from an older, replaced request are dropped.
	 */
	private OdvNameResolutionRequest odvNameResolutionRequest;
	
	/**
	 * Set true by finishInitPhase once every pending loader has reported; teardown and
	 * trafficNetworkChanged set it back to false so the next load starts over.
	 */
	boolean isInitialized = false;
	/**
	 * Work that needs the traffic network tables, queued while loading is in progress and drained
	 * by finishInitPhase; the list is wrapped with Collections.synchronizedList.
	 */
	List<IGenericProgressListener> initPhaseListeners = Collections.synchronizedList(new ArrayList<IGenericProgressListener>());
	
	/**
	 * Keyed by traffic network id; entries are added or replaced only by addTrafficNetwork.
	 */
	Map<String, TrafficNetworkData> trafficNetworks = new HashMap<String, HandyTicketDE.TrafficNetworkData>();
	/**
	 * Routes from the last via lookup for each ticket, written when the PSA response arrives.
	 */
	private final Map<Ticket, List<PSAResponseHandler.HandyTicketDERoute>> routes = new HashMap<Ticket, List<PSAResponseHandler.HandyTicketDERoute>>();
	
	/**
	 * Option values that switch origin or destination to server-side stop resolution instead of a
	 * fixed place list.
	 */
	private static final String AREA_DYNAMIC_ODV_RESOLUTION = "ODT:19";
	private static final String AREA_DYNAMIC_ODV_RESOLUTION_16 = "ODT:16";
	
	public HandyTicketDE(HandyTicketDESettings settings)
	{
		this.settings = settings;
		// The authenticator gets the same settings object as the requests, so activation state and
		// request settings come from one source.
		this.authenticator = new HandyTicketDEAuthenticator(settings);
	}
	
	public void activateMobile(AuthenticatorCallback callback)
	{
		this.authenticator.activateUser(callback);
	}

	/**
	 * Looks the string resource up by name, so getIdentifier returns 0 when the app lacks it and
	 * the message is returned unchanged. Only a non-null message containing "Fehler 900" is
	 * replaced by the resource text plus the support email of the ticket's network config; any
	 * other message, null included, passes through.
	 */
	protected String addSupportEmailToGenericError(Context context, Ticket ticket, String s)
	{
		int resourceId = context.getResources().getIdentifier("handyticket_generic_error", "string", context.getPackageName());
		String supportedSubString = "Fehler 900";
		if (resourceId > 0 && s != null && s.contains(supportedSubString)) {
			// HandyTicket.de Exception!
			String error = context.getString(resourceId);
			error = error + " " + AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(ticket.getTrafficNetworkId()).supportEmail;
			return error;  
		}
		return s;
	}

	/**
	 * Indexes the tickets by uid for lookups by uid. A second call with the same kvpId replaces
	 * the earlier entry, and tickets sharing a uid leave only the last one in the lookup table.
	 */
	protected TrafficNetworkData addTrafficNetwork(String kvpId, Map<String, List<String>> areas, List<String> places, List<String> users, List<Ticket> availableTickets, List<String> ticketTitles)
	{
		TrafficNetworkData trafficNetworkData = new TrafficNetworkData();
		trafficNetworkData.kvpId = kvpId;
		trafficNetworkData.areas = areas;
		trafficNetworkData.places = places;
		trafficNetworkData.users = users;
		trafficNetworkData.availableTickets = availableTickets;
		trafficNetworkData.ticketTitles = ticketTitles;
		
		for (Ticket ticket : availableTickets) {
			trafficNetworkData.ticketIDLookupTable.put(ticket.getUid(), ticket);
		}
		
		this.trafficNetworks.put(kvpId, trafficNetworkData);
		
		return this.trafficNetworks.get(kvpId);
	}

	protected String areaValidityIndex(Ticket ticket, String areaName)
	{
		// Gives the 1-based position of the area in the key order of the areas map: keys [A, B, C]
		// and "B" give "2"; an unknown area gives -1 + 1 = "0".
		String indexAsString = String.valueOf(this.getIndexInSet(this.trafficNetworks.get(ticket.getTrafficNetworkId()).areas.keySet(), areaName) + 1);
		return indexAsString;
	}

	@Override
	public boolean areTrafficNetworksSet()
	{
		return !this.trafficNetworks.isEmpty();
	}
	
	/**
	 * Builds the produktParameter block for via tickets: the tariff area as index and text, origin
	 * and destination names, then one via element per '#'-separated segment of the via string.
	 */
	protected XmlElement createProductParameter(Ticket ticket)
	{
		XmlElement productParameter = new XmlElement("produktParameter");
		XmlElement area = new XmlElement("gebiet");
		productParameter.addChild(area);
		
		XmlElement parameterNr = new XmlElement("parameterNr");
		parameterNr.setContent(this.areaValidityIndex(ticket, ticket.getTariffArea()));
		area.addChild(parameterNr);
		
		XmlElement parameterText = new XmlElement("parameterText");
		parameterText.setContent(ticket.getTariffArea());
		area.addChild(parameterText);
		
		XmlElement start = new XmlElement("start");
		productParameter.addChild(start);
		
		XmlElement startNr = new XmlElement("nr");
		start.addChild(startNr);
		
		XmlElement origin = new XmlElement("universalTyp");
		origin.setContent(ticket.getOrigin().getName());
		startNr.addChild(origin);
		
		XmlElement ziel = new XmlElement("ziel");
		productParameter.addChild(ziel);
		
		XmlElement destinationNr = new XmlElement("nr");
		ziel.addChild(destinationNr);
		
		XmlElement destination = new XmlElement("universalTyp");
		destination.setContent(ticket.getDestination().getName());
		destinationNr.addChild(destination);
		
		// "X#Y" gives two via elements; a string without '#' gives one element holding the whole
		// string, and an empty string gives one element with empty content.
		String[] vias = ticket.getVia().split("#");
		for (String via : vias) {
			
			XmlElement viaElement = new XmlElement("via");
			XmlElement viaNr = new XmlElement("nr");
			
			productParameter.addChild(viaElement);
			viaElement.addChild(viaNr);
			
			XmlElement viaUniversalType = new XmlElement("universalTyp");
			viaUniversalType.setContent(via);
			viaNr.addChild(viaUniversalType);
		}
		
		return productParameter;
	}

	public void deactivateMobile(AuthenticatorCallback callback)
	{
		this.authenticator.deactivateUser(callback);
	}
	
	@Override
	public void deletePurchasedTicket(Ticket ticket) throws MobileTicketingException
	{
		try {
			this.storageBackend.deleteTicket(ticket);
		} catch (TicketingStorageException e) {
			throw new MobileTicketingException(e);
		}
	}
	
	/**
	 * Payload shared by the pricing and purchase requests. Fixed elements come first; then an
	 * optional start date, then either via routing parameters or origin/destination fields. Area,
	 * time and user are sent as 1-based indexes into the ticket's network tables, so the ticket
	 * must carry display values that exist in those tables.
	 */
	protected XmlElement determineFbeXmlPayload(Ticket ticket)
	{
		XmlElement fbe = new XmlElement("fbe");
		
		XmlElement ausgabePortalElement = new XmlElement("ausgabePortal");
		fbe.addChild(ausgabePortalElement);
		
		XmlElement portalElement = new XmlElement("handyTicketPortal");
		ausgabePortalElement.addChild(portalElement);
		
		XmlElement tvElement = new XmlElement("tv");
		tvElement.setContent(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.get(ticket.getTrafficNetworkId()).version);
		fbe.addChild(tvElement);
		
		XmlElement tmstElement = new XmlElement("tmst");
		// Current time in milliseconds, so two payloads for the same ticket differ in this
		// element.
		tmstElement.setContent(String.valueOf(System.currentTimeMillis()));
		fbe.addChild(tmstElement);
		
		XmlElement tidElement = new XmlElement("tid");
		tidElement.setContent(ticket.getTrafficNetworkId());
		fbe.addChild(tidElement);
		
		XmlElement tsElement = new XmlElement("ts");
		tsElement.setContent(ticket.getOrgId());
		fbe.addChild(tsElement);
		
		XmlElement areaElement = new XmlElement("area");
		areaElement.setContent(this.areaValidityIndex(ticket, ticket.getTariffArea()));
		fbe.addChild(areaElement);
		
		XmlElement timeElement = new XmlElement("time");
		timeElement.setContent(this.timeValidityIndex(ticket));
		fbe.addChild(timeElement);
		
		XmlElement usersElement = new XmlElement("users");
		fbe.addChild(usersElement);
		
		XmlElement usersUElement = new XmlElement("u");
		// One passenger of the user type given by the attribute's 1-based index.
		usersUElement.setContent("1");
		usersUElement.setAttribute("t", this.userValidityIndex(ticket));
		usersElement.addChild(usersUElement);
		
		// Sent only when the ticket has a validDateFrom option; the date is written as yyyy-MM-dd.
		if(ticket.findTicketOptionByType("validDateFrom") != null) {
			XmlElement vfdElement = new XmlElement("vfd");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.format(ticket.getValidFrom());
			vfdElement.setContent(format.format(ticket.getValidFrom()));
			fbe.addChild(vfdElement);
		}
		
		// A via option takes precedence: when present, origin and destination options are not read
		// and no from/to elements are added.
		if (ticket.findTicketOptionByType("via") != null)
		{
			TicketOption via = ticket.findTicketOptionByType("via");
			fbe.addChild(this.createProductParameter(ticket));
			XmlElement vias = new XmlElement("vias");
			// The needRoute attribute copies the via option's raw value.
			vias.setAttribute("needRoute", via.value);
			vias.setContent(ticket.getVia());
			fbe.addChild(vias);
		}
		else
		{	
			TicketOption origin = ticket.findTicketOptionByType("origin");
			if (origin != null)
			{
				// Parses the text after the first colon, so "ODT:19" gives 19; a value without a
				// colon gives indexOf -1, and the whole value is parsed. A non-numeric part throws
				// NumberFormatException, which purchaseTicket turns into a callback error.
				int needFromTo = Integer.valueOf(origin.value.substring(origin.value.indexOf(":")+1, origin.value.length()));
				// if origin is a zone
				if (origin.value.startsWith("ZONE:"))
				{
					// A zone origin sends the origin's place name as the zone, whatever needFromTo
					// is.
					XmlElement zone = new XmlElement("zone");
					zone.setContent(ticket.getOrigin().getPlaceName());
					fbe.addChild(zone);
				}
				// the origin is a real origin
				else if (needFromTo > 0)
				{
					if (ticket.getOrigin() instanceof HandyTicketDEOdv) {
						
						HandyTicketDEOdv transformedOdv = (HandyTicketDEOdv)ticket.getOrigin();
					
						XmlElement from = new XmlElement("from");
						from.setContent(ticket.getOrigin().getPlaceName());
						from.setAttribute("needFromTo", String.valueOf(needFromTo));
						fbe.addChild(from);
						
						// The stop as "name#universalType" is sent only when both parts are
						// non-null.
						if (transformedOdv.getName() != null && transformedOdv.getUniversalType() != null) {
							XmlElement fromHst = new XmlElement("fromHst");
							fromHst.setContent(transformedOdv.getName() + "#" + transformedOdv.getUniversalType());
							fbe.addChild(fromHst);
						}
						
					} else {
						XmlElement from = new XmlElement("from");
						from.setContent(ticket.getOrigin().getPlaceName());
						from.setAttribute("needFromTo", String.valueOf(needFromTo));
						fbe.addChild(from);
					}
				}
			}
			
			TicketOption destination = ticket.findTicketOptionByType("destination");
			// The destination is sent only for values starting with "ODT", and unlike the origin,
			// no check is made that needFromTo is above 0.
			if (destination != null && destination.value.startsWith("ODT"))
			{
				int needFromTo = Integer.valueOf(destination.value.substring(destination.value.indexOf(":")+1, destination.value.length()));
				XmlElement to = new XmlElement("to");
				to.setContent(ticket.getDestination().getPlaceName());
				to.setAttribute("needFromTo", String.valueOf(needFromTo));
				fbe.addChild(to);
			}
		}
		return fbe;
	}

	/**
	 * Scans the available tickets of the ticket's network in list order and returns the first
	 * match. Without a zone selection, a name match is enough. With a zone selection, the tariff
	 * area must also match; then, if no user is selected, name and zone suffice, otherwise the
	 * owner type must equal the selected user as well. Returns null when nothing matches.
	 */
	@Override
	public Ticket findTicket(Ticket ticket)
	{
		for (Ticket availableTicket : this.trafficNetworks.get(ticket.getTrafficNetworkId()).availableTickets)
		{
			boolean haveSaveNameValue = ticket.getName().equals(availableTicket.getName());
			
			TicketOption zone = ticket.findTicketOptionByType("zone");
			boolean haveSameZoneValue = false;
			if (zone != null && zone.selectedData != null) {
				 haveSameZoneValue = availableTicket.getTariffArea().equals(zone.selectedData); 
			} else if(haveSaveNameValue) {
				return availableTicket;
			}
			
			TicketOption user = ticket.findTicketOptionByType("user");
			
			boolean haveSameUserValue = false;
			
			if ((user == null || user.selectedData == null) && haveSaveNameValue && haveSameZoneValue) {
				return availableTicket;
			}
			
			if (user != null) {
				haveSameUserValue = availableTicket.getOwnerType().equals(user.selectedData);	
			}
			
		
			if (haveSaveNameValue && haveSameZoneValue && haveSameUserValue) {
				return availableTicket;
			}
		}
		
		return null;
	}

	/**
	 * Linear scan in the set's iteration order; for keys of a LinkedHashMap that is insertion
	 * order. Returns -1 when the key is absent.
	 */
	protected int getIndexInSet(Set<? extends Object> set, Object key) {
		int index = 0;
	    for (Object element : set) {
	        if (element.equals(key)) {
	            return index;
	        }
	        index++;
	    }
	    return -1;
	}

	@Override
	public List<ITicketingManager.TicketActions> getTicketActions(Ticket ticket)
	{
		// Every ticket from this backend offers only the repurchase action.
		List<ITicketingManager.TicketActions> ticketActions = new ArrayList<ITicketingManager.TicketActions>();
		ticketActions.add(ITicketingManager.TicketActions.REPURCHASE);
		return ticketActions;
	}
	
	protected TrafficNetworkData getTrafficNetworkData(String kvpId)
	{
		return this.trafficNetworks.get(kvpId);
	}
	
	/**
	 * Checks the uid against the lookup tables of all networks, not just one.
	 */
	private boolean isKnownTicketUid(String uid)
	{
		for (TrafficNetworkData data : this.trafficNetworks.values()) {
			if (data.ticketIDLookupTable.containsKey(uid)) return true;
		}
		return false;
	}
	
	/**
	 * All loader callbacks share one counter of pending loaders, and the one that brings it to
	 * zero ends the init phase. With three configured networks, for example, the counter starts at
	 * 3 and the third callback to finish triggers finishInitPhase.
	 */
	protected void initAvailableTicketsList(Trip trip, TicketingManager.AvailableTicketsSharedResult availableTicketSharedResult, Context context)
	{
		AtomicInteger busyCallbacks = new AtomicInteger(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.size());
		
		if (AppConfig.getInstance().HandyTicketDEConfigsAreExclusive) {
			
			// Exclusive configs load only the user's selected network, so only one callback will
			// report.
			busyCallbacks = new AtomicInteger(1);
			
			String kvpId = this.settings.getUserSelectedTrafficNetwork();
			AvailableTicketsLoader ticketsLoader = new AvailableTicketsLoader();
			ticketsLoader.setTrafficNetworkId(kvpId);
			ticketsLoader.setTicketingBackendIconResId(R.drawable.handyticket_deutschland);
			AvailableTicketsLoaderCallbackGeneric callback = new AvailableTicketsLoaderCallbackGeneric(null, availableTicketSharedResult, busyCallbacks);
			// App events are sent only when loading without a trip; in the non-exclusive branch
			// the flag keeps its default of false.
			callback.sendAppEvents(trip == null);
			ticketsLoader.setCallback(callback);
			ticketsLoader.loadTickets(context, null);
			
		} else {
			
			Set<String> kvpIds = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet();
			for (String kvpId : kvpIds) {
				AvailableTicketsLoader ticketsLoader = new AvailableTicketsLoader();
				ticketsLoader.setTrafficNetworkId(kvpId);
				ticketsLoader.setTicketingBackendIconResId(R.drawable.handyticket_deutschland);
				ticketsLoader.setCallback(new AvailableTicketsLoaderCallbackGeneric(null, availableTicketSharedResult, busyCallbacks));
				ticketsLoader.loadTickets(context, null);
			}
			
		}
	}
	
	@Override
	public void initStorageBackend(TicketingStorageManager ticketingStorage) throws TicketingStorageException
	{
		// Must run before loadPurchasedTickets or deletePurchasedTicket, which use this backend.
		this.storageBackend = new HandyTicketDEStorage(ticketingStorage.getDatabase(), this.getName(), R.drawable.handyticket_deutschland);
		ticketingStorage.registerStorageBackend(this.storageBackend);
	}
	
	@Override
	public void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult availableTicketSharedResult)
	{
		// Each call made while not yet initialized starts its own round of loaders; once a round
		// completes, the generic callback drops the later results.
		if (!this.isInitialized) {
			this.initAvailableTicketsList(trip, availableTicketSharedResult, context);
		}
		
		// when tickets are filtered for a trip
		if (trip != null)
		{
			final Trip finalTrip = trip;
			final Context finalContext = context;
			final TicketingManager.AvailableTicketsSharedResult finalAvailableTicketsSharedResult = availableTicketSharedResult;
			
			IGenericProgressListener initListener = new IGenericProgressListener() {
				
				@Override
				public void onStarted() {}
				
				@Override
				public void onProgress(long progress, long max) {}
				
				@Override
				public void onFinished(boolean success, String message) {
					
					if (success) {
						// This loader gets no traffic network id; its callback assigns networks to
						// tickets by uid.
						AvailableTicketsLoader ticketsLoader = new AvailableTicketsLoader();
						ticketsLoader.setCallback(new AvailableTicketsLoaderCallBackTripTickets(finalTrip, finalAvailableTicketsSharedResult));
						ticketsLoader.loadTickets(finalContext, finalTrip);
					}
				}
			};
			
			if (!this.isInitialized) {
				this.initPhaseListeners.add(initListener);
			} else {
				initListener.onFinished(true, null);
			}
		}
	}

	/**
	 * Dispatches on the option type and reports through the listener. Zone, static
	 * origin/destination, user and validDateFrom finish synchronously; dynamic stop resolution and
	 * via finish in request callbacks. For any other type only onCollectionLoadingStarted is
	 * called.
	 */
	@Override
	public void loadDataForTicketOption(final Context context, final Ticket ticket, final TicketOption ticketOption, final GenericCollectionLoaderListener dataLoaderListener)
	{
		dataLoaderListener.onCollectionLoadingStarted();
		
		TrafficNetworkData trafficNetworkData = this.trafficNetworks.get(ticket.getTrafficNetworkId());
		
		final List<String> retVal = new ArrayList<String>();		
		
		if (ticketOption.type.equals("zone"))
		{
			// Zone option values are 0-based indexes into the area keys, so keys [A, B, C] and
			// value "1" give "B"; each zone appears once in the result.
			String[] zones = new String[trafficNetworkData.areas.keySet().size()];
			trafficNetworkData.areas.keySet().toArray(zones);
			
			String ticketName = ticket.getName();
			for (Ticket availableTicket : trafficNetworkData.availableTickets)
			{
				// is the same ticket?
				if (ticketName.equals(availableTicket.getName()))
				{
					TicketOption zoneTicketOption = availableTicket.findTicketOptionByType("zone");
					if (zoneTicketOption != null)
					{
						int zoneIndex = Integer.valueOf(zoneTicketOption.value);
						String zoneString = zones[zoneIndex];
						if (!retVal.contains(zoneString))
						{
							retVal.add(zoneString);
						}
					}
				}
			}
			dataLoaderListener.onCollectionLoadingFinished(retVal);
		}
		else if (ticketOption.type.equals("origin") || ticketOption.type.equals("destination"))
		{
			// dynamic odv resolution
			if (ticketOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION) || ticketOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION_16)) {
				
				// Without entered data there is nothing to resolve, so the listener finishes with
				// an empty list and no request is sent.
				if (ticketOption.data == null) {
					dataLoaderListener.onCollectionLoadingFinished(retVal);
					return;
				}
				
				// abort old request
				if (this.odvNameResolutionRequest != null) {
					// The listener is detached before abort so the old request's abort does not
					// report a failure for the new search.
					this.odvNameResolutionRequest.setHttpListener(null);
					this.odvNameResolutionRequest.abort();
				}
				
				
				Odv odv = new Odv();
				odv.setPlaceName(ticketOption.data.get("place"));
				odv.setName(ticketOption.data.get("stop"));
				odv.setType("stop");
				this.odvNameResolutionRequest = new OdvNameResolutionRequest(ticket.getTrafficNetworkId(), ticket.getOrgId(), odv, settings);

				this.odvNameResolutionRequest.setHttpListener(new HttpListenerHelper(){
					
					@Override
					public void onAborted(HttpRequest request) {
						
						// Ignores callbacks from a request that a newer search has replaced.
						if (!HandyTicketDE.this.odvNameResolutionRequest.equals(request)) return;
						
						// clear old data
						ticketOption.data = null;
						
						OdvNameResolutionRequest resolutionRequest = (OdvNameResolutionRequest)request;
						dataLoaderListener.onCollectionLoadingFailed(null, HandyTicketDE.this.addSupportEmailToGenericError(context, ticket, resolutionRequest.getError()), resolutionRequest.getReturnCode());
					}
					
					@Override
					public void onResponseReceived(HttpRequest request) {
						
						if (!HandyTicketDE.this.odvNameResolutionRequest.equals(request)) return;
						
						OdvNameResolutionRequest resolutionRequest = (OdvNameResolutionRequest)request;
						
						List<Odv> odvs = resolutionRequest.getMatches();
						
						// Each match is both listed by full name and stored on the option for
						// later selection.
						for(Odv odv : odvs) {
							retVal.add(odv.getFullName());
							ticketOption.addOdv(odv);
						}
						
						dataLoaderListener.onCollectionLoadingFinished(retVal);
					}
				});
				this.odvNameResolutionRequest.start();
				
			} else {
				// The areas map gives each tariff area a list of 1-based place indexes: ["2", "5"]
				// reads places.get(1) and places.get(4). The result is sorted alphabetically.
				// ticketOptionActive enables these options only once a tariff area is set.
				for(String placeIndex : trafficNetworkData.areas.get(ticket.getTariffArea()))
				{
					retVal.add(trafficNetworkData.places.get(Integer.valueOf(placeIndex) - 1));
				}
				
				Collections.sort(retVal);
				dataLoaderListener.onCollectionLoadingFinished(retVal);
			}
		}
		else if (ticketOption.type.equals("user"))
		{
			// Collects the user type of every available ticket with the same name and tariff area;
			// user option values are 0-based indexes into users, and repeated types are not
			// removed.
			for(Ticket availableTicket : trafficNetworkData.availableTickets)
			{
				if (availableTicket.getName().equals(ticket.getName()) && availableTicket.getTariffArea().equals(ticket.getTariffArea()))
				{
					TicketOption ticketOpt = availableTicket.findTicketOptionByType("user");
					String userId = ticketOpt.value;
					retVal.add(trafficNetworkData.users.get(Integer.valueOf(userId)));
				}
			}
			
			dataLoaderListener.onCollectionLoadingFinished(retVal);
		}
		else if (ticketOption.type.equals("via"))
		{
			// The PSA request gets the 1-based area index; its routes are kept per ticket and
			// their titles become the choices.
			PSARequest psaRequest = new PSARequest(this.settings, ticket, this.areaValidityIndex(ticket, ticket.getTariffArea()), new HttpListenerHelper() {
				
				@Override
				public void  onAborted(HttpRequest request)
			    {
			    	PSARequest r = (PSARequest)request;
			    	dataLoaderListener.onCollectionLoadingFailed(null, HandyTicketDE.this.addSupportEmailToGenericError(context, ticket, r.getError()), r.getReturnCode());
			    }
			    
				@Override
			    public void onResponseReceived(HttpRequest request)
			    {
			    	PSARequest psaRequest = (PSARequest)request;
			    	List<PSAResponseHandler.HandyTicketDERoute> routes = psaRequest.getRoutes();
			    	
			    	// store the generated routes for this ticket
			    	HandyTicketDE.this.routes.put(ticket, routes);
			    	
			    	// clear route titles
			    	if (ticketOption.routeTitles != null) ticketOption.routeTitles.clear();
			    	
			    	for (PSAResponseHandler.HandyTicketDERoute route : routes) {
			    		ticketOption.addRoute(route.title, route.via);
			    		retVal.add(route.title);
			    	}
			    	
			    	dataLoaderListener.onCollectionLoadingFinished(retVal);
			    }
			});
			psaRequest.start();
		}
		else if (ticketOption.type.equals("validDateFrom")) {
			// Offers the current and the next month, formatted with the full month name and year
			// in the default locale.
			SimpleDateFormat format = new SimpleDateFormat("MMMMM yyyy");
			Calendar calendar = Calendar.getInstance();
			// Moving to day 1 before adding a month keeps, for example, January 31 from rolling
			// over to March.
			calendar.set(Calendar.DAY_OF_MONTH, 01); // first day of month
			
			// now
			Date now = calendar.getTime();
			retVal.add(format.format(now));

			// next month
			calendar.add(Calendar.MONTH, +1);
			Date nextMonth = calendar.getTime();
			retVal.add(format.format(nextMonth));
			
			
			dataLoaderListener.onCollectionLoadingFinished(retVal);
		}
	}

	/**
	 * Runs after the init phase. When networks are known, the server sync fills the two lists with
	 * tickets awaiting confirmation and invalid tickets; pending ones are translated, confirmed,
	 * then storage is synced and reloaded. Every path ends in exactly one addResult or reportError
	 * on the shared result.
	 */
	@Override
	public void loadPurchasedTickets(final TicketingManager.PurchasedTicketsSharedResult purchasedTicketsSharedResult) throws MobileTicketingException
	{
		if (this.storageBackend == null) {
			throw new PurchasedTicketsLoadingException("Illegal state, storage backend is *NOT* initialized!");
		}
		
		IGenericProgressListener initListener = new IGenericProgressListener() {
			
			@Override
			public void onStarted() {}
			
			@Override
			public void onProgress(long progress, long max) {}
			
			@Override
			public void onFinished(boolean success, String message) {
				
				if (!success) return;
				
				try {
					if (HandyTicketDE.this.trafficNetworks != null && !HandyTicketDE.this.trafficNetworks.isEmpty()) {
						
						MDVLogger.d(HandyTicketDE.LOG_TAG, "Executing ticketstoresync...");	
						
						final List<Ticket> confirmationPendingTickets = new ArrayList<Ticket>();
						final List<Ticket> invalidTickets = new ArrayList<Ticket>();
						
						SyncTicketStoreRequest request = new SyncTicketStoreRequest(confirmationPendingTickets, invalidTickets, HandyTicketDE.this.settings, new HttpListenerHelper() {
							
							@Override
							public void onResponseReceived(HttpRequest request) {
								
								try {
									// Turns the server's index values into display values and
									// drops tickets of unknown networks before confirmation and
									// storage.
									HandyTicketDE.this.transformServerTickets(confirmationPendingTickets);
									
									if (confirmationPendingTickets.size() > 0) {
										new PurchaseTicketConfirmationRequest(HandyTicketDE.this.settings, confirmationPendingTickets, new HttpListenerHelper() {
											
											@Override
											public void onResponseReceived(HttpRequest request) {
												super.onResponseReceived(request);
												try
												{
													MDVLogger.d(HandyTicketDE.LOG_TAG, "pending tickets confirmed...loading purchased tickets from db");
													HandyTicketDE.this.storageBackend.syncTickets(confirmationPendingTickets, invalidTickets);
													List<Ticket> purchasedTickets = HandyTicketDE.this.storageBackend.loadPurchasedTickets();
													purchasedTicketsSharedResult.addResult(purchasedTickets);
												}
												catch (Exception e)
												{
													purchasedTicketsSharedResult.reportError(new PurchasedTicketsLoadingException(e));
												}
											}
											
											@Override
											public void onAborted(HttpRequest request) {
												super.onAborted(request);
												try
												{
													// When confirmation fails, the pending list is
													// emptied so the storage sync receives only the
													// invalid tickets.
													confirmationPendingTickets.clear();
													HandyTicketDE.this.storageBackend.syncTickets(confirmationPendingTickets, invalidTickets);
													List<Ticket> purchasedTickets = HandyTicketDE.this.storageBackend.loadPurchasedTickets();
													purchasedTicketsSharedResult.addResult(purchasedTickets);
												}
												catch (Exception e)
												{
													purchasedTicketsSharedResult.reportError(new PurchasedTicketsLoadingException(e));
												}
											}
										}).start();
									} else {
										
										MDVLogger.d(HandyTicketDE.LOG_TAG, "loading purchased tickets from db");
										HandyTicketDE.this.storageBackend.syncTickets(confirmationPendingTickets, invalidTickets);
										List<Ticket> purchasedTickets = HandyTicketDE.this.storageBackend.loadPurchasedTickets();
										purchasedTicketsSharedResult.addResult(purchasedTickets);
									}
								}
								catch (Exception e)
								{
									purchasedTicketsSharedResult.reportError(new PurchasedTicketsLoadingException(e));
								}
							}
							
							@Override
							public void onAborted(HttpRequest request)
							{
								@SuppressWarnings("unused")
								String error = ((SyncTicketStoreRequest)request).getError();
								
								try
								{
									// When the sync request fails, the locally stored tickets are
									// returned as they are.
									MDVLogger.w(HandyTicketDE.LOG_TAG, "Purchased tickets might be outdated.");
									List<Ticket> purchasedTickets = HandyTicketDE.this.storageBackend.loadPurchasedTickets();
									purchasedTicketsSharedResult.addResult(purchasedTickets);
								}
								catch (Exception e)
								{
									purchasedTicketsSharedResult.reportError(new PurchasedTicketsLoadingException(e));
								}
							}
						});
						
						request.start();
						
					} else {
						// Without network tables the sync cannot run, so only the local database
						// is read.
						MDVLogger.d(HandyTicketDE.LOG_TAG, "Cannot execute ticketstoresync...loading purchased tickets from db");
						List<Ticket> purchasedTickets = HandyTicketDE.this.storageBackend.loadPurchasedTickets();
						purchasedTicketsSharedResult.addResult(purchasedTickets);
					}
				}
				catch (Exception e)
				{
					purchasedTicketsSharedResult.reportError(new PurchasedTicketsLoadingException(e));
				}
			}
		};
		
		if (!this.isInitialized) {
			this.initPhaseListeners.add(initListener);
		} else {
			initListener.onFinished(true, null);
		}
	}

	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback)
	{
		try
		{
			MDVLogger.d(LOG_TAG, "PurchasingTicket: " + ticket.toString());
			// Payload errors, such as an unknown network or a non-numeric option value, are thrown
			// here and reported through exceptionThrown before any request starts.
			XmlElement fbe = this.determineFbeXmlPayload(ticket);
			PurchaseTicketRequest request = new PurchaseTicketRequest(this.settings, ticket, fbe, new HttpListenerHelper() {
				
				@Override
				public void onResponseReceived(HttpRequest request) {
					callback.ticketPurchased(ticket);
				}
				
				@Override
				public void onAborted(HttpRequest request)
				{
					// get the error for the return code
					MDVHttpRequestError returnCode = request.getError(request.getReturnCode());
					callback.exceptionThrown(new PurchaseTicketException(returnCode, ticket));
				}
			});
			request.start();
		}
		catch (Exception e)
		{
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
			callback.exceptionThrown(new MobileTicketingException(e));
		}
	}

	@Override
	public void setLocale(Locale locale)
	{
		// Only German or English is accepted; any other language leaves the previous value in the
		// static field that all requests read.
		String language = locale.getLanguage();
		// do only accept german or english language
		if (language.equals("de") || language.equals("en")) {
			HandyTicketRequest.currentLanguage = language;
		}
	}

	@Override
	public void teardown()
	{
		// Forces the next loadAvailableTickets to reload; the trafficNetworks tables are kept.
		this.isInitialized = false;
		this.availableTickets.clear();
	}
	
	@Override
	public boolean ticketOptionActive(Ticket ticket, TicketOption ticketOption)
	{
		// Origin, destination and user choices depend on the tariff area, and via routes need both
		// origin and destination, so each is enabled only once those values are set.
		if (ticketOption.type.equals("origin") || ticketOption.type.equals("destination"))
		{
			return ticket.getTariffArea() != null;
		}
		else if(ticketOption.type.equals("via"))
		{
			return ticket.getOrigin() != null && ticket.getDestination() != null;
		}
		else if(ticketOption.type.equals("user"))
		{
			return ticket.getTariffArea() != null;
		}
		else
		{
			return super.ticketOptionActive(ticket, ticketOption);
		}
	}
	
	@Override
	public void ticketOptionsAreValid(final Ticket ticket, final MobileTicketingCallback callback)
	{
		
		// With no options, or with every option valid, the pricing request decides; if any option
		// is invalid, the callback gets false with no error and no request is sent.
		boolean needAdditionalPricingRequest = true;
		if (ticket.getTicketOptions() != null) {
			
			boolean allOptionsAreValid = true;
			
			for (TicketOption option : ticket.getTicketOptions())
			{
				// Stops at the first invalid option.
				if (!allOptionsAreValid || !option.isValid()) {
					allOptionsAreValid = false;
					break;
				} 
			}
			
			needAdditionalPricingRequest = allOptionsAreValid;
		}
		
		// additional price request
		if (needAdditionalPricingRequest) {
			
			XmlElement fbe = this.determineFbeXmlPayload(ticket);
			PricingTicketRequest request = new PricingTicketRequest(this.settings, ticket, fbe, new HttpListenerHelper() {
				
				@Override
				public void onAborted(HttpRequest request)
				{
					super.onAborted(request);
					PricingTicketRequest priceRequest = (PricingTicketRequest)request;
					// The async path checks callback for null; the immediate path below calls it
					// directly.
					if(callback != null) callback.ticketOptionsVerified(ticket, false, priceRequest.getError());
				}
				
				@Override
				public void onResponseReceived(HttpRequest request)
				{
					super.onResponseReceived(request);
					if(callback != null) callback.ticketOptionsVerified(ticket, true, null);
				}
			});
			request.start();
		} else {
			// callback immediately, because no additional request internet request is needed.
			callback.ticketOptionsVerified(ticket, false, null);
		}
	}

	protected String timeValidityIndex(Ticket ticket)
	{
		// Gives the 1-based position of the ticket name in ticketTitles: titles [Single, Day] and
		// "Day" give "2"; an unknown name gives "0".
		int indexInTicketTitles = this.trafficNetworks.get(ticket.getTrafficNetworkId()).ticketTitles.indexOf(ticket.getName());
		String timeValidityIndex = String.valueOf(indexInTicketTitles + 1);
		return timeValidityIndex;
	}

	/**
	 * Resets the init state so tickets load again for the new network.
	 */
	@Override
	public void trafficNetworkChanged(Context context)
	{
		this.isInitialized = false;
		this.availableTickets.clear();
		
		// clear cache when switching to another Ver.Bund. for available tickets!
		if (AppConfig.getInstance().HandyTicketDEConfigsAreExclusive) {
			String userSelectedKvpId = this.settings.getUserSelectedTrafficNetwork();
			for(String kvpId : AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.keySet()) {
				// clear available ticket cache
				if (!userSelectedKvpId.equals(kvpId)) {
					AvailableTicketsLoader.clearCache(context, kvpId);
				}
			}
		}
	}

	/**
	 * Server tickets carry 1-based indexes as strings; this replaces them in place with display
	 * values from the ticket's network, trying the primary id and then the secondary id. Tickets
	 * of unknown networks are removed from the list. The method is synchronized on this instance.
	 */
	protected synchronized void transformServerTickets(List<Ticket> serverTickets)
	{
		Iterator<Ticket> iter = serverTickets.iterator();
		while (iter.hasNext()) {
			Ticket serverTicket = iter.next();
			
			String kvpId = null;
			MDVLogger.v(LOG_TAG, "Transforming ticket: " + serverTicket.toString());
						
			if (this.trafficNetworks.containsKey(serverTicket.getTrafficNetworkId())) {
				kvpId = serverTicket.getTrafficNetworkId();
			} else if(this.trafficNetworks.containsKey(serverTicket.getSecondaryTrafficNetworkId())) {
				kvpId = serverTicket.getSecondaryTrafficNetworkId(); 
			} else {
				MDVLogger.v(LOG_TAG, "Received a ticket from another traffic network, ignoring it: " + serverTicket.toString());
				iter.remove();
				continue;
			}
			
			TrafficNetworkData trafficNetworkData = this.trafficNetworks.get(kvpId);
			
			if (serverTicket.getName() != null)
			{
				// Name "3", for example, becomes ticketTitles.get(2).
				int index = Integer.valueOf(serverTicket.getName()) - 1;
				String name = trafficNetworkData.ticketTitles.get(index);
				serverTicket.setName(name);
			}
			
			if (serverTicket.getTariffArea() != null) {
				int index = Integer.valueOf(serverTicket.getTariffArea()) - 1;
				Iterator<String> tariffAreas = trafficNetworkData.areas.keySet().iterator();
				// Advances the key iterator index + 1 times, so the value set last is the key at
				// that position: "2" gives the second key. With "0" the loop never runs and the
				// value stays "0".
				for (int i = 0; i <= index; i++) {
					String tariffArea = tariffAreas.next();
					serverTicket.setTariffArea(tariffArea);
				}
			}
			
			if (serverTicket.getOwnerType() != null) {
				// Owner type "1" becomes users.get(0).
				int index = Integer.valueOf(serverTicket.getOwnerType()) - 1;
				String user = trafficNetworkData.users.get(index);
				serverTicket.setOwnerType(user);
			}
		}
	}
	
	@Override
	public void updateTicketOptions(Ticket existingTicketInDb)
	{
		// Without a matching available ticket, the stored ticket's options are left as they are.
		Ticket generatedTicket = this.findTicket(existingTicketInDb);
		if (generatedTicket == null) return;
		
		Ticket oldTicketCopy = new Ticket();
		// The old options are kept in a separate list before clearing, so their selections can be
		// carried over.
		oldTicketCopy.setTicketOptions(new ArrayList<TicketOption>(existingTicketInDb.getTicketOptions()));
		existingTicketInDb.clearTicketOptions();
		
		for (TicketOption ticketOption : generatedTicket.getTicketOptions()) {
			// Each option of the available ticket is rebuilt for the stored ticket and takes over
			// the old selection of the same type; matched old options are removed from the copy.
			TicketOption option = new TicketOption(ticketOption, existingTicketInDb);
			existingTicketInDb.addTicketOption(option);
			
			TicketOption oldOption = oldTicketCopy.findTicketOptionByType(ticketOption.type);
			if (oldOption != null) {
				option.selectedData = oldOption.selectedData;
				oldTicketCopy.getTicketOptions().remove(oldOption);
			}
		}
		
		// reset old options that have no counterpart in the generated ticket
		for (TicketOption ticketOption : oldTicketCopy.getTicketOptions()) {
			// Leftover old options are re-pointed to the stored ticket and reset.
			ticketOption.ticket = existingTicketInDb;
			ticketOption.reset();
		}
	}

	@Override
	public boolean userIsAuthenticated()
	{
		return this.authenticator.userIsAuthenticated();
	}
	
	@Override
	public List<Ticket> getTickets(Context context)
	{
		// Returns a new, empty list on each call.
		List<Ticket> ticketsWithLocallyAvailableTickets = new ArrayList<Ticket>();
		
		return ticketsWithLocallyAvailableTickets;
	}
	
	protected String userValidityIndex(Ticket ticket)
	{
		// Gives the 1-based position of the owner type in users, or "0" when the type is not
		// listed.
		String userValidityIndex = String.valueOf(this.trafficNetworks.get(ticket.getTrafficNetworkId()).users.indexOf(ticket.getOwnerType()) + 1);
		return userValidityIndex;
	}
	
	/**
	 * Lookup tables for one traffic network. The index helpers depend on the key order of areas,
	 * which starts as an insertion-ordered map; addTrafficNetwork replaces it with the loader's
	 * map.
	 */
	class TrafficNetworkData {
		
		public String kvpId;
		public Map<String, Ticket> ticketIDLookupTable = new HashMap<String, Ticket>();
		public Map<String, List<String>> areas = new LinkedHashMap<String, List<String>>();
		public List<String> places = new ArrayList<String>();
		public List<String> users = new ArrayList<String>();
		public List<Ticket> availableTickets = new ArrayList<Ticket>();
		public List<String> ticketTitles = new ArrayList<String>();
		
		@Override
		public String toString()
		{
			return "TrafficNetworkData [areas=" + areas.size() + ", places=" + places.size() + ", users=" + users.size() + ", availableTickets=" + availableTickets.size() + ", ticketTitles=" + ticketTitles.size() + "]";
		}
	}
	
	/**
	 * Callback to preload trip tickets.
	 */
	class AvailableTicketsLoaderCallBackTripTickets extends AvailableTicketsLoaderCallbackGeneric {

		public AvailableTicketsLoaderCallBackTripTickets(Trip trip, TicketingManager.AvailableTicketsSharedResult availableTicketsSharedResult) {
			// Uses its own counter of 1, but the overridden onTicketsLoaded never reads it.
			super(trip, availableTicketsSharedResult, new AtomicInteger(1));
		}

		/**
		 * For every network and every loaded ticket, a uid found in that network marks the ticket
		 * purchasable here and copies the options and display values from the available ticket,
		 * with selections preset from the trip and the global origin and destination. The whole
		 * list is passed on with app events enabled.
		 */
		@Override
		public void onTicketsLoaded(List<Ticket> tickets, String kvpId, AvailableTicketsLoader loader)
		{
			
			Iterator<TrafficNetworkData> it = HandyTicketDE.this.trafficNetworks.values().iterator();
			
			while (it.hasNext()) {
				
				TrafficNetworkData data = it.next();
				
				for (Ticket ticket: tickets) {
					
					if (data.ticketIDLookupTable.containsKey(ticket.getUid())) {
						
						ticket.setTrafficNetworkId(data.kvpId);
						ticket.setPurchasable(true);
						ticket.setTicketingBackends(new String[]{HandyTicketDE.this.getName()});
						ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
						ticket.setSelectedTicketingBackend(HandyTicketDE.this.getName());
						
						// preload options
						Ticket availableTicket = data.ticketIDLookupTable.get(ticket.getUid());
						
						if (availableTicket.getTicketOptions() != null) {
							
							for (TicketOption ticketOption : availableTicket.getTicketOptions()) {
								ticket.addTicketOption(ticketOption);
							}
							
							for (TicketOption ticketOption : availableTicket.getTicketOptions()) {
								
								// These selections are set on the available ticket's own option
								// objects, the ones just added to the loaded ticket.
								if (ticketOption.type.equals("zone")) {
									
									// preload selectedData for zone
									ticketOption.selectedData = availableTicket.getTariffArea();
									
								} else if (ticketOption.type.equals("validDateFrom")) {
									
									Calendar calendar = Calendar.getInstance();
									// The start date is preset to the trip's realtime departure.
									calendar.setTimeInMillis(this.trip.getRealtimeDepartureStamp());
									ticket.setValidFrom(calendar.getTime());
									
									ticketOption.selectedData = calendar.getTime();
									
								}  else if (ticketOption.type.equals("origin")) {
									
									// The origin comes from the global value "Origin" and is also
									// set on the ticket.
									Odv currentOrigin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
									List<String> places = data.areas.get(availableTicket.getTariffArea());
									places.contains(currentOrigin.getPlaceName());
									ticketOption.selectedData = currentOrigin;
									ticket.setOrigin(currentOrigin);
									
								}  else if (ticketOption.type.equals("destination")) {
									
									Odv currentDestination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
									List<String> places = data.areas.get(availableTicket.getTariffArea());
									// The destination is preselected only when the trip origin's
									// place name is in the list stored for the ticket's tariff
									// area.
									if (places.contains(this.trip.getOrigin().getPlaceName())) {
										ticketOption.selectedData = currentDestination;
									}
								}
							}
						}
						
						// update ticket
						ticket.setName(availableTicket.getName());
						ticket.setOrgId(availableTicket.getOrgId());
						ticket.setTariffArea(availableTicket.getTariffArea());
						ticket.setOwnerType(availableTicket.getOwnerType());
						
					} else if (!HandyTicketDE.this.isKnownTicketUid(ticket.getUid())) {
						ticket.setTrafficNetworkId(data.kvpId);
					}
				}
			}
			
			this.result.addResult(this.trip, tickets, true);
		}	
	}
	
	/**
	 * Handles results of the init-phase loaders: it registers each network's tables, converts the
	 * ticket indexes, and counts down the shared counter. The callback that reaches zero ends the
	 * init phase and hands the combined ticket list to the shared result.
	 */
	class AvailableTicketsLoaderCallbackGeneric implements AvailableTicketsLoader.AvailableTicketsLoaderCallback {
		
		boolean sendAppEvents = false;
		Trip trip;
		TicketingManager.AvailableTicketsSharedResult result;
		AtomicInteger busyCallbacks;
		
		public AvailableTicketsLoaderCallbackGeneric(Trip trip, TicketingManager.AvailableTicketsSharedResult availableTicketsSharedResult, AtomicInteger busyCallbacks) {
			
			this.trip = trip;
			this.result = availableTicketsSharedResult;
			this.busyCallbacks = busyCallbacks;
		}
		
		@Override
		public void onTicketsLoaded(List<Ticket> tickets, String kvpId, AvailableTicketsLoader loader)
		{
			// Once initialized, results from later, duplicate loading rounds are dropped.
			if (HandyTicketDE.this.isInitialized) return;
			
			// The network is registered first, so the conversions below can use its tables.
			TrafficNetworkData trafficData = HandyTicketDE.this.addTrafficNetwork(kvpId, loader.getAreas(), loader.getPlaces(), loader.getUsers(), tickets, loader.getTicketsTitles());

			MDVLogger.d(LOG_TAG, "AvailableTicketsLoaderCallbackGeneric#onTicketsLoaded #tickets " + tickets.size());
			
			// search for ticket options
			for (Ticket ticket : tickets)
			{
				ticket.setPurchasable(true);
				ticket.setTrafficNetworkId(kvpId);
				ticket.setSelectedTicketingBackend(HandyTicketDE.this.getName());
				ticket.setTicketingBackendIconResId(new int[]{R.drawable.handyticket_deutschland});
				
				// convert index to areas
				if (ticket.getTariffArea() != null) {
					// Loader indexes are 0-based: "0" gives the first area key, unlike the 1-based
					// server values in transformServerTickets.
					int index = Integer.valueOf(ticket.getTariffArea());
					ticket.setTariffArea((String)trafficData.areas.keySet().toArray()[index]);
				}
				
				// convert index to users
				if (ticket.getOwnerType() != null) {
					int index = Integer.valueOf(ticket.getOwnerType());
					ticket.setOwnerType(trafficData.users.get(index));
				}
				
				TicketOption originOption = ticket.findTicketOptionByType("origin");
				// Options using the dynamic resolution values get complex search, which the
				// loadDataForTicketOption branch then serves.
				if (originOption != null && (originOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION) || originOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION_16))) {
					originOption.complexSearchEnabled = true;
				}
				
				TicketOption destinationOption = ticket.findTicketOptionByType("destination");
				if (destinationOption != null && (destinationOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION) || destinationOption.value.equals(AREA_DYNAMIC_ODV_RESOLUTION_16))) {
					destinationOption.complexSearchEnabled = true;
				}
			}

			// Tickets of every loader are collected here and handed on together once the last
			// loader has reported.
			HandyTicketDE.this.availableTickets.addAll(tickets);
			
			// The decrement and the read are separate atomic calls, not one decrementAndGet.
			this.busyCallbacks.getAndDecrement();
			
			if (this.busyCallbacks.get() == 0) {
				
				finishInitPhase();
				
				this.result.addResult(this.trip, HandyTicketDE.this.availableTickets, this.sendAppEvents);
			}
			
		}
		
		@Override
		public void onTicketsLoadingFailed(Exception ex)
		{
			// Reports the error and counts this loader as done.
			this.result.reportError(new MobileTicketingException(ex));
			
			// A failed loader still counts down, so queued listeners run even after a failure;
			// this path hands no ticket list to the result.
			if (this.busyCallbacks.decrementAndGet() == 0) {
				finishInitPhase();
			}
		}
		
		// Marks the backend initialized and runs and removes the queued init listeners.
		private void finishInitPhase()
		{
			HandyTicketDE.this.isInitialized = true;
			
			// The flag is set before the listeners run, so any load they start takes the
			// initialized path; each listener runs once and is then removed.
			Iterator<IGenericProgressListener> it = HandyTicketDE.this.initPhaseListeners.iterator();
			
			while (it.hasNext()) {
				it.next().onFinished(true, null);
				it.remove();
			}
		}

		@Override
		public void onTicketLoadingStarted() {}
		
		/**
		 * The flag is passed to addResult when the init phase hands on its tickets.
		 */
		public void sendAppEvents(boolean sendAppEvents) {
			this.sendAppEvents = sendAppEvents;
		}
	}
}
