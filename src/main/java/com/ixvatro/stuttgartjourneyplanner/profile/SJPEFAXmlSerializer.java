/*
 * Converts a favourite's extra data, its arrival flag and its per-line active flags, to and from
 * an XmlElement tree. Each Line is delegated to the inherited serializer. toXml writes
 * fav_additional containing is_arrival and, when lines exist, an f element of e entries. Each e
 * entry holds the line element followed by an active element. fromXml reads that layout back and
 * relies on this child order.
 */
package com.ixvatro.stuttgartjourneyplanner.profile;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

import java.util.HashMap;
import java.util.List;

public class SJPEFAXmlSerializer extends EFAXmlSerializer {
	public SJPEFAXmlSerializer() {
		
	}
	
	public XmlElement toXml(SJPFavoriteOdv.SJPFavoriteOdvAdditionalInformation additionalInformation) {
		XmlElement xmlAdditional = new XmlElement("fav_additional");
		
		XmlElement xmlIsArrival = new XmlElement("is_arrival");
		xmlIsArrival.setContent(Boolean.toString(additionalInformation.isArrival));
		xmlAdditional.addChild(xmlIsArrival);
			
		XmlElement xmlLines = new XmlElement("f");
			
		// With null lines no f element is written, so reading the XML back leaves the target's
		// lines as they were.
		if(additionalInformation.lines != null) {
			for(HashMap.Entry<Line, Boolean> curEntry : additionalInformation.lines.entrySet()) {
				XmlElement xmlEntry = new XmlElement("e");
				
				xmlEntry.addChild(super.toXml(curEntry.getKey()));
					
				XmlElement xmlActive = new XmlElement("active");
				xmlActive.setContent(Boolean.toString(curEntry.getValue()));
				xmlEntry.addChild(xmlActive);
				
				xmlLines.addChild(xmlEntry);
			}
			
			xmlAdditional.addChild(xmlLines);
		}
		return xmlAdditional;
	}
	
	public void fromXml(XmlElement xml, SJPFavoriteOdv.SJPFavoriteOdvAdditionalInformation favoriteOdvAdditionalInformation) {
		List<XmlElement> children = xml.getChildren();
		
		// Children with names other than is_arrival and f are ignored.
		for(XmlElement curEntry : children) {
			if(curEntry.getName().equals("is_arrival")) {
				favoriteOdvAdditionalInformation.isArrival = Boolean.parseBoolean(curEntry.getContent());
			}
			else if(curEntry.getName().equals("f")) {
				// Replaces any earlier map. Within each e entry the line must be child 0 and the
				// active flag child 1, the order toXml writes them.
				favoriteOdvAdditionalInformation.lines = new HashMap<Line, Boolean>();
				
				for(XmlElement curLine : curEntry.getChildren()) {
					Line curParsedLine = new Line();
					
					fromXml(curLine.getChildren().get(0), curParsedLine);
					Boolean active = Boolean.parseBoolean(curLine.getChildren().get(1).getContent());
					
					favoriteOdvAdditionalInformation.lines.put(curParsedLine, active);
				}
			}
		}
	}
}
