/*
 * Builds a line-finder query URL for the active server profile, sends it, and parses the XML reply
 * into a list of lines through LineFinderResponseHandler. start() issues the request with this
 * object as its own listener. Aborts, responses and updates therefore come back here first and are
 * then passed on to the wrapped listener, with this request as the argument. An aborted request
 * that is still active is re-sent, up to three extra times.
 */
package com.ixvatro.efa.http.linefinder;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {
	/**
	 * Outer listener. It may be null, in which case callbacks are only handled here.
	 */
	private final IHttpListener listener;

	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private Line line;

	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();

	private int retries = 0;
	private boolean requestAllLines;

	public LineFinderRequest(IHttpListener listener) {
		super(null);
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		// The server's config is looked up by the active key. Its dedicated line-finder base URL
		// is preferred, and the general BaseUrl is used when that is null.
		String activeServer = ProfileManager.getInstance().getActiveEfaKey();

		String baseUrl = AppConfig.getInstance().EfaConfigs.get(activeServer).LineFinderRequest_BaseUrl;
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(activeServer).BaseUrl;
		}
		// A base ending in ".../efa" becomes
		// ".../efa/XML_LINEFINDER_REQUEST?mergeSup=1&...&reqType=1&"; the trailing ampersand lets
		// the additional parameters follow directly.
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}
		baseUrl += "XML_LINEFINDER_REQUEST?";
		baseUrl += "mergeSup=1";
		baseUrl += "&";
		baseUrl += "mergeDir=1";
		baseUrl += "&";
		baseUrl += "mergeProj=1";
		baseUrl += "&";
		baseUrl += "hideBannerInfo=1";
		baseUrl += "&";
		baseUrl += "hideGeneralInfo=1";
		baseUrl += "&";
		baseUrl += "reqType=1";
		baseUrl += "&";

		String additionalParameters = AppConfig.getInstance().EfaConfigs.get(activeServer).LineFinderRequest_AdditionalParameters;
		if (additionalParameters != null) {
			baseUrl += additionalParameters;
		}

		return baseUrl;
	}

	public ArrayList<Line> getLines() {
		synchronized (linesArray) {
			return linesArray ;
		}
	}

	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// retries goes 0→1, 1→2 and 2→3 on the first three aborts. The fourth abort finds it at 3
		// and is reported to the listener instead of re-sent.
		if (this.isActive() && retries < 3) {
			retries++;
			String url = generateUrl();
			this.setActive(true);
			HttpRequest.request(url, false, this);
		} else {
			// Aborted
			this.setReturnCode(request.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// not used!
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

		// The handler appends into this same list, so it is cleared first to drop lines from an
		// earlier response; getLines returns this list.
		linesArray.clear();

		// TODO: Errorhandling
		LineFinderResponseHandler xmlHandler = new LineFinderResponseHandler(linesArray);
		byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
		HttpRequest.parseXmlResponse(response, xmlHandler);

		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void onContentUpdate(Object message, Object object) {
		if (listener != null) {
			listener.onContentUpdate(this);
		}
	}

	public void start() {
		// Passing this as the listener routes the callbacks into onAborted and onResponseReceived
		// above.
		HttpRequest.request(generateUrl(), false, this);
	}
}
