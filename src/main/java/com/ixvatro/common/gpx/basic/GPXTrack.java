/*
 * Models one GPX track as an ordered list of segments plus optional elevation data, and derives
 * summary values from its track points: an uphill total, a duration text and a projected Route.
 * Segments and links are created lazily by the add methods, so trackSegments stays null until one
 * is added or set.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GPXTrack implements Serializable{
	private String description;
	private List<GPXLink> links;
	private String name;
	private String src;
	private String type;
	private List<GPXTrackSegment> trackSegments;
	private ElevationData elevationData;
	
	public void addLink(GPXLink link) {
		if(links==null) {
			links = new ArrayList<GPXLink>();
		}
		links.add(link);
	}
	
	public void addTrackSegment(GPXTrackSegment trackSegment) {
		if(trackSegments==null) {
			trackSegments = new ArrayList<GPXTrackSegment>();
		}
		trackSegments.add(trackSegment);
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sums climbs per segment and counts a rise only once it reaches minElevationDifference above
	 * the last counted point; descents never lower that reference. Example with minimum 5 and
	 * altitudes 100, 103, 110, 108, 115: 103 is only 3 up and is skipped, 110 adds 10 and becomes
	 * the reference, 108 is lower, and 115 adds 5, giving 15.
	 */
	public double estimateElevationUp(int minElevationDifference) {
		double estimatedUp = 0;
		
		if(trackSegments!=null) {
			for(GPXTrackSegment ts : getTrackSegments()) {
				if(ts.getTrackPoints().size()==0) {
					continue;
				}
				double lastReferenceElevation=ts.getTrackPoints().get(0).getAltitude();
				
				for(int i=0; i<ts.getTrackPoints().size(); i++) {
					if(i==0) {
						continue;
					}
					
					double elevation = ts.getTrackPoints().get(i).getAltitude();
					if(elevation > lastReferenceElevation) {
						double elevationDiff = elevation - lastReferenceElevation;
						if(elevationDiff >= minElevationDifference) {
							estimatedUp += elevationDiff;
							lastReferenceElevation = elevation;
						}
					}
				}				
			}
		}
		
		return estimatedUp;
	}
	
	public String getDurationString() {
		String durationString = null;

		if(trackSegments!=null && trackSegments.size()>0) {
			if(trackSegments!=null && trackSegments.size()>0) {
				// The first point of the first segment and the last point of the last segment
				// count as start and end, so both segments must hold at least one point or get
				// throws.
				GPXTrackSegment seg1 = trackSegments.get(0);
				GPXTrackSegment seg2 = trackSegments.get(trackSegments.size()-1);
				
				// just assume first trackpoint of first segment and last trackpoint of last segment are start and end
				long timeMillis1 = seg1.getTrackPoints().get(0).getTime();
				long timeMillis2 = seg2.getTrackPoints().get(seg2.getTrackPoints().size()-1).getTime();
				
				// A time of 0 or below counts as missing and leaves durationString null.
				if(timeMillis1>0 && timeMillis2>0) {
					durationString = DateTimeHelper.getDurationString(timeMillis2-timeMillis1, true);
				}
			}
		}
		
		// calculate dummy time from length
		if(durationString==null) {
			// This fallback reads the length from elevationData, so elevationData must be set
			// whenever a timestamp is missing.
			durationString = DateTimeHelper.getDurationString(Trip.estimateDuration(getElevationData().getLength(), 107), true);
		}
		
		return durationString;
	}
	
	public ElevationData getElevationData() {
		return elevationData;
	}
	
	public List<GPXLink> getLinks() {
		return links;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSrc() {
		return src;
	}
	
	public List<GPXTrackSegment> getTrackSegments() {
		return trackSegments;
	}
	
	public String getType() {
		return type;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setElevationData(ElevationData elevationData) {
		this.elevationData = elevationData;
	}
	
	public void setLinks(List<GPXLink> links) {
		this.links = links;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSrc(String src) {
		this.src = src;
	}
	
	public void setTrackSegments(List<GPXTrackSegment> trackSegments) {
		this.trackSegments = trackSegments;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Flattens all segments into one Route in track order and skips segments with null point
	 * lists; trackSegments itself must be non-null here. Each point is projected from WGS84 with
	 * longitude as x and latitude as y.
	 */
	public Route toRoute(String routeName) {
		ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
		
		for(GPXTrackSegment seg : getTrackSegments()) {
			if(seg.getTrackPoints()==null) {
				continue;
			}
			for(GPXWaypoint wp : seg.getTrackPoints()) {
				CoordinateTransformer trafo = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
				Coordinate c = trafo.transformCoordinate(new Coordinate(wp.getLongitude(), wp.getLatitude()));
				RoutePoint rp = new RoutePoint(c.getX(), c.getY());
				routePoints.add(rp);
			}
		}
		Route route = new Route(routeName);
		route.addPoints(routePoints);
		return route;
	}

}
