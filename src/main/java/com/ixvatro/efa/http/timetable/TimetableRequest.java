/*
 * Fetches a line's timetable document from the active EFA provider in two stages: start builds an
 * XML_TTB_REQUEST URL for the set Line and fires it, then onResponseReceived parses the reply with
 * a TimetableResponseHandler and turns the returned file URL into a download link, a file name and
 * an optional Base64 payload for the listener. setLine must be called before start, because
 * generateUrl reads the line. setUseBase64 only affects URLs built after it is called. A failed
 * request is re-sent up to three times before the listener hears onAborted.
 */
package com.ixvatro.efa.http.timetable;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

public class TimetableRequest extends HttpGetRequest implements IHttpListener{

	/**
	 * Receives this request itself, not the inner HttpRequest, in every callback.
	 */
	private IHttpListener listener;
	/**
	 * A new handler is created for each response; abort forwards to it so a parse that is running
	 * stops producing results.
	 */
	private TimetableResponseHandler handler;
	private String cookie;
	/**
	 * Absolute link built from the provider base URL and the file path in the response; stays null
	 * until a response with a file URL arrives.
	 */
	private String timetableLink;
	private String base64String;
	private String filename;

	/**
	 * Counts re-sends in onAborted and is never reset, so the three-retry limit covers the whole
	 * life of this object.
	 */
	private int retries = 0;
	private byte[] response;
	private boolean useBase64 = false;
	private Line line;

	public TimetableRequest(IHttpListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void abort() {
		super.abort();
		if (handler!=null)
			handler.abort();
	}

	/**
	 * Joins the provider's timetable base URL, or its general BaseUrl when that is null, with the
	 * file path so that exactly one slash separates them: "base" with "/pdf/x.pdf" gives
	 * "base/pdf/x.pdf", and so does "base/" with "pdf/x.pdf".
	 */
	private String buildTimetableLink(String fileUrl)
	{
		String providerId = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(providerId).TimeTableRequest_BaseUrl;
			if (baseUrl == null)
				baseUrl = AppConfig.getInstance().EfaConfigs.get(providerId).BaseUrl;
		String url = baseUrl;
		if (!url.endsWith("/"))
			url = url + "/";
		fileUrl = fileUrl.startsWith("/") ? fileUrl.substring(1) : fileUrl;
		url += fileUrl;
		return url;
	}

	@Override
	public String generateUrl()
	{
		String url = "";

		String providerId = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(providerId).TimeTableRequest_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(providerId).BaseUrl;
		url = baseUrl;

		if (!url.endsWith("/"))
			url = url + "/";

		url = url + "XML_TTB_REQUEST?";

		url = url + "language=";
		url = url + I18n.usedLanguage;
		url = url + "&";

		url = url + "command=direct";
		url = url + "&";
		url = url + "line=";

		// Uses the line id when it contains a colon, else the EFA line id; spaces become '+' and a
		// leading colon is dropped, so ":a b" is sent as "a+b".
		String line_parameter = (line.getId()!=null && line.getId().contains(":")) ? line.getId().replace(" ", "+") : line.getEfaLineID().replace(" ", "+");
		line_parameter = line_parameter.charAt(0)==':' ? line_parameter.substring(1) : line_parameter;
		url = url + line_parameter;
		url = url + "&";
		url = url + "outputFormat=1";
		url = url + "&";
		url = url + "contentFilter=TimingPoints";
		url = url + "&";
		if(useBase64)
		{
			url += "base64=1";
			url = url + "&";
		}

		return url;
	}

	public String getCookie()
	{
		return cookie;
	}

	public Line getLine() {
		return line;
	}

	public String getBase64String()
	{
		return base64String;
	}

	public String getFileName()
	{
		return filename;
	}

	public String getTimetableLink()
	{
		// Drops one trailing '&' and stores the result, so later calls return the same trimmed
		// value.
		if(timetableLink.endsWith("&")) {
			timetableLink = timetableLink.substring(0, timetableLink.length()-1);
		}
		return timetableLink;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		if (isActive()) //only retry if the aborting was not initiated from outside
		{
			// Each retry rebuilds the URL and reports the attempt as retries-1 of 3, so the first
			// retry reports 0; once three retries have failed, control falls through to the
			// listener's onAborted.
			if (retries < 3)
			{
				retries++;
				String url = generateUrl();
				this.setActive(true);
				HttpRequest.request(url, false, this);
				IHttpListener listener = this.listener;
				if (listener instanceof IHttpStateListener)
					((IHttpStateListener) listener).onRetry(request, retries-1, 3);
				return;
			}
		}

		setReturnCode(request.getReturnCode());
		IHttpListener listener = this.listener;
		if (listener!=null)
			listener.onAborted(this);
		return;
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		if (!isActive()) return;

		cookie = request.getConnectionHeader("Set-Cookie");

		handler = new TimetableResponseHandler();

		long time = System.currentTimeMillis();

		response = HttpRequest.readStreamToArray(request.getInputStream());

		HttpRequest.parseXmlResponse(response, handler);

		// The handler is inactive when abort ran during parsing; in that case the listener gets no
		// callback.
		if (!handler.isActive()) return;

		long timeTaken = System.currentTimeMillis() - time;
		Log.v("TimetableRequest", "Parsing took " + timeTaken + "ms.");

		setReturnCode(request.getReturnCode());
		IHttpListener listener = this.listener;

		if (listener!=null)
		{
			String fileUrl = handler.getFileURL();
			// A reply without a file URL is reported as an abort, not as a response.
			if (fileUrl == null)
			{
				listener.onAborted(this);
				return;
			}
			String[] fileUrlTemp = fileUrl.split("/");
			// The file name is the last path segment, so "/pdf/x.pdf" gives "x.pdf".
			this.filename = fileUrlTemp[fileUrlTemp.length - 1];
			this.timetableLink = buildTimetableLink(fileUrl);

			base64String = handler.getBase64String();

			listener.onResponseReceived(this);
		}
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public void setUseBase64(boolean useBase64) {
		this.useBase64 = useBase64;
	}

	@Override
	public void start()
	{
		String url = generateUrl();
		this.setActive(true);
		HttpRequest.request(url, false, this);
	}
}
