/*
 * Requests streets and areas around a point and parses the XML reply into a list of map objects.
 * Both constructors register STREETNAME, POI_AREA and GIS_AREA filters, and the second also limits
 * them by draw class: the street classes apply to streets and the area classes to both area types.
 * The reply is parsed synchronously. The outer listener gets onAborted if parsing throws, nothing
 * if the request or handler has become inactive, and onResponseReceived otherwise.
 */
package com.ixvatro.efa.gis.http;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;

public class GISVectorRequest extends CoordRequest implements IHttpListener, LiveUpdateListener {

	private GISVectorResponseHandler handler;
	/**
	 * Handed to each new handler, which clears it when the document starts and then appends every
	 * parsed object.
	 */
	private final ArrayList<GISObject> foundObjects;
	
	public GISVectorRequest(Odv odv, int radius, IHttpListener httpListener, Context context) {
		super(odv, radius, httpListener, context);
		foundObjects = new ArrayList<GISObject>();
		addFilter("STREETNAME");
		addFilter("POI_AREA");
		addFilter("GIS_AREA");
		setMaxObjectNum(Integer.MAX_VALUE);
	}
	
	public GISVectorRequest(Odv odv, int radius, String inclDrawClassesStreet, String inclDrawClassesArea, IHttpListener httpListener, Context context) {
		super(odv, radius, httpListener, context);
		foundObjects = new ArrayList<GISObject>();
		addFilter("STREETNAME", inclDrawClassesStreet);
		addFilter("POI_AREA", inclDrawClassesArea);
		addFilter("GIS_AREA", inclDrawClassesArea);
		setMaxObjectNum(Integer.MAX_VALUE);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if (!isActive())
			return;
		
		// A new handler is built for each response, and this request is its listener, so it gets
		// an onContentUpdate for every completed object.
		handler = new GISVectorResponseHandler(foundObjects, this);
		
		handler.setLiveListener(this.getLiveListener());
		
		long time = System.currentTimeMillis();
		
		try {
			HttpRequest.parseXmlResponse(request.getInputStream(), handler);
		} catch (Exception e) {
			Log.e("GISVector HTTP", "Parsing failed", e);
			if (getHttpListener() != null)
				getHttpListener().onAborted(this);
			return;
		}
		
		Log.v("GISVector HTTP", "Parsing took " + (System.currentTimeMillis() - time) + "ms.");
		
		// A handler aborted during parsing suppresses the success callback.
		if (!handler.isActive())
			return;
		
		if (getHttpListener() != null)
			getHttpListener().onResponseReceived(this);
	}
}
