/*
 * Streams a line-finder XML reply through SAX callbacks and appends one Line per m element
 * directly under ms to a caller-supplied list. startElement and endElement keep xPath as a
 * slash-joined stack of local names. endElement dispatches on the path's suffix before popping the
 * last segment. Child fields such as nu, n or dv/li therefore fill the Line created by the
 * enclosing m, which is added to the list once that m closes.
 */
package com.ixvatro.efa.http.linefinder;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Response Handler for Line finder requests
 */
public class LineFinderResponseHandler extends EfaResponseHandler {

	/**
	 * Text of the element most recently opened. It is reset in startElement and extended by
	 * characters, so for a leaf element it holds exactly that element's text.
	 */
	private String innerText;
	private boolean active = true;
	private Line currentLine = null;
	private String xPath = "";

	/**
	 * Caller-owned list; lines are only appended to it here.
	 */
	private ArrayList<Line> linesArray;

	public LineFinderResponseHandler(ArrayList<Line> linesArray) {
		this.linesArray = linesArray;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (!active) {
			return;
		}

		super.characters(ch, start, length);

		final String s = new String(ch, start, length);
		this.innerText += s;
	}

	@Override
	public void endDocument() throws SAXException {
		if (!active) {
			return;
		}

		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (!active) {
			return;
		}

		super.startElement(uri, localName, qName, attributes);

		this.innerText = "";

		xPath = xPath + "/" + localName;

		// For example, the path "/x/ms/m" starts a new Line, while "/x/ms/m/nu" does not.
		if (xPath.endsWith("/ms/m")) {
			// Found a line
			currentLine = new Line();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (!active) {
			return;
		}

		// The MOT type is read from co when either force-type config flag is set, and from ty
		// otherwise. Integer.parseInt throws NumberFormatException on non-numeric text.
		super.endElement(uri, localName, qName);

		// End of Line
		if (xPath.endsWith("/ms/m")) {
			this.linesArray.add(currentLine);
		} else if (xPath.endsWith("/ms/m/nu")) {
			currentLine.setNumber(innerText);
		} else if (xPath.endsWith("/ms/m/n")) {
			currentLine.setName(innerText);
		} else if (xPath.endsWith("/ms/m/des")) {
			// The destination
			currentLine.setDestination(innerText);
		} else if (xPath.endsWith("/ms/m/de")) {
			// Some more text for display
			currentLine.setDescription(innerText);
		} else if (xPath.endsWith("/ms/m/co") && (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)) {
			// The MOT type
			currentLine.setMotType(Integer.parseInt(innerText));
		} else if (xPath.endsWith("/ms/m/ty") && !AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT && !AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
			// The MOT type
			currentLine.setMotType(Integer.parseInt(innerText));

		} else if (xPath.endsWith("/ms/m/dv/li")) {
			// The Linenumber

			if (innerText.length() > 2) {
				// Split into branch and id
				currentLine.setBranch(innerText.substring(0, 2));
				// For example, "ab123" gives branch "ab" and id "123"; text of two characters or
				// fewer sets neither.
				currentLine.setId(innerText.substring(2, innerText.length()));
			}

			// The whole li text is stored as the direction; a dct element closing later in the
			// same m overwrites it.
			currentLine.setDirection(innerText);
		} else if (xPath.endsWith("/ms/m/dv/su")) {
			// The Line extension
			if (innerText == null || innerText.isEmpty()) {
				// An empty extension is stored as a single space.
				currentLine.setExtension(" ");
			} else {
				currentLine.setExtension(innerText);
			}
		} else if (xPath.endsWith("/ms/m/dv/pr")) {
			// The Line project
			currentLine.setProject(innerText);
		} else if (xPath.endsWith("/ms/m/dv/dct")) {
			// The Line direction
			currentLine.setDirection(innerText);
		} else if (xPath.endsWith("/ms/m/dv/ne")) {
			// The Line net
			currentLine.setNet(innerText);
		}
		// Pops the last segment, for example "/x/ms/m/nu" back to "/x/ms/m", so the next sibling's
		// path is built from its parent.
		final StringBuilder sb = new StringBuilder(xPath);
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();

	}

}
