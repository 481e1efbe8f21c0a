package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A link that the server hands out with a stop, a leg or a note: its label, its type (e.g. "SM"
 * for a stop map) and its URL.
 */
public class Link implements Serializable {

	private String label = "";
	private String type = "";
	private String url = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Link copy() {
		Link link = new Link();
		link.label = label;
		link.type = type;
		link.url = url;
		return link;
	}
}
