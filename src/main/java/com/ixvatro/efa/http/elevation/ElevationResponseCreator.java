/*
 * Builds an XmlElement tree for an ElevationData object in the layout
 * ElevationRequestResponseHandler reads: a dl root with a ur child for the URL and an attrs child.
 * The attrs element holds one attr per figure, and each attr has an n name and a v value. toXml
 * reads the package-private fields directly and passes the name-value map to getGenericAttributes.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.xml.serializer.XmlElement;

import java.util.HashMap;
import java.util.Map;

public class ElevationResponseCreator 
{
	private ElevationData data;
	private static final String TAG_NAME = "n";
	private static final String TAG_VALUE = "v";
	private final String TAG_ATTRIBUTES = "attrs";
	private final String TAG_ATTRIBUTE = "attr";

	public ElevationResponseCreator(ElevationData data)
	{
		this.data = data;
	}
	
	protected XmlElement getGenericAttributes(Map<String, String> attributes)
	{
		XmlElement result = new XmlElement(this.TAG_ATTRIBUTES);
		
		// HashMap order is unspecified, so the attr elements have no fixed order; the reader pairs
		// each n with the v inside the same attr.
		for(String key : attributes.keySet())
		{
			XmlElement attribute = new XmlElement(this.TAG_ATTRIBUTE);
			String value = attributes.get(key);
			
			XmlElement name = new XmlElement(TAG_NAME);
			name.setContent(key);
			attribute.addChild(name);
			
			XmlElement val = new XmlElement(TAG_VALUE);
			val.setContent(value);
			attribute.addChild(val);
			
			result.addChild(attribute);
		}
		
		return result;
	}
	
	public XmlElement toXml()
	{
		XmlElement result = new XmlElement("dl");
		XmlElement url = new XmlElement("ur");
		url.setContent(this.data.getElevationUrl());
		result.addChild(url);
		
		HashMap<String, String> attributes = new HashMap<String, String>();
		// Numbers become text by concatenation, so parsing them back yields the same values.
		// ddYAxisImage is put without concatenation, so a null stays null.
		attributes.put("pixelWidth", "" + this.data.pixelWidth);
		attributes.put("pixelHeight", "" + this.data.pixelHeight);
		attributes.put("Length", "" + this.data.length);
		attributes.put("TotalUpwardMeters", "" + this.data.totalUpwardMeters);
		attributes.put("TotalDownwardMeters", "" + this.data.totalDownwardMeters);
		attributes.put("MaxHeightMeters", "" + this.data.maxHeightMeters);
		attributes.put("MinHeightMeters", "" + this.data.minHeightMeters);
		attributes.put("MaxInclinePercent", "" + this.data.maxInclinePercent);
		attributes.put("MaxDeclinePercent", "" + this.data.maxDeclinePercent);
		attributes.put("OrigHeightMeter", "" + this.data.origHeightMeter);
		attributes.put("DestHeightMeter", "" + this.data.destHeightMeter);
		attributes.put("TotalInclineMeter", "" + this.data.totalInclineMeter);
		attributes.put("TotalDeclineMeters", "" + this.data.totalDeclineMeters);
		attributes.put("AddYAxisImage", this.data.ddYAxisImage);
		result.addChild(this.getGenericAttributes(attributes));
		
		return result;
	}
	
}
