/*
 * Parses a park-object XML reply with SAX, keeping the current element path as a slash-joined
 * string and storing the collected text into the Odv being built when each element closes. For
 * each /efa/pos/po, either the Odv passed in is filled in place (when it is present and not of
 * type "coord") or a new Odv is created. When po closes, the object goes to the listener and a
 * copy to the live listener. abort makes every callback return at once, so parsing runs on but
 * records nothing more.
 */
package com.ixvatro.efa.http.parking;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParkObjectResponseHandler extends EfaResponseHandler {

    private boolean active = true;
    private LiveUpdateListener liveListener = null;
    private final LiveUpdateListener listener;
    private Odv parkingObject;
    private String mapName = null;
    private String currentAttribute;
    private String innerText;
    /**
     * Grows by "/" plus the local name in startElement and loses its last segment in endElement,
     * e.g. "/efa/pos/po/r/c" back to "/efa/pos/po/r".
     */
    private String xPath = "";
    private Odv currentParkObject;
    private boolean doNotOverrideCoords = false;

    public ParkObjectResponseHandler(Odv odv, LiveUpdateListener listener) {
        this.parkingObject = odv;
        this.listener = listener;
    }

    public void abort() {
        active = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (!active) {
            return;
        }

        super.characters(ch, start, length);
        // SAX may split an element's text over several calls, so chunks are joined; startElement
        // resets the text, so a parent keeps only text after its last child began.
        innerText += new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        if (!active) {
            return;
        }
        Log.d("Xml Parsing", "Finished Xml parsing for COORD");
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (!active) {
            return;
        }
        super.endElement(uri, localName, name);
        if (xPath.equals("/efa/pos/po/n")) {
            currentParkObject.setName(innerText);
        }
        if (xPath.equals("/efa/pos/po/ty")) {
            currentParkObject.addAttribute("ParkingObjectType", innerText);
        } else if (xPath.equals("/efa/pos/po/r/id")) {
            currentParkObject.setID(innerText);
        } else if (xPath.equals("/efa/pos/po/r/stateless")) {
            currentParkObject.setStatelessID(innerText);
        } else if (xPath.equals("/efa/pos/po/r/c")) {
            // Coordinates come as "x,y", e.g. "10.5,47.2" gives x=10.5, y=47.2; any other token
            // count is ignored, and non-numeric tokens make parseDouble throw.
            String[] tokens = innerText.split(",");
            if (tokens.length == 2 && !doNotOverrideCoords) {
                double x = Double.parseDouble(tokens[0]);
                double y = Double.parseDouble(tokens[1]);
                currentParkObject.setCoords(x, y);
                currentParkObject.setMapName(mapName);
            }
        } else if (xPath.equals("/efa/pos/po/attrs/attr/n")) {
            currentAttribute = innerText;
        } else if (xPath.equals("/efa/pos/po/attrs/attr/v")) {
            // an already known hierarchy key gets the new value appended
            if (currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY") && parkingObject.getAttributes() != null
                    && parkingObject.getAttributes().containsKey(currentAttribute)) {
                // A POI_HIERARCHY_KEY already on the passed-in Odv gets the new value joined with
                // "-.-", e.g. "A" and "B" give "A-.-B"; every other attribute is simply
                // overwritten.
                String newValue = parkingObject.getAttributes().get(currentAttribute) + "-.-" + innerText;
                currentParkObject.getAttributes().put(currentAttribute, newValue);
            } else {
                currentParkObject.getAttributes().put(currentAttribute, innerText);
            }
        } else if (xPath.equals("/efa/pos/po/realtime/free")) {
            currentParkObject.getAttributes().put("PARKING_RT_FREE", innerText);
        } else if (xPath.equals("/efa/pos/po/realtime/occ")) {
            currentParkObject.getAttributes().put("PARKING_RT_OCC", innerText);
        } else if (xPath.equals("/efa/pos/po/realtime/oct")) {
            if (innerText != "") {
                currentParkObject.getAttributes().put("PARKING_RT_OCC_TREND", innerText);
            }

        } else if (xPath.equals("/efa/pos/po")) {

            // the park object is complete, notify the listeners
            if (listener != null) {

                // The listener receives the Odv itself, which may be the caller's own object,
                // while the live listener gets a copy.
                listener.onContentUpdate(null, currentParkObject);
            }
            if (getLiveListener() != null) {
                liveListener.onContentUpdate(null, currentParkObject.copy());
            }
            // Cleared so that a following po element starts with a new object from startElement.
            currentParkObject = null;

        }
        StringBuilder tmp = new StringBuilder(xPath);

        // Removes the last "/segment"; because each start added exactly one, the path stays
        // matched to the open elements.
        tmp.delete(xPath.lastIndexOf("/"), xPath.length());
        xPath = tmp.toString();
    }

    protected LiveUpdateListener getLiveListener() {
        return this.liveListener;
    }

    public boolean isActive() {
        return this.active;
    }

    protected void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    @Override
    public void startDocument() throws SAXException {
        if (!active) {
            return;
        }

        super.startDocument();
        Log.d("Xml Parsing", "Starting Xml parsing for COORD");
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (!active) {
            return;
        }
        super.startElement(uri, localName, name, attributes);
        innerText = "";
        xPath += "/" + localName;
        if (xPath.equals("/efa/pos/po")) {
            // The passed-in Odv is reused for every po element, so several po entries all write
            // into that one object.
            if (parkingObject != null && !"coord".equals(parkingObject.getType())) {

                currentParkObject = parkingObject;
            } else {
                currentParkObject = new Odv();
            }
        }

    }

    public void setDoNotOverrideCoords(boolean doNotOverrideCoords) {
        this.doNotOverrideCoords = doNotOverrideCoords;
    }
}
