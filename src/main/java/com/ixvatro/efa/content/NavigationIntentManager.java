/*
 * Converts between trip endpoints (Odv objects) and URI text, and reads incoming intent URIs into
 * global values. Each location type has a handler in a map keyed by type string, and
 * addOdvTypeHandler can add or replace one. getURIForOdv writes through the handler for the Odv's
 * type, while parseOdvFromURIValue picks the handler from the text before the first colon. Both
 * handle methods first clear the stored origin, destination, time, via and departure values in
 * GlobalDataManager, then save what the URI supplies under the configurable key names.
 */
package com.ixvatro.efa.content;

import android.net.Uri;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class NavigationIntentManager {
	
	/**
	 * Set only by the coord handler when it converts a WGS84 value, and overwritten on each such
	 * parse.
	 */
	private CoordinateTransformer coordTransformer;
	private Coordinate transformCoord;
	
	protected String originKey = "Origin";
	protected String destinationKey = "Destination";
	protected String viaKey = "Via";
	/**
	 * Defaults to the same string as originKey, so an origin from a trips URI and one from a
	 * departures URI are stored under one global key unless setDepartureKey changes it.
	 */
	protected String departureKey = "Origin";
	protected final String timeKey = "DateTime";
	protected final String departureArrivalKey = "DepartureOrArrivalTime";
	
	private final HashMap<String,IOdvTypeHandler> odvHandlers = new HashMap<String,IOdvTypeHandler>();
	
	public NavigationIntentManager(){
		// default, standard handlers
		odvHandlers.put("stop", new IOdvTypeHandler() {
			// Writes stop:id:name:place, leaving the name or place empty when it is null.
			@Override
			public String getUriForOdv(Odv odv) {
				StringBuilder s = new StringBuilder();
				s.append("stop:"+odv.getID());
				s.append(":");
				if (odv.getName()!=null) s.append(odv.getName());
				s.append(":");
				if (odv.getPlaceName()!=null) s.append(odv.getPlaceName());
				return s.toString();
			}
			// Receives the text after the stop: prefix, so stop:123:Main:Town arrives as
			// 123:Main:Town and gives three positional parts, the second and first of which go to
			// setAsStop. With fewer than three parts the Odv comes back unset.
			@Override
			public Odv parseOdv(String uriValue) {
				String[] values = uriValue.split(":");
				Odv odv = new Odv();
				if (values.length > 2){
					odv.setAsStop(values[1], values[0]);
					odv.setPlaceName(values[2]);
				}
				return odv;
			}
		});
		
		odvHandlers.put("coord", new IOdvTypeHandler() {
			@Override
			public String getUriForOdv(Odv odv) {
				StringBuilder s = new StringBuilder();
				s.append("coord:"+odv.getCoordX()+":"+odv.getCoordY()+":"+odv.getMapName());
				s.append(":");
				if (odv.getName()!=null) s.append(odv.getName());
				s.append(":");
				if (odv.getPlaceName()!=null) s.append(odv.getPlaceName());
				return s.toString();
			}
			@Override
			public Odv parseOdv(String uriValue) {
				// Parts are positional: x, y, map name, name and an optional place. Fewer than
				// four parts throws when the name is read, and parseOdvFromURIValue then returns
				// an empty Odv.
				String[] geocoordLocationData = uriValue.split(":");
				Odv odv = new Odv();
				odv.setType("coord");
				// Coordinates are kept as given when they already use the app's map, or any map
				// other than WGS84. Only a WGS84 value on an app with another Map_Name is
				// transformed and stored under Map_Name.
				if (AppConfig.getInstance().Map_Name.equals(geocoordLocationData[2]) || !"WGS84[DD.ddddd]".equals(geocoordLocationData[2])){
					odv.setCoordX(Double.parseDouble(geocoordLocationData[0]));
					odv.setCoordY(Double.parseDouble(geocoordLocationData[1]));
					odv.setMapName(geocoordLocationData[2]);
				} else {
					coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
					transformCoord = new Coordinate(Double.parseDouble(geocoordLocationData[0]), Double.parseDouble(geocoordLocationData[1]));
					Coordinate newCoord = coordTransformer.transformCoordinate(transformCoord, (short)0, (short)0);
					odv.setCoordX(newCoord.getX());
					odv.setCoordY(newCoord.getY());
					odv.setMapName(AppConfig.getInstance().Map_Name);
				}
				odv.setName(geocoordLocationData[3]);
				if (geocoordLocationData.length > 4){
					odv.setPlaceName(geocoordLocationData[4]);	
				}
				return odv;
			}
		});
	}

	public void addOdvTypeHandler(String type, IOdvTypeHandler handler){
		odvHandlers.put(type,handler);
	}
	
	public String getDepartureKey() {
		return departureKey;
	}
	public String getDestinationKey() {
		return destinationKey;
	}
	public String getOriginKey() {
		return originKey;
	}
	/**
	 * Get valid Uri parameter value for a given odv 
	 */
	protected String getURIForOdv(Odv odv){
		// A type with no handler yields an empty string, so the trip URI gets origin= with nothing
		// after it.
		IOdvTypeHandler handler = odvHandlers.get(odv.getType());
		if (handler != null){
			return handler.getUriForOdv(odv);
		} else {
			return "";
		}
	}
	
	/**
	 * Builds origin=…&destination=…&time=yyyyMMdd-HHmm from the realtime departure stamp. It then
	 * URL-encodes the whole string, & and = included, so the result is one encoded value. If
	 * encoding throws, the unencoded text is returned.
	 */
	public String getURIForTrip(Trip trip){
		String uri="";
		uri += "origin="+getURIForOdv(trip.getOrigin());
		uri += "&";
		uri += "destination="+getURIForOdv(trip.getDestination());
		uri += "&";
		uri += "time="+DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), "yyyyMMdd-HHmm");
		try{
			uri = URLEncoder.encode(uri, "utf8");
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return uri;
	}
	public String getViaKey() {
		return viaKey;
	}

	/**
	 * Check Intent parameters. If Intent was with standard Android NavigateTo - parameters (google.navigation) then set destination accordingly in global data manager
	 */
	public boolean handleGoogleNavigationParameters(Uri u){
		try{
			if (u != null){
				// Expects text such as google.navigation:ll=a,b&title=Name; everything after the
				// first colon is split into key=value pairs.
				if (u.getScheme().equals("google.navigation")){
					String s = URLDecoder.decode(u.toString(), "ISO-8859-1");
					String pairs = s.substring(s.indexOf(":") + 1);
					String[] pairsSplit = pairs.split("&");
					GlobalDataManager.getInstance().removeGlobalValue(originKey);
					GlobalDataManager.getInstance().removeGlobalValue(destinationKey);
					GlobalDataManager.getInstance().removeGlobalValue(timeKey);
					GlobalDataManager.getInstance().removeGlobalValue(viaKey);
					GlobalDataManager.getInstance().removeGlobalValue(departureKey);
					
					Odv odvDestination = new Odv();
					for (int i=0;i<pairsSplit.length;i++){
						// A pair without = throws on pair[1], and the catch then returns false
						// after the global values above were already cleared.
						String[] pair = pairsSplit[i].split("=");
						String param = pair[0];
						String value = pair[1];
						if (param.equals("ll")){
							String[] valueSplit = value.split(",");
							// latitude enthält tatsächlich longitude ... 
							double long_ = Double.parseDouble(valueSplit[1]);
							double lat_ = Double.parseDouble(valueSplit[0]);
							// The second number becomes x and the first becomes y of the WGS84
							// coordinate, which is then transformed into the destination's map.
							CoordinateTransformer transformer = new CoordinateTransformer ("WGS84[DD.ddddd]", odvDestination.getMapName());
							Coordinate transformCoord = transformer.transformCoordinate(new Coordinate(long_, lat_));
							odvDestination.setCoords(transformCoord.getX(),transformCoord.getY());
						}
					
						if (param.equals("title")){
							odvDestination.setName(value);
						}
					}
					// This is saved even when neither ll nor title was present, leaving a fresh
					// Odv as the destination.
					GlobalDataManager.getInstance().saveGlobalValue(destinationKey, odvDestination);
					return true; 
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Read intent parameters and check if valid initial values for departure/destination are given - if so set these values in global data manager
	 * @return true if the uri was handled (booking profile / auth callback, or trips / departures values set in global data manager)
	 */
	public boolean handleURIParameters(Uri u){
		try{
			if (u != null){
				if (u.getHost() != null){
					// These hosts are accepted without reading parameters or touching any global
					// value.
					if (u.getHost().equals("bookingProfile") || u.getHost().equals("authCallback")){
						return true;
					}else if (u.getHost().equals("trips") || u.getHost().equals("departures")){
						// The Latin-1 escape %DF is rewritten to the UTF-8 escape %C3%9F so that
						// the UTF-8 decode still produces ß.
						String s = URLDecoder.decode(u.toString().replaceAll("%DF", "%C3%9F"), "UTF-8");
						// A URI with nothing after ? gives no pairs, so the values are only
						// cleared and true is returned.
						String pairs = (s.indexOf("?") >= 0) ? s.substring(s.indexOf("?") + 1) : "";
						String[] pairsSplit = pairs.length() > 0 ? pairs.split("&") : new String[0];
						GlobalDataManager.getInstance().removeGlobalValue(originKey);
						GlobalDataManager.getInstance().removeGlobalValue(destinationKey);
						GlobalDataManager.getInstance().removeGlobalValue(timeKey);
						GlobalDataManager.getInstance().removeGlobalValue(viaKey);
						GlobalDataManager.getInstance().removeGlobalValue(departureKey);
						GlobalDataManager.getInstance().removeGlobalValue("Trips");
						GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
						for (int i=0;i<pairsSplit.length;i++){
							// The -1 limit keeps a trailing empty value, so via= splits into two
							// parts and is skipped below instead of failing on pair[1]. A pair
							// with no = at all still throws and ends in a false return.
							String[] pair = pairsSplit[i].split("=", -1);
							String param = pair[0];
							String value = pair[1];
							if (value.length() == 0) {
								continue;
							}
									
							// The origin goes to originKey for trips and to departureKey for
							// departures.
							if (param.equals("origin") && u.getHost().equals("trips")){
								Odv originOdv = parseOdvFromURIValue(value);
								GlobalDataManager.getInstance().saveGlobalValue(originKey, originOdv);
							} else if (param.equals("origin") && u.getHost().equals("departures")){
								Odv originOdv = parseOdvFromURIValue(value);
								GlobalDataManager.getInstance().saveGlobalValue(departureKey, originOdv);
							}
								
							if (param.equals("destination")){
								Odv destinationOdv = parseOdvFromURIValue(value);
								GlobalDataManager.getInstance().saveGlobalValue(destinationKey, destinationOdv);
							}
							if (param.equals("via")){
								Odv viaOdv = parseOdvFromURIValue(value);
								GlobalDataManager.getInstance().saveGlobalValue(viaKey, viaOdv);
							}
							if (param.equals("time")){
								long timestamp = DateTimeHelper.parseDate(value);
								GlobalDataManager.getInstance().saveGlobalValue(timeKey, timestamp);
							}
							// Only departure or arrival, in any letter case, is stored, as dep or
							// arr. This key is not among those cleared above, so a value from an
							// earlier URI stays unless this URI sets it.
							if (param.equals("departureOrArrival")){
								if("departure".equalsIgnoreCase(value)) {
									GlobalDataManager.getInstance().saveGlobalValue(departureArrivalKey,"dep");
								}else if("arrival".equalsIgnoreCase(value)) {
									GlobalDataManager.getInstance().saveGlobalValue(departureArrivalKey,"arr");
								}
								
							}
						}
						return true;
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * convert odv uri string to odv entity object
	 */
	protected Odv parseOdvFromURIValue(String value) {
		try{
			String type = value.substring(0, value.indexOf(":"));
			String uriValue = value.substring(value.indexOf(":")+1);
			IOdvTypeHandler handler = odvHandlers.get(type);
			if (handler != null){
				return handler.parseOdv(uriValue);
			}
		} catch (Exception e){}
		return new Odv();
	}
	
	public void setDepartureKey(String departureKey) {
		this.departureKey = departureKey;
	}
	public void setDestinationKey(String destinationKey) {
		this.destinationKey = destinationKey;
	}
	public void setOriginKey(String originKey) {
		this.originKey = originKey;
	}
	public void setViaKey(String viaKey) {
		this.viaKey = viaKey;
	}
	
	
	/**
	 * parseOdv must read back what getUriForOdv writes after its type prefix, because
	 * parseOdvFromURIValue strips that prefix before calling it.
	 */
	public interface IOdvTypeHandler{
		public String getUriForOdv(Odv odv);
		public Odv parseOdv(String uriValue);
	}
}
