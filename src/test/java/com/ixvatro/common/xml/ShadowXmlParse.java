/*
 * Replaces the three public android.util.Xml.parse overloads under Robolectric. The stream, reader
 * and string forms each wrap their input in a SAX InputSource and pass it to one private method.
 * That method builds a fresh namespace-aware JDK SAX reader on every call and drives the caller's
 * ContentHandler, so no parser state is shared between parses.
 */
package com.ixvatro.common.xml;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Test support: Robolectric has no native Expat behind android.util.Xml.parse, so under the tests the
 * SAX parse runs on the JDK's parser (namespace-aware, as Android's reader is). Registered for every test
 * in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXmlParse {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // Xml.Encoding constant names use underscores, so UTF_8 becomes "UTF-8" and ISO_8859_1
        // becomes "ISO-8859-1", which is the form of charset name the SAX source takes.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, handler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
        parse(new InputSource(in), handler);
    }

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            parse(new InputSource(new StringReader(xml)), handler);
        } catch (IOException e) {
            // Reading a StringReader does no real I/O, so an IOException here is unexpected; it
            // becomes an error because this overload declares only SAXException.
            throw new AssertionError(e);
        }
    }

    private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
