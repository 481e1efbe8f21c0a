/*
 * An Apache HttpClient request that sends the DELETE method but, through its entity-enclosing base
 * class, can carry a body, which the library's plain DELETE request cannot.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBodyRequest extends HttpEntityEnclosingRequestBase {

	public final static String METHOD_NAME = "DELETE";

	public String getMethod() {
		return METHOD_NAME;
	}

	public HttpDeleteWithBodyRequest(final String uri) {
		super();
		// A malformed string makes URI.create throw IllegalArgumentException.
		setURI(URI.create(uri));
	}

	public HttpDeleteWithBodyRequest(final URI uri) {
		super();
		setURI(uri);
	}

	public HttpDeleteWithBodyRequest() {
		super();
	}
}
