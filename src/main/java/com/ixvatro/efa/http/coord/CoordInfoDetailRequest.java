package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * sends coord requests for requesting detail infos
 */
public class CoordInfoDetailRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * The place whose sharing details are requested; it supplies the SharingRefId value.
	 */
	private final Odv odv;

	private final IHttpListener listener;

	// for coordinate request
	private final Context context;

	private Odv resultOdv;

	private CoordResponseHandler handler;

	
	public CoordInfoDetailRequest(Context context, Odv odv, IHttpListener listener) {
		super(null);
		this.context = context;
		
		this.odv = odv;

		this.listener = listener;		
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null) {
			handler.abort();
		}
	}

	@Override
	public String generateUrl() {

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		// request - base url
		String baseUrl = null;
		// Base URL lookup order: this request's own efa coord URL, then its base URL, then the
		// active profile's coord URL, then its base URL. The first non-null value wins, and one of
		// them must be set.
		if (getEfa() != null) {
			baseUrl = getEfa().CoordRequest_BaseUrl;
			if (baseUrl == null) {
				baseUrl = getEfa().BaseUrl;
			}
		}
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_BaseUrl;
		}
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}

		// ensure, that there is a "/" at the end of the url
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		String tempStr = baseUrl + "XML_COORD_REQUEST" + "?";
		tempStr += "language" + "=";
		tempStr += I18n.usedLanguage;
		tempStr += "&";

		tempStr += "vehDetail=&coordReqType=VEHICLEDETAIL&vehLocType1=STATION&vehSM=ID&vehSpec=1&vehAtStation=1&vehAvail=1";
		tempStr += "&";
		tempStr += "SharingRefId=";
		
		//use SharingRefID for request
		if (odv.getCoordInfoDetails() != null) {
			// The three parts are joined by pre-encoded colons, e.g. id "12", provider "p" and
			// area "a" give "12%3Ap%3Aa". Only the foreign key path is URL-encoded. With neither
			// value, SharingRefId is sent empty.
			String ID = odv.getID() + "%3A"
					+ odv.getCoordInfoDetails().providerID + "%3A"
					+ odv.getCoordInfoDetails().operatingAreaID;
			tempStr += ID;
		} else if (odv.getForeignKey() != null) {

			tempStr += URLEncoder.encode(odv.getForeignKey());
		}
		// add additional parameters
		String additionalParaStr = generateAdditionalParameterString();
		if ((additionalParaStr != null) && (additionalParaStr.length() > 0)) {

			tempStr += "&";
			tempStr += additionalParaStr;
		}		
		
		return tempStr;
	}

	
	public Odv getResultOdv() {
		return resultOdv;
	}


	@Override
	public void onAborted(HttpRequest request) {
		// nothing to do here
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// nothing to do here
	}

	/**
	 * called, if the coord response handler indicated, that the response has
	 * new content, that should be processed "live"
	 */
	@Override
	public void onContentUpdate(Object request, Object param) {
		// notify user of the class
		if (request instanceof CoordResponseHandler) {
			// Only live updates raised by the parse handler are forwarded, and the listener
			// receives this request, not the handler.
			if (listener != null)
				listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

		// Responses that arrive while inactive are dropped before any handler is built, so the
		// listener is not told.
		if (!isActive()) {
			return;
		}

		// list the handler fills with the parsed results
		ArrayList<Odv> resultList = new ArrayList<Odv>();

		// The handler class comes from the config by name. It needs a public (ArrayList,
		// LiveUpdateListener, Context) constructor, otherwise the default handler is used.
		Class<?> clazz = CoordResponseHandler.class;
		try {
			Class<?> temp = Class.forName(
					AppConfig.getInstance().CoordRequest_ResponseHandler);
			// temp should be child of CoordResponseHandler, if it is not, the
			// construction below fails and the default handler is used...
			clazz = (Class<CoordResponseHandler>) temp;
		} catch (Exception ex) {

			// in this case, use the old default handler
			clazz = CoordResponseHandler.class;
		}

		// try to construct a handler
		try {

			Constructor<?> c = clazz.getConstructor(new Class[] {
					ArrayList.class, LiveUpdateListener.class, Context.class });
			Object[] args = new Object[] { resultList, this, context };
			// Kept in a field so abort() can stop a parse in progress.
			handler = (CoordResponseHandler) c.newInstance(args);
		} catch (Exception ex) {

			// in case of an error, use the default handler
			handler = new CoordResponseHandler(resultList, this, context);
		}

		try {
			// parse the xml response generated by the stream
			HttpRequest.parseXmlResponse(request.getInputStream(),
					handler);
			// Only the first parsed entry is kept. On an empty or failed parse, resultOdv keeps
			// its earlier value.
			if (resultList.size() > 0) {
				resultOdv = resultList.get(0);
			}	
			

		} catch (Exception ex) {
			// Parse errors end the request; the listener is told it was aborted instead of
			// receiving a result.
			ex.printStackTrace();
			if (listener != null) {
				listener.onAborted(this);
			}
			return;
		}

		// if the response handler is no longer active, there is no point in
		// processing the results, otherwise, everything should be ok
		if (!handler.isActive()) {
			return;
		}

		// if there is a listener object, inform it, that the loading has
		// finished
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void start() {

		// generate the request url
		String request = generateUrl();

		// start the request, using this class as listener
		setActive(true);
		// Active is set before sending because onResponseReceived discards responses while
		// inactive.
		HttpRequest.request(request, false, this);
	}
}
