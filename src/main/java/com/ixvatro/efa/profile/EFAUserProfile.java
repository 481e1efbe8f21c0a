/*
 * Carries the EFA account and device settings and converts them to and from JSON with Gson;
 * EFAProfileManager stores that JSON under its user-profile preference key.
 */
package com.ixvatro.efa.profile;

import com.google.gson.Gson;

import java.io.Serializable;

public class EFAUserProfile implements Serializable {

	public String username = "";
	public String password = "";
	/**
	 * Stays -1 until a stored profile JSON provides a value; EFAProfileManager puts it straight
	 * into the Profile(ID) URL.
	 */
	public int profileId = -1;
	public int deviceId = -1;
	public String deviceToken = "";
	public String smsNotification = "f";
	public String osType = "256";
	public String osVersion = "";
	public String base64Authentication = "";
	 
	
	/**
	 * Private so instances come only from the create factories; Gson can still invoke it
	 * reflectively, which is how the field defaults get applied.
	 */
	private EFAUserProfile() {

	}
	
	public String serialize() {
		return new Gson().toJson(this);
	}
	
	/**
	 * Fields absent from the JSON keep the declared defaults because Gson runs the no-argument
	 * constructor; Gson returns null for null input.
	 */
	public static EFAUserProfile create(String json) {
		return new Gson().fromJson(json, EFAUserProfile.class);
	}
	
	public static EFAUserProfile create() {
		return new EFAUserProfile();
	}
}
