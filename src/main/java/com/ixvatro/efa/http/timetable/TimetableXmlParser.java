/*
 * SAX handler that fills a map supplied by the caller from timetable elements, taking each
 * element's number attribute as the key and its url attribute as the value. The map is cleared at
 * document start, so a parse replaces earlier content, and abort turns every later callback into a
 * no-op.
 */
package com.ixvatro.efa.http.timetable;

import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class TimetableXmlParser extends DefaultHandler
{
    private boolean active = true;
    private Object currentElement;
    private String currentAttribute;
    private String innerText;
    /**
     * Shared with the caller, who keeps reading it after parsing ends.
     */
    private final HashMap<String, String> timetableMap;

    public TimetableXmlParser(HashMap<String, String> timetableMap)
    {
        this.timetableMap = timetableMap;
    }

    public void abort()
    {
        active = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (!active) return;
        super.characters(ch, start, length);

        this.innerText = this.innerText + new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException
    {
        if (!active) return;

        Log.d("Xml Parsing", "Finished Xml parsing for TimetableXML");

        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        if (!active) return;
        super.endElement(uri, localName, name);
    }

    public boolean isActive()
    {
        return active;
    }

    @Override
    public void startDocument() throws SAXException
    {
        if (!active) return;
        super.startDocument();
        timetableMap.clear();

        Log.d("Xml Parsing", "Starting Xml parsing for TimetableXML");
    }

    @Override
    public void startElement(String uri, String currentElement, String name, Attributes attributes) throws SAXException
    {
        if (!active) return;
        super.startElement(uri, currentElement, name, attributes);
        this.innerText = "";
        this.currentElement = currentElement;

        // Matches the local name only; any other element just resets innerText.
        if(currentElement.equals("timetable"))
        {
            // A repeated number overwrites the earlier url, and a missing attribute stores null as
            // the key or the value.
            timetableMap.put(attributes.getValue("number"), attributes.getValue("url"));
        }
    }
}
