package com.ixvatro.common.util;

/**
 * User-facing text for a failed HTTP request: a short header and a longer description.
 */
public class MDVHttpRequestError {
	private final String header;
	private final String description;

	public MDVHttpRequestError(String header, String description) {
		this.header = header;
		this.description = description;
	}

	public String getHeader() {
		return header;
	}

	public String getDescription() {
		return description;
	}
}
