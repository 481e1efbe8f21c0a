/*
 * Holds one step of turn-by-turn guidance: an action text, two distances, up and down counts, a
 * level, x and y coordinates, a location name, signs and an optional string attribute map. All of
 * these are set and read through plain accessors, except the attribute map, which addAttribute can
 * also create and fill one pair at a time.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java serialization writes the attribute map and the signs list along with the scalars, so Sign
 * objects must be serializable for that to succeed.
 */
public class TurnInstruction implements Serializable {

	/**
	 * Attribute key under which a hike path name can be stored with addAttribute and checked with
	 * hasAttribute.
	 */
	public static final String ATTRIBUTES_KEY_HIKE_PATH_NAME = "HIKE_PATH_NAME";
	
	private String action = "";
	private float distance;
	private float distanceTo;
	
	private String imageURL = null;
	/**
	 * Stays null until the first accepted addAttribute call or a setAttributes call.
	 */
	Map<String,String> attributes = null;
	
	private String manAction = null;
	private int level = 0;
	private String locationName;
	/**
	 * Starts as an empty list, but setSigns can replace it with null.
	 */
	private List<Sign> signs = new ArrayList<Sign>();
	private int up = 0;
	private int down = 0;
	private float x;
	private float y;
	/**
	 * Null keys or values are ignored and an existing key is overwritten; the map is created on
	 * first use.
	 */
	public void addAttribute(String key, String value) {
		if (key == null || value == null) return;
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(key, value);
	}
	
	public boolean hasAttribute(String key) {
		if (attributes == null) return false;
		return attributes.containsKey(key);
	}
	

	public String getAction() {
		return action;
	}

	public Map<String, String>getAttributes() {
		return attributes;
	}

	public float getDistance() {
		return distance;
	}

	public float getDistanceTo() {
		return distanceTo;
	}

	public int getDown() {
		return down;
	}

	public String getImageURL() {
		return imageURL;
	}

	public int getLevel() {
		return level;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getManAction() {
		return manAction;
	}

	public List<Sign> getSigns() {
		return signs;
	}

	public int getUp() {
		return up;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
	
	
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Stores the caller's map itself, so later addAttribute calls write into that same map.
	 */
	public void setAttributes(Map<String,String> attributes) {
		this.attributes = attributes;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setDistanceTo(float distanceTo) {
		this.distanceTo = distanceTo;
	}
	
	public void setDown(int down) {
		this.down = down;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setManAction(String manAction) {
		this.manAction = manAction;
	}

	public void setSigns(List<Sign> signs) {
		this.signs = signs;
	}

	public void setUp(int up) {
		this.up = up;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

}
