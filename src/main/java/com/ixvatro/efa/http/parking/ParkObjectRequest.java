/*
 * Requests parking objects from the XML_PARKOBJECT_REQUEST service, either around an Odv's
 * coordinates within a radius or for one Odv by id. The response is parsed by a
 * ParkObjectResponseHandler through SAX, and the end of parsing is passed to the listener as a
 * response. abort stops both the HTTP request and a running handler, and the isActive checks in
 * onResponseReceived drop results that arrive after that.
 */
package com.ixvatro.efa.http.parking;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.coord.CoordResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.HashMap;

public class ParkObjectRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

    private ParkObjectResponseHandler handler;
    private final IHttpListener listener;
    private Odv odv;
    /**
     * -1 selects a lookup by the Odv's id; any other value, set only by the second constructor,
     * selects a radial search with this maximum distance.
     */
    int radius = -1;
    int type = -1;
    /**
     * Copied into each new handler so that coordinates from the response do not replace the Odv's
     * own.
     */
    private boolean doNotOverrideCoords = false;

    public ParkObjectRequest(Odv odv, IHttpListener listener) {
        super(null);
        this.odv = odv;
        this.listener = listener;
        // An empty map is set so that generateAdditionalParameterString has a map to work with
        // even when no parameters are added.
        setAdditionalParameters(new HashMap<String, String>());
    }

    public ParkObjectRequest(Odv odv, int radius, IHttpListener listener) {
        super(null);
        this.odv = odv;
        this.radius = radius;
        this.listener = listener;
        setAdditionalParameters(new HashMap<String, String>());
    }

    @Override
    public void abort() {
        super.abort();
        // The handler exists only once a response has arrived, so an earlier abort stops just the
        // HTTP request.
        if (handler != null)
            handler.abort();
    }

    @Override
    public void onContentUpdate(HttpRequest source) {

        //Nothing to do here

    }

    @Override
    public void onContentUpdate(Object source, Object content) {
        // handler has found a new coord

        if (source instanceof CoordResponseHandler) {
            if (listener != null) {
                listener.onContentUpdate(this);
            }
        }
    }

    @Override
    public void onResponseReceived(HttpRequest source) {
        // Responses that arrive after abort or after the request went inactive are ignored.
        if (!isActive()) return;

        // A fresh handler per response, configured before parsing starts so that the coordinate
        // flag and the live listener apply from the first element.
        handler = new ParkObjectResponseHandler(odv, this);
        handler.setDoNotOverrideCoords(doNotOverrideCoords);
        handler.setLiveListener(getLiveListener());

        InputStream inputStream = source.getInputStream();
        HttpRequest.parseXmlResponse(inputStream, handler);

        // If abort was called during parsing, the listener is not told about the response.
        if (!handler.isActive()) return;

        if (listener != null) {

            listener.onResponseReceived(this);
        }
    }

    @Override
    public void onAborted(HttpRequest source) {
        if (listener != null) {
            listener.onAborted(this);
        }
    }


    public void setDoNotOverrideCoords(boolean doNotOverrideCoords) {
        this.doNotOverrideCoords = doNotOverrideCoords;
    }


    @Override
    public void start() {
        String url = generateUrl();

        setActive(true);


        HttpRequest.request(url, false, this);


    }

    @Override
    public String generateUrl() {
        String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();

        String url = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ParkingObjectRequest_BaseUrl;

        // The parking-specific base URL falls back to the general base URL, and a missing trailing
        // "/" is added before the endpoint name.
        if (url == null) {
            url = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        url += "XML_PARKOBJECT_REQUEST?";
        url += "language=";
        url += I18n.usedLanguage;


        if (odv != null) {
            if (this.radius != -1) {
                url += "&name_origin=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A" + (AppConfig.getInstance().Map_Name != null ? AppConfig.getInstance().Map_Name : "") + "%3A";
                url += "&type_origin=coord";
                url += "&doNotSearchForStops_origin=1";
                url += "&hideBannerInfo=1";
                url += "&parkingSearchMethod=RADIAL";
                url += "&parkingType=NEARSTART";
                url += "&parkObjInfo=1";
                url += "&parkObjInfoRealtime=1";
                url += "&parkingMinDistance=0";
                url += "&parkingMaxDistance=" + Integer.toString(this.radius);


            } else if (!odv.getID().equals("1")) {
                url += "&paID=" + odv.getID();
            } else {
                // An Odv with id "1" sends id, area and platform joined by "|", e.g. "1|A|2",
                // instead of the bare id.
                url += "&paID=" + odv.getID();
                url += "|";
                url += odv.getAdditionalStopInformation().area;
                url += "|";
                url += odv.getAdditionalStopInformation().divaPlatform;
            }
        }


        String additionalParams = generateAdditionalParameterString();
        if (additionalParams != null && additionalParams.length() > 0) {
            url += ("&" + additionalParams);
        }

        if (AppConfig.getInstance().Map_Name != null) {
            url += "&coordOutputFormat=" + AppConfig.getInstance().Map_Name;
        }

        if (AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ParkingObjectRequest_AdditionalParameters != null) {

            String addon = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).ParkingObjectRequest_AdditionalParameters;
            // The configured suffix gets a leading "&" unless it already has one, so both "a=1"
            // and "&a=1" give "&a=1".
            if (addon.startsWith("&")) {
                url += addon;
            } else {
                url += "&" + addon;
            }
        }

        return url;
    }


    public Odv getOdv() {
        return odv;
    }
}
