package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A sign to follow at a turn instruction: its kind, its text and, where there is one, the URL of
 * its image.
 */
public class Sign implements Serializable {

	/** The kinds of sign the server names in "signs/sign/ty". */
	public enum SignType {
		DIRECTION, EXIT, PLATFORM, STREET
	}

	private SignType type;
	private String text = "";
	private String url;

	public SignType getType() {
		return type;
	}

	public void setType(SignType type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
