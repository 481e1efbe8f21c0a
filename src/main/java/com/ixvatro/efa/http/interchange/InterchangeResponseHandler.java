/*
 * SAX handler that reads an EFA interchange reply into an InterchangeInfo. It keeps a
 * slash-separated path of open element names and the text since the last start tag. On each end
 * tag it matches that path to pick up server time, session parameters, footpath details and
 * general attributes. After abort, every callback returns at once.
 */
package com.ixvatro.efa.http.interchange;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.InterchangeInfo;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class InterchangeResponseHandler extends EfaResponseHandler {
    private InterchangeInfo interchangeInfo;

    /**
     * Cleared by abort; InterchangeRequest checks it after parsing to decide whether to notify its
     * listener.
     */
    private boolean active = true;

    private String sessionID;
    private String serverID;
    private String requestID;
    /**
     * Local names of the open elements, for example "/efa/pas/pa/n".
     */
    private String xPath = "";
    private String currentParameterName;
    /**
     * Holds the text since the most recent start tag, so a parent's text before a child element is
     * lost when the child starts.
     */
    private String innerText;
    private InterchangeInfo.FootPathInfo currentFootPathInfo;
    private InterchangeInfo.Attribute currentAttribute;

    public InterchangeResponseHandler(InterchangeInfo interchangeInfo) {
        this.interchangeInfo = interchangeInfo;
        // Runs before any element is parsed, so each reply starts from a freshly initialized info
        // object.
        interchangeInfo.initialize();
    }

    public void abort() {
        this.active = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (!active) return;
        super.characters(ch, start, length);
        innerText += new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        if (!active) return;
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (!active) return;
        super.endElement(uri, localName, name);
        // Stores device time minus server time in milliseconds: a server time of 12:00:00 read at
        // 12:00:05 on the device gives 5000. An unparsable value stores 0.
        if (xPath.equals("/efa/now")) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String realDate = innerText.replace("T", " ");
                Date date = format.parse(realDate);
                long diff = System.currentTimeMillis() - date.getTime();
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
            } catch (ParseException e) {
                GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
                e.printStackTrace();
            }
        } else if (xPath.equals("/efa/pas/pa/n")) {
            currentParameterName = innerText;
        } else if (xPath.equals("/efa/pas/pa/v")) {
            // Relies on each parameter's n element arriving before its v element.
            if (currentParameterName.equals("sessionID")) {
                sessionID = innerText;
                MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST SessionID received");
            } else if (currentParameterName.equals("requestID")) {
                requestID = innerText;
            } else if (currentParameterName.equals("serverID")) {
                serverID = innerText;
                MDVLogger.d("TRIP_REQUEST", "TRIP_REQUEST ServerID=" + innerText);
            }
        } else if (xPath.endsWith("/footpathPartInfo/type")) {
            currentFootPathInfo.footPathPartInfoTypes.add(innerText);
        } else if (xPath.endsWith("/footpathInfo/duration")) {
            currentFootPathInfo.duration = innerText;
        } else if (xPath.endsWith("/footpathInfo/distance")) {
            currentFootPathInfo.distance = innerText;
        } else if (xPath.endsWith("footpathInfo")) {
            interchangeInfo.getFootPathInfos().add(currentFootPathInfo);
        } else if (xPath.endsWith("genAttrElem/name")) {
            currentAttribute.name = innerText;
        } else if (xPath.endsWith("genAttrElem/value")) {
            currentAttribute.value = innerText;
        } else if (xPath.endsWith("genAttrElem")) {
            interchangeInfo.getAttributes().add(currentAttribute);
        }
        // The path is trimmed only after matching, so the checks above see the path of the element
        // being closed.
        StringBuilder builder = new StringBuilder(xPath);
        builder.delete(xPath.lastIndexOf("/"), xPath.length());
        xPath = builder.toString();
    }

    public String getRequestID() {
        return requestID;
    }

    public String getServerID() {
        return serverID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public boolean isActive() {
        return active;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public void startDocument() throws SAXException {
        if (!active) return;
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if (!active) return;
        super.startElement(uri, localName, name, attributes);
        innerText = "";
        // Appended before the checks, so the path already includes this element.
        xPath += "/" + localName;

        if (xPath.endsWith("/footpathInfo")) {
            // A fresh object is made for each footpathInfo and genAttrElem, so entries do not
            // share state.
            currentFootPathInfo = interchangeInfo.new FootPathInfo();
        } else if (xPath.endsWith("/genAttrElem")) {
            currentAttribute = interchangeInfo.new Attribute();
        }
    }

}
