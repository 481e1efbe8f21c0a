/*
 * Serializable stop record used inside the shop library's product data, with a getter and a setter
 * for its identifier, name, region, numeric type and geo location.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import android.location.Location;

import java.io.Serializable;

/**
 * A stop as the shop library knows it: its identifier, name, region, type and geo location.
 */
public class RendaViaLocation implements Serializable {

	private String tmsIdentifier;
	private String tmsName;
	private String tmsRegion;
	private int tmsType;
	/**
	 * Transient, so Java serialization skips it. A deserialized copy has a null location, while
	 * the other fields are kept.
	 */
	private transient Location tmsLocation;

	public String getTMSIdentifier() {
		return tmsIdentifier;
	}

	public void setTMSIdentifier(String tmsIdentifier) {
		this.tmsIdentifier = tmsIdentifier;
	}

	public String getTMSName() {
		return tmsName;
	}

	public void setTMSName(String tmsName) {
		this.tmsName = tmsName;
	}

	public String getTMSRegion() {
		return tmsRegion;
	}

	public void setTMSRegion(String tmsRegion) {
		this.tmsRegion = tmsRegion;
	}

	public int getTMSType() {
		return tmsType;
	}

	public void setTMSType(int tmsType) {
		this.tmsType = tmsType;
	}

	public Location getTMSGeoLocation() {
		return tmsLocation;
	}

	public void setTMSLocation(Location tmsLocation) {
		this.tmsLocation = tmsLocation;
	}
}
