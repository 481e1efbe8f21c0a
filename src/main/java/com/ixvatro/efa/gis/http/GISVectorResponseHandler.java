/*
 * SAX handler that turns an XML coordinate reply into Street and Area objects and appends them to
 * a list owned by the caller. Each pi element opens both a Street and an Area candidate. A later
 * ty element drops whichever does not match. Child elements de, id, c, n and v fill in the name,
 * ID, route and attribute pairs from the text gathered since the last start tag. When pi closes,
 * the remaining candidates are added to the list and both listeners are notified. After abort,
 * every callback returns at once.
 */
package com.ixvatro.efa.gis.http;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GISVectorResponseHandler extends DefaultHandler {
	
	public GISVectorResponseHandler(ArrayList<GISObject> possibleMatches, LiveUpdateListener listener) {
		super();
		this.possibleMatches = possibleMatches;
		this.listener = listener;
	}
	
	/**
	 * Shared with the request. It is cleared in startDocument, so one handler's results replace
	 * the earlier contents.
	 */
	private final ArrayList<GISObject> possibleMatches;
	private final LiveUpdateListener listener;
	/**
	 * Reset to an empty string at each start tag, then extended on each characters call, because
	 * SAX may split one text run across several calls.
	 */
	private String innerText;
	/**
	 * This holds the most recently opened element, and while an element closes, that element.
	 */
	private Object currentElement;
	private Street currentStreet;
	private Area currentArea;
	/**
	 * Holds the name from the last n element so that the next v element's text can be stored under
	 * it, so n must come before its v.
	 */
	private String currentAttribute;

	private boolean active = true;
	
	private LiveUpdateListener liveListener = null;

	private String mapName = null;
	
	public void abort() {
		active = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (!active)
			return;
		super.characters(ch, start, length);
		innerText = innerText + new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if (!active)
			return;
		Log.d("Xml Parsing", "Finished Xml parsing for GIS");
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (!active)
			return;
		super.endElement(uri, localName, qName);
		currentElement = localName;
		
		// Checked before the pi guard below, so the map name is recorded even outside any pi.
		if (currentElement.equals("mapName"))
			mapName = innerText;
		
		// Both candidates are null until the first pi opens, so child tags before it are ignored.
		if (currentStreet == null && currentArea == null)
			return;
		
		if (currentElement.equals("de")) {
			// The $XINT$ placeholder becomes "(x)", e.g. "A$XINT$B" gives "A(x)B".
			if (innerText != null)
				innerText = innerText.replaceAll("\\$XINT\\$", "(x)");
			if (currentStreet != null)
				currentStreet.setName(innerText);
			if (currentArea != null)
				currentArea.setName(innerText);
		} else if (currentElement.equals("ty")) {
			// STREETNAME keeps only the street, GIS_AREA or POI_AREA keeps only the area, and any
			// other value keeps both, so both get added when pi closes.
			if (innerText.equals("STREETNAME"))
				currentArea = null;
			if (innerText.equals("GIS_AREA") || innerText.equals("POI_AREA"))
				currentStreet = null;
		} else if (currentElement.equals("id")) {
			if (currentStreet != null)
				currentStreet.setID(innerText);
			if (currentArea != null)
				currentArea.setID(innerText);
		} else if (currentElement.equals("c")) {
			if (currentStreet != null) {
				// Each c element starts a fresh Route, which parseRoute fills from the coordinate
				// string starting at offset 0.
				currentStreet.setRoute(new Route());
				Route.parseRoute(currentStreet.getRoute(), innerText, 0);
			}
			if (currentArea != null) {
				currentArea.setRoute(new Route());
				Route.parseRoute(currentArea.getRoute(), innerText, 0);
			}
		} else if (currentElement.equals("n")) {
			currentAttribute = innerText;
		} else if (currentElement.equals("v")) {
			if (currentStreet != null)
				currentStreet.getAttributes().put(currentAttribute, innerText);
			if (currentArea != null)
				currentArea.getAttributes().put(currentAttribute, innerText);
		}
		
		if (localName.equals("pi")) {
			if (currentStreet != null) {
				possibleMatches.add(currentStreet);
			}
			if (currentArea != null) {
				possibleMatches.add(currentArea);
			}
			
			// The general listener gets a null source and this handler as content, while the live
			// listener below gets each object on its own.
			if (listener != null)
				listener.onContentUpdate(null, this);
			
			if (getLiveListener() != null) {
				if (currentStreet != null)
					liveListener.onContentUpdate(null, currentStreet);
				if (currentArea != null)
					liveListener.onContentUpdate(null, currentArea);
			}
		}
	}

	protected LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return active;
	}

	protected void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void startDocument() throws SAXException {
		if (!active)
			return;
		super.startDocument();
		possibleMatches.clear();
		Log.d("Xml Parsing", "Starting Xml parsing for GIS");
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (!active)
			return;
		super.startElement(uri, localName, qName, attributes);
		innerText = "";
		currentElement = localName;
		// Both candidates are created because the type is only known once ty closes.
		if (localName.equals("pi")) {
			currentStreet = new Street();
			currentArea = new Area();
		}
	}
}
