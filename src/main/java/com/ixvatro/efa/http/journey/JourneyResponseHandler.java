/*
 * A SAX handler that turns journey XML into TripMonitoringJourney objects, each with a line and a
 * list of stops. It tracks the current element as a slash-joined path of local names: startElement
 * appends to the path and endElement trims it. Journeys, lines and stops are created when their
 * start tags open and are filled from attributes. They are attached to their parent when their end
 * tags close. After abort, every callback returns at once, so partial objects and the path stay as
 * they were.
 */
package com.ixvatro.efa.http.journey;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the journey request response
 */
public class JourneyResponseHandler extends EfaResponseHandler
{
	private ArrayList<TripMonitoringJourney> journeys;
	/**
	 * Checked by JourneyRequest after parsing to tell whether the parse was aborted.
	 */
	boolean active = true;

	private TripMonitoringJourney currentJourney = null;
	private Line currentLine = null;
	private Odv currentStop = null;
	private String xPath = "";
	private String currentAttributeName = null;
	private String currentAttributeValue = null;
	/**
	 * Reset at each start tag and extended by characters, because SAX may split text across calls;
	 * at the end tag of a leaf element it holds that element's full text.
	 */
	private String innerText;

	public JourneyResponseHandler(ArrayList<TripMonitoringJourney> aJourneys)
	{
		this.journeys = aJourneys;
	}

	public void abort()
	{
		active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (!active)
		{
			return;
		}

		super.characters(ch, start, length);

		innerText = innerText + (new String(ch, start, length));
	}

	@Override
	public void endDocument() throws SAXException
	{
		if (!active)
		{
			return;
		}

		super.endDocument();
	}

	@Override
	public void endElement(String namespaceUri, String localName, String qualifiedName) throws SAXException
	{
		if (!active)
		{
			return;
		}

		// The path is compared before it is trimmed, so it still names the element that is
		// closing.
		if ("/efa/journeys/journey/itdMeansOfTransport".equals(xPath))
		{
			currentJourney.setLine(currentLine);
			currentLine = null;
		}
		else if ("/efa/journeys/journey/stops/stop".equals(xPath))
		{
			currentJourney.getStops().add(currentStop);
			currentStop = null;
		}
		else if ("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem/name".equals(xPath))
		{
			currentAttributeName = innerText;
		}
		else if ("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem/value".equals(xPath))
		{
			currentAttributeValue = innerText;
		}
		else if ("/efa/journeys/journey/stops/stop/genAttrList/genAttrElem".equals(xPath))
		{
			// A pair is stored only when both name and value were seen; both are then cleared so
			// neither carries over into the next genAttrElem.
			if (currentAttributeName != null && currentAttributeValue != null)
			{
				currentStop.addAttribute(currentAttributeName, currentAttributeValue);
			}
			currentAttributeName = null;
			currentAttributeValue = null;
		}
		else if ("/efa/journeys/journey".equals(xPath))
		{
			journeys.add(currentJourney);
			currentJourney = null;
		}

		StringBuilder xPathSb = new StringBuilder(xPath);

		// Removes the last segment, e.g. "/efa/journeys/journey" becomes "/efa/journeys"; closing
		// the root "/efa" leaves "".
		xPathSb.delete(xPath.lastIndexOf("/"), xPath.length());

		xPath = xPathSb.toString();
	
	}

	public boolean isActive()
	{
		return active;
	}

	@Override
	public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes atts) throws SAXException
	{
		if (!active)
		{
			return;
		}

		super.startElement(namespaceUri, localName, qualifiedName, atts);

		innerText = "";

		xPath = xPath + "/" + localName;

		if ("/efa/journeys".equals(xPath))
		{
			// Clearing here means a reused list holds only the journeys from this response.
			journeys.clear();
		}
		else if ("/efa/journeys/journey".equals(xPath))
		{
			currentJourney = new TripMonitoringJourney();
			
			if (atts != null && atts.getValue("bufferTime") != null)
			{
				try
				{
					// A non-numeric bufferTime is printed and skipped, leaving the filter's
					// threshold as it was.
					currentJourney.getFilter().setThreshold(Integer.parseInt(atts.getValue("bufferTime")));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if ("/efa/journeys/journey/itdMeansOfTransport".equals(xPath))
		{
			currentLine = new Line();

			if (atts != null)
			{
				if (atts.getValue("name") != null)
				{
					currentLine.setName(atts.getValue("name"));
				}
				if (atts.getValue("shortname") != null)
				{
					currentLine.setNumber(atts.getValue("shortname"));
				}
				if (atts.getValue("motType") != null)
				{
					try
					{
						// A non-numeric motType is printed and skipped, so the line keeps its
						// previous mode value.
						currentLine.setMotType(Integer.parseInt(atts.getValue("motType")));
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				if (atts.getValue("destination") != null)
				{
					currentLine.setDestination(atts.getValue("destination"));
				}
				if (atts.getValue("network") != null)
				{
					// motDivaParams is a child element and starts later, so a network value there
					// overwrites this one.
					currentLine.setNet(atts.getValue("network"));
				}

			}
		}
		else if ("/efa/journeys/journey/itdMeansOfTransport/motDivaParams".equals(xPath))
		{
			if (atts != null && currentLine!=null)
			{
				// the first two characters of the line attribute hold the branch
				if (atts.getValue("line") != null && atts.getValue("line").length()>2)
				{	
					currentLine.setBranch(atts.getValue("line").substring(0,2));
					currentLine.setId(atts.getValue("line").substring(2,atts.getValue("line").length()));
				}
				if (atts.getValue("project") != null)
				{
					currentLine.setProject(atts.getValue("project"));
				}
				if (atts.getValue("direction") != null)
				{
					currentLine.setDirection(atts.getValue("direction"));
				}
				if (atts.getValue("network") != null)
				{
					currentLine.setNet(atts.getValue("network"));
				}
				

			}
		}
		else if ("/efa/journeys/journey/stops/stop".equals(xPath))
		{
			currentStop = new Odv();

			if (atts != null)
			{

				if (atts.getValue("id") != null)
				{
					currentStop.setID(atts.getValue("id"));
				}

				if (atts.getValue("area") != null)
				{
					currentStop.getAdditionalStopInformation().area = atts.getValue("area");
				}

				if (atts.getValue("gid") != null)
				{
					currentStop.getAdditionalStopInformation().globalId = atts.getValue("gid");
				}

				if (atts.getValue("name") != null)
				{
					currentStop.setName(atts.getValue("name"));
				}

				if (atts.getValue("place") != null)
				{
					currentStop.setPlaceName(atts.getValue("place"));
				}
				
				if (atts.getValue("MonitorStop") != null)
				{
					// Boolean.parseBoolean gives true only for "true" in any letter case; any
					// other text gives false.
					currentStop.setMonitored(Boolean.parseBoolean(atts.getValue("MonitorStop")));
				}
			}
		}
		
	}
}
