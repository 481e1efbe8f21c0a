/*
 * Runs departure queries against a configured server and gathers the results for one listener.
 * Each request method aborts the running DepartureRequest, clears the shared departure list,
 * builds a new request with base URL, realtime flag, coordinate format, time and a parameter map,
 * starts it and arms a timeout timer. Departures arrive one by one through the live-update
 * callback, where they are stored and forwarded. When the response completes, the list is sorted
 * and the listener is told it is finished, unless an empty result in alternatives mode starts the
 * next retry. The retry methods reuse the origin, time and parameters of an earlier request, so
 * one must have run first.
 */
package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DepartureHelper implements IHttpListener, LiveUpdateListener {

	public interface DepartureListener {
		public void onNewDeparture(Departure departure);
		public void onDepartureError(int returnCode);
		public void onDepartureRequestFinished(int returnCode);
	}
	/**
	 * May be null; the callbacks then skip notification, and live departures are then not stored
	 * either.
	 */
	private DepartureListener listener;
	/**
	 * The most recent request; callbacks compare against it by identity so that events from
	 * replaced requests are not reported, and retries copy its additional parameters.
	 */
	private DepartureRequest departureRequest = null;
	/**
	 * Cleared when each new request starts, filled by onContentUpdate and sorted in
	 * onResponseReceived; getDepartures hands out this same list.
	 */
	private final ArrayList<Departure> departures  = new ArrayList<Departure>();
	private boolean isRequestRunning;
	/**
	 * Origin, time and direction of the last first-level request, replayed by the retry methods.
	 */
	private Odv lastOrigin;
	private long lastTimestamp;
	private boolean lastIsArrival = false;
	/**
	 * Refreshed when a request starts and on every server event; read and written only through the
	 * synchronized accessors.
	 */
	private long lastServerContact = System.currentTimeMillis();
	/**
	 * Optional override for base URL selection only; the realtime default is still read from the
	 * active profile's config.
	 */
	private EfaConfig efaConfig = null;
	/**
	 * Null for a normal request; "WalkDuration", "MOTs" or "MobilityRestrictions" mark the current
	 * step of the retry chain in onResponseReceived.
	 */
	private String settingsAlternativesMode = null;
	/**
	 * Replaced each time a request starts; cancelled on abort, on response or when a live
	 * departure arrives.
	 */
	private Timer timeoutTimer;
	
	public DepartureHelper(Context context, DepartureListener listener) {
		this.isRequestRunning = false;
		this.listener = listener;
	}
	
	/**
	 * Does nothing when no request exists or the current one is no longer active.
	 */
	public void abort() {
		if (departureRequest != null && departureRequest.isActive())
			departureRequest.abort();
	}

	/**
	 * True only when one of the four keys holds exactly "true"; other values such as "1" do not
	 * count.
	 */
	public boolean areMobilityOptionsEnabled() {
		if (departureRequest != null) {
			HashMap<String, String> addParams = departureRequest.getAdditionalParameters();
			for (String key : addParams.keySet()) {
				String value = addParams.get(key);
				if (key.equals("noSolidStairs") ||
				key.equals("noEscalators") ||
				key.equals("noElevators") ||
				key.equals("wheelchair")) {
					if (value.equals("true"))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks only that a key with the exclMOT_ prefix is present; its value is not looked at.
	 */
	public boolean areMOTsExcluded() {
		if (departureRequest != null) {
			HashMap<String, String> addParams = departureRequest.getAdditionalParameters();
			for (String key : addParams.keySet()) {
				if (key.startsWith("exclMOT_"))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * An override set by setEfaConfig wins over the active profile's config; within the chosen
	 * config the departure-specific URL wins and BaseUrl is the fallback.
	 */
	protected String getCurrentBaseUrl(){
		EfaConfig efaConfig = this.efaConfig;
		if (efaConfig == null){
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
		}
		String currentBaseUrl = efaConfig.DepartureRequest_BaseUrl;
		if (currentBaseUrl == null)
			currentBaseUrl = efaConfig.BaseUrl;
		
		return currentBaseUrl;
	}

	/**
	 * Returns the live list, not a copy, so the next request clears what the caller holds.
	 */
	public ArrayList<Departure> getDepartures()
	{
		return departures;
	}

	public synchronized long getLastServerContact() {
		return lastServerContact;
	}
	
	public String getSettingsAlternativesMode() {
		return settingsAlternativesMode;
	}
	
	public boolean isRequestRunning() {
		return isRequestRunning;
	}

	/**
	 * Values below 60 count as short; for example "30" gives true and "60" gives false. A missing
	 * or non-numeric value throws inside the try and ends as false.
	 */
	public boolean isShortWalkDurationSet() {
		if (departureRequest != null) {
			HashMap<String, String> addParams = departureRequest.getAdditionalParameters();
			try {
				if (Integer.parseInt(addParams.get("trITMOTvalue100")) < 60)
					return true;
			} catch (Exception e) {}
		}
		
		return false;
	}
	
	/**
	 * The timer is cancelled for any aborted request, but an error reaches the listener only for
	 * the current one.
	 */
	@Override
	public void onAborted(HttpRequest request) {
		if (timeoutTimer != null)
			timeoutTimer.cancel();
		if (request == departureRequest && listener != null) {
			// Clearing the running flag before the callback lets the listener start a new request
			// from within it.
			setLastServerContact(System.currentTimeMillis());
			isRequestRunning = false;
			listener.onDepartureError(request.getReturnCode());
		}
	}

	/**
	 * Departures are delivered through the two-argument overload below instead.
	 */
	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	/**
	 * Content that is not a Departure is ignored. Any departure cancels the timeout, so once data
	 * flows the timer can no longer abort the request.
	 */
	@Override
	public void onContentUpdate(Object request, Object content) {
		if (content instanceof Departure) {
			setLastServerContact(System.currentTimeMillis());
			if (timeoutTimer != null)
				timeoutTimer.cancel();
			if (listener != null) {
				final Departure departure = (Departure)content;
				departures.add(departure);
				
				listener.onNewDeparture(departure);
			}
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Responses from replaced requests fail the identity check and are dropped.
		if (request == departureRequest && listener != null) {
			setLastServerContact(System.currentTimeMillis());
			isRequestRunning = false;
			if (timeoutTimer != null)
				timeoutTimer.cancel();
			
			// Retry chain: each branch sends a new request and returns before sorting, so the
			// listener hears nothing until a later response. Example: mode WalkDuration with MOTs
			// excluded and a wheelchair option on; an empty result sends the all-MOTs retry, an
			// empty result there sends the retry without mobility options, and if that is empty
			// too, the code falls through and reports an empty finish.
			if (settingsAlternativesMode != null &&
				departures.size() == 0) {
				if (settingsAlternativesMode.equals("WalkDuration")) {
					if (areMOTsExcluded()) {
						settingsAlternativesMode = "MOTs";
						requestDeparturesWithAllMOTs();
						return;
					}
					else if (areMobilityOptionsEnabled()) {
						settingsAlternativesMode = "MobilityRestrictions";
						requestDeparturesWithoutMobilityOptions();
						return;
					}
				}
				else if (settingsAlternativesMode.equals("MOTs")) {
					if (areMobilityOptionsEnabled()) {
						settingsAlternativesMode = "MobilityRestrictions";
						requestDeparturesWithoutMobilityOptions();
						return;
					}
				}
			}

			// Ascending by realtime departure time; Collections.sort is stable, so equal times
			// keep the order in which they arrived.
			Collections.sort(departures, new Comparator<Departure>() {
				@Override
				public int compare(final Departure lhs, final Departure rhs) {
					return (int)(lhs.getRealtimeDepartureTime() - rhs.getRealtimeDepartureTime());
				}
			});

			
			// The finish is always reported with code 0.
			listener.onDepartureRequestFinished(0);
		}
	}

	/**
	 * Passing -1 leaves the limit parameter out.
	 */
	public void requestDepartures(final Odv origin, final long timestamp, final boolean isArrival) {
		requestDepartures(origin, timestamp, isArrival, -1);
	}

	public void requestDepartures(final Odv origin, final long timestamp, final boolean isArrival, final int numDepartures) {
		// A fresh request ends any retry chain still in progress.
		settingsAlternativesMode = null;
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;

		// Only the stored copy becomes the current time; the request below still receives -1,
		// while retries will pass this concrete time.
		if (lastTimestamp == -1)
			lastTimestamp = System.currentTimeMillis();

		departureRequest = new DepartureRequest(origin, this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		departureRequest.setLiveListener(this);
		
		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			// Any stored value other than 1, such as 0 or 2, switches realtime off.
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);				
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);

		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(timestamp, isArrival);

		// The profile writes its departure parameters into the request's own map, so the limit
		// added below sits alongside them.
		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		
		// Zero and negative counts add no limit.
		if (numDepartures > 0) {
			departureRequest.getAdditionalParameters().put("limit", ""+numDepartures);
		}

		isRequestRunning = true;
		departureRequest.start();
		
		// Armed after start, so a request that fails at once can still be reported by the timer
		// later.
		startTimeoutTimer();
	}
	
	/**
	 * Variant with all-stops and stop-point search off, proximity foot search forced off and no
	 * limit.
	 */
	public void requestDeparturesForBusPoints(final Odv origin, final long timestamp, final boolean isArrival) {
		settingsAlternativesMode = null;
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;

		if (lastTimestamp == -1)
			lastTimestamp = System.currentTimeMillis();

		departureRequest = new DepartureRequest(origin, this);
		departureRequest.setLiveListener(this);
		
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);

		departureRequest.setUseAllStops(false);
		departureRequest.setUseStopPoints(false);

		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		departureRequest.setDepartureTime(timestamp, isArrival);

		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		HashMap<String, String> addParams = departureRequest.getAdditionalParameters();
		
		// Works on a copy that drops any limit and proximity setting from the profile, so neither
		// a profile value nor an earlier one survives.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		for (String key : addParams.keySet())
		{
			if (!key.equals("useProxFootSearch") &&
				!key.equals("limit")) {
				hashMap.put(key, addParams.get(key));
			}
		}

		hashMap.put("useProxFootSearch", "0");
		hashMap.put("plSpec_dm", "1");
		
		// Platform keys are sent only when all three values are there; a null area or platform
		// still passes these checks, because only the empty string is rejected.
		if ((!"".equals(origin.getAdditionalStopInformation().area)) && 
        		(!"".equals(origin.getAdditionalStopInformation().divaPlatform)) &&
        		(origin.getAttributes().containsKey("STOPPOINT_GLOBAL_ID"))) 
    	{
        	hashMap.put("nameArea_dm",origin.getAdditionalStopInformation().area);
        	hashMap.put("nameKey_dm",origin.getAdditionalStopInformation().divaPlatform);
        	hashMap.put("nameEx_dm",origin.getAttributes().get("STOPPOINT_GLOBAL_ID"));
    	}
		// Replaces the request's map wholesale with the filtered copy.
		departureRequest.setAdditionalParameters(hashMap);

		isRequestRunning = true;
		departureRequest.start();
		
		startTimeoutTimer();
	}

	/**
	 * Multi-departure variant: strips routing-related profile keys, turns merging off and turns
	 * line filters into exclusion parameters.
	 */
	public void requestDeparturesForMultiDepartureOdv(final Odv origin, final long timestamp, final boolean isArrival) {
		settingsAlternativesMode = null;
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);

		departureRequest = new DepartureRequest(origin, this );
		departureRequest.setLiveListener(this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());

		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);				
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);

		
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		
		departureRequest.setDepartureTime(timestamp, isArrival);

		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		HashMap<String, String> addParams = departureRequest.getAdditionalParameters();
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		for (String key : addParams.keySet())
		{
			// Keys are dropped by exact name, except inclMOT_, which removes any key containing
			// it.
			if (!key.equals("deleteAssignedStops") &&					// do not delete the assigned stops, here
					!key.equals("useProxFootSearch") &&
					!key.equals("trITMOTvalue100") &&
					!key.contains("inclMOT_") &&
					!key.equals("excludedMeans") &&
					!key.equals("changeSpeed") &&
					!key.equals("lineRestriction") &&
					!key.equals("useElevationData") &&
					!key.equals("routeType"))	{
				hashMap.put(key, addParams.get(key));
			}
		}
		hashMap.put("macroMultiDep","true");
		departureRequest.setUseMergeDep(false);
		
		// Global map from line to a visibility flag; false means the line is filtered out.
		@SuppressWarnings("unchecked")
		HashMap<Line, Boolean> filtersMap = (HashMap<Line, Boolean>) GlobalDataManager.getInstance().getGlobalValue("Filters");

		// The exclusion parameters are added only when at least one line is switched off.
		if (filtersMap != null && filtersMap.containsValue(false)) // if some filter is set:
		{
			hashMap.put("selLine","1");
			hashMap.put("mustExcl","1");
			departureRequest.setUsePermanentAdditionalParameterString(true);
			String permanentParameterString = "";
			for (Map.Entry<Line, Boolean> entry : filtersMap.entrySet()) 
			{
				if (entry.getValue() == false) // line is filtered out
				{
					// Each hidden line adds one pair; two hidden lines with IDs a and b give
					// "mustExclLine=a&mustExclLine=b&", in HashMap order and with the trailing
					// ampersand kept.
					permanentParameterString += "mustExclLine="+entry.getKey().getEfaLineID()+"&";
				}
			}
			departureRequest.setPermanentAdditionalParameterString(permanentParameterString);
		}
		
		hashMap.put("ptOptionsActive", "1");
		departureRequest.setAdditionalParameters(hashMap);			


		isRequestRunning = true;
		departureRequest.start();
		
		startTimeoutTimer();
	}
	
	/**
	 * Retry that repeats the last query with every exclMOT_ key removed; settings made through
	 * setters on the first request, such as stop-point, merge or permanent-string options, are not
	 * carried over, only the parameter map.
	 */
	public void requestDeparturesWithAllMOTs() {
		// Precondition: a previous request and origin must exist, otherwise the retry has nothing
		// to copy.
		if (departureRequest == null || lastOrigin == null)
			throw new IllegalStateException("No normal departure request was calculated previously!");
		
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
				
		// Must be read before the field is replaced by the new request below.
		HashMap<String, String> oldAddParams = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(lastOrigin, this );
		departureRequest.setLiveListener(this);
		
		departureRequest.setBaseUrl(getCurrentBaseUrl());
		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);				
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);
		
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
		
		HashMap<String, String> addParams = new HashMap<String, String>();
		for (String key : oldAddParams.keySet())
		{
			if (!key.startsWith("exclMOT_"))
				addParams.put(key, oldAddParams.get(key));
		}
		departureRequest.setAdditionalParameters(addParams);
		
		isRequestRunning = true;
		departureRequest.start();
		
		startTimeoutTimer();
	}
	
	/**
	 * Entry to the retry chain: later empty results move on through the modes in
	 * onResponseReceived.
	 */
	public void requestDeparturesWithDifferentSettings() {
		settingsAlternativesMode = "WalkDuration";
		requestDeparturesWithLongerWalks();
	}
	
	/**
	 * Repeats the last query with trITMOTvalue100 set to 60, replacing any earlier value, after
	 * which isShortWalkDurationSet reports false.
	 */
	public void requestDeparturesWithLongerWalks() {
		if (departureRequest == null || lastOrigin == null)
			throw new IllegalStateException("No normal trip request was calculated previously!");
		
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
				
		HashMap<String, String> oldAddParams = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(lastOrigin, this );
		departureRequest.setLiveListener(this);
		
		departureRequest.setBaseUrl(getCurrentBaseUrl());

		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);				
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);

		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
		
		HashMap<String, String> addParams = new HashMap<String, String>();
		for (String key : oldAddParams.keySet())
		{
			if (!key.equals("trITMOTvalue100"))
				addParams.put(key, oldAddParams.get(key));
		}
		addParams.put("trITMOTvalue100", "60");
		departureRequest.setAdditionalParameters(addParams);
		
		isRequestRunning = true;
		departureRequest.start();
		
		startTimeoutTimer();
	}

	/**
	 * Repeats the last query without the four mobility keys, so areMobilityOptionsEnabled is false
	 * afterwards and no further retry follows from this step.
	 */
	public void requestDeparturesWithoutMobilityOptions() {
		if (departureRequest == null || lastOrigin == null)
			throw new IllegalStateException("No normal trip request was calculated previously!");
		
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
				
		HashMap<String, String> oldAddParams = departureRequest.getAdditionalParameters();
		departureRequest = new DepartureRequest(lastOrigin, this);
		departureRequest.setLiveListener(this);
		
		departureRequest.setBaseUrl(getCurrentBaseUrl());

		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);				
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);
		
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		
		departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);
		
		HashMap<String, String> addParams = new HashMap<String, String>();
		for (String key : oldAddParams.keySet())
		{
			if (!key.equals("noSolidStairs") &&
				!key.equals("noEscalators") &&
				!key.equals("noElevators") &&
				!key.equals("wheelchair"))
				addParams.put(key, oldAddParams.get(key));
		}
		departureRequest.setAdditionalParameters(addParams);
		
		isRequestRunning = true;
		departureRequest.start();
		
		startTimeoutTimer();
	}
	
	/**
	 * Here the limit is always written, so -1 is sent as the string "-1".
	 */
	public void requestDeparturesWithoutProxFootwalk(final Odv origin, final long timestamp, final boolean isArrival, final int numDepartures) {
		settingsAlternativesMode = null;
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);

		departureRequest = new DepartureRequest(origin, this );
		departureRequest.setLiveListener(this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());

		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);				
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);

		
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		
		departureRequest.setDepartureTime(timestamp, isArrival);

		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		HashMap<String, String> addParams = departureRequest.getAdditionalParameters();
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		for (String key : addParams.keySet())
		{
			if (!key.equals("useProxFootSearch") &&
				!key.equals("limit")) 
			{
				hashMap.put(key, addParams.get(key));
			}
		}

		// Replaces any profile limit, since limit was filtered out of the copy above.
		hashMap.put("limit", ""+numDepartures);
		hashMap.put("useProxFootSearch", "0");
		departureRequest.setAdditionalParameters(hashMap);

		isRequestRunning = true;
		departureRequest.start();
		
		startTimeoutTimer();
	}
	
	/**
	 * Like the previous variant, but also turns stop search off and asks for assigned stops to be
	 * removed.
	 */
	public void requestDeparturesWithoutAssignedStops(final Odv origin, final long timestamp, final boolean isArrival, final int numDepartures) {
		settingsAlternativesMode = null;
		if (departureRequest != null)
			departureRequest.abort();
		setLastServerContact(System.currentTimeMillis());
		lastOrigin = origin;
		lastTimestamp = timestamp;
		lastIsArrival = isArrival;
		departures.clear();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);

		departureRequest = new DepartureRequest(origin, this );
		departureRequest.setLiveListener(this);
		departureRequest.setBaseUrl(getCurrentBaseUrl());

		// special condition implemented: efaconfig is overwritten by preference-setting
		if (ProfileManager.getInstance().getEfaPreferences().contains("useRealtime"))
		{
			int switchRealtime = ProfileManager.getInstance().getEfaPreferences().getInt("useRealtime", 1);
			if (switchRealtime == 1)
				departureRequest.setUseRealtime(true);
			else
				departureRequest.setUseRealtime(false);				
		}
		else												// normal condition
			departureRequest.setUseRealtime(efaConfig.UseRealtime);

		
		departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
		
		departureRequest.setDepartureTime(timestamp, isArrival);

		ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
		HashMap<String, String> addParams = departureRequest.getAdditionalParameters();
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		for (String key : addParams.keySet())
		{
			if (!key.equals("useProxFootSearch") &&
				!key.equals("limit")) 
			{
				hashMap.put(key, addParams.get(key));
			}
		}

		// Only -1 omits the limit; 0 or other negatives are sent as they are.
		if (numDepartures != -1) {
			hashMap.put("limit", ""+numDepartures);
		}
		hashMap.put("useProxFootSearch", "0");
		hashMap.put("doNotSearchForStops", "1");
		hashMap.put("deleteAssignedStops_dm", "1");
		departureRequest.setAdditionalParameters(hashMap);

		isRequestRunning = true;
		departureRequest.start();
		
		startTimeoutTimer();
	}

	/**
	 * Synchronized together with the getter so that a reader on another thread sees the latest
	 * value.
	 */
	public synchronized void setLastServerContact(long lastServerContact) {
		this.lastServerContact = lastServerContact;
	}

	public EfaConfig getEfaConfig() {
		return efaConfig;
	}

	/**
	 * Affects only getCurrentBaseUrl; pass null to go back to the active profile's config.
	 */
	public void setEfaConfig(EfaConfig efaConfig) {
		this.efaConfig = efaConfig;
	}
	
	/**
	 * Fires once after HttpRequest.CONNECTION_TIMEOUT milliseconds on the Timer's own thread, so
	 * the listener's error callback with -3 runs there too. It aborts whatever request the field
	 * holds at that moment and does not reset isRequestRunning.
	 */
	protected void startTimeoutTimer() {
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				departureRequest.abort();
				if (listener != null)
					listener.onDepartureError(-3);
			}
		}, HttpRequest.CONNECTION_TIMEOUT);
	}

}
