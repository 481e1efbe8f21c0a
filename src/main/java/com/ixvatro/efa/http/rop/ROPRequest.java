/*
 * Looks up the route of a transit line (ROP) with an HTTP GET and turns the XML reply into a list
 * of Line objects. The search can come from a Line's EFA ID and version, or from free text in
 * "line" or "odv" mode. start builds the URL from the active EFA profile's config and sends it
 * with this object as the callback. onResponseReceived clears the shared linesArray, fills it
 * through ROPResponseHandler and then notifies the outer listener. An abort rebuilds the URL and
 * resends while the request is active and has fewer than three retries.
 */
package com.ixvatro.efa.http.rop;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ROPRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * Outer callback; it receives this request, not the raw HttpRequest, on response, abort or
	 * live update, and may be null.
	 */
	private final IHttpListener listener;
	/**
	 * Counts resends made by onAborted; it is never reset, so one request object resends at most
	 * three times.
	 */
	private int retries = 0;
	/**
	 * Public and sent as the lineReqType parameter; setting it to null leaves that parameter out
	 * of the URL.
	 */
	public String lineReqType = "ROP";
	/**
	 * The same list instance is handed to ROPResponseHandler, which appends to it, and is returned
	 * by getLines.
	 */
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private String mode;
	/**
	 * A raw query fragment appended without encoding; the empty default adds nothing.
	 */
	private String notificationLineSearchParameters = "";
	private String searchText;

	public ROPRequest(Line line, boolean useAlt, IHttpListener listener) {
		super(null);
		if (useAlt == true) {
			// search for the opposite direction of the line
			if (line.getEfaLineID().contains("H")) {
				// String.replace swaps every "H" in the ID, not just one; for example, ID "X1H"
				// with version "7" gives "X1R:7".
				searchText = line.getEfaLineID().replace("H", "R") + ":" + line.getLineVersion();
			} else {
				searchText = line.getEfaLineID().replace("R", "H") + ":" + line.getLineVersion();
			}
		} else {
			searchText = line.getEfaLineID() + ":" + line.getLineVersion();
		}
		this.mode = "line";
		this.listener = listener;
	}

	/**
	 * Uses the text exactly as given, in "line" mode, with no version suffix.
	 */
	public ROPRequest(String line, IHttpListener listener) {
		super(null);
		searchText = line;
		this.mode = "line";
		this.listener = listener;
	}

	/**
	 * The mode picks the parameter: "odv" sends name_rop and "line" sends lineName; any other mode
	 * still sends mode= but no search text.
	 */
	public ROPRequest(String line, String mode, IHttpListener listener) {
		super(null);
		this.searchText = line;
		this.mode = mode;
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
		// Prefers the ROP-specific base URL of the active profile and falls back to the general
		// BaseUrl.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ROPRequest_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";

		String url = baseUrl + "XML_ROP_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";

		if (lineReqType != null) {
			url += "lineReqType=" + lineReqType;
			url += "&";
		}

		url += "mode=";
		url += mode;
		url += "&";

		if (searchText != null && !"".equals(searchText)) {
			if (mode.equals("odv")) {
				url += "name_rop=" + encodeParam(searchText);
			} else if (mode.equals("line")) {
				url += "lineName=" + encodeParam(searchText);
			}
			// The search text is percent-encoded as UTF-8; spaces are also encoded across the whole
			// URL built so far. For example, "U 1" becomes "U%201".
			url = url.replace(" ", "%20");
			url += "&";
		}

		// The "mergeSup" check only sees the parameters added so far (language, lineReqType, mode
		// and search text).
		if (AppConfig.getInstance().ROPRequest_MergeSupplement && !url.contains("mergeSup")) {
			url += "mergeSup=0";
			url += "&";
		}

		String paramString = generateAdditionalParameterString();
		if (!"".equals(paramString)) {
			url += paramString;
			url += "&";
		}

		if (!"".equals(notificationLineSearchParameters)) {
			url += notificationLineSearchParameters;
			url += "&";
		}

		paramString = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ROPRequest_AdditionalParameters;
		if (paramString != null) {
			url += paramString;
			url += "&";
		}

		// Each parameter is followed by "&", so the URL always ends with a trailing "&".
		return url;
	}

	public ArrayList<Line> getLines() {
		// The lock only covers handing out the reference; callers get the live list that
		// onResponseReceived clears and refills.
		synchronized (linesArray) {
			return linesArray;
		}
	}

	@Override
	public void onAborted(HttpRequest request) {
		// On the fourth abort, or once inactive, the return code is copied and the abort goes to
		// the listener with this request as the source.
		if (this.isActive() && retries < 3) {
			retries++;
			String url = this.generateUrl();
			this.setActive(true);
			HttpRequest.request(url, false, this);
		} else {
			setReturnCode(request.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {

	}

	@Override
	public void onContentUpdate(Object sender, Object identifier) {
		if (listener != null) {
			listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// Clearing first keeps only the lines from the latest reply.
		linesArray.clear();
		ROPResponseHandler ropHandler = new ROPResponseHandler(linesArray);
		byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
		HttpRequest.parseXmlResponse(response, ropHandler);

		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void start() {
		String url = this.generateUrl();
		HttpRequest.request(url, false, this);
	}

	public void setNotificationLineSearchParameters(String notificationLineSearchParameters) {
		this.notificationLineSearchParameters = notificationLineSearchParameters;
	}

	private static String encodeParam(String value) {
		try {
			// URLEncoder uses form encoding, which writes spaces as "+", so they are turned into
			// "%20"; if UTF-8 is unsupported, the raw value is returned.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

}
