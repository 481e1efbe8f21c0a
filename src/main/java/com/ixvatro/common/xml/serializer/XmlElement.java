package com.ixvatro.common.xml.serializer;

import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

/**
 * Mutable XML tree node: a tag name, attributes, and either child elements or text content,
 * written out through an XmlSerializer.
 */
public class XmlElement {

  /**
   * The default encoding of the XML
   */
  public static String DEFAULT_ENCODING = "UTF-8";

  /**
   * Gets a XmlElement object from an XML-String
   * 
   * @param xml
   * @param encoding
   */
  public static XmlElement fromXmlString(byte[] xml, Xml.Encoding encoding) {
    // Parsing is done by HttpRequest, with the parser collecting the tree. The root is whatever
    // the parser built.
    XmlElementParser parser = new XmlElementParser();
    HttpRequest.parseXmlResponse(xml, encoding, parser);
    return parser.getRootElement();
  }

  /**
   * Gets a XmlElement object from an XML-String
   * 
   * @param xml
   */
  public static XmlElement fromXmlString(byte[] xml) {
    XmlElementParser parser = new XmlElementParser();
    HttpRequest.parseXmlResponse(xml, parser);
    return parser.getRootElement();
  }

  /**
   * Gets a XmlElement object from an XML input stream
   * 
   * @param in
   */
  public static XmlElement fromXmlString(InputStream in) {
    // Despite the name, this reads from a stream rather than a string.
    XmlElementParser parser = new XmlElementParser();
    HttpRequest.parseXmlResponse(in, parser);
    return parser.getRootElement();
  }

  /**
   * This method serializes the given XmlElement to a string (with the XML-header) using the given encoding
   * 
   * @param element
   * @param encoding
   *          of the XML
   */
  public static String getXmlString(XmlElement element, String encoding) {
    return getXmlString(element, encoding, true);
  }

  /**
   * This method serializes the given XmlElement to a string using the given encoding
   * 
   * @param element
   * @param encoding
   *          of the XML
   * @param writeXmlHeaderDeclaration
   *          true if the output Stream should use the start document deklaration
   */
  public static String getXmlString(XmlElement element, String encoding, boolean writeXmlHeaderDeclaration) {
    XmlSerializer serializer = Xml.newSerializer();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String result = null;
    try {
      serializer.setOutput(out, encoding);
      // With no header, endDocument is still called so the serializer flushes into out.
      if (writeXmlHeaderDeclaration) serializer.startDocument(encoding, true);
      element.writeToSerializer(serializer);
      serializer.endDocument();
      // Decoded with the same encoding given to setOutput so the bytes round-trip.
      result = out.toString(encoding);
    } catch (Exception e) {
      MDVLogger.e("XML", "Xml could not be serialized to a sting: " + e.toString());
      e.printStackTrace();
    }
    return result;
  }

  private final HashMap<String, String> attributes = new HashMap<String, String>();
  private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();

  private String content = null;
  /**
   * Kept when the constructor's profile lookup throws.
   */
  private String encoding = "UTF8";
  private final String name;
  private final String nameSpace = null;

  public XmlElement(String tagName) {
    name = tagName;
    try {
      // Any exception here, such as no active profile, leaves the default encoding in place.
      encoding = ProfileManager.getInstance().getActiveEfa().XMLEncoding;
    } catch (Exception e) {
      Log.e("XmlElement", e.getMessage());
    }
  }

  public XmlElement(String tagName, String encoding) {
    name = tagName;
    this.encoding = encoding;
  }

  /**
   * adds a new childElement to the XmlElement
   * 
   * @param childElement
   */
  public XmlElement addChild(XmlElement childElement) {
    // Returns this for chaining. No null or duplicate check is done.
    children.add(childElement);
    return this;
  }

  public HashMap<String, String> getAttributes() {
    return attributes;
  }

  public ArrayList<XmlElement> getChildren() {
    return children;
  }

  public String getContent() {
    return content;
  }

  public String getEncoding() {
    return encoding;
  }

  public String getName() {
    return name;
  }

  /**
   * adds a new Attribut to an XmlElement
   * 
   * @param key
   * @param value
   */
  public XmlElement setAttribute(String key, String value) {
    // An existing key is overwritten.
    attributes.put(key, value);
    return this;
  }

  public void setContent(String newContent) {
    content = newContent;
  }

  public void setEncoding(String string) {
    encoding = string;
  }

  @Override
  public String toString() {
    return getXmlString(this, encoding);
  }

  /**
   * writes this element with its attributes and children to the given serializer
   * 
   * @param serializer
   */
  protected void writeToSerializer(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException,
      IOException {
    // nameSpace is always null, so tags and attributes carry no namespace.
    serializer.startTag(nameSpace, name);

    if (attributes != null) {
      // HashMap order is unspecified, so attribute order in the output may differ from insertion
      // order.
      for (String attributeKey : attributes.keySet()) {
        String value = attributes.get(attributeKey);
        serializer.attribute(nameSpace, attributeKey, value);
      }
    }
    // Children take precedence: content is not written once at least one child exists.
    if (children != null && children.size() > 0) {
      for (XmlElement childElement : children)
        childElement.writeToSerializer(serializer);
    } else {
      if (content != null) serializer.text(content);
    }
    serializer.endTag(nameSpace, name);
  }
}
