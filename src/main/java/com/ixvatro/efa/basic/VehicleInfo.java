/*
 * Holds one vehicle's data in two separate groups, each filled by its own constructor. The first
 * group is a position sample: current and previous x/y with their timestamps, plus mot and id. The
 * second is a match description: identifier, towards, line name and match quality. The copy
 * constructor carries over only the match description. toShortString prints the match side plus
 * id, while toString prints the position side, so neither prints every field.
 */
package com.ixvatro.efa.basic;

public class VehicleInfo {
	/**
	 * Package-private, like x, y, timestamp, mot and id, so classes in this package can read or
	 * write these fields directly, bypassing the setters.
	 */
	String vehicleIdentifier;
	private String towards, lineName;
	/**
	 * Stays 0 unless set by the descriptive constructor, the copy constructor or setMatchQuality.
	 */
	private int matchQuality;
	double x, y;
	private double xPrevious, yPrevious;
	long timestamp;
	private long timestampPrevious;
	int mot, id;
	
	/**
	 * Constructs a new instance of {@link VehicleInfo}.
	 */
	public VehicleInfo() {
	}
	
	/**
	 * Constructs a new instance of {@link VehicleInfo}.
	 */
	public VehicleInfo(double x, double y, long timestamp, double xPrevious,
			double yPrevious, long timestampPrevious, int mot, String vehicleIdentifier, int id) {

		// Fills only the position sample, so towards and lineName stay null and matchQuality stays
		// 0. The current position and timestamp come before the previous ones in the argument
		// list.
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
		this.xPrevious = xPrevious;
		this.yPrevious = yPrevious;
		this.timestampPrevious = timestampPrevious;
		this.mot = mot;
		this.vehicleIdentifier = vehicleIdentifier;
		this.id = id;
	}

	public VehicleInfo(String vehicleIdentifier, String towards, String lineName, int matchQuality) {
		this.vehicleIdentifier = vehicleIdentifier;
		this.towards = towards;
		this.lineName = lineName;
		this.matchQuality = matchQuality;
	}
	
	public VehicleInfo(VehicleInfo one) {
		
		// Delegates to the descriptive constructor, so coordinates, timestamps, mot and id are not
		// copied and stay 0. A null argument throws NullPointerException at the first getter call.
		this(one.getVehicleIdentifier(), one.getTowards(), one.getLineName(), one.getMatchQuality());
	}
	
	public int getId() {
		return id;
	}

	public String getLineName() {
		return lineName;
	}
	
	public int getMatchQuality() {
		return matchQuality;
	}
	
	public int getMot() {
		return mot;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public long getTimestampPrevious() {
		return timestampPrevious;
	}

	public String getTowards() {
		return towards;
	}
	
	public String getVehicleIdentifier() {
		return vehicleIdentifier;
	}
	
	public double getX() {
		return x;
	}
	
	public double getxPrevious() {
		return xPrevious;
	}
	
	public double getY() {
		return y;
	}
	
	public double getyPrevious() {
		return yPrevious;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}
	
	public void setMatchQuality(int matchQuality) {
		this.matchQuality = matchQuality;
	}
	
	public void setMot(int mot) {
		this.mot = mot;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setTimestampPrevious(long timestampPrevious) {
		this.timestampPrevious = timestampPrevious;
	}
	
	public void setTowards(String towards) {
		this.towards = towards;
	}
	
	public void setVehicleIdentifier(String vehicleIdentifier) {
		this.vehicleIdentifier = vehicleIdentifier;
	}
		
	public void setX(double x) {
		this.x = x;
	}

	public void setxPrevious(double xPrevious) {
		this.xPrevious = xPrevious;
	}
	
	public void setY(double y) {
		this.y = y;
	}

	public void setyPrevious(double yPrevious) {
		this.yPrevious = yPrevious;
	}

	/**
	 * Shows the identifier, id and match description but no coordinates or timestamps.
	 */
	public String toShortString() {
		return "VehicleInfo [vehicleIdentifier="
				+ vehicleIdentifier
				+ ", id="
				+ id
				+ ", matchQuality="
				+ matchQuality
				+ ", linename=" 
				+ lineName
				+ ", towards=" 
				+ towards
				+ "]";
	}
	
	@Override
	public String toString() {
		return "VehicleInfo [vehicleIdentifier="
				+ vehicleIdentifier
				+ ", id="
				+ id
				+ ", rating="
				+ ", timestamp="
				+ timestamp
				+ ", mot="
				+ mot
				+ ", x="
				+ x
				+ ", y="
				+ y
				+ ", xPrevious="
				+ xPrevious
				+ ", yPrevious="
				+ yPrevious
				+ ", timestampPrevious=" 
				+ timestampPrevious
				+ "]";
	}
}
