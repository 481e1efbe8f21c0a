/*
 * Plain serializable record for a single GPX point, used both for standalone waypoints and for
 * track points, holding position, altitude, time, text fields and links.
 */
package com.ixvatro.common.gpx.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GPXWaypoint implements Serializable{
	private double altitude;
	private String description;
	private List<GPXLink> links;
	private double latitude;
	private double longitude;
	private String name;
	private String src;
	private String type;
	private long   time;
	
	public GPXWaypoint() {
		// default constructor
	}
	
	/**
	 * Takes latitude first, whereas the conversions in this package build Coordinates with
	 * longitude first.
	 */
	public GPXWaypoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public void addLink(GPXLink link) {
		if(links==null) {
			links = new ArrayList<GPXLink>();
		}
		links.add(link);
	}
	
	/**
	 * The copy keeps the position, altitude and text fields but shares the same links list object.
	 * Time is not carried over and stays 0, which GPXTrack treats as no timestamp.
	 */
	public GPXWaypoint copy() {
		GPXWaypoint cp = new GPXWaypoint(this.latitude, this.longitude);
		cp.altitude = this.altitude;
		cp.description = this.description;
		cp.links = this.links;
		cp.name = this.name;
		cp.src = this.src;
		cp.type = this.type;
		
		return cp;
	}
	
	public double getAltitude() {
		return altitude;
	}
	
	public String getDescription() {
		return description;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public List<GPXLink> getLinks() {
		return links;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSrc() {
		return src;
	}
	
	/**
	 * GPXTrack's duration code reads this as a timestamp, with 0 or less meaning absent.
	 */
	public long getTime() {
		return time;
	}
	
	public String getType() {
		return type;
	}
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setLinks(List<GPXLink> links) {
		this.links = links;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSrc(String src) {
		this.src = src;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
