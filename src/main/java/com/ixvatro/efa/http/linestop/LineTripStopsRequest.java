/*
 * Sends a trip stop times request for one partial trip and parses the JSON "stopSeq" into a list
 * of Odv stops. It then starts a LineStopsRequest for the same line and merges that line's
 * per-stop modes, serving lines and tariff zones into the matching trip stops. Only after that
 * merge is the listener told of success. The object listens to both requests itself, so
 * onResponseReceived branches on the request type. Aborted requests are sent again, at most three
 * times, while the request is still flagged active.
 */
package com.ixvatro.efa.http.linestop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineTripStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * Counts how often onAborted has sent the request again; it is never reset, so one object
	 * makes at most three retries in its lifetime.
	 */
	private int retries = 0;
	private PartialTrip partialTrip = null;
	private Odv stop = null;
	/**
	 * Filled by parseTripStopsResponse in response order and then changed in place by
	 * parseLineStopsResponse; getStopSequence hands out this same list.
	 */
	private final ArrayList<Odv> stopSequence = new ArrayList<Odv>();

	private final IHttpListener listener;

	public LineTripStopsRequest(PartialTrip trip, Odv stop, IHttpListener listener) {
		super(null);
		partialTrip = trip;
		this.stop = stop;
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		String queryUrl = null;

		String efaConfig = ProfileManager.getInstance().getActiveEfaKey();

		// A base URL set for this request type takes precedence, and the profile's general BaseUrl
		// is the fallback; the EfaConfigs entry for the active key must exist.
		String base = AppConfig.getInstance().EfaConfigs.get(efaConfig).LineTripStopsRequest_BaseUrl;
		if (base == null)
			base = AppConfig.getInstance().EfaConfigs.get(efaConfig).BaseUrl;

		queryUrl = base;
		if (!queryUrl.endsWith("/"))
			queryUrl += "/";
		queryUrl += "XML_TRIPSTOPTIMES_REQUEST?";

		long departureStamp = partialTrip.getDepartureStamp();

		// A departure stamp of zero or less leaves out both date and time.
		if (departureStamp > 0) {
			queryUrl += "date=" + DateTimeHelper.getDateAsInt(departureStamp);
			queryUrl += "&";
			queryUrl += "time=" + DateTimeHelper.getTimeAsInt(departureStamp);
			queryUrl += "&";
		}

		Line line = partialTrip.getLine();
		if (line != null) {
			// Only spaces are escaped, so a line ID of "U 1" is sent as "U%201".
			queryUrl += "line=" + line.getEfaLineID().replace(" ", "%20");
			queryUrl += "&";
		}

		// Only an Odv of type "stop" adds a stopID; getType must be non-null because equals is
		// called on it.
		if (stop != null && stop.getType().equals("stop")) {
			queryUrl += "stopID=" + stop.getID();
			queryUrl += "&";
		}

		queryUrl += "tStOTType=all&";
		queryUrl += "useRealtime=1&";
		queryUrl += "tripCode=" + partialTrip.getTripCode();
		queryUrl += "&";
		queryUrl += "coordListOutputFormat=STRING";
		queryUrl += "&";

		queryUrl += "outputFormat=JSON";
		queryUrl += "&";

		// Extra parameters are appended raw after the trailing "&"; without them the URL ends in
		// "&".
		String additionalParameters = AppConfig.getInstance().EfaConfigs.get(efaConfig).LineTripStopsRequest_AdditionalParameters;

		if (additionalParameters != null)
			queryUrl += additionalParameters;

		return queryUrl;
	}

	public ArrayList<Odv> getStopSequence() {
		return stopSequence;
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		// While still active and below three retries, the URL is rebuilt and sent again. Otherwise
		// the failed request's return code is copied and the listener gets onAborted with this
		// object.
		if (this.isActive() && retries < 3) {
			retries++;
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, false, this);
		} else {
			setReturnCode(request.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(Object o1, Object o2) {
		if (listener != null) {
			listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// The listener is notified only in the second stage, so it always receives stops already
		// merged with line data.
		if (request instanceof LineStopsRequest) {
			parseLineStopsResponse((LineStopsRequest) request);
			notifyListener();
		} else {
			String xml = new String(readStreamToArray(request.getInputStream()));
			parseTripStopsResponse(xml);
			// This request is the listener of the follow-up request, so its response comes back
			// here through the LineStopsRequest branch.
			LineStopsRequest req = new LineStopsRequest(partialTrip.getLine(), true, this);

			req.start();
		}

	}

	private void parseLineStopsResponse(LineStopsRequest request) {
		// Only the main stop sequence of the first returned line is consulted.
		ArrayList<Odv> lineStopSequence = request.getLines().get(0).getMainLineStopSequence().getStops();

		for (Odv tripStop : stopSequence) {
			for (Odv lineStop : lineStopSequence) {
				// Stops are matched by ID. The break means each trip stop takes data from its
				// first matching line stop only.
				if (tripStop.getID().equals(lineStop.getID())) {
					tripStop.getAvailableMots().addAll(lineStop.getAvailableMots());
					tripStop.getServingLines().addAll(lineStop.getServingLines());
					tripStop.getTariffZones().addAll(lineStop.getTariffZones());
					break;
				}
			}
		}
	}

	private void parseTripStopsResponse(String json) {

		// Clearing first makes a repeated parse replace the sequence rather than append to it.
		stopSequence.clear();

		JsonParser Parser = new JsonParser();

		JsonObject jObject = Parser.parse(json).getAsJsonObject();

		JsonArray jSeq = jObject.getAsJsonArray("stopSeq");

		for (JsonElement jElement : jSeq) {
			JsonObject jStop = jElement.getAsJsonObject();

			Odv stop = new Odv();

			if (jStop.get("name") != null)
				stop.setName(jStop.get("name").getAsString());
			// When both are present, "nameWO" wins over "name" because it is set afterwards.
			if (jStop.get("nameWO") != null)
				stop.setName(jStop.get("nameWO").getAsString());
			if (jStop.get("place") != null)
				stop.setPlaceName(jStop.get("place").getAsString());
			if (jStop.get("omc") != null)
				stop.setOmc(jStop.get("omc").getAsInt());
			if (jStop.get("placeID") != null)
				stop.setPlaceID(jStop.get("placeID").getAsInt());
			if (jStop.get("platformName") != null)
				stop.setPlatformString(jStop.get("platformName").getAsString());
			if (jStop.get("desc") != null)
				stop.setDescription(jStop.get("desc").getAsString());

			JsonObject jRef = jStop.get("ref").getAsJsonObject();

			if (jRef.get("id") != null)
				stop.setID(jRef.get("id").getAsString());
			// "platform" from ref likewise overrides "platformName".
			if (jRef.get("platform") != null)
				stop.setPlatformString(jRef.get("platform").getAsString());

			if (jRef.get("coords") != null) {

				// A value such as "3.5,51.2" becomes setCoords(3.5, 51.2) in that order; any other
				// number of parts leaves the coordinates unset.
				String[] coords = jRef.get("coords").getAsString().split(",");

				if (coords.length == 2) {
					stop.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				}

			}

			if (jRef.get("arrDateTime") != null) {
				stop.setPlannedTime(DateTimeHelper.parseDate(jRef.get("arrDateTime").getAsString(), "yyyyMMdd HH:mm"));
			}

			int arrDelay = 0;

			if (jRef.get("arrDelay") != null) {
				arrDelay = Integer.parseInt(jRef.get("arrDelay").getAsString());
			}

			if (jRef.get("arrDelay") != null) {
				// The delay is in minutes: a planned time T with arrDelay "3" gives T + 180000 ms.
				stop.setRealTime(stop.getPlannedTime() + arrDelay * 60000);
			}

			stopSequence.add(stop);

		}
	}

	@Override
	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, false, this);
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

}
