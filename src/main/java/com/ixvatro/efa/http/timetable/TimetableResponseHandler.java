/*
 * SAX handler for timetable replies that tracks the current element path and keeps the text of two
 * elements: the file URL under /ttb/dl/ur and the Base64 stream under /ttb/stream. abort turns
 * every callback into a no-op, and the owning request checks isActive to discard the results.
 */
package com.ixvatro.efa.http.timetable;

import com.ixvatro.efa.http.EfaResponseHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TimetableResponseHandler extends EfaResponseHandler {

	private String innerText;
	private String fileURL;
	private String base64String;

	private boolean active = true;
	/**
	 * Slash-joined local names of the open elements, so inside ur it reads "/ttb/dl/ur".
	 */
	private String xPath = "";

	public TimetableResponseHandler() {
		super();
	}

	@Override
	public void characters(char[] chars, int startIndex, int length) throws SAXException
	{
		if (!active) return;
		super.characters(chars, startIndex, length);
		innerText = innerText + new String(chars,startIndex,length);
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (!active) return;
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException
	{
		if (!active) return;
		super.endElement(uri, name, qName);

		// Matching is by suffix, so these elements count wherever ttb sits; innerText holds only
		// the text seen since the last start tag.
		if(xPath.endsWith("/ttb/dl/ur"))
		{
			fileURL = innerText;
		}
		else if(xPath.endsWith("/ttb/stream"))
		{
			base64String = innerText;
		}

		StringBuilder tmp = new StringBuilder(this.xPath);
		// Removes the last "/name" segment, undoing the append made in startElement.
		tmp.delete(this.xPath.lastIndexOf("/"), this.xPath.length());

		this.xPath = tmp.toString();
	}

	@Override
	public void startElement(String uri, String name, String qName,	Attributes attributes) throws SAXException
	{
		if (!active) return;
		super.startElement(uri, name, qName, attributes);
		innerText = "";
		xPath += "/" + name;
	}

	public void abort()
	{
		active = false;
	}

	public boolean isActive()
	{
		return active;
	}

	public String getFileURL()
	{
		return fileURL;
	}

	public String getBase64String()
	{
		return base64String;
	}

}
