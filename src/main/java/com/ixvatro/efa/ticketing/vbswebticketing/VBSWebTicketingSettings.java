/*
 * Holds the shop email and password, which are loaded from shared preferences when the object is
 * built and written back by save. Both start as empty strings, and the setters turn null into an
 * empty string.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

import java.security.MessageDigest;

public class VBSWebTicketingSettings extends TicketingSettings {
	public static final String KEY_EMAIL = "Ticketing.VBSWebTicketing.Email";
	public static final String KEY_PASSWORD = "Ticketing.VBSWebTicketing.Password";
	
	private String password = "";
	private String email = "";
	
	public VBSWebTicketingSettings(SharedPreferences preferences) {
		super(preferences);
		this.load();
	}

	protected String generateMD5Hash(String toHash){
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			hash = "";
			byte[] bytes = toHash.getBytes("UTF-8");
			byte[] md5Bytes = digest.digest(bytes);
			for (int i = 0; i < md5Bytes.length; i++) {
				hash += String.format("%02x", md5Bytes[i]);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return hash;
	}
	
	public String getEmail() {
		return email;
	}
	public String getPassword() {
		return password;
	}

	@Override
	public void load() {
		// The current field values are the defaults, so a missing key keeps the initial empty
		// string.
		this.email = preferences.getString(KEY_EMAIL, this.email);
		this.password = preferences.getString(KEY_PASSWORD, this.password);
	}

	@Override
	public void save() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_EMAIL, this.email);
		editor.putString(KEY_PASSWORD, this.password);
		// commit writes synchronously, so the values are stored once save returns.
		editor.commit();
	}

	public void setEmail(String email) {
		if(email == null){
			email = "";
		}
		this.email = email;
	}

	public void setPassword(String password) {
		// Null and the empty string both end as the empty string, which keeps the stored value
		// non-null.
		if(password == null || password.equals("")){
			this.password = "";
			return;
		}
		
		this.password = password;
	}
}
