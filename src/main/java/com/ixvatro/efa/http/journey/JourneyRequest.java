/*
 * Builds the journey-request URL from the active profile's configuration and sends it, with this
 * object as its own HTTP listener. Origin, destination, optional via points, date/time and
 * interval become query parameters. When the response arrives, a JourneyResponseHandler parses it
 * into the journeys list that getJourneys returns, and the outer listener is then notified with
 * this request. start must run first: it marks the request active, and responses that arrive while
 * inactive are dropped. onAborted stops both the HTTP request and any parse that is running.
 */
package com.ixvatro.efa.http.journey;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class JourneyRequest extends HttpGetRequest implements IHttpListener
{
	private IHttpListener listener;
	/**
	 * A value of -1 leaves itdDate and itdTime out of the URL.
	 */
	private long dateTime;
	/**
	 * A value of -1 leaves the intervall parameter out of the URL.
	 */
	private int intervall;
	private Odv origin;
	private Odv destination;
	/**
	 * Starts as an empty list, so the first constructor adds no via parameters; the second
	 * constructor may store null, which generateUrl tolerates.
	 */
	private List<ViaPoint> vias = new ArrayList<ViaPoint>();
	private boolean useRealtime = false;
	/**
	 * Filled in place by the response handler and returned by getJourneys.
	 */
	private ArrayList<TripMonitoringJourney> journeys = new ArrayList<TripMonitoringJourney>();
	private JourneyResponseHandler handler;

	public JourneyRequest(Odv origin, Odv destination, long dateTime,int intervall, IHttpListener listener)
	{
		this.origin = origin;
		this.destination = destination;
		this.dateTime = dateTime;
		this.intervall = intervall;
		this.listener = listener;
	}
	public JourneyRequest(Odv origin, Odv destination,List<ViaPoint> vias, long dateTime,int intervall, IHttpListener listener)
	{
		this.origin = origin;
		this.destination = destination;
		this.vias = vias;
		this.dateTime = dateTime;
		this.intervall = intervall;
		this.listener = listener;
	}

	@Override
	public String generateUrl()
	{
		String profileKey = ProfileManager.getInstance().getActiveEfaKey();
		//Determine prefix
		String prefix = AppConfig.getInstance().EfaConfigs.get(profileKey).JourneyRequest_BaseUrl;
		if (prefix == null)
			prefix = AppConfig.getInstance().EfaConfigs.get(profileKey).BaseUrl;
		// Appending the slash keeps the endpoint name from being glued onto the last path segment
		// of the base URL.
		if (!prefix.endsWith("/"))
			prefix = prefix + "/";
		prefix = prefix + "XML_JOURNEY_REQUEST?";

		String url = prefix;

		if (super.requiresEFASession)
		{
			// Session and request IDs are sent as 0 only when the base class requires an EFA
			// session.
			url = url + "sessionID=0";
			url = url + "&";
			url = url + "requestID=0";
			url = url + "&";
		}

		// language
		url = url + "language=";
		url = url + I18n.usedLanguage;

		url = url + "&";
		// Because the flag defaults to false, the URL carries useRealtime=0 unless
		// setUseRealtime(true) was called before start.
		url = url + "useRealtime=" + (useRealtime ? "1" : "0");

		url = url + "&";

		url = url + origin.getParameterString("origin", HttpRequest.URL_CHARSET_NAME);

		url = url + "&";

		url = url + destination.getParameterString("destination", HttpRequest.URL_CHARSET_NAME);

		if (vias != null)
		{
			// Each via point adds its own parameter block under the name "via", in list order.
			for (ViaPoint viaPoint : vias)
			{
				url = url + "&";

				url = url + viaPoint.getPoint().getParameterString("via", HttpRequest.URL_CHARSET_NAME);
			}

		}

		if (dateTime != -1)
		{
			// For example, 14:05 on the given day gives an itdDate of the form yyyyMMdd and an
			// itdTime of "1405".
			String date = DateTimeHelper.getDateString(dateTime, "yyyyMMdd");

			url = url + "&itdDate=";

			url = url + date;

			String time = DateTimeHelper.getTimeString(dateTime, "HHmm");

			url = url + "&itdTime=";

			url = url + time;
		}

		if (intervall != -1)
		{
			url = url + "&intervall=";

			url = url + intervall;
		}

		String append = generateAdditionalParameterString();
		// The separator is added only when the extra parameter string is non-empty, so the URL
		// never ends in a stray "&".
		if ((append != null) && (append.length() > 0))
		{
			url = url + "&";
			url = url + append;
		}

		return url;
	}

	public ArrayList<TripMonitoringJourney> getJourneys()
	{
		return journeys;
	}

	@Override
	public void onAborted(HttpRequest anRequest)
	{
		// Cancels the request first and then flags the handler, so a parse that is still running
		// stops adding journeys.
		super.abort();

		if (handler != null)
		{
			handler.abort();
		}

		if (listener != null)
		{
			listener.onAborted(anRequest);
		}

		setActive(false);
	}

	@Override
	public void onContentUpdate(HttpRequest anRequest)
	{
		if (listener != null)
		{
			listener.onContentUpdate(anRequest);
		}

	}

	@Override
	public void onResponseReceived(HttpRequest anRequest)
	{
		// Drops a response that arrives when the request is not active.
		if (!isActive())
		{
			return;
		}

		// The handler writes into the same list that getJourneys returns; its "/efa/journeys"
		// element clears the list first.
		handler = new JourneyResponseHandler(journeys);

		long startTime = System.currentTimeMillis();
		byte[] content = HttpRequest.readStreamToArray(anRequest.getInputStream());

		HttpRequest.parseXmlResponse(content, handler);

		// parsing was aborted meanwhile
		if (!handler.isActive())
		{
			// When the handler was aborted, the listener is not notified and the active flag is
			// left unchanged.
			return;
		}

		long endTime = System.currentTimeMillis();

		long duration = endTime - startTime;

		Log.v("JourneyReuqest", "Parsing took " + duration + "ms.");

		if (listener != null)
		{
			// Passes this rather than the raw request, so the listener can read the results
			// through getJourneys.
			listener.onResponseReceived(this);
		}

		setActive(false);
	}

	public void setUseRealtime(boolean anUseRealtime)
	{
		this.useRealtime = anUseRealtime;
	}

	@Override
	public void start()
	{
		String url = generateUrl();

		setActive(true);
		HttpRequest.request(url, false, this);
	}
}
