/*
 * Holds one remote item's key, download URL, download flag, modification stamp and a label and
 * description, both as a default and per language, and converts the whole object to and from JSON
 * with Gson. The language-specific setters share one entry per language, so a label and a
 * description for the same language end up in the same RemoteImprintI18n.
 */
package com.ixvatro.common.util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;

public class RemoteImprint implements Serializable {

	public boolean downloaded = false;
	public String key 						= null;
	/**
	 * Receives the label and description when no language is given; it is kept apart from the i18n
	 * map.
	 */
	public RemoteImprintI18n defaultI18n 	= new RemoteImprintI18n();
	public String downloadUrl				= null;
	public HashMap<String, RemoteImprintI18n> i18n = new HashMap<String, RemoteImprintI18n>();
	/**
	 * Starts at -1 until a stamp is assigned.
	 */
	public long modificationStamp			= -1;
	
	
	public class RemoteImprintI18n implements Serializable {
		public String label 		= null;
		public String description 	= null;
	}
	
	/**
	 * A new Gson instance is built on each call; fields missing from the JSON are not taken from
	 * these initializers by this method.
	 */
	public static RemoteImprint create(String serializedForm) {
		Gson gson = new Gson();
		return gson.fromJson(serializedForm, RemoteImprint.class);
	}
	
	public String serialize() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public void setLabel(String label) {
		this.defaultI18n.label = label;
	}
	
	/**
	 * Looks up the entry for the language and creates and stores an empty one on first use, so a
	 * later setDescription for the same language fills that same entry.
	 */
	public void setLabel(String label, String language) {
		RemoteImprintI18n i18n;
		if(this.i18n.containsKey(language)) {
			i18n = this.i18n.get(language);
		} else {
			i18n = new RemoteImprintI18n();
			this.i18n.put(language, i18n);
		}
		i18n.label = label;
	}
	
	public void setDescription(String description) {
		this.defaultI18n.description = description;
	}
	
	public void setDescription(String description, String language) {
		RemoteImprintI18n i18n;
		if(this.i18n.containsKey(language)) {
			i18n = this.i18n.get(language);
		} else {
			i18n = new RemoteImprintI18n();
			this.i18n.put(language, i18n);
		}
		i18n.description = description;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}
	
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
}
