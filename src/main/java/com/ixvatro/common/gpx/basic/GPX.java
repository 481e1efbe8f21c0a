/*
 * Holds a parsed GPX document (metadata, tracks, standalone waypoints and the source file name)
 * and converts it into the app's Trip and Odv model. toTrips turns each track into a Trip, each
 * segment into a PartialTrip with its own Route, and projects every point from WGS84 decimal
 * degrees into the map named by AppConfig. waypointsToOdvs converts the standalone waypoints
 * through waypointToOdv in the same way. The list fields start null and are filled lazily by
 * addTrack or set wholesale, so the getters may return null.
 */
package com.ixvatro.common.gpx.basic;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.util.ArrayList;
import java.util.List;

public class GPX {
	private GPXMetaData metaData;
	private List<GPXTrack> tracks;
	private List<GPXWaypoint> wayPoints;
	private String filename;
	
	public void addTrack(GPXTrack track) {
		if(tracks==null) {
			tracks = new ArrayList<GPXTrack>();
		}
		tracks.add(track);
	}
	
	public String getFilename() {
		return filename;
	}
	
	/**
	 * Returns the first non-empty text in this order: track name, track description, metadata
	 * name, metadata description. For example, a track with an empty name and description in a
	 * file whose metadata name is set gets that metadata name. Returns null when all four are null
	 * or empty.
	 */
	public String getLabelOfTrack(GPXTrack track) {
		if(track.getName()!=null && track.getName().length()>0) {
			return track.getName();
		}
		if(track.getDescription()!=null && track.getDescription().length()>0) {
			return track.getDescription();
		}
		if(metaData!=null && metaData.getName()!=null && metaData.getName().length()>0) {
			return metaData.getName();
		}
		if(metaData!=null && metaData.getDescription()!=null && metaData.getDescription().length()>0) {
			return metaData.getDescription();
		}
		
		return null;
	}
	
	public GPXMetaData getMetaData() {
		return metaData;
	}

	public List<GPXTrack>getTracks() {
		return tracks;
	}
	
	public List<GPXWaypoint> getWayPoints() {
		return wayPoints;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setMetaData(GPXMetaData metaData) {
		this.metaData = metaData;
	}

	public void setTracks(List<GPXTrack> tracks) {
		this.tracks = tracks;
	}
	
	public void setWayPoints(List<GPXWaypoint> wayPoints) {
		this.wayPoints = wayPoints;
	}
	
	/**
	 * Never returns null: with no tracks, or when the transformer cannot be built, it returns an
	 * empty list, and the failure is logged instead of thrown.
	 */
	public List<Trip> toTrips() {
		if(tracks==null) {
			return new ArrayList<Trip>(0);
		}
		List<Trip> trips = new ArrayList<Trip>(tracks.size());
		CoordinateTransformer trafo;
		try {
			trafo = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
		} catch(Exception e) {
			MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", e);
			return new ArrayList<Trip>(0);
		}

		for(GPXTrack tr : tracks) {
			Trip t = new Trip();
			trips.add(t);
			
			t.setElevationData(tr.getElevationData());
			t.setLabel(getLabelOfTrack(tr));
			if(tr.getTrackSegments()!=null) {
				int i=0;
				
				for(GPXTrackSegment seg : tr.getTrackSegments()) {
					PartialTrip pt = new PartialTrip();
					Route route = new Route();
					pt.setRoute(route);
					t.addPartialTrip(pt);
					
					if(seg.getTrackPoints()!=null) {
						int j=0;
						for(GPXWaypoint wp : seg.getTrackPoints()) {
							// The origin goes on the first segment's PartialTrip and the
							// destination on the last segment's, so middle segments get neither.
							// Because of the else-if, a track whose only segment holds one point
							// gets an origin but no destination.
							if(j==0 && i==0) {
								// add Odvs for first point of first segment
								pt.setOrigin(waypointToOdv(wp));
							} else if(j==seg.getTrackPoints().size()-1 && i==tr.getTrackSegments().size()-1) {
								// add Odvs for last point of last segment
								pt.setDestination(waypointToOdv(wp));
							}
							// Coordinate takes longitude as x and latitude as y; the projected
							// values are narrowed to float for the Route.
							Coordinate c = trafo.transformCoordinate(new Coordinate(wp.getLongitude(), wp.getLatitude()));
							route.addPoint((float)c.getX(), (float)c.getY());
							j++;
						}
					}
					
					i++;
				}
			}

		}
		
		return trips;
	}
	
	/**
	 * Any waypoint whose conversion yields null is dropped, so the result can be shorter than
	 * wayPoints.
	 */
	public List<Odv> waypointsToOdvs() {
		if(wayPoints==null) {
			return new ArrayList<Odv>(0);
		}
		List<Odv> odvs = new ArrayList<Odv>(wayPoints.size());
		try {
			new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
		} catch(Exception e) {
			MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", e);
			return new ArrayList<Odv>(0);
		}
		
		
		for(GPXWaypoint wp : wayPoints) {
			Odv o = waypointToOdv(wp);
			if(o!=null) {
				odvs.add(o);
			}
		}
		
		return odvs;
	}
	
	/**
	 * Builds its own transformer on each call and returns null if that fails, so callers must
	 * handle null.
	 */
	private Odv waypointToOdv(GPXWaypoint wp) {
		CoordinateTransformer trafo;
		try {
			trafo = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
		} catch(Exception e) {
			MDVLogger.e("Coordinate Transformation", "Error while converting GPX to Trips! Aborting conversion...", e);
			return null;
		}

		Coordinate c = trafo.transformCoordinate(new Coordinate(wp.getLongitude(), wp.getLatitude()));
		Odv o = new Odv(c.getX(), c.getY());
		o.setName(wp.getName());
		o.setDescription(wp.getDescription());

		return o;
	}
	public static GPX fromTrip(Trip sourceTrip) {
		GPX gpx = null;

		return gpx;
	}
}
