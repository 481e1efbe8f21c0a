/*
 * Builds a three-level element tree with attributes and text, serializes it to a string and parses
 * its UTF-8 bytes back, then checks that names, attributes, nesting and text survive the round
 * trip.
 */
package com.ixvatro.common.xml.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * XML trees: what XmlElement writes is read back into the same tree.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlElementTest {

    @Test
    public void writtenTreeIsReadBackWithAttributesChildrenAndText() {
        XmlElement request = new XmlElement("itdRequest", "UTF-8");
        request.setAttribute("language", "de");
        XmlElement odv = new XmlElement("itdOdv", "UTF-8").setAttribute("usage", "origin");
        XmlElement name = new XmlElement("odvNameInput", "UTF-8");
        name.setContent("Stuttgart Hauptbahnhof");
        request.addChild(odv.addChild(name));

        String xml = XmlElement.getXmlString(request, "UTF-8");
        // The string is encoded as UTF-8 so that its bytes agree with both the encoding it was
        // written with and the encoding handed to the parser.
        XmlElement parsed = XmlElement.fromXmlString(xml.getBytes(StandardCharsets.UTF_8), android.util.Xml.Encoding.UTF_8);

        assertEquals("itdRequest", parsed.getName());
        assertEquals("de", parsed.getAttributes().get("language"));
        XmlElement parsedOdv = parsed.getChildren().get(0);
        assertEquals("origin", parsedOdv.getAttributes().get("usage"));
        // An element that holds only a child element reads back with null content, not with an
        // empty string.
        assertNull(parsedOdv.getContent());
        assertEquals("Stuttgart Hauptbahnhof", parsedOdv.getChildren().get(0).getContent());
    }
}
