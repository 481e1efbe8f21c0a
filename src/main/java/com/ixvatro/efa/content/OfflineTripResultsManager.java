/*
 * Stores trip-search responses as XML files in an "offline_trips" folder under the external cache
 * directory and parses them back into an in-memory list of OfflineTripResults.
 * saveConnectionTripResults writes the response to a new file and then starts a full reload. The
 * reload runs on its own thread, clears the list, queues every file in the folder, and lets
 * loadNextFile parse the queue one file at a time. removeOfflineTrips deletes one file and its
 * list entry. currentOfflineTrip is shared with onContentUpdate, which appends incoming trips to
 * the entry being built.
 */
package com.ixvatro.efa.content;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OfflineTripResultsManager implements LiveUpdateListener {

	/**
	 * Singleton instance
	 */
	private static OfflineTripResultsManager instance = null;
	
	protected ArrayList<File> filesToLoad = new ArrayList<File>();
	
	/**   
	 * Singleton getter method for the OfflineTripResultsManager
	 * @return The OfflineTripResultsManager instance
	 */
	public static OfflineTripResultsManager getInstance()
	{
		if (instance == null)
		{
			instance = new OfflineTripResultsManager();
		}
		return instance;
	}
	
	/**   
	 * Private constructor for the singleton class
	 */
	private OfflineTripResultsManager()
	{		
	}


	private OfflineTripResults currentOfflineTrip = null;
	
	/**
	 * One stored response: its key (the file name without its four-character extension), the time
	 * parsed from that key, the parsed trips and the raw XML text.
	 */
	public class OfflineTripResults
	{
		private String key = null;
		private long storageTime = 0;
		private ArrayList<Trip> trips = null;
		private String response = null;
		/**
		 * Origin and destination come from the first trip only and are null when the response held
		 * no trips.
		 */
		public Odv getDestination() {
			if (trips.size() == 0)
				return null;
			return trips.get(0).getDestination();
		}
		public String getKey() {
			return key;
		}
		public Odv getOrigin() {
			if (trips.size() == 0)
				return null;
			return trips.get(0).getOrigin();
		}
		public String getResponse() {
			return response;
		}
		public long getStorageTime() {
			return storageTime;
		}
		public ArrayList<Trip> getTrips() {
			return trips;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public void setResponse(String response) {
			this.response = response;
		}
		public void setStorageTime(long storageTime) {
			this.storageTime = storageTime;
		}
		
	}
	
	private final ArrayList<OfflineTripResults> listOfTripResults = new ArrayList<OfflineTripResults>();
	/**
	 * Returns the live list, so callers iterating it should lock on it as the loader does.
	 */
	public ArrayList<OfflineTripResults> getListOfTripResults()
	{
		return listOfTripResults;
	}
	
	/* File System Access */
	protected File getRootDir()
	{
		File cacheDir = ExternalStorageManager.getInstance().getExternalCacheDir();
		File offlineTripsDir = new File(cacheDir,"offline_trips");
		if (!offlineTripsDir.exists())
			offlineTripsDir.mkdirs();
		return offlineTripsDir;
	}
	
	public void loadConnectionTripResults(Context context)
	{
		// The list is emptied and refilled by the background thread, one load at a time, so a
		// reader may see it empty or partly filled until loading ends.
		/* Load trips in separate thread */
        Runnable loadTrips = new Runnable() {          
            public void run() {
              synchronized (OfflineTripResultsManager.this) {
        		try {
        			synchronized (listOfTripResults) {
        				listOfTripResults.clear();
        			}
        			filesToLoad.clear();
        			File rootDir = getRootDir();
        			// Any exception while listing or queueing files is logged and ends this load,
        			// leaving the list without those entries.
        			File[] files = rootDir.listFiles();
        			// listFiles gives null when the folder cannot be read, and the resulting
        			// exception lands in the catch below.
        			for (File file : files) {
        				filesToLoad.add(file);
        			}
        			loadNextFile();
        		} catch (Exception ex) { 
        			Log.e("OfflineTripResults", "Loading offline trips failed", ex);
        		}
              }
            }
        };
        Thread t = new Thread(loadTrips);
        t.start();		
	}
	
	protected void loadNextFile() 
	{
		// Ends the recursion; each call consumes one queued file and calls itself again.
		if (filesToLoad.size() == 0)
			return; /* Finished loading all files */
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		File file = filesToLoad.remove(0);
		
		/* Initialize Trip */
		currentOfflineTrip = new OfflineTripResults();
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			String dataString = TextHelper.readFully(fin);
			ArrayList <Trip> tripsInResponse = new ArrayList<Trip>();
			TripResponseHandler tripResponseHandler = new TripResponseHandler(tripsInResponse, null);
			// A missing configuration for the active key throws here, and the file is skipped by
			// the outer catch.
			String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
			byte[] data;
			try {
				// An unknown or null encoding name falls back to the platform default charset.
				data = dataString.getBytes(encoding);
			}
			catch (Exception ex) {
				/* Use default otherwise */
				data = dataString.getBytes();
			}
			HttpRequest.parseXmlResponse(data, tripResponseHandler);
			// For "12345.xml" the key is "12345" and storageTime is 12345. A name that is not a
			// number fails parseLong, so the entry is never added.
			currentOfflineTrip.key = file.getName().substring(0, file.getName().length() - 4);
			currentOfflineTrip.trips = tripsInResponse;
			currentOfflineTrip.storageTime = Long.parseLong(currentOfflineTrip.key);
			currentOfflineTrip.response = dataString;
			synchronized (listOfTripResults) {
				listOfTripResults.add(currentOfflineTrip);
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after both success and failure, so one bad file does not stop the rest of the
		// queue.
		loadNextFile();
	}

	@Override
	public void onContentUpdate(Object content, Object data) {
		// Trips go to the entry most recently created by loadNextFile; anything that is not a
		// Trip, or arrives before any load, is ignored.
		if (data instanceof Trip && currentOfflineTrip != null) {
			Trip trip = (Trip) data;
			currentOfflineTrip.trips.add(trip);
		}
		
	}

	public void removeOfflineTrips(String key) {
		File rootDir = getRootDir();
		File file = new File(rootDir, key+".xml");
		// If deletion fails the list is left unchanged. A missing file still lets the matching
		// entry be removed.
		if (file.exists()) {
			boolean deleted = file.delete();
			if (!deleted)
				return;
		}
		synchronized (listOfTripResults) {
		for (int i=0; i<listOfTripResults.size(); i++)
		{
			if (listOfTripResults.get(i).getKey().equals(key))
			{
				listOfTripResults.remove(i);
				// Only the first entry with this key is removed.
				return;
			}
		}
		}
	}

	public boolean saveConnectionTripResults(Context context, Odv origin, Odv destination, TripRequest tripRequest) {
		try {			
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			String encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).URLEncoding;
			String key = origin.getParameterString("origin", encoding) + ";" + destination.getParameterString("destination", encoding);
		
			byte[] bytes = tripRequest.getResponse();
			encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
			String xml = null;
			try {
				xml = new String(bytes, encoding);
			}
			catch (Exception ex) {
				xml = new String(bytes);
			}
			
			/* Store request */
			FileOutputStream fos = null;
			File stopsFile = null;
			File rootDir = getRootDir();
			stopsFile = new File(rootDir, DateTimeHelper.now()+".xml");
			try {	
				fos = new FileOutputStream(stopsFile);
				// The decoded text is written back with the platform default charset, not the
				// configured XML encoding.
				fos.write(xml.getBytes());

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			finally {
				// An exception from close reaches the outer catch, and the method returns false.
				if (fos != null)
					fos.close();
			}
			// The reload is asynchronous, so the list may not hold the new entry yet when this
			// returns true.
			loadConnectionTripResults(context);
		}
		catch (Exception ex) {
			Log.e("TripHelper", "Exception: " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
}
