/*
 * Plain holder for document-level GPX metadata (author, name, description, time, links and
 * key/value extensions), whose add methods create their collections on first use.
 */
package com.ixvatro.common.gpx.basic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPXMetaData {
	private String authorName;
	private String description;
	private String name;
	private long   time;
	private List<GPXLink> links;
	private Map<String, String> extensions;
	
	/**
	 * Keys are unique, so adding an existing key replaces its value.
	 */
	public void addExtension(String key, String value) {
		if(extensions==null) {
			extensions = new HashMap<String, String>();
		}
		extensions.put(key, value);
	}	

	public void addLink(GPXLink link) {	
		if(links==null) {
			links = new ArrayList<GPXLink>();
		}
		links.add(link);
	}

	/**
	 * The copy shares the same links list object with the source, so a link added through either
	 * one shows up in both.
	 */
	public GPXMetaData copy() {
		GPXMetaData cp = new GPXMetaData();
		cp.authorName = this.authorName;
		cp.description = this.description;
		cp.name = this.name;
		cp.time = this.time;
		cp.links = this.links;

		return cp;
	}
	
	public String getAuthorName() {
		return authorName;
	}

	public String getDescription() {
		return description;
	}
	
	public Map<String, String> getExtensions() {
		return extensions;
	}

	public List<GPXLink> getLinks() {
		return links;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}
	
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setExtensions(Map<String, String> extensions) {
		this.extensions = extensions;
	}
	
	public void setLinks(List<GPXLink> links) {
		this.links = links;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setTime(long time) {
		this.time = time;
	}

}
