/*
 * Wraps one Trip and turns it into an XmlElement through an EFAXmlSerializer that is created once
 * in the constructor.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

public class TripResponseCreator {

	private Trip trip = null;
	private EFAXmlSerializer serializer = null;
	
	public TripResponseCreator(Trip trip) {
		
		this.trip = trip;
		this.serializer = new EFAXmlSerializer();
	}
	
	public XmlElement toXml(){
		return serializer.toXml(trip);
	}
	
	
}
