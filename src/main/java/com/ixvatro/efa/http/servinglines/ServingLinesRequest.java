/*
 * Asks for the lines that serve a stop, using a departure-monitor GET (XML_DM_REQUEST), and stores
 * the parsed lines on the stop's Odv. start builds the URL, records three tracking events, marks
 * the request active and sends it with this object as the callback. onResponseReceived parses the
 * reply through ServingLinesResponseHandler and tells the listener, unless the request or the
 * handler has been deactivated. abort also stops the handler, so later SAX callbacks do nothing.
 * The stop ID is rewritten by a subnet conversion before it goes into the URL, while the request's
 * own Odv keeps its ID.
 */
package com.ixvatro.efa.http.servinglines;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;

public class ServingLinesRequest extends HttpGetRequest implements IHttpListener {

	private IHttpListener listener;
	protected Odv odv;
	/**
	 * A value of 0 leaves itdTime and itdDate out of the URL.
	 */
	private long departureTime = 0;
	private boolean isArrivalTime = false;
	private int retries = 0;
	/**
	 * Holds the raw bytes of the last reply.
	 */
	private byte[] response;
	private ServingLinesResponseHandler handler;
	private boolean useRealtime = true;
	private boolean deleteAssignedStop = true;
	private String coordOutputFormat = "WGS84[DD.ddddd]";

	public ServingLinesRequest(Odv stopWithServingLines, IHttpListener listener) {
		this.odv = stopWithServingLines;
		this.listener = listener;
	}

	/**
	 * Returns the ID unchanged unless a conversion map is stored under
	 * "<efaKey>.DepartureRequest.StopIDConversion". With a map, it removes the default subnet,
	 * swaps the ID through the map, then adds a subnet back. Integer.parseInt throws on IDs that
	 * are not numbers.
	 */
	private static String getConvertedStopID(String stopID) {
		String currentEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		int nStopIDSubnet = AppConfig.getInstance().EfaConfigs.get(currentEfaKey).DepartureRequest_DefaultSubnet;

		// check if stop id is linked with another stop id
		@SuppressWarnings("unchecked")
		HashMap<String, String> stopIDLink = (HashMap<String, String>) GlobalDataManager.getInstance()
				.getGlobalValue(currentEfaKey + ".DepartureRequest.StopIDConversion");

		if (stopIDLink != null) {
			String sTaCode = null;

			// delete subnet if available
			if (stopID.length() > 5 && nStopIDSubnet != 0 && !stopID.startsWith("800")) {
				int nIndex = Integer.parseInt(stopID);
				nIndex %= nStopIDSubnet;
				if (nIndex < 100000)
					stopID = nIndex + "";
			}

			// convert stopID
			if (stopIDLink != null && stopIDLink.containsKey(stopID)) {
				String saJoin = stopIDLink.get(stopID);
				// A map value must be "id;code" with exactly two parts; any other shape leaves the
				// ID as it is and sets no code.
				String[] saJoinParts = saJoin.split(";");
				if (saJoinParts.length == 2) {
					stopID = saJoinParts[0];
					sTaCode = saJoinParts[1];
				}
			}

			// add subnet if advisable
			int nSubnet = -1;
			// The subnet for the code is used if it is positive; otherwise the default subnet is
			// used if positive; otherwise no subnet is added.
			if (sTaCode != null) {
				if (AppConfig.getInstance().EfaConfigs.get(currentEfaKey).DepartureRequest_Subnets
						.containsKey(sTaCode))
					nSubnet = AppConfig.getInstance().EfaConfigs.get(currentEfaKey).DepartureRequest_Subnets
							.get(sTaCode);
				if (nSubnet <= 0)
					nSubnet = -1;
			}
			if (nSubnet == -1 && nStopIDSubnet > 0)
				nSubnet = nStopIDSubnet;
			// Only IDs of one to six characters get the subnet added; for example, "2345" with
			// subnet 1000000 becomes "1002345".
			if (nSubnet > 0 && stopID.length() > 0 && stopID.length() < 7) {
				int nOld = Integer.parseInt(stopID);
				int nNew = nOld + nSubnet;
				stopID = nNew + "";
			}
		}

		return stopID;
	}

	@Override
	public void abort() {
		super.abort();
		// Stopping the handler makes a parse that is still running ignore its remaining elements.
		if (handler != null)
			handler.abort();
	}

