/*
 * Runs stop-finder searches for typed text and streams each suggested location to a listener after
 * adjusting its match quality by the configured sort mode. The request methods abort any running
 * request, store the query, feed matching address book entries through the same scoring path, then
 * start the new request with this object as listener. Every callback compares its request with the
 * current one by identity, so results, errors and completion from a replaced request are dropped.
 * prepareForSearch and setOdvSuggestSearchPoint set the point used for distance scoring.
 */
package com.ixvatro.efa.content;

import com.ixvatro.common.R;
import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.HashMap;

public class OdvSuggestHelper implements IHttpListener, LiveUpdateListener {

	public interface OdvSuggestListener{
		public void onOdvSuggestNewMatch(String searchText, Odv odv);
		public void onOdvSuggestFinished();
		public void onOdvSuggestError(String searchText, String msg);
	}
	
	private ContactManager contactManager = null;
	private String lastSearchString;
	private final Odv odvSuggestSearchPoint = new Odv();
	private StopFinderRequest stopFinderRequest;
	private final OdvSuggestListener listener;
	private String sortBy;
    /**
     * Table from type to weight, read from the config when the helper is created; it is used only
     * in CUSTOM mode.
     */
    private HashMap<String, Integer> customMap = AppConfig.getInstance().OdvSuggest_CustomSort_Map;

	
	public OdvSuggestHelper(OdvSuggestListener listener){
		this.listener = listener;
		sortBy = AppConfig.getInstance().OdvSuggest_SortedBy;
		// With no configured mode, results are scored as CLIENT_GUESS.
		if (sortBy == null) sortBy = "CLIENT_GUESS";
	}
	
	public void abort(){
		if (stopFinderRequest != null){
			stopFinderRequest.abort();
			stopFinderRequest = null;
		}
	}
	
	/**
	 * Replaces the quality instead of adding to it: loc becomes 1000, poi 1 and stop 0, and any
	 * other type keeps its server value.
	 */
	private void adjustMatchQualityForAddressesFirst(Odv odv){
		if (odv.getType().equals("loc")){
			odv.setMatchQuality(1000);  //sehr große Quali für Addressen
		}else if (odv.getType().equals("poi")){
			odv.setMatchQuality(1);
		}else if (odv.getType().equals("stop")){
			odv.setMatchQuality(0);
		}
	}
	
	private void adjustMatchQualityForClientGuess(Odv odv){
		// A distance below 10000 adds 100 and one below 100000 adds 25, while a distance of zero
		// or less adds nothing. For example, a stop 5000 away whose name starts with the query
		// gains 100 + 100 + 100 = 300.
		int distance = this.odvSuggestSearchPoint.distanceTo(odv);
		if ( distance > 0 ){
			if (distance < 10000){
				odv.setMatchQuality(odv.getMatchQuality()+100);
			}else if (distance < 100000){
				odv.setMatchQuality(odv.getMatchQuality()+25);
			}
		}
		
		// add: if the odv name starts with the query, raise the quality
		String odvName = odv.getName().toUpperCase();
		String searchString = this.lastSearchString.toUpperCase();
		if (odvName.startsWith(searchString)) {
			odv.setMatchQuality(odv.getMatchQuality()+100);
		}
		
		// give haltestelle more weight
		if (odv.getType().equals("stop") || odv.getType().equals("any_stop")) {
			odv.setMatchQuality(odv.getMatchQuality()+100);
		}
	}
	
	/**
	 * Adds a fixed offset per type group, so a stop with quality 500 becomes 4500 and a poi with
	 * 900 becomes 3900. Types outside the listed groups get no offset.
	 */
	private void adjustMatchQualityForTypeQualityAlphabet(Odv odv){
		// other types get no extra priority
		int odvTypePriority = 0;
		
		// haltestelle has highest priority
		if (odv.getType().equals("stop") || odv.getType().equals("any_stop")) {
			odvTypePriority = 4000;
		}
		// poi 
		else if (odv.getType().equals("poi") || odv.getType().equals("any_poi")) {
			odvTypePriority = 3000;
		}
		// address
		else if (odv.getType().equals("address") || odv.getType().equals("buildingname") || odv.getType().equals("singlehouse") || odv.getType().equals("street")) {
			odvTypePriority = 2000;
		}		
		// el (alphabet sorted)
		else if (odv.getType().equals("loc")) {
			odvTypePriority = 1000;
		}
				
		odv.setMatchQuality(odv.getMatchQuality()+odvTypePriority);
		
	}
	
