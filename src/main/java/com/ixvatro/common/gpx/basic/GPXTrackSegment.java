/*
 * Holds one ordered run of GPX track points and can project them into a named Route in the map
 * coordinates set by AppConfig.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GPXTrackSegment implements Serializable{
	private List<GPXWaypoint> trackPoints;
	
	/**
	 * The list starts empty so addTrackPoint works at once; after setTrackPoints(null) adding
	 * throws, while toRoute handles null by returning an empty Route.
	 */
	public GPXTrackSegment() {
		trackPoints = new ArrayList<GPXWaypoint>();
	}
	
	public List<GPXWaypoint> getTrackPoints() {
		return trackPoints;
	}
	
	public void setTrackPoints(List<GPXWaypoint> trackPoints) {
		this.trackPoints = trackPoints;
	}
	
	public void addTrackPoint(GPXWaypoint trackPoint) {
		trackPoints.add(trackPoint);
	}

	public Route toRoute(String routeName) {
		ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
		
		if(getTrackPoints()!=null) {
			for(GPXWaypoint wp : getTrackPoints()) {
				// Each point becomes a RoutePoint in the segment's point order, with longitude
				// passed as x and latitude as y.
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
