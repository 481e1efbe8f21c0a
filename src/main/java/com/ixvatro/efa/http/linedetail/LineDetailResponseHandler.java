/*
 * A SAX handler that collects Line objects from line-stop XML, matching elements by path suffix so
 * the outer wrapper elements do not matter. Each "services/sv" start tag creates a Line. The text
 * of its leaf children fills fields at their end tags, and the Line is appended to the shared list
 * when "sv" closes. When either ForceUsingTypeAsMOT setting is on, the mode of transport comes
 * from "co"; otherwise it comes from "ty".
 */
package com.ixvatro.efa.http.linedetail;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LineDetailResponseHandler extends EfaResponseHandler {
    private Line currentLine = null;
    private boolean active = true;
    private ArrayList<Line> linesArray;
    private String xPath = "";
    /**
     * Reset to "" at every start tag and appended to in characters, so at a leaf's end tag it
     * holds that element's whole text.
     */
    private String innerText;

    public LineDetailResponseHandler(ArrayList<Line> aLinesArray) {
        super();

        this.linesArray = aLinesArray;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (!active) {
            return;
        }

        super.characters(ch, start, length);

        innerText = innerText + new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        if (!active) {
            return;
        }

        super.endDocument();
    }

    @Override
    public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) throws SAXException {
        if (!active) {
            return;
        }

        super.startElement(namespaceUri, localName, qualifiedName, atts);

        innerText = "";

        xPath = xPath + "/" + localName;

        if (xPath.endsWith("/services/sv")) {
            currentLine = new Line();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (!active)
            return;
        super.endElement(uri, localName, qName);

        // Each suffix is distinct: a path ending in "/services/sv/nu" does not end in
        // "/services/sv", so the branches cannot overlap.
        if (xPath.endsWith("/services/sv")) {
            linesArray.add(currentLine);
        } else if (xPath.endsWith("/services/sv/nu")) {
            currentLine.setNumber(innerText);
        } else if (xPath.endsWith("/services/sv/n")) {
            currentLine.setName(innerText);
        } else if (xPath.endsWith("/services/sv/des")) {
            currentLine.setDestination(innerText);
        } else if (xPath.endsWith("/services/sv/de")) {
            currentLine.setDescription(innerText);
        } else if (xPath.endsWith("/services/sv/co") && (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)) {
            // Integer.parseInt throws NumberFormatException for empty or non-numeric text, and the
            // exception leaves this callback.
            currentLine.setMotType(Integer.parseInt(innerText));
        } else if (xPath.endsWith("/services/sv/ty") && !(AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT || AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT)) {
            currentLine.setMotType(Integer.parseInt(innerText));
        } else if (xPath.endsWith("/services/sv/dv/li")) {
            currentLine.setId(innerText);
        } else if (xPath.endsWith("/services/sv/dv/branch")) {
            currentLine.setBranch(innerText);
        } else if (xPath.endsWith("/services/sv/dv/su")) {
            // Empty su text is stored as a single space rather than an empty string.
            if (innerText == null || innerText.isEmpty())
                currentLine.setExtension(" ");
            else
                currentLine.setExtension(innerText);
        } else if (xPath.endsWith("/services/sv/dv/pr")) {
            currentLine.setProject(innerText);
        } else if (xPath.endsWith("/services/sv/dv/dct")) {
            currentLine.setDirection(innerText);
        } else if (xPath.endsWith("/services/sv/dv/ne")) {
            currentLine.setNet(innerText);
        }
        StringBuilder xPathSb = new StringBuilder(xPath);

        // Drops the last path segment so the path again names the parent element.
        xPathSb.delete(xPath.lastIndexOf("/"), xPath.length());

        xPath = xPathSb.toString();
    }

}
