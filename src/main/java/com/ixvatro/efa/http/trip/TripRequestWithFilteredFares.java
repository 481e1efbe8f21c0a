/*
 * Requests ticket prices for a trip that has already been calculated. generateUrl turns the trip's
 * legs, their passed stops and the given tariff zones into an XML_ADDFARES2TRIP_REQUEST query, and
 * start sends it through HttpRequest with this object as the callback. onResponseReceived refills
 * the ticket list from the parsed XML, then notifies the listener. onAborted restarts the request,
 * at most three times, while it is still marked active. Of the fields declared here, generateUrl
 * reads only trip, zones and networkName; origin, destination, vias and trip count only satisfy
 * the TripRequest contract.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TripRequestWithFilteredFares extends TripRequest implements IHttpListener
{
	private byte[] response ;
	protected long calcTime = 0;
	protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
	protected Odv destination = null ;
	protected boolean isArrivalTime = false;
	private IHttpListener  listener = null;
	protected int numberOfTrips = 4;
	
	protected Odv origin = null;
	
	/**
	 * Counts the restarts made by onAborted; nothing here resets it, so the three-retry budget
	 * covers the whole lifetime of the object.
	 */
	private int retries = 0;
	private final ArrayList<Trip> trips  = new ArrayList<Trip>();
	/**
	 * Stays null unless one of the trip-taking constructors ran, and generateUrl iterates it, so
	 * only those constructors produce a usable fare request.
	 */
	private ArrayList<String> zones;
	/**
	 * The same list is cleared and refilled on every response, so a reference obtained from
	 * getTickets sees its contents change.
	 */
	private final ArrayList<Ticket> tickets  = new ArrayList<Ticket>();

	private boolean useRealtime = true;
	private boolean doNotShowTripsBeforeCalcTime = false;
	private boolean useCompanionViaCalculationParameters = false;
	
	protected List<ViaPoint> viaPoints = null;
	private String lastServerID = "unknown";

	private Trip trip;
	
	/**
	 * Sent as the network parameter unless the four-argument constructor supplies another name.
	 */
	private String networkName = "vvs";
	
	public TripRequestWithFilteredFares( )
    {
        numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        setBaseUrl(HttpRequest.BASE_URL);
    }
    /**
     * Unlike the other constructors, this one keeps the default numberOfTrips of 4 and does not
     * set a base URL.
     */
    public TripRequestWithFilteredFares( IHttpListener aListener )
	{
		listener = aListener;
	}
    
    public TripRequestWithFilteredFares( Odv aOrigin, Odv aDestination, List<Odv> aViaList, IHttpListener aListener )
	{
		origin = aOrigin;
		destination = aDestination;
		listener = aListener;
		numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        setBaseUrl(HttpRequest.BASE_URL);
	}
	/**
	 * The zones are copied into a new list, so later changes to the caller's list do not alter the
	 * URL.
	 */
	public TripRequestWithFilteredFares( Trip trip,ArrayList<String> zones, IHttpListener listener )
	{
		this.trip = trip;
		this.listener = listener;
		this.zones = new ArrayList<String>(zones);
		numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        setBaseUrl(HttpRequest.BASE_URL);
	}
	
	public TripRequestWithFilteredFares( Trip trip,ArrayList<String> zones,String networkName, IHttpListener listener )
	{
		this.trip = trip;
		this.listener = listener;
		this.zones = new ArrayList<String>(zones);
		this.networkName = networkName;
		numberOfTrips = AppConfig.getInstance().TripCalculation_NumberOfTrips;
        setBaseUrl(HttpRequest.BASE_URL);
	}

	@Override
	public void abort()
    {
	   super.abort();
    }
	
	@Override
    public void addVia(Odv aViaOdv,int minDuration, int maxDuration)
    {
    	// The via list is created lazily on the first add and stays null until then.
    	if(null==viaPoints)
    		viaPoints = new ArrayList<ViaPoint>();

    	final ViaPoint via = new ViaPoint(aViaOdv, minDuration, maxDuration);
    	viaPoints.add(via);
    }
	
    @Override
	public void addViaPoint(ViaPoint aViaPoint)
    {
    	if(null==viaPoints)
    		viaPoints = new ArrayList<ViaPoint>();
    	
    	viaPoints.add(aViaPoint);
    }
    
    @Override
	public String generateUrl()
	{
		String tripRequestUrl;
		// The host comes from the active profile's EFA configuration, not from the value passed to
		// setBaseUrl.
		final String serverKey = ProfileManager.getInstance().getActiveEfaKey();
		tripRequestUrl =  AppConfig.getInstance().EfaConfigs.get(serverKey).BaseUrl;
		if(!tripRequestUrl.endsWith("/"))
			tripRequestUrl += "/";
		
		tripRequestUrl += "XML_ADDFARES2TRIP_REQUEST?";
		
		// requiresEFASession is inherited; when it is set, placeholder session and request IDs of
		// 0 are sent.
		if (requiresEFASession)
		{
			tripRequestUrl += "sessionID=0";
			tripRequestUrl +="&";
			tripRequestUrl += "requestID=0";
			tripRequestUrl +="&";
		}

		tripRequestUrl +="language=";
		tripRequestUrl += I18n.usedLanguage;
		
		
		tripRequestUrl +="&";
		tripRequestUrl +="network=";
		tripRequestUrl += networkName;
		tripRequestUrl +="&";
		// Each zone becomes its own repeated zone= parameter, and every parameter appended from
		// here on ends with '&'.
		for (final Iterator<String> iterator = zones.iterator(); iterator.hasNext();) {
			tripRequestUrl += "zone=" + iterator.next();
			tripRequestUrl +="&";			
		}
		
		final ArrayList<PartialTrip> lTrips = new ArrayList<PartialTrip>();
		
		final ArrayList<PartialTrip> lelTrips = new ArrayList<PartialTrip>();
		
		// Working on a copy means the removals below never change the trip's own list of legs.
		lTrips.addAll(trip.getPartialTrips());
		
		
		// leading and trailing foot paths (mot 99/100) are not part of the fare request
		for (int i=0;i<lTrips.size() ;i++)
		{
			if(lTrips.get(i).getMot() == 99 || lTrips.get(i).getMot() == 100)
				lelTrips.add(lTrips.get(i));
			else
				break;
		}
		// Scanning from the end collects the trailing footpaths; for legs [walk 99, bus, walk 100]
		// both scans leave only the bus. If every leg is a footpath, both scans collect all of
		// them and no pr parameters are sent.
		for(int i = lTrips.size()-1;i>=0 ;i--)
		{
			if(lTrips.get(i).getMot() == 99 || 	lTrips.get(i).getMot() == 100)
				lelTrips.add(lTrips.get(i));
			else
				break;
		}
		
		// Artificial interchange legs are dropped wherever they occur, not only at the ends.
		for (int i = 0; i < lTrips.size(); i++) {
			if(lTrips.get(i).isArtificialInterchange())
				lelTrips.add(lTrips.get(i));
		}
		
		if (lelTrips.size()>0)
		{
			lTrips.removeAll(lelTrips);
		}

		// k numbers only the legs actually sent, starting at 1: for legs [A with equal origin and
		// destination IDs, B, C], B is sent as pr1 and C as pr2.
		int k = 0;
		for (int j = 0; j < lTrips.size(); j++) {
			final PartialTrip trip = lTrips.get(j);

			// A leg that starts and ends at the same stop ID is skipped and does not use up a
			// number.
			if (trip.getOrigin().getID().equals(trip.getDestination().getID())) {

				continue;

			
			}
			else
				k++;
			// One Calendar in the default time zone is reused for every time in this leg, and each
			// time is set into it just before formatting.
			Calendar cal = Calendar.getInstance();

			final Odv origin = trip.getOrigin();
			cal.setTimeInMillis(origin.getPlannedTime());
			tripRequestUrl += "pr" + k + "OID=" + origin.getID()+"&";
			if (origin.getArea() != null && !"".equals(origin.getArea()))
				tripRequestUrl += "pr" + k + "OArea=" + origin.getArea()+"&";
			if (origin.getDivaPlatform() != null && !"".equals(origin.getDivaPlatform()))
				tripRequestUrl += "pr" + k + "OPlatform=" + origin.getDivaPlatform()+"&";
			
			tripRequestUrl += "pr" + k + "ODate=" + DateTimeHelper.getDateString(origin.getPlannedTime(), "yyyyMMdd") + "&";
			// Times are sent as HHmm, so a planned departure at 9:05 gives pr1OTime=0905.
			tripRequestUrl += "pr" + k + "OTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE))+"&";
			
			
			final Odv destination = trip.getDestination();
			cal.setTimeInMillis(destination.getPlannedTime());
			tripRequestUrl += "pr" + k + "DID=" + destination.getID()+"&";
			if (destination.getArea() != null && !"".equals(destination.getArea()))
				tripRequestUrl += "pr" + k + "DArea=" + destination.getArea()+"&";
			if (destination.getDivaPlatform() != null && !"".equals(destination.getDivaPlatform()))
				tripRequestUrl += "pr" + k + "DPlatform=" + destination.getDivaPlatform()+"&";
			
			tripRequestUrl += "pr" + k + "DDate=" + DateTimeHelper.getDateString(destination.getPlannedTime(), "yyyyMMdd") + "&";
			tripRequestUrl += "pr" + k + "DTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE))+"&";

			
			final Line line = trip.getLine();
			// A line whose EFA ID is exactly "::::" gets no pr{k}L parameter.
			if (!"::::".equals(line.getEfaLineID()))
				tripRequestUrl += "pr" + k + "L=" + line.getEfaLineID()+"&";
			
			if (trip.getTripCode() != null && !"".equals(trip.getTripCode()))
				tripRequestUrl += "pr" + k + "tC=" + trip.getTripCode()+"&";
			

			
			// p is the 1-based stop number used in the pr{k}sS{p} names and indexes passedStops at
			// p-1.
			int p = 1;
			for (; p -1< trip.getPassedStops().size()	; p++) {
				Odv odv = trip.getPassedStops().get(p-1);
				cal.setTimeInMillis(odv.getPlannedTime());
				tripRequestUrl += "pr" + k + "sS"+p+"ID=" + odv.getID()+"&";
				if (odv.getArea() != null && !"".equals(odv.getArea()))
					tripRequestUrl += "pr" + k + "sS"+p+"Area=" + odv.getArea()+"&";
				if (odv.getDivaPlatform() != null && !"".equals(odv.getDivaPlatform()))
					tripRequestUrl += "pr" + k + "sS"+p+"Platform=" + odv.getDivaPlatform()+"&";
				// A stop time counts only when it is not -1, 0 or the fixed negative constant. The
				// first stop sends only its departure and the last only its arrival; middle stops
				// send each valid time. If the first stop's departure is invalid, that stop falls
				// through to the later branches: a lone stop may then send its arrival, and a
				// first stop that is not last may send its arrival through the final branch.
				if (p == 1 && 
						odv.getAdditionalStopInformation().departurePlannedTime != -1
						&& odv.getAdditionalStopInformation().departurePlannedTime != 0
						&& odv.getAdditionalStopInformation().departurePlannedTime != -62170160400000l
						)
				{
					//first stop
					cal.setTimeInMillis(odv.getAdditionalStopInformation().departurePlannedTime);
					tripRequestUrl += "pr" + k + "sS"+p+"DepDate=" + DateTimeHelper.getDateString(odv.getAdditionalStopInformation().departurePlannedTime, "yyyyMMdd") + "&";
					tripRequestUrl += "pr" + k + "sS"+p+"DepTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE))+"&";
				}
				else if( p - 1== trip.getPassedStops().size()-1 && 
						odv.getAdditionalStopInformation().arrivalPlannedTime != -1
						&& odv.getAdditionalStopInformation().arrivalPlannedTime != 0
						&& odv.getAdditionalStopInformation().arrivalPlannedTime != -62170160400000l
						)
				{
					cal.setTimeInMillis(odv.getAdditionalStopInformation().arrivalPlannedTime);
					tripRequestUrl += "pr" +k + "sS"+p+"ArrDate=" + DateTimeHelper.getDateString(odv.getAdditionalStopInformation().arrivalPlannedTime, "yyyyMMdd") + "&";
					tripRequestUrl += "pr" + k + "sS"+p+"ArrTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE))+"&";
				}
				else
				{
					if(	odv.getAdditionalStopInformation().departurePlannedTime != -1
							&& odv.getAdditionalStopInformation().departurePlannedTime != 0
							&& odv.getAdditionalStopInformation().departurePlannedTime != -62170160400000l)
					{
						cal.setTimeInMillis(odv.getAdditionalStopInformation().departurePlannedTime);
						tripRequestUrl += "pr" + k + "sS"+p+"DepDate=" + DateTimeHelper.getDateString(odv.getAdditionalStopInformation().departurePlannedTime, "yyyyMMdd") + "&";
						tripRequestUrl += "pr" + k + "sS"+p+"DepTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE))+"&";

					}
					if(odv.getAdditionalStopInformation().arrivalPlannedTime != -1
							&& odv.getAdditionalStopInformation().arrivalPlannedTime != 0 
							&& odv.getAdditionalStopInformation().arrivalPlannedTime != -62170160400000l)
					{
						cal.setTimeInMillis(odv.getAdditionalStopInformation().arrivalPlannedTime);
						tripRequestUrl += "pr" + k + "sS"+p+"ArrDate=" + DateTimeHelper.getDateString(odv.getAdditionalStopInformation().arrivalPlannedTime, "yyyyMMdd") + "&";
						tripRequestUrl += "pr" + k + "sS"+p+"ArrTime=" + String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE))+"&";

					}
				}

			}
			
		}

		
		//include additional parameters
		final String addParam = generateAdditionalParameterString();
		if (addParam != null && addParam.length()> 0)
			tripRequestUrl +="&"+addParam;
		
		// Each call overwrites the permanent parameter string with the profile's configured value,
		// replacing anything set earlier.
		String tmp = AppConfig.getInstance().EfaConfigs.get(serverKey).TripRequest_AdditionalParameters;
		setPermanentAdditionalParameterString(tmp);
		if (getPermanentAdditionalParameterString()!=null)
			tripRequestUrl +="&"+getPermanentAdditionalParameterString();
		
		// Only spaces are escaped; every other character in IDs, zones or parameters is sent
		// unchanged.
		tripRequestUrl = tripRequestUrl.replaceAll(" ", "%20");
		return tripRequestUrl;
	}

	@Override
	public long getCalcTime()
    {
    	return calcTime;
    }

	@Override
	public Odv getDestination()
    {
    	return destination;
    }

	@Override
	public String getLastServerID()
	{
    	return lastServerID;
    }

	@Override
	public IHttpListener getListener()
	{
    	return listener;
    }

	@Override
	public int getNumberOfTrips()
	{
    	return numberOfTrips;
    }

	@Override
	public Odv getOrigin()
	{
    	return origin;
    }

	@Override
	public byte[] getResponse()
    {
    	return response;
    }

	@Override
	public ArrayList<Trip> getTrips()
    {
    	return trips;
    }

	public ArrayList<Ticket> getTickets() {
		return tickets;
	}
	@Override
	public boolean isDoNotShowTripsBeforeCalcTime()
	{
		return doNotShowTripsBeforeCalcTime;
	}
	@Override
	public boolean isUseRealtime()
	{
	    return useRealtime;
	}
	@Override
	public void onAborted(HttpRequest request)
	{
		// A retry happens only while the request is still active and fewer than three retries have
		// been made; otherwise the abort goes to the listener.
		boolean doRetry = false;
		if (isActive())
		{
			if (retries < 3)
			{
				doRetry = true;
				retries++;
			}
		}
		if (doRetry)
		{
			//start again
			final String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, false, this);
			// The retry number passed is 0-based: the first restart reports 0 of 3 and the third
			// reports 2 of 3.
			if (listener instanceof IHttpStateListener)
			{
				((IHttpStateListener)listener).onRetry(request, retries-1, 3);
				
			}
		}
		else
		{
			//send call to listener
			setReturnCode(request.getReturnCode());
			// After the last retry, or when the request is inactive, the listener receives this
			// request with the HTTP return code copied.
			if (listener!=null) listener.onAborted(this);
		}
	}

	@Override
    public void onResponseReceived(HttpRequest request)
	{
		// Clearing first means a response that yields no tickets leaves the list empty rather than
		// keeping the previous result.
		tickets.clear();
		// The handler also receives this request, so it can update it while parsing.
		final TripWithFilteredFaresResponseHandler handler =new TripWithFilteredFaresResponseHandler(tickets, this);
		HttpRequest.parseXmlResponse(HttpRequest.readStreamToArray(request.getInputStream()), handler);
		
		if (listener!=null) listener.onResponseReceived(this);
	}
	
    @Override
	public void onContentUpdate(HttpRequest request)
    {
	    
    }
    @Override
	public void setCalcTime(long aCalcTime, boolean aIsArrivalTime)
    {
    	// isArrivalTime is stored with the time but is not read when building the fare URL.
    	calcTime = aCalcTime;
    	isArrivalTime = aIsArrivalTime;
    }

	@Override
	public void setDestination(Odv aDestination)
    {
    	destination = aDestination;
    }
	@Override
	public void setDoNotShowTripsBeforeCalcTime(boolean doNotShowTripsBeforeCalcTime)
	{
		this.doNotShowTripsBeforeCalcTime = doNotShowTripsBeforeCalcTime;
	}

	@Override
	public void setListener(IHttpListener aListener)
	{
    	listener = aListener;
    }

	@Override
	public void setNumberOfTrips(int aNumberOfTrips)
	{
    	numberOfTrips = aNumberOfTrips;
    }

	@Override
	public void setOrigin(Odv aOrigin)
	{
    	origin = aOrigin;
    }
	@Override
	public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters)
	{
		this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
	}

	@Override
	public void setUseRealtime(boolean aUseRealtime)
	{
	    useRealtime = aUseRealtime;
	}

	@Override
	public void start()
	{
		// The URL is rebuilt from the current trip and zones on every start.
		HttpRequest.request(generateUrl(), false, this);
	}
	
	@Override
	public void start(String url)
	{
		// The given URL is sent as it is, without generateUrl, after the request is marked active.
		setActive(true);
		HttpRequest.request(url, false, this);
	}
	@Override
    public String toDescriptiveString()
	{
	    // Both origin and destination must be set, because their full names are read directly.
	    return "CalcTime: "+DateTimeHelper.getTimeStringHHMMSS(calcTime)+" orig: "+getOrigin().getFullName()+" dest: "+getDestination().getFullName()+ " parameters: "+getAdditionalParametersAsString();
    }

	

}
