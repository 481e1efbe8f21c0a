package com.ixvatro.efa.ticketing.dummy;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

/**
 * The test backend keeps no settings of its own.
 */
public class AsyncDummySettings extends TicketingSettings {

	public AsyncDummySettings(SharedPreferences preferences) {
		super(preferences);
	}

	@Override
	public void load() {
	}

	@Override
	public void save() {
	}
}
