/*
 * Two stacks move in step. startElement pushes the new element and a fresh text buffer, characters
 * appends to the top buffer, and endElement pops both, so text always goes to the innermost open
 * element. The first element started becomes the root, and each later one becomes a child of the
 * element on top. Read getRootElement once parsing has ended.
 */
package com.ixvatro.common.xml.serializer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;

/**
 * SAX handler that builds an XmlElement tree from a parsed document. Text that is only whitespace
 * is not kept as content.
 */
public class XmlElementParser extends DefaultHandler {
  private final ArrayDeque<XmlElement> open = new ArrayDeque<XmlElement>();
  private final ArrayDeque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
  private XmlElement rootElement = null;

  public XmlElement getRootElement() {
    return rootElement;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // A parser without namespace processing may report an empty localName, so the qualified name
    // is used instead. Attribute names get the same fallback.
    XmlElement element = new XmlElement(localName != null && localName.length() > 0 ? localName : qName);

    for (int i = 0; i < attributes.getLength(); i++) {
      String key = attributes.getLocalName(i);
      element.setAttribute(key != null && key.length() > 0 ? key : attributes.getQName(i), attributes.getValue(i));
    }

    if (open.isEmpty())
      rootElement = element;
    else
      open.peek().addChild(element);

    open.push(element);
    texts.push(new StringBuilder());
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Text that arrives while no element is open has no buffer and is dropped.
    if (!texts.isEmpty())
      texts.peek().append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    XmlElement element = open.pop();
    // Chunks from characters are joined here, and the text is stored untrimmed. Text around child
    // elements is concatenated: <a>x<b/>y</a> gives a the content "xy".
    String text = texts.pop().toString();

    if (text.trim().length() > 0)
      element.setContent(text);
  }
}
