/*
 * Provides one shared instance, created on the first getInstance call, that keeps analytics and
 * state-change fields such as the current state name, a per-state counter map and the time of the
 * last change.
 */
package com.ixvatro.common.util;

import android.content.Context;

import java.util.HashMap;

public class StateManager {

	private static StateManager instance = null;

	private int analyticsReferenceCount = 0;
	/**
	 * 600 * 1000 milliseconds, which is ten minutes.
	 */
	private static final int SESSION_TIMEOUT = 600 * 1000;
    private static final String FILENAME = "stateChanges.txt";

    /**
     * The state name before any change is "root".
     */
    private String currentState = "root";
    private String uaNumber;
	private boolean isGoogleAnalyticsRunning = false;
    private final HashMap<String, Integer> stateChangeCount = new HashMap<String, Integer>();
    private long lastStateChange = 0;

    private Context context;
	
	// Singleton Accessor
	public static StateManager getInstance()	{
		// Built lazily on the first call; every later call returns the same object.
		if(instance == null) {
			instance = new StateManager();
		}
		return instance;
	}

	// Private Constructor
	private StateManager() {
		// nothing to do here
	}
	

	public boolean isGoogleAnalyticsRunning() {
		return isGoogleAnalyticsRunning;
	}

	public void trackEvent(String category, String event, String label, int value) {

	}

	public void startGoogleAnalytics(String uaNumber, Context context) {

	}
	
	public void stopGoogleAnalytics() {
		
	}
	
	public void changeToState(String stateName) {

	}

    public void save(Context context) {

	}

	public void load(Context context) {

	}

	public void dispatchLocalhits() {

	}
}
