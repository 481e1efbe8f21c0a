/*
 * SAX handler for a departure-monitor reply that writes its results onto an Odv: the server clock
 * offset, the session, request and server IDs, a list of links, and the serving lines. It tracks
 * the element path in xPath and collects text in innerText, in the same way as the ROP handler.
 * Some paths must match exactly ("/efa/now", "/efa/pas/pa/...", "/efa/services/sv") and others
 * only by suffix. abort turns active off, after which every callback returns at once.
 */
package com.ixvatro.efa.http.servinglines;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ServingLinesResponseHandler extends EfaResponseHandler {

	private String innerText;
	private Odv odv;
	private String xPath;
	private Line currentLine;
	private boolean active = true;
	private HttpRequest request;
	private Link currentLink;
	private List<Link> links;
	private String currentParameterName;
	private String sessionID;
	private String requestID;
	private String serverID;

	public ServingLinesResponseHandler(Odv odv) {
		this.xPath = "";
		links = new ArrayList<Link>();
		// A null Odv is replaced by a new one, so the results always have a place to go.
		this.odv = (odv == null) ? new Odv() : odv;
	}

	public ServingLinesResponseHandler(Odv odv, ServingLinesRequest request) {
		this(odv);
		this.request = request;
	}

	public void abort() {
		this.active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!active)
			return;

		super.characters(ch, start, length);
		innerText += new String(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if (!active)
			return;

		super.endDocument();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (!active)
			return;

		super.endElement(namespaceURI, localName, qName);
		if (xPath.equals("/efa/now")) {
			Date serverDate;
			try {
				// The "T" is replaced by a space so the text fits "yyyy-MM-dd HH:mm:ss". The
				// stored value is device time minus server time in milliseconds, positive when the
				// device clock is ahead; a parse failure stores 0.
				String sDate = innerText.replace("T", " ");
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				serverDate = format.parse(sDate);

				long currentTime = System.currentTimeMillis();
				long serverTimeDifference = currentTime - serverDate.getTime();
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", serverTimeDifference);
			} catch (ParseException e) {
				GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
				e.printStackTrace();
			}
		} else if (xPath.equals("/efa/pas/pa/n"))
			currentParameterName = innerText;
		else if (xPath.equals("/efa/pas/pa/v")) {
			// Relies on each parameter's name (n) closing before its value (v); only sessionID,
			// requestID and serverID are kept.
			if (currentParameterName.equals("sessionID")) {
				sessionID = innerText;
				MDVLogger.d("SERVINGLINES_REQUEST", "SERVINGLINES_REQUEST SessionID=" + innerText);
			} else if (currentParameterName.equals("requestID")) {
				requestID = innerText;
			} else if (currentParameterName.equals("serverID")) {
				serverID = innerText;
				MDVLogger.d("SERVINGLINES_REQUEST", "SERVINGLINES_REQUEST ServerID=" + innerText);
			}
		} else if (xPath.endsWith("/efa/p/lis/lk/n")) {
			currentLink.setLabel(innerText);
		} else if (xPath.endsWith("/efa/p/lis/lk/ty")) {
			currentLink.setType(innerText);
		} else if (xPath.endsWith("/efa/p/lis/lk/hr")) {
			currentLink.setUrl(innerText);
		} else if (xPath.endsWith("/efa/p/lis/lk")) {
			// Each closed lk adds its Link; when lis closes, the whole list is set on the Odv.
			links.add(currentLink);
		} else if (xPath.endsWith("/efa/p/lis")) {
			odv.setLinks(links);
		} else if (xPath.endsWith("/sv/m/n")) {
			currentLine.setName(innerText);
		} else if (xPath.endsWith("/sv/m/nu")) {
			currentLine.setNumber(innerText);
		} else if (xPath.endsWith("/sv/m/ty")) {
			// Unlike ROP, only the departure flag decides here: when it is on, co sets the mode of
			// transport, otherwise ty does.
			if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT)
				currentLine.setMotType(Integer.parseInt(innerText));
		} else if (xPath.endsWith("/sv/m/co")) {
			if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT)
				currentLine.setMotType(Integer.parseInt(innerText));
		} else if (xPath.endsWith("/sv/m/des")) {
			currentLine.setDestination(innerText);
		} else if (xPath.endsWith("/sv/m/dv/li")) {
			// Only text longer than four characters is split into a two-character branch and the
			// rest as the ID; for example, "AB123" gives "AB" and "123", while "AB12" sets
			// neither.
			if (innerText.length() > 4) {
				currentLine.setBranch(innerText.substring(0, 2));
				currentLine.setId(innerText.substring(2, innerText.length()));
			}
		} else if (xPath.endsWith("/sv/m/dv/su")) {
			if (innerText != null && !innerText.isEmpty())
				currentLine.setExtension(innerText);
			else
				currentLine.setExtension(" ");
		} else if (xPath.endsWith("/sv/m/dv/pr")) {
			currentLine.setProject(innerText);
		} else if (xPath.endsWith("/sv/m/dv/dct")) {
			currentLine.setDirection(innerText);
		} else if (xPath.endsWith("/sv/m/dv/ne")) {
			currentLine.setNet(innerText);
		} else if (xPath.equals("/efa/services/sv")) {
			odv.getServingLines().add(currentLine);
		}
		// Drops the last path segment so xPath names the parent again.
		StringBuilder sb = new StringBuilder(xPath);
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();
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
		if (!active)
			return;

		super.startDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		if (!active)
			return;

		super.startElement(namespaceURI, localName, qName, atts);
		innerText = "";
		xPath += "/" + localName;
		if (xPath.endsWith("/services/sv"))
			currentLine = new Line();
		else if (xPath.equals("/efa/p/lis/lk")) {
			currentLink = new Link();
		}

	}

}
