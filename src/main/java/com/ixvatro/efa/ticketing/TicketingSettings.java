package com.ixvatro.efa.ticketing;

import android.content.SharedPreferences;

/**
 * Settings of one ticketing backend, kept in the given preferences.
 */
public abstract class TicketingSettings {

	protected final SharedPreferences preferences;

	public TicketingSettings(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public abstract void load();

	public abstract void save();
}
