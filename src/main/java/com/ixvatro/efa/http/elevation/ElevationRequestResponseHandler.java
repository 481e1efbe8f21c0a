/*
 * Parses an elevation response with SAX. startElement and endElement keep xPath as the
 * slash-joined path of open element names, while characters gathers the current element's text.
 * When an element closes, an n under /dl/attrs/attr becomes the pending name, and the following v
 * stores its text under that name. /dl/ur sets the URL at once. endDocument passes all pairs to
 * fillFromAttributes and clears them.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Class to parse the response of an elevation request */
public class ElevationRequestResponseHandler extends EfaResponseHandler
{
	/** Data */
	private String attributeName; 
	private String currentText;
	private HashMap<String, String> attributes;
	private boolean inDataSection;
	private String xPath;
	private String innerText;
	private final ElevationData elevationData;
		
	/** Constructor */
	public ElevationRequestResponseHandler(ElevationData elevationData)
	{
		super();
		attributes = new HashMap<String, String>();
		xPath = "";
		
		this.elevationData = elevationData;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		innerText += new String(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
		elevationData.fillFromAttributes(attributes);
		attributes.clear();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);
		// n must close before its v; a repeated name overwrites the earlier value.
		if (xPath.endsWith("/dl/attrs/attr/n") == true)
			attributeName = innerText;
		else if (xPath.endsWith("/dl/attrs/attr/v") == true)
			this.attributes.put(attributeName, innerText);
		else if (xPath.endsWith("/dl/ur") == true)
			elevationData.setElevationUrl(innerText);
		
		// Decrement the xPath
		StringBuilder sb = new StringBuilder(xPath);
		// Drops the last segment, so /dl/attrs/attr becomes /dl/attrs.
		sb.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = sb.toString();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, name, attributes);
		xPath += "/" + localName;
		innerText = "";
	}
}
