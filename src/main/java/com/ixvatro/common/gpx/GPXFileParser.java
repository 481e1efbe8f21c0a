package com.ixvatro.common.gpx;

import android.graphics.RectF;
import android.location.Location;
import android.util.Xml;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXLink;
import com.ixvatro.common.gpx.basic.GPXMetaData;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX GPX Parser
 */
public class GPXFileParser extends DefaultHandler {

    /**
     * Encoding for GPX files.
     */
    public static Xml.Encoding GPX_ENCODING = Xml.Encoding.UTF_8;

    /**
     * This limit is shared by all parser instances and applies to the whole document.
     */
    public static int MAX_NUMBEROF_TRACKPOINTS = 5000;
    /**
     * If true we keep parsing
     */
    private boolean active = true;
    /**
     * current elevation data for the current track
     */
    private ElevationData currentElevationData;
    /**
     * previous elevation height
     */
    private double previousElevationHeight = -Double.MAX_VALUE;
    /**
     * Latitude and longitude of the previous track point
     */
    private double previousLatitude;
    /**
     * Zero for both values means "no previous point in this segment".
     */
    private double previousLongitude;
    /**
     * True: split tracks and put each track in a separate GPX element
     */
    private boolean splitTracks = false;
    /**
     * The GPX elements resulting from parsing this document.
     */
    private final List<GPX> gpxList = new ArrayList<>();
    /**
     * Metadata
     */
    private GPXMetaData metadata;
    /**
     * GPX version - default 1.1 .
     */
    private String gpxVersion = "1.1";
    /**
     * Generic waypoints for the current GPX element.
     */
    private List<GPXWaypoint> gpxGeneralWayPoints;
    /**
     * This list containing the current path e.g. path = {gpx, metadata, name} if we parse /gpx/metadata/name
     * Used to get the current parsing path at {@link #endElement(String, String, String)}
     */
    private final List<String> xPath = new LinkedList<>();
    /**
     * The current xPath innerText.
     */
    private String innerText;
    /**
     * Extensions of the current element, keyed by tag name.
     */
    private Map<String, String> currentExtensions;
    /**
     * Rectangle for filtering the fetch area
     */
    private RectF boundingBox;
    /**
     * True if the the GPXTrack is in the required bounding box.
     */
    private boolean isGPXTrackinBoundingBox = false;
    /**
     * Count the number of track points
     */
    private int trackPointCounter = 0;
    /**
     * Format of xsd:dateTime values.
     */
    private final SimpleDateFormat xsdDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    {
        xsdDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * The current wayPoint
     */
    private GPXWaypoint currentWayPoint;
    /**
     * Current GPXLink
     */
    private GPXLink currentLink;
    /**
     * Current GPX element
     */
    private final GPX currentGPX;
    /**
     * The current trackSegment
     */
    private GPXTrackSegment currentTrackSegment;
    /**
     * A GPX track containing segments and wayPoints
     */
    private GPXTrack currentTrack;

    public GPXFileParser() {
        currentGPX = new GPX();

    }

    public GPXFileParser(boolean splitTracks) {
        currentGPX = new GPX();
        this.splitTracks = splitTracks;
    }

    /**
     * A null boundingBox makes isGPXTrackInBoundingBox always return true.
     */
    public GPXFileParser(boolean splitTracks, RectF boundingBox) {
        currentGPX = new GPX();
        this.splitTracks = splitTracks;
        this.boundingBox = boundingBox;
    }

    /**
     * Set the abort flag. Further SAX callbacks are ignored.
     */
    public void abort() {
        // Affects every later callback, including endDocument, so getGPXList stays empty after an
        // abort.
        active = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (!active) return;
        super.characters(ch, start, length);
        // Text can arrive in several chunks, so it is appended. innerText is cleared at every
        // start tag, so at an end tag it holds only the text since the last start tag.
        innerText += new String(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        if (!active) return;
        // In split mode, each track becomes its own GPX element with copies of the general
        // waypoints and metadata. If there are no tracks, gpxList stays empty.
        if (splitTracks) {
            splitTracks();
            for (int i = 0; i < gpxList.size(); i++) {

                GPX gpxElement = gpxList.get(i);
                // if null create new one
                if (gpxElement.getMetaData() == null) {
                    gpxElement.setMetaData(new GPXMetaData());
                }

                // if Name and description are not set then add today's date/time in yyyyMMdd-HHmm format
                // and add an incremental number if more than one gpx element.
                if ((gpxElement.getMetaData().getName() == null || gpxElement.getMetaData().getName().length() == 0) && (gpxElement.getMetaData().getDescription() == null || gpxElement.getMetaData().getDescription().length() == 0)) {
                    // Uses the current time in the default time zone, for example "yyyyMMdd-HHmm
                    // 2" for the second of several elements.
                    String defaultGPXElementName = new SimpleDateFormat("yyyyMMdd-HHmm").format(Calendar.getInstance().getTime());
                    if (gpxList.size() > 1) defaultGPXElementName = defaultGPXElementName + " " + (i + 1);
                    gpxElement.getMetaData().setName(defaultGPXElementName);
                }
                // Else Name or Description are set.
                else {
                    // If mixed tracks and exist name: update name field
                    if (gpxElement.getMetaData().getName() != null && gpxElement.getMetaData().getName().length() > 0 && gpxList.size() > 1) {
                        // With several elements, a name "Tour" becomes "Tour 1", "Tour 2" and so
                        // on. The description gets the suffix only when the name is empty.
                        gpxElement.getMetaData().setName(gpxElement.getMetaData().getName() + " " + (i + 1));
                    }
                    // else if mixed tracks and exist description: update description field
                    else if (gpxElement.getMetaData().getDescription() != null && gpxElement.getMetaData().getDescription().length() > 0 && gpxList.size() > 1) {
                        gpxElement.getMetaData().setDescription(gpxElement.getMetaData().getDescription() + " " + (i + 1));
                    }
                }
            }
        } else {
            gpxList.add(currentGPX);
            // if null create new one
            if (currentGPX.getMetaData() == null) {
                currentGPX.setMetaData(new GPXMetaData());
            }
            // if Name and description are not set then add today's date/time in yyyyMMdd-HHmm format
            if ((currentGPX.getMetaData().getName() == null || currentGPX.getMetaData().getName().length() == 0) && (currentGPX.getMetaData().getDescription() == null || currentGPX.getMetaData().getDescription().length() == 0)) {
                String defaultGPXElementName = new SimpleDateFormat("yyyyMMdd-HHmm").format(Calendar.getInstance().getTime());
                currentGPX.getMetaData().setName(defaultGPXElementName);
            }
        }
        super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (!active) return;
        super.endElement(uri, localName, qName);
        // The element being closed is the last xPath entry, and its parent is the one before it.
        // That entry is removed only at the end of this method.
        String elName = xPath.get(xPath.size() - 1);
        String el2Name = null;
        if (xPath.size() > 1) el2Name = xPath.get(xPath.size() - 2);

        // Any direct child of an extensions element goes into the map. This check comes first, so
        // it wins over every other branch for such children, for example a name inside extensions.
        if ("extensions".equals(el2Name)) {
            currentExtensions.put(elName, innerText);
        }
        // MetaData name
        else if (elName.equals("name") && (el2Name.equals("metadata") || el2Name.equals("gpx"))) {
            metadata.setName(innerText);
        }
        // MetaData description
        else if (elName.equals("desc") && (el2Name.equals("metadata") || el2Name.equals("gpx"))) {
            metadata.setDescription(innerText);
        }
        // MetaData author name
        else if ((elName.equals("name") && el2Name.equals("author")) || (elName.equals("author") && el2Name.equals("gpx"))) {
            metadata.setAuthorName(innerText);
        }
        // MetaData time
        else if ((elName.equals("time")) && (el2Name.equals("metadata") || el2Name.equals("gpx"))) {
            try {
                // The pattern has no zone or fraction. Parsing stops after the seconds, so a
                // trailing "Z" or ".123Z" is ignored and the time is read as UTC. A malformed
                // value is printed and the time is left unset.
                metadata.setTime(xsdDateTimeFormat.parse(innerText).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // MDV locally stored track
        else if (elName.equals("mdvlocallystored") && el2Name.equals("extensions")) {
            currentExtensions.put("mdvlocallystored", innerText);
        }
        // extensions
        else if (elName.equals("extensions")) {
            // Extensions are stored only when their parent is metadata, and the map is dropped
            // afterwards.
            if (el2Name.equals("metadata")) {
                metadata.setExtensions(currentExtensions);
                currentExtensions = null;
            }
        }
        // wayPoint name
        else if (elName.equals("name") && currentWayPoint != null) {
            currentWayPoint.setName(innerText);
        }
        // wayPoint description
        else if (elName.equals("desc") && currentWayPoint != null) {
            currentWayPoint.setDescription(innerText);
        }
        // wayPoint elevation
        else if (elName.equals("ele") && el2Name.equals("wpt")) {
            currentWayPoint.setAltitude(Double.parseDouble(innerText));
        }
        // wayPoint time
        else if ((elName.equals("time")) && currentWayPoint != null) {
            try {
                currentWayPoint.setTime(xsdDateTimeFormat.parse(innerText).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // wayPoint source
        else if ((elName.equals("src")) && currentWayPoint != null) {
            currentWayPoint.setSrc(innerText);
        }
        // wayPoint type
        else if ((elName.equals("type")) && currentWayPoint != null && !el2Name.equals("link")) {
            currentWayPoint.setType(innerText);
        }
        // link metadata
        else if (elName.equals("link") && (el2Name.equals("metadata") || el2Name.equals("gpx"))) {
            metadata.addLink(currentLink);
        }
        // link waypoint
        else if (elName.equals("link") && currentWayPoint != null) {
            currentWayPoint.addLink(currentLink);
        }
        // link track
        else if (elName.equals("link") && el2Name.equals("trk")) {
            currentTrack.addLink(currentLink);
        }

        // waypoint;
        else if (elName.equals("wpt") && el2Name.equals("gpx")) {
            if (gpxGeneralWayPoints == null) gpxGeneralWayPoints = new ArrayList<>();
            gpxGeneralWayPoints.add(currentWayPoint);
            currentWayPoint = null;
        }
        // link text;
        else if (elName.equals("text") && el2Name.equals("link")) {
            currentLink.text = innerText;
        }
        // Track name
        else if (elName.equals("name") && (el2Name.equals("trk") || el2Name.equals("rte"))) {
            currentTrack.setName(innerText);
        }
        // Track description
        else if (elName.equals("desc") && (el2Name.equals("trk") || el2Name.equals("rte"))) {
            currentTrack.setDescription(innerText);
        }
        // Track source
        else if (elName.equals("src") && (el2Name.equals("trk") || el2Name.equals("rte"))) {
            currentTrack.setSrc(innerText);
        }
        // Track type
        else if (elName.equals("type") && (el2Name.equals("trk") || el2Name.equals("rte"))) {
            currentTrack.setType(innerText);
        } else if ((elName.equals("trkseg") && el2Name.equals("trk"))) {
            currentTrack.addTrackSegment(currentTrackSegment);
            // delete cur trackSegment
            currentTrackSegment = null;

        }
        // trackPoint height
        else if (elName.equals("ele") && (el2Name.equals("trkpt") || el2Name.equals("rtept"))) {
            final double newElevationHeight = Double.parseDouble(innerText);
            // If first one don't calculate. We don't have a previous one
            if (previousElevationHeight != -Double.MAX_VALUE) {
                // Calculate total upward elevation and total downward elevation in meters
                final double elevationDifference = newElevationHeight - previousElevationHeight;
                // if difference is positive we have elevation up
                if (elevationDifference > 0) {
                    currentElevationData.setTotalUpwardMeters(currentElevationData.getTotalUpwardMeters() + elevationDifference);
                }
                // if elevationDifference is negative we have elevation down. So to
                // calculate total downwards we keep all negative differences.
                // Note that elevationDifference it is already negative, so if elevation downwards we
                // need to invert it to keep the totalDownwardMeters positive.
                final double inverseDifference = previousElevationHeight - newElevationHeight;
                // At most one of the two differences is positive, and equal heights add to neither
                // total.
                if (inverseDifference > 0) {
                    currentElevationData.setTotalDownwardMeters(currentElevationData.getTotalDownwardMeters() + inverseDifference);
                }
            }
            // keep the current height for next cycle
            previousElevationHeight = newElevationHeight;
            currentWayPoint.setAltitude(newElevationHeight);
        }
        // trackPoint
        else if (elName.equals("trkpt") || elName.equals("rtept")) {
            trackPointCounter++;
            // The counter covers every trkpt and rtept in the whole document, not per track, and
            // is reset only in startDocument. With the limit 5000, the 5001st point aborts parsing
            // before it is added, and its xPath entry is never removed.
            if (trackPointCounter > MAX_NUMBEROF_TRACKPOINTS) {
                abort();
                return;
            }

            // calculate total distance
            if (previousLatitude != 0 && previousLongitude != 0) {
                float[] distance = new float[3];
                // distance[0] is the distance in meters between the two points, so length
                // accumulates in meters.
                Location.distanceBetween(previousLatitude, previousLongitude, currentWayPoint.getLatitude(), currentWayPoint.getLongitude(), distance);
                currentElevationData.setLength(currentElevationData.getLength() + distance[0]);
            }
            previousLatitude = currentWayPoint.getLatitude();
            previousLongitude = currentWayPoint.getLongitude();
            // The box is read with left/right as the latitude range and bottom/top as the
            // longitude range, so bottom must not exceed top. Once one point is inside, the flag
            // stays true for the rest of the document.
            if (boundingBox != null && !isGPXTrackinBoundingBox && currentWayPoint.getLatitude() >= boundingBox.left && currentWayPoint.getLatitude() <= boundingBox.right && currentWayPoint.getLongitude() >= boundingBox.bottom && currentWayPoint.getLongitude() <= boundingBox.top) {
                isGPXTrackinBoundingBox = true;
            }
            // A route has no trkseg, so its single segment is created by the first rtept and added
            // when the rte ends.
            if (currentTrackSegment == null) currentTrackSegment = new GPXTrackSegment();
            currentTrackSegment.addTrackPoint(currentWayPoint);
            currentWayPoint = null;

        }
        // gpx track
        else if (elName.equals("trk") || elName.equals("rte")) {
            // Routes have a single track segment, which is added when the route ends.
            if (elName.equals("rte")) {
                // A trkseg end already added segments for tracks. Only routes add theirs here.
                currentTrack.addTrackSegment(currentTrackSegment);
                currentTrackSegment = null;
            }
            currentTrack.setElevationData(currentElevationData);
            currentGPX.addTrack(currentTrack);
            currentTrack = null;
            currentElevationData = null;
        } else if (elName.equals("gpx")) {
            // finished current gpx
            currentGPX.setWayPoints(gpxGeneralWayPoints);
            currentGPX.setMetaData(metadata);
        }
        this.xPath.remove(this.xPath.size() - 1);
    }

    /**
     * @return The list with GPX tracks
     */
    public List<GPX> getGPXList() {
        return gpxList;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * @return True if the gpx track crosses the bounding box or the bounding box is not set. False if the gpx track is outside of the bounding box.
     */
    public boolean isGPXTrackInBoundingBox() {
        if (boundingBox == null) return true;
        return isGPXTrackinBoundingBox;
    }

    /**
     * Parse the gpx file
     *
     * @param gpxFile The gpx file to be parsed
     */
    public void parseGPX(File gpxFile) {
        try {
            // The filename is set before parsing. Any exception, including the too-many-points
            // GPXException, is printed and swallowed, so callers must check isActive and
            // getGPXList.
            currentGPX.setFilename(gpxFile.getName());
            parseGPX(HttpRequest.readStreamToArray(new FileInputStream(gpxFile)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the gpx bytes.
     *
     * @param gpxBytes The gpx bytes to be parsed
     */
    public void parseGPX(byte[] gpxBytes) throws GPXException {
        // try to read the encoding from the XML declaration
        String encoding = null;
        try {
            // Takes the text between encoding=" and the next quote within the first 50 bytes. If
            // there is no declaration, or the input is shorter than 50 bytes, the exception is
            // swallowed and encoding stays null.
            encoding = new String(gpxBytes, 0, 50).split("encoding=\"")[1];
            encoding = encoding.substring(0, encoding.indexOf("\""));
        } catch (Exception e) {
        }
        try
        {
            Xml.parse(new ByteArrayInputStream(gpxBytes), Xml.findEncodingByName(encoding), this);
            // abort() makes every later callback return at once, so Xml.parse finishes normally,
            // but endDocument never fills gpxList. The point limit therefore surfaces only through
            // this check. This GPXException is not caught by the SAX or IO handlers below, so it
            // reaches the caller.
            if (trackPointCounter > MAX_NUMBEROF_TRACKPOINTS)
            {
                throw new GPXException(3, "Aborting GPX Track parsing. There are too many trackPoints. Max:" + MAX_NUMBEROF_TRACKPOINTS);
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Split GPX tracks into separate GPXList elements, each with copies of the general waypoints and the metadata.
     */
    private void splitTracks() {
        if (currentGPX.getTracks() == null) return;
        for (GPXTrack currentGPXTrack : currentGPX.getTracks()) {
            GPX newGPX = new GPX();
            if (gpxGeneralWayPoints != null) {
                List<GPXWaypoint> newTrackWayPointsCopies = new ArrayList<>();
                for (GPXWaypoint currentWayPoint : gpxGeneralWayPoints) {
                    newTrackWayPointsCopies.add(currentWayPoint.copy());
                }
                newGPX.setWayPoints(newTrackWayPointsCopies);
            }
            // metadata is non-null here because every trk or rte start creates it if it is
            // missing.
            newGPX.setMetaData(metadata.copy());
            newGPX.addTrack(currentGPXTrack);
            gpxList.add(newGPX);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        if (!active) return;
        trackPointCounter = 0;
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (!active) return;
        super.startElement(uri, localName, qName, attributes);
        this.innerText = "";
        String elName = localName;
        String el2Name = null;
        this.xPath.add(elName);
        if (this.xPath.size() > 1) el2Name = this.xPath.get(xPath.size() - 2);

        if (elName.equals("gpx")) {
            // set version
            if (attributes.getValue("version") != null) {
                gpxVersion = attributes.getValue("version");
            }
            // GPX V1.0. If we found version 1.0 then create a new metadata.
            // In other cases the metadata will be created with the metadata element start tag.
            if (gpxVersion.equals("1.0")) {
                // Version 1.0 has no metadata element, so metadata is created at the root. For 1.1
                // it is created at the metadata or first track start tag.
                metadata = new GPXMetaData();
            }
        }
        // metadata element
        else if (elName.equals("metadata")) {
            metadata = new GPXMetaData();
        }
        // track
        else if (elName.equals("trk") || elName.equals("rte")) {
            currentTrack = new GPXTrack();
            currentElevationData = new ElevationData();
            previousElevationHeight = -Double.MAX_VALUE;
            previousLatitude = 0;
            previousLongitude = 0;
            // Creates metadata when no metadata element came before the first track. Because of
            // this, metadata is never null in splitTracks when there are tracks.
            if (metadata == null) metadata = new GPXMetaData();
        }
        // trackSegment
        else if (elName.equals("trkseg") && el2Name.equals("trk")) {
            previousLatitude = 0;
            previousLongitude = 0;
            currentTrackSegment = new GPXTrackSegment();

        }
        // TrackSegment/trkSeg points
        else if ((elName.equals("trkpt") && el2Name.equals("trkseg")) || (elName.equals("rtept") && el2Name.equals("rte"))) {
            // lat and lon are required. If one is missing or malformed, parseDouble throws a
            // runtime exception, which the SAX and IO handlers in parseGPX(byte[]) do not catch.
            currentWayPoint = new GPXWaypoint(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")));
        }
        // Waypoints
        else if (elName.equals("wpt")) {
            currentWayPoint = new GPXWaypoint(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon")));
        }
        // link
        else if (elName.equals("link")) {
            currentLink = new GPXLink();
            currentLink.url = attributes.getValue("href");
        }
        else if (elName.equals("extensions"))
        {
            currentExtensions = new HashMap<>();
        }

    }

}
