/*
 * Declares the location and global-value services that an implementation provides. Location
 * listeners start with a CurrentOdvListener and an update duration, and are later removed or
 * stopped; the GPS, coarse and fine checks tell callers which providers can be used.
 */
package com.ixvatro.common.util;

import android.location.Location;
import android.location.LocationManager;

import com.ixvatro.common.util.GlobalDataManager.CurrentOdvListener;
import com.ixvatro.efa.basic.Odv;

/**
 * Global values and location services as the trip companion (Hermes) uses them.
 */
public interface IGlobalDataManager {
	public void adjustFineListenerLocationUpdatesParameters(long duration);

	public boolean checkGPSAvailable();

	public Location getCurrentLocation();

	public Odv getCurrentOdv();

	public Object getGlobalValue(String identifier);

	public LocationManager getLocationManager();

	public boolean isCoarseAvailable();

	public boolean isFineAvailable();

	public void removeLocationListener(CurrentOdvListener listener);

	/**
	 * A value saved under an identifier is what getGlobalValue returns for that same identifier.
	 */
	public void saveGlobalValue(String identifier, Object value);

	public void startLocationListeners(CurrentOdvListener listener, long duration);

	public void stopLocationListeners();
}
