/*
 * Turns an incoming deeplink Uri into values in the GlobalDataManager store, choosing what to do
 * by the Uri host. The query is decoded once and split on '&', and each name=value pair is read.
 * For trips and departures the cached journey state is cleared first, then origin, destination,
 * via, time and departure/arrival are filled in. Netplans, disruptions and settings each store one
 * page selector, and purchaseticket is declined. Any other host is parsed as a ticketing link,
 * whose fields fill a DeeplinkObject that is stored only when complete. The boolean result tells
 * the caller whether the Uri was handled, and any exception is printed and yields false.
 */
package com.ixvatro.stuttgartjourneyplanner.content;

import android.net.Uri;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.NavigationIntentManager;
import com.ixvatro.stuttgartjourneyplanner.data.DeeplinkObject;

import java.net.URLDecoder;

public class SJPNavigationIntentManager extends NavigationIntentManager {
	@Override
	public boolean handleURIParameters(Uri uri) {
		try {
			//------------------------------------------------------------------------------
			if ((uri == null) || (uri.getHost() == null)) {
				return false;
			}
			//------------------------------------------------------------------------------
			String url = uri.toString();
			// URLDecoder on the next line reads escapes as UTF-8, so the single-byte %DF form is
			// first rewritten to its two-byte UTF-8 escape, or it would not come out as ß.
			url = url.replaceAll("%DF", "%C3%9F");  //Convert ß char
			// The whole string is decoded before it is split, so the later splits on '?', '&' and
			// '=' work on decoded text.
			url = URLDecoder.decode(url, "UTF-8");

			String nurl;
			String queryParams;

			// Without a '?', the query is taken as empty.
			nurl = (url.indexOf("?") >= 0) ? url.substring(url.indexOf("?") + 1) : "";
			queryParams = nurl;
			//------------------------------------------------------------------------------
			String[] params = queryParams.split("&");
			//------------------------------------------------------------------------------
			if ((uri.getHost().equals("trips")) || (uri.getHost().equals("departures"))) {
				//---------------------------------------------------------------------------------
				//... first, clear all cached trip and departure data ...
				GlobalDataManager.getInstance().removeGlobalValue(this.originKey);
				GlobalDataManager.getInstance().removeGlobalValue(this.destinationKey);
				GlobalDataManager.getInstance().removeGlobalValue("DateTime");
				GlobalDataManager.getInstance().removeGlobalValue(this.viaKey);
				GlobalDataManager.getInstance().removeGlobalValue(this.departureKey);
				GlobalDataManager.getInstance().removeGlobalValue("Trips");
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
				//---------------------------------------------------------------------------------
				//... set values ...
				if (!"".equals(queryParams)) {
					for (int i = 0; i < params.length; i++) {
						// The limit -1 keeps a trailing empty value, so "via=" gives ["via", ""]
						// and is skipped by the length check below.
						String[] nvp = params[i].split("=", -1);
						String name = nvp[0];
						String value = nvp[1];
						if (value.length() == 0) {
							continue;
						}
						//----------------------------------------------------------
						//... set origin ...
						if ((name.equals("origin")) && (uri.getHost().equals("trips"))) {
							Odv odv = this.parseOdvFromURIValue(value);
							GlobalDataManager.getInstance().saveGlobalValue(this.originKey, odv);
						}
						else if ((name.equals("origin")) && (uri.getHost().equals("departures"))) {
							Odv odv = this.parseOdvFromURIValue(value);
							GlobalDataManager.getInstance().saveGlobalValue(this.departureKey, odv);
						}
						//----------------------------------------------------------
						//... set destination ...
						if (name.equals("destination")) {
							Odv odv = this.parseOdvFromURIValue(value);
							GlobalDataManager.getInstance().saveGlobalValue(this.destinationKey, odv);
						}
						//----------------------------------------------------------
						//... set via ...
						if (name.equals("via")) {
							Odv odv = this.parseOdvFromURIValue(value);
							GlobalDataManager.getInstance().saveGlobalValue(this.viaKey, odv);
						}
						//----------------------------------------------------------
						//... set time ...
						if (name.equals("time")) {
							// The value is handed to DateTimeHelper.parseDate and its long result
							// is stored under "DateTime".
							long timeOfDeeplink = DateTimeHelper.parseDate(value);
							GlobalDataManager.getInstance().saveGlobalValue("DateTime", timeOfDeeplink);
						}
						//----------------------------------------------------------
						//... set 'departure or arrival' ...
						if (name.equals("departureOrArrival")) {
							// Matched case-insensitively, so "Departure" stores "dep", and any
							// value other than departure or arrival stores nothing.
							if ("departure".equalsIgnoreCase(value)) {
								GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "dep");
							}
							else if ("arrival".equalsIgnoreCase(value)) {
								GlobalDataManager.getInstance().saveGlobalValue("DepartureOrArrivalTime", "arr");
							}
						}
					}
				}
				//---------------------------------------------------------------------------------
				//... handle it ...
				return true;
			}
			//------------------------------------------------------------------------------
			//... handle 'netplans' ...
			if ("netplans".equals(uri.getHost())) {
				if (!"".equals(queryParams)) {
					for (int i = 0; i < params.length; i++) {
						String[] nvp = params[i].split("=");
						String name = nvp[0];
						String value = nvp[1];

						// Only a non-empty key parameter is stored, and a later key parameter
						// overwrites an earlier one.
						if ("key".equals(name) && (value != null) && (!"".equals(value))) {
							//----------------------------------------------------------
							//... set current netplan ...
							GlobalDataManager.getInstance().saveGlobalValue("CurrentNetPlanKey", value);
						}
					}
				}
				return true;
			}
			//------------------------------------------------------------------------------
			//... handle 'disruptions' ...
			if ("disruptions".equals(uri.getHost())) {
				if (!"".equals(queryParams)) {
					for (int i = 0; i < params.length; i++) {
						String[] nvp = params[i].split("=");
						String name = nvp[0];
						String value = nvp[1];

						if ("subpage".equals(name) && (value != null) && (!"".equals(value))) {
							//----------------------------------------------------------
							//... set current disruptions subpage ...
							GlobalDataManager.getInstance().saveGlobalValue("CurrentDisruptionsSubPage", value);
						}
					}
				}
				return true;
			}
			//------------------------------------------------------------------------------
			//... handle 'settings' ...
			if ("settings".equals(uri.getHost())) {
				if (!"".equals(queryParams)) {
					for (int i = 0; i < params.length; i++) {
						String[] nvp = params[i].split("=");
						String name = nvp[0];
						String value = nvp[1];

						if ("subpage".equals(name) && (value != null) && (!"".equals(value))) {
							//----------------------------------------------------------
							//... set current settings subpage ...
							GlobalDataManager.getInstance().saveGlobalValue("CurrentSettingsSubPage", value);
						}
					}
				}
				return true;
			}

			// These links are not handled here and are reported back as unhandled.
			if ("purchaseticket".equals(uri.getHost())) {
				return false;
			}

			//------------------------------------
			// build deeplink object from ticketing parameters
			//------------------------------------
			DeeplinkObject currentDeeplinkObject = new DeeplinkObject();

			for (String param : params) {
				// Names are matched with contains, so a parameter is recognised wherever the text
				// appears in it, and its value is the text between the first and second '='.
				if (param.contains("boarding_time")) {
					String boardingTime = param.split("=")[1];
					// Example: boarding_time=["08:15"] cleans to 08:15, and element 0 is kept.
					boardingTime = parameterCleanup(boardingTime)[0];
					currentDeeplinkObject.dateTime.departureTime = boardingTime;
				}

				if (param.contains("service_date")) {
					String serviceDate = param.split("=")[1];
					serviceDate = parameterCleanup(serviceDate)[0];
					currentDeeplinkObject.dateTime.departureDate = serviceDate;
				}

				if (param.contains("from_ticketing_stop_time_id")) {
					String ticketingStopTimeId = param.split("=")[1];
					ticketingStopTimeId = parameterCleanup(ticketingStopTimeId)[0];
					currentDeeplinkObject.odvs.orig = ticketingStopTimeId;
				}

				if (param.contains("to_ticketing_stop_time_id")) {
					String toTicketingStopTimeId = param.split("=")[1];
					final String[] stopTimeId = parameterCleanup(toTicketingStopTimeId);
					// The destination takes the last comma-separated element while the origin
					// takes the first, so ["A","B","C"] gives dest C.
					currentDeeplinkObject.odvs.dest = stopTimeId[stopTimeId.length - 1];
				}
			}

			// If any of the four fields is still empty, nothing is stored, an earlier
			// CurrentDeeplinkObject is left as it was, and true is still returned.
			if(currentDeeplinkObject.isValid()) {
				currentDeeplinkObject.cleanup();
				GlobalDataManager.getInstance().saveGlobalValue("CurrentDeeplinkObject", currentDeeplinkObject);
			}
			//------------------------------------------------------------------------------
			return true;
		}
		catch (Exception ex) {
			// Any exception while parsing, such as reading nvp[1] from a pair without '=', ends
			// here and the method returns false.
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Strips square brackets, braces and double quotes, then splits on commas, so [{"1","2"}]
	 * becomes ["1", "2"]; text without commas comes back as a one-element array.
	 */
	private String[] parameterCleanup(String source) {
		return source.replace("[", "")
				.replace("]", "")
				.replace("{", "")
				.replace("}", "")
				.replace("\"", "")
				.split(",");
	}
}
