/*
 * SAX handler that fills a caller-supplied list of Line objects from a ROP reply. xPath holds the
 * path of open elements: startElement appends the local name and endElement trims it off again.
 * innerText collects the text since the last element start. A new Line is created when an element
 * ending in "/lns/li" opens, its fields are set as child elements close, and it is added to the
 * list when that element closes. Paths are matched by suffix, so they match under any root
 * element.
 */
package com.ixvatro.efa.http.rop;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ROPResponseHandler extends EfaResponseHandler {

	/**
	 * Reset to "" at each element start, so it holds only the text seen since the most recently
	 * opened element.
	 */
	private String innerText;
	private Line currentLine = null;
	/**
	 * The list is owned by the caller; this handler only appends to it.
	 */
	private ArrayList<Line> linesArray;
	private String xPath = "";
	private boolean active = true;

	public ROPResponseHandler(ArrayList<Line> linesArray) {
		super();
		this.linesArray = linesArray;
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
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (!active)
			return;

		super.endElement(uri, localName, name);
		if (xPath.endsWith("/lns/li")) {
			this.linesArray.add(this.currentLine);
		} else if (xPath.endsWith("/lns/li/nu")) {
			this.currentLine.setNumber(innerText);
		} else if (xPath.endsWith("/lns/li/routeDesc")) {
			this.currentLine.setDescription(innerText);
		} else if (xPath.endsWith("/lns/li/dct")) {
			this.currentLine.setDestination(innerText);
		} else if (xPath.endsWith("/lns/li/dv/dct")) {
			this.currentLine.setDirection(innerText);
		} else if (xPath.endsWith("/lns/li/dv/li")) {
			// Text longer than two characters is split into a two-character branch and the rest as
			// the ID; for example, "AB123" gives branch "AB" and ID "123". The direction also gets
			// the whole text, so whichever of dv/dct or dv/li closes later sets it.
			if (innerText.length() > 2) {
				this.currentLine.setBranch(innerText.substring(0, 2));
				this.currentLine.setId(innerText.substring(2, innerText.length()));
			}
			this.currentLine.setDirection(innerText);
		} else if (xPath.endsWith("/lns/li/dv/su")) {
			// An empty su element stores a single space as the extension.
			if (innerText != null && !innerText.isEmpty())
				this.currentLine.setExtension(innerText);
			else
				this.currentLine.setExtension(" ");
		} else if (xPath.endsWith("/lns/li/dv/ne")) {
			this.currentLine.setNet(innerText);
		} else if (xPath.endsWith("/lns/li/dv/pr")) {
			this.currentLine.setProject(innerText);
		} else if (xPath.endsWith("/lns/li/valid")) {
			this.currentLine.setValidity(innerText);
		} else if (xPath.endsWith("/lns/li/validFrom")) {
			// validFrom and validTo are converted with the same fixed second argument "0000".
			long st = DateTimeHelper.getStamp(innerText, "0000");
			this.currentLine.setValidFrom(st);
		} else if (xPath.endsWith("/lns/li/validTo")) {
			long st = DateTimeHelper.getStamp(innerText, "0000");
			this.currentLine.setValidTo(st);
		} else if (xPath.endsWith("/lns/li/spTr")) {
			this.currentLine.setLineVersion(innerText);
		} else if (xPath.endsWith("/lns/li/co")) {
			// When either force flag is on, the mode of transport comes from co and motType is
			// ignored; otherwise only motType is used. Integer.parseInt throws on text that is not
			// a number.
			if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT
					|| AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)
				this.currentLine.setMotType(Integer.parseInt(innerText));
		} else if (xPath.endsWith("/lns/li/motType")) {
			if (!AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT
					&& !AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)
				this.currentLine.setMotType(Integer.parseInt(innerText));
		}
		// Drops the last path segment; for example, "/efa/lns/li/nu" becomes "/efa/lns/li".
		StringBuilder sb = new StringBuilder(xPath);
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();

	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		if (!active)
			return;

		super.startElement(namespaceURI, localName, qName, atts);
		innerText = "";
		xPath += "/" + localName;
		if (xPath.endsWith("/lns/li")) {
			this.currentLine = new Line();
		}
	}

}
