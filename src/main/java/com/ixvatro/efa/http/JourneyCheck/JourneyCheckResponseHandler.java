/*
 * Streams a journey-check XML response with SAX and attaches its results to the TripMonitoringJob
 * objects passed in at construction. The current element path is kept as a slash-joined string of
 * local names: startElement appends a segment and endElement strips it, and each branch tests that
 * exact path. An rtJob or addinfoJob element selects the job by its jobId; an rtStatus element
 * builds a TripMonitoringDelay from its attributes and its stopKey, itdDate, itdTime and
 * motDivaParams children, and when it closes the delay is added to each journey whose line
 * matches. An addinfo element creates a TripMonitoringDisruption and attaches it at once, using
 * the line read earlier in the same addinfoStatus. After abort() every callback returns
 * immediately.
 */
package com.ixvatro.efa.http.JourneyCheck;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDisruption;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JourneyCheckResponseHandler extends EfaResponseHandler
{
	  /**
	   * Package-visible flag; once abort() clears it no callback does anything, and the request
	   * checks it after parsing to decide whether to report.
	   */
	  boolean active = true;
	
	/**
	 * Cleared at each element start and extended by characters().
	 */
	private String innerText;
	/**
	 * Example: inside <efa><journeyChecks><rtJob> this is "/efa/journeyChecks/rtJob".
	 */
	private String xPath = "";
	
	/**
	 * Per-rtStatus state, reset when each rtStatus element starts and consumed when it ends.
	 */
	private TripMonitoringDelay currentDelay = null;
	private Line currentLine = null;
	private Date dateTime = null;
	
	private ArrayList<TripMonitoringJob> jobs;
	
	/**
	 * Stays null when the job element has no jobId or no job matches it; delays and disruptions
	 * are then not attached anywhere.
	 */
	private TripMonitoringJob currentJob;
	
	public JourneyCheckResponseHandler(ArrayList<TripMonitoringJob> jobs)
	{
		this.jobs = jobs;
	}
	

	public void abort()
	{
		this.active = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (!active) return;
		
		super.characters(ch, start, length);
		innerText += new String(ch, start, length);
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		if (!active) return;
		
		super.endDocument();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if (!active) return;
		
		// Checked before the path is shortened, because the test needs the closing element's own
		// segment in the path.
		if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus".equals(xPath))
		{
			// dateTime combines the itdDate and itdTime children of this status.
			if (dateTime != null) currentDelay.setDateTime(dateTime.getTime());
			
			if (currentLine != null && this.currentJob != null)
			{
				for (TripMonitoringJourney journey : currentJob.getJourneys())
				{
					if (journey.getLine() != null)
					{
						String efaLineID = currentLine.getEfaLineID("<net>:<branch><line>::<dir>");
						
						// A journey matches if its push identifier or its own EFA line ID in the
						// same format equals the response line's ID; the delay goes to every
						// matching journey, and its line is left as that of the last match.
						if (journey.getLine().getPushIdentifier().equals(efaLineID) ||
								journey.getLine().getEfaLineID("<net>:<branch><line>::<dir>").equals(efaLineID))
						{
							journey.getDelays().add(currentDelay);
							currentDelay.setLine(journey.getLine());
						}
					}
				}
			}
		}
		
		StringBuilder xPathBuilder = new StringBuilder(xPath);
		// Removes the last segment, e.g. "/efa/journeyChecks/rtJob" becomes "/efa/journeyChecks".
		xPathBuilder.delete(xPath.lastIndexOf("/"), xPath.length());
		xPath = xPathBuilder.toString();
	}
	
	public boolean isActive()
	{
		return this.active;
	}
	
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{		
		if (!active) return;
		
		super.startElement(uri, localName, qName, attributes);
		
		innerText = "";
		
		// Only localName is used, so namespace prefixes never appear in the path.
		xPath += "/" + localName;
		if ("/efa/journeyChecks/rtJob".equals(xPath))
		{
			this.currentJob = null;
			
			if (attributes != null && attributes.getValue("jobId") != null)
			{
				String jobId = attributes.getValue("jobId");
				
				// Linear search; the first job with an equal ID is taken.
				for (TripMonitoringJob job: jobs)
				{
					if (job.getId().equals(jobId))
					{
						this.currentJob = job;
						break;
					}
				}
			}
		}
		
		if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus".equals(xPath))
		{
			dateTime = null;
			currentLine = null;
			// Numeric attributes that fail to parse are printed and left unset on the delay.
			currentDelay = new TripMonitoringDelay();
			
			if (attributes != null)
			{
				if (attributes.getValue("delay") != null) {
					try{
						currentDelay.setDelay(Integer.parseInt(attributes.getValue("delay")));
					} catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				
				if (attributes.getValue("rtStatus") != null) {
					try{
						currentDelay.setRealTimeStatus(Integer.parseInt(attributes.getValue("rtStatus")));
					} catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				
				if (attributes.getValue("tripKey") != null)
					currentDelay.setTripKey(attributes.getValue("tripKey"));
			}
		}
		
		if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/stopKey".equals(xPath))
		{
			// A later stopKey in the same status replaces the stop set earlier.
			Odv stop = new Odv();
			
			if (attributes != null)
			{
				if (attributes.getValue("key") != null)
					stop.setID(attributes.getValue("key"));
				
				if (attributes.getValue("gid") != null)
					stop.getAdditionalStopInformation().globalId = attributes.getValue("gid");
			}
			
			currentDelay.setStop(stop);
		}
		
		if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/itdDate".equals(xPath))
		{
			// A new Date starts at the current time, so any field not given by itdDate or itdTime
			// keeps its value from the clock.
			if (dateTime == null)
				dateTime = new Date();
			
			if (attributes != null)
			{
				try {
					
					if (attributes.getValue("day") != null)
						dateTime.setDate(Integer.parseInt(attributes.getValue("day")));
					
					// Date's setters take a 0-based month and a year counted from 1900, hence the
					// subtractions.
					if (attributes.getValue("month") != null)
						dateTime.setMonth(Integer.parseInt(attributes.getValue("month")) - 1);
					
					if (attributes.getValue("year") != null)
						dateTime.setYear(Integer.parseInt(attributes.getValue("year")) - 1900);
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/itdTime".equals(xPath))
		{
			if (dateTime == null)
				dateTime = new Date();
			
			if (attributes != null)
			{
				try {
					
					if (attributes.getValue("minute") != null)
						dateTime.setMinutes(Integer.parseInt(attributes.getValue("minute")));
					
					if (attributes.getValue("hour") != null)
						dateTime.setHours(Integer.parseInt(attributes.getValue("hour")));
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		if ("/efa/journeyChecks/rtJob/rtStatus/rtStatus/motDivaParams".equals(xPath))
		{
			// This line is what the end of rtStatus matches against the job's journeys; without
			// motDivaParams currentLine stays null and the delay is not attached.
			currentLine = new Line();
			
			if (attributes != null)
			{
				try {
					if (attributes.getValue("line") != null)
						currentLine.setId(attributes.getValue("line"));
					
					if (attributes.getValue("direction") != null)
						currentLine.setDirection(attributes.getValue("direction"));
					
					if (attributes.getValue("project") != null)
						currentLine.setProject(attributes.getValue("project"));
					
					if (attributes.getValue("network") != null)
						currentLine.setNet(attributes.getValue("network"));
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		// additional Infos
		if ("/efa/journeyChecks/addinfoJob".equals(xPath))
		{
			// Same job lookup as for rtJob, so disruption entries go to the job named by this
			// element.
			this.currentJob = null;
			
			if (attributes != null && attributes.getValue("jobId") != null)
			{
				String jobId = attributes.getValue("jobId");
				
				for (TripMonitoringJob job: jobs)
				{
					if (job.getId().equals(jobId))
					{
						this.currentJob = job;
						break;
					}
				}
			}
		}
		
		if ("/efa/journeyChecks/addinfoJob/addinfoStatus/addinfoStatus".equals(xPath))
		{
			// Cleared so a status without motDivaParams cannot reuse the previous status's line.
			currentLine = null;
		}
		
		if ("/efa/journeyChecks/addinfoJob/addinfoStatus/addinfoStatus/motDivaParams".equals(xPath))
		{
			currentLine = new Line();
			
			if (attributes != null)
			{
				try {
					if (attributes.getValue("line") != null)
						currentLine.setId(attributes.getValue("line"));
					
					if (attributes.getValue("direction") != null)
						currentLine.setDirection(attributes.getValue("direction"));
					
					if (attributes.getValue("project") != null)
						currentLine.setProject(attributes.getValue("project"));
					
					if (attributes.getValue("network") != null)
						currentLine.setNet(attributes.getValue("network"));
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		if ("/efa/journeyChecks/addinfoJob/addinfoStatus/addinfoStatus/addinfoList/addinfo".equals(xPath))
		{
			// The disruption is attached as soon as addinfo starts, so only a motDivaParams that
			// precedes the addinfoList in the same status affects the match.
			TripMonitoringDisruption disruption = new TripMonitoringDisruption();
			
			if (attributes.getValue("infoId") != null)
				disruption.setAddInfoId(attributes.getValue("infoId"));
			
			if (attributes.getValue("seqId") != null)
				disruption.setSequenceId(attributes.getValue("seqId"));
			
   			
   			if (currentLine != null && this.currentJob != null)
			{
				for (TripMonitoringJourney journey : currentJob.getJourneys())
				{
					if (journey.getLine() != null)
					{
						String efaLineID = currentLine.getEfaLineID("<net>:<branch><line>::<dir>");
						if (journey.getLine().getPushIdentifier().equals(efaLineID) ||
							journey.getLine().getEfaLineID("<net>:<branch><line>::<dir>").equals(efaLineID))
						{
							journey.getDisruptions().add(disruption);
							disruption.setJourney(journey);
						}
					}
				}
			}
		}
		
	}

}
