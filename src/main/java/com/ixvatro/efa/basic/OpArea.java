/*
 * A plain holder that a parser fills through setters. Unlike fields that default to empty strings,
 * every field here starts as null, so callers of getId, getProviderId, getProviderUrl or
 * getProviderApp must allow for null. All fields are Strings, so default Java serialization covers
 * each one.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * Operating area of a sharing provider, as the server's opArea list gives it (oAId, pId, pN,
 * type, mot, URL, android).
 */
public class OpArea implements Serializable {

	private String id;
	private String providerId;
	private String providerName;
	private String type;
	private String mot;
	private String providerUrl;
	private String providerApp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMot(String mot) {
		this.mot = mot;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getProviderApp() {
		return providerApp;
	}

	public void setProviderApp(String providerApp) {
		this.providerApp = providerApp;
	}
}