	@Override
	public String generateUrl() {
		String currentEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(currentEfaKey).DepartureRequest_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(currentEfaKey).BaseUrl;

		if (!baseUrl.endsWith("/"))
			baseUrl += "/";

		String url = baseUrl + "XML_DM_REQUEST?";

		url += "itdLPxx_services=1";

		if (deleteAssignedStop) {
			url += "&";
			url += "deleteAssignedStops_dm=1";
		}

		url += "&";
		url += "lsShowTrainsExplicit=1";
		url += "&";

		if (this.departureTime > 0) {
			// Times go as four digits, HHmm. For example, 9:30 is sent as "0930" and 0:05 as "0005".
			url += "itdTime=" + DateTimeHelper.getTimeString(this.departureTime, "HHmm");
			url += "&";
			url += "itdDate=" + DateTimeHelper.getDateAsInt(this.departureTime);
			url += "&";
		}

		// Added even when departureTime is 0 and no time is sent.
		if (isArrivalTime)
			url += "itdDateTimeDepArr=arr&";
		// Converting a copy puts the rewritten ID in the URL without changing the Odv that the
		// handler later fills.
		Odv copy = this.odv.copy();
		copy.setID(ServingLinesRequest.getConvertedStopID(copy.getID()));
		url += copy.getParameterString("dm", HttpRequest.URL_CHARSET_NAME);

		String additionalParameterString = generateAdditionalParameterString();
		if (additionalParameterString != null && additionalParameterString.length() > 0)
			url += "&" + additionalParameterString;

		additionalParameterString = AppConfig.getInstance().EfaConfigs
				.get(currentEfaKey).DepartureRequest_AdditionalParameters;
		if (additionalParameterString != null)
			url += "&" + additionalParameterString;

		return url;
	}

	public String getCoordOutputFormat() {
		return coordOutputFormat;
	}

	public long getDepartureTime() {
		return departureTime;
	}

	public Odv getStopWithServingLines() {
		return odv;
	}

	public boolean isUseRealtime() {
		return useRealtime;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Same retry rule as ROP: up to three resends while active, then the return code is copied
		// and the abort is passed on.
		if (this.isActive() && retries < 3) {
			retries++;
			String url = this.generateUrl();
			this.setActive(true);
			HttpRequest.request(url, false, this);
		} else {
			setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Replies that arrive after the request was deactivated are dropped without notice.
		if (!this.isActive())
			return;

		handler = new ServingLinesResponseHandler(odv, this);
		long startTime = System.currentTimeMillis();
		response = HttpRequest.readStreamToArray(request.getInputStream());
		HttpRequest.parseXmlResponse(response, handler);
		// If the handler was aborted during parsing, neither the return code nor the listener is
		// updated.
		if (!handler.isActive())
			return;

		Log.v("ServingLinesRequest", "Parsing took " + (System.currentTimeMillis() - startTime) + "ms.");
		setReturnCode(request.getReturnCode());
		if (listener != null)
			listener.onResponseReceived(this);
	}

	public void setCoordOutputFormat(String coordOutputFormat) {
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public void setDepartureTime(long departureTime, boolean isArrivalTime) {
		this.departureTime = departureTime;
		this.isArrivalTime = isArrivalTime;
	}

	public void setDeleteAssignedStopEnabled(boolean deleteAssignedStop) {
		this.deleteAssignedStop = deleteAssignedStop;
	}

	public void setUseRealtime(boolean useRealtime) {
		this.useRealtime = useRealtime;
	}

	@Override
	public void start() {
		String url = generateUrl();// build the url
		// Tracking events are sent only when a ProfileManager instance exists; the URL is already
		// built at this point.
		if (ProfileManager.getInstance() != null) {
			StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", odv.getType(), 1);
			String sOrigin = odv.getFullName() + " [" + odv.getType() + ";" + odv.getID() + "]";
			StateManager.getInstance().trackEvent("DepartureRequest", "Origin", sOrigin, 1);
			String settings = ProfileManager.getInstance().getDepartureParameterString();
			StateManager.getInstance().trackEvent("DepartureRequest", "Settings", settings, 1);
		}
		// The request is set active before sending, because onResponseReceived and the retry path
		// in onAborted both check this flag.
		this.setActive(true);
		HttpRequest.request(url, false, this);
	}

}