	private void adjustMatchQualityCustom(Odv odv) {
		if (customMap.containsKey(odv.getType())) {
			// Each weight unit is worth 1000, so a type mapped to 3 gains 3000; types missing from
			// the map keep their quality.
			int quality = odv.getMatchQuality()+1000*customMap.get(odv.getType()).intValue();
			odv.setMatchQuality(quality);
		}
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// Maps the return code to a message: -2 means no connection, -4 a parse error, -3 or 4xx
		// the client error header, and 500 or above the server error header. Any other code, such
		// as -1, is sent as its number.
		if (request == stopFinderRequest && listener != null){
			String errorStr = ""+request.getReturnCode();
			if (request.getReturnCode() == -2){
				errorStr = ContextProvider.getInstance().getContext().getResources().getString(R.string.error_no_connection_to_server_header);
			}else if (request.getReturnCode() == -4){
				errorStr = I18n.get("Error_Parsing.Header");
			}else if (request.getReturnCode() == -3 || (request.getReturnCode() >= 400 && request.getReturnCode() < 500)){
				errorStr = ContextProvider.getInstance().getContext().getResources().getString(R.string.error_http4xx_header);
			}else if (request.getReturnCode() >= 500){
				errorStr = ContextProvider.getInstance().getContext().getResources().getString(R.string.error_http5xx_header);
			}
			listener.onOdvSuggestError(lastSearchString, errorStr);
		}		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {}

	@Override
	public void onContentUpdate(Object request, Object result) {
		if (request == stopFinderRequest && listener != null){
			Odv odv = (Odv)result;

			// adjust match quality according to the configured sort order
			if (sortBy != null && sortBy.equals("CLIENT_GUESS")){
				adjustMatchQualityForClientGuess(odv);
			}else if (sortBy != null && sortBy.equals("ADDRESSES_FIRST")){
				adjustMatchQualityForAddressesFirst(odv);
			}else if (sortBy != null && sortBy.equals("TYPE_QUALITY_ALPHABET")){
				adjustMatchQualityForTypeQualityAlphabet(odv);
			}else if (sortBy != null && sortBy.equals("CUSTOM") && customMap != null) {
				this.adjustMatchQualityCustom(odv);
			}

			listener.onOdvSuggestNewMatch(lastSearchString, odv);
		}		
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request == stopFinderRequest && listener != null){
			listener.onOdvSuggestFinished();
		}
	}

	public void prepareForSearch() {
		Odv currentPosition = GlobalDataManager.getInstance().getCurrentOdv();
		// The point is reset to -1,-1 first, so a point from an earlier search is not kept when no
		// valid position is known.
		odvSuggestSearchPoint.setCoords(-1, -1);
		if (currentPosition.hasValidCoordinates()){
			odvSuggestSearchPoint.setCoords(currentPosition.getCoordX(), currentPosition.getCoordY());
		} else {
			// Without a valid position, a location listener is started that copies the first
			// reported position into the search point and then removes itself. Searches made
			// before that fix use the -1,-1 point.
			GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
				
				@Override
				public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors reason) {
				}
				
				@Override
				public void onNewCurrentOdv(Odv currentOdv) {
					odvSuggestSearchPoint.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());
					GlobalDataManager.getInstance().removeLocationListener(this);
				}
			}, 500);			
		}
	}

	public void requestMatches(String str) {
		this.requestMatches(str, null);
	}
	
	
	public void requestMatches(String str, String contentPurpose){
		// Aborting first and replacing stopFinderRequest makes the identity checks in the
		// callbacks ignore anything still arriving from the previous request.
		abort();
		lastSearchString = str; 
		stopFinderRequest = new StopFinderRequest(str, this);
		stopFinderRequest.setPurpose(contentPurpose);
		// if there exist local address book entries add to results
		if (contactManager != null){
			// Address book matches go through onContentUpdate with the new request, so they pass
			// its identity check, get the same scoring and reach the listener before the request
			// is started.
			for (Odv odvItem : contactManager.getMatchingContactAddresses(str)){
				onContentUpdate(stopFinderRequest, odvItem);
			}
		}
		// Queries shorter than three characters are capped at 10 results unless the config ignores
		// that limit.
		if (!AppConfig.getInstance().OdvSuggest_IgnoreMaxNumberResults && str.length() < 3) stopFinderRequest.setMaxNumberOfResults(10);
		stopFinderRequest.setLiveListener(this);
		stopFinderRequest.start();		
	}
	
	public void requestOnlyStopMatches(String str) {
		this.requestOnlyStopMatches(str, null);
	}

	
	public void requestOnlyStopMatches(String str, String contentPurpose){
		abort();
		lastSearchString = str; 
		stopFinderRequest = new StopFinderRequest(str, this);
		stopFinderRequest.setPurpose(contentPurpose);
		// if there exist local address book entries add to results
		if (contactManager != null){
			for (Odv odvItem : contactManager.getMatchingContactAddresses(str)){
				onContentUpdate(stopFinderRequest, odvItem);
			}
		}
		if (!AppConfig.getInstance().OdvSuggest_IgnoreMaxNumberResults && str.length() < 3) stopFinderRequest.setMaxNumberOfResults(10);
		// Same flow as requestMatches, except that the request is limited to stops.
		stopFinderRequest.setRequestOnlyStops(true);
		stopFinderRequest.setLiveListener(this);
		stopFinderRequest.start();		
	}	
	
	public void setContactManager(ContactManager contactManager) {
		this.contactManager = contactManager;
	}
	
	public void setOdvSuggestSearchPoint(Odv odv){
		// Invalid coordinates leave the previous search point in place.
		if (odv.hasValidCoordinates()){
			this.odvSuggestSearchPoint.setCoords(odv.getCoordX(), odv.getCoordY());
		}
	}
}
