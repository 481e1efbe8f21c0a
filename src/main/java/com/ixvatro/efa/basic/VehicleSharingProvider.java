package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A vehicle sharing provider of the remote configuration ("modeSharing/provider"): its id, the
 * key that names it, its type and whether it is enabled.
 */
public class VehicleSharingProvider implements Serializable {

	private String id;
	private String key;
	private String type;
	private boolean enabled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
