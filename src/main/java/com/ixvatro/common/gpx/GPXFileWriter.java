/*
 * Turns an in-memory GPX model into a tree of XmlElement nodes and writes that tree to a file as
 * GPX 1.1 XML. The toXml overloads call one another top-down: the document root builds metadata,
 * waypoints and tracks; tracks build segments; segments and the root both go through the one
 * waypoint builder with a different tag name; metadata, tracks and waypoints all reuse the link
 * builder. Optional text fields become child elements only when non-null and non-empty, and
 * children are appended in the order the GPX 1.1 schema sequences them. writeToFile is the only
 * method that touches the file system.
 */
package com.ixvatro.common.gpx;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXLink;
import com.ixvatro.common.gpx.basic.GPXMetaData;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.xml.serializer.XmlElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class GPXFileWriter {

	private static final String TAG_ALTITUDE = "ele";
	private static final String TAG_AUTHOR = "author";
	private static final String TAG_DESCRIPTION = "desc";
	private static final String TAG_LATITUDE = "lat";
	private static final String TAG_LINK = "link";
	private static final String TAG_LONGITUDE = "lon";
	private static final String TAG_METADATA = "metadata";
	private static final String TAG_GPX = "gpx";
	private static final String TAG_NAME = "name";
	private static final String TAG_SOURCE = "src";
	private static final String TAG_TEXT = "text";
	private static final String TAG_TIME = "time";
	private static final String TAG_TRACK = "trk";
	private static final String TAG_TRACKPOINT = "trkpt";
	private static final String TAG_TRACKSEGMENT = "trkseg";
	private static final String TAG_TYPE = "type";
	private static final String TAG_WAYPOINT = "wpt";
	private static final String TAG_EXTENSIONS = "extensions";
	private static final String TAG_EXT_LOCALLYSTORED = "mdvlocallystored";
	
	/**
	 * Passed to every XmlElement this writer creates; being a non-final static, a change affects
	 * every element built afterwards by any writer.
	 */
	public static String XML_ENCODING = "UTF-8";
	
	/**
	 * One formatter per writer instance, fixed to UTC so the literal 'Z' suffix matches the
	 * printed clock time, e.g. 1000 ms becomes 1970-01-01T00:00:01Z whatever the device time zone.
	 */
	private final SimpleDateFormat xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	{
		xsdDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Root children are added as metadata, then all waypoints as wpt, then all tracks, matching
	 * the GPX 1.1 sequence; null lists are skipped, so a GPX with nothing set yields an empty gpx
	 * element that still carries its namespace, version and creator attributes.
	 */
	public XmlElement toXml(GPX gpx) {
		XmlElement gpxTag = new XmlElement(TAG_GPX,XML_ENCODING);
		gpxTag.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
		gpxTag.setAttribute("version", "1.1");
		gpxTag.setAttribute("creator", "MDV");
		
		if (gpx.getMetaData()!=null) {
			gpxTag.addChild(toXml(gpx.getMetaData()));
		}
		if (gpx.getWayPoints()!=null) {
			for (GPXWaypoint wayPoint : gpx.getWayPoints()) {
				gpxTag.addChild(toXml(wayPoint,TAG_WAYPOINT));
			}
		}
		if (gpx.getTracks()!=null) {
			for (GPXTrack track : gpx.getTracks()) {
				gpxTag.addChild(toXml(track));
			}
		}
		return gpxTag;
	}
	
	/**
	 * The href attribute is set only for a non-null url, and a text child only for non-empty text,
	 * so a link with neither gives a bare link element.
	 */
	public XmlElement toXml(GPXLink gpxLink) {
		XmlElement linkTag = new XmlElement(TAG_LINK,XML_ENCODING);;
		
		if (gpxLink.url!=null) {
			linkTag.setAttribute("href", gpxLink.url);
		}
		if (gpxLink.text!=null && gpxLink.text.length()>0) {
			XmlElement textTag = new XmlElement(TAG_TEXT,XML_ENCODING);;
			textTag.setContent(gpxLink.text);
			linkTag.addChild(textTag);
		}
		return linkTag;
	}
	
	/**
	 * Null input returns null instead of an element. Children follow the GPX metadata order: name,
	 * desc, author, links, time, extensions.
	 */
	public XmlElement toXml(GPXMetaData gpxMetaData) {
		
		if (gpxMetaData==null) {
			return null;
		}
		
		XmlElement metaDataTag = new XmlElement(TAG_METADATA,XML_ENCODING);
		
		if (gpxMetaData.getName()!=null && gpxMetaData.getName().length()>0) {
			XmlElement nameTag = new XmlElement(TAG_NAME,XML_ENCODING);
			nameTag.setContent(gpxMetaData.getName());
			metaDataTag.addChild(nameTag);
		}
		if (gpxMetaData.getDescription()!=null && gpxMetaData.getDescription().length()>0) {
			XmlElement descriptionTag = new XmlElement(TAG_DESCRIPTION,XML_ENCODING);
			descriptionTag.setContent(gpxMetaData.getDescription());
			metaDataTag.addChild(descriptionTag);
		}
		// GPX models the author as a person element, so the name is wrapped in author rather than
		// set as the author's own content.
		if (gpxMetaData.getAuthorName()!=null && gpxMetaData.getAuthorName().length()>0) {
			XmlElement authorTag = new XmlElement(TAG_AUTHOR,XML_ENCODING);
			
			XmlElement nameTag = new XmlElement(TAG_NAME,XML_ENCODING);
			nameTag.setContent(gpxMetaData.getAuthorName());
			authorTag.addChild(nameTag);
			
			metaDataTag.addChild(authorTag);
		}
		
		if (gpxMetaData.getLinks()!=null) {
			for (GPXLink link:gpxMetaData.getLinks()) {
				metaDataTag.addChild(toXml(link));
			}
		}
		
		// Only positive timestamps are written; 0 or negative leaves out the time element
		// entirely.
		if (gpxMetaData.getTime()>0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(gpxMetaData.getTime());
			
			XmlElement timeTag = new XmlElement(TAG_TIME,XML_ENCODING);
			timeTag.setContent(xsdDateTimeFormat.format(cal.getTime()));
			
			metaDataTag.addChild(timeTag);
		}
		
		// Each map entry becomes one child of a single extensions element, using the key as the
		// tag name and the value as text, in the map's iteration order.
		if (gpxMetaData.getExtensions()!=null && gpxMetaData.getExtensions().size()>0) {
			XmlElement extensionsTag = new XmlElement(TAG_EXTENSIONS,XML_ENCODING);
			for (Map.Entry<String, String> entry : gpxMetaData.getExtensions().entrySet()) {
				XmlElement childExtensionTag = new XmlElement(entry.getKey(),XML_ENCODING);
				childExtensionTag.setContent(entry.getValue());
				extensionsTag.addChild(childExtensionTag);
			}
			metaDataTag.addChild(extensionsTag);
		}
		
		return metaDataTag;
	}
	
	/**
	 * Track children are added as name, desc, src, links, type and then every segment, which is
	 * the order the GPX trk type expects.
	 */
	public XmlElement toXml(GPXTrack gpxTrack) {
		
		XmlElement trkTag = new XmlElement(TAG_TRACK,XML_ENCODING);

		if (gpxTrack.getName()!=null && gpxTrack.getName().length()>0) {
			XmlElement nameTag = new XmlElement(TAG_NAME,XML_ENCODING);
			nameTag.setContent(gpxTrack.getName());
			trkTag.addChild(nameTag);
		}
		if (gpxTrack.getDescription()!=null && gpxTrack.getDescription().length()>0) {
			XmlElement descriptionTag = new XmlElement(TAG_DESCRIPTION,XML_ENCODING);;
			descriptionTag.setContent(gpxTrack.getDescription());
			trkTag.addChild(descriptionTag);
		}
		if (gpxTrack.getSrc()!=null && gpxTrack.getSrc().length()>0) {
			XmlElement srcTag = new XmlElement(TAG_SOURCE,XML_ENCODING);
			srcTag.setContent(gpxTrack.getSrc());
			trkTag.addChild(srcTag);
		}
		
		if (gpxTrack.getLinks()!=null) {
			for (GPXLink link:gpxTrack.getLinks()) {
				trkTag.addChild(toXml(link));
			}
		}
		
		if (gpxTrack.getType()!=null && gpxTrack.getType().length()>0) {
			XmlElement typeTag = new XmlElement(TAG_TYPE,XML_ENCODING);
			typeTag.setContent(gpxTrack.getType());
			trkTag.addChild(typeTag);
		}
		
		if (gpxTrack.getTrackSegments()!=null) {
			for (GPXTrackSegment trackSegment : gpxTrack.getTrackSegments()) {
				trkTag.addChild(toXml(trackSegment));
			}
		}
		return trkTag;
	}
	
	/**
	 * Every point of the segment goes through the waypoint builder under the trkpt tag, so track
	 * points carry the same child fields as standalone waypoints.
	 */
	public XmlElement toXml (GPXTrackSegment gpxTrackSegment) {
		
		XmlElement trkSegTag = new XmlElement(TAG_TRACKSEGMENT,XML_ENCODING);
		
		if (gpxTrackSegment.getTrackPoints()!=null) {
			for (GPXWaypoint waypoint : gpxTrackSegment.getTrackPoints()) {
				trkSegTag.addChild(toXml(waypoint,TAG_TRACKPOINT));
			}
		}
		return trkSegTag;
	}
	
	/**
	 * Shared by standalone waypoints and track points; only the root tag name differs. Latitude
	 * and longitude are attributes, everything else child elements in the GPX wpt order: ele,
	 * time, name, desc, src, links, type.
	 */
	public XmlElement toXml (GPXWaypoint waypoint, String tagName) {
		XmlElement waypointRootTag = new XmlElement(tagName,XML_ENCODING);
		waypointRootTag.setAttribute(TAG_LATITUDE, String.valueOf(waypoint.getLatitude()));
		waypointRootTag.setAttribute(TAG_LONGITUDE, String.valueOf(waypoint.getLongitude()));
		
		XmlElement elevationTag = new XmlElement(TAG_ALTITUDE,XML_ENCODING);
		// The int cast drops the fraction toward zero, so 123.9 is written as 123 and -0.5 as 0;
		// ele is written for every point, even when the altitude is 0.
		elevationTag.setContent(String.valueOf((int)waypoint.getAltitude()));
		waypointRootTag.addChild(elevationTag);
		
		// As with metadata, a time of 0 or less leaves out the time element.
		if (waypoint.getTime()>0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(waypoint.getTime());
			
			XmlElement timeTag = new XmlElement(TAG_TIME,XML_ENCODING);
			timeTag.setContent(xsdDateTimeFormat.format(cal.getTime()));
			waypointRootTag.addChild(timeTag);
		}
		
		
		if (waypoint.getName()!=null && waypoint.getName().length()>0) {
			XmlElement nameTag = new XmlElement(TAG_NAME,XML_ENCODING);
			nameTag.setContent(waypoint.getName());
			waypointRootTag.addChild(nameTag);
		}
		
		if (waypoint.getDescription()!=null && waypoint.getDescription().length()>0) {
			XmlElement descriptionTag = new XmlElement(TAG_DESCRIPTION,XML_ENCODING);
			descriptionTag.setContent(waypoint.getDescription());
			waypointRootTag.addChild(descriptionTag);
		}
		
		if (waypoint.getSrc()!=null && waypoint.getSrc().length()>0) {
			XmlElement srcTag = new XmlElement(TAG_SOURCE,XML_ENCODING);
			srcTag.setContent(waypoint.getSrc());
			waypointRootTag.addChild(srcTag);
		}
		
		if (waypoint.getLinks()!=null) {
			for (GPXLink link:waypoint.getLinks()) {
				waypointRootTag.addChild(toXml(link));
			}
		}
		
		if (waypoint.getType()!=null && waypoint.getType().length()>0) {
			XmlElement typeTag = new XmlElement(TAG_TYPE,XML_ENCODING);
			typeTag.setContent(waypoint.getType());
			waypointRootTag.addChild(typeTag);
		}
		
		return waypointRootTag;
	}
	
	/**
	 * Returns true once the whole XML string has been written, and false after logging when
	 * opening or writing fails.
	 */
	public boolean writeToFile (GPX gpx, File file) { 
		FileWriter fileWriter = null;
		try {
			XmlElement root = toXml(gpx);
			fileWriter = new FileWriter(file);
			fileWriter.write(root.toString());
			return true;
		} catch (IOException e) {
			MDVLogger.e("GPX", "Error while writing GPX to file " + file.toString(),e);
			return false;
		} finally {
			// Closing runs on both paths; a close failure is only printed and leaves the returned
			// result unchanged.
			try {
				if (fileWriter!=null) {
					fileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
