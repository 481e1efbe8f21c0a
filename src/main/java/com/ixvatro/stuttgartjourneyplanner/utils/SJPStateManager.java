/*
 * Keeps one shared instance that counts screen-to-screen state changes and persists the counts in
 * a private app file. changeToState records each "from > to" pair and advances the current state.
 * load replaces the in-memory counts with the file's key=value lines, and save writes them back.
 * startFirebaseAnalytics counts callers and initialises its fields only on the first call.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;

import com.ixvatro.common.util.GlobalDataManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class SJPStateManager
{
 private Context context;
	/**
	 * Created lazily by getInstance with an unguarded null check.
	 */
	private static SJPStateManager instance = null;
	private final static String FILENAME = "stateChanges.txt";
	private final static int SESSION_TIMEOUT = 10 * 60 * 1000; // 10 minutes
	
	private int analyticsReferenceCount = 0;
	private String currentState = "root";
	
	private boolean isFirebaseAnalyticsRunning = false;
	
	/**
	 * Keyed by "previous > next" state; the values are transition counts. load and save share this
	 * map.
	 */
	private final HashMap<String,Integer> stateChangeCount = new HashMap<String,Integer>();
	
	private long lastStateChange = 0;
	
	public static SJPStateManager getInstance()
	{
		if(instance == null)
		{
			instance = new SJPStateManager();
		}
		return instance;
	}
	
	private SJPStateManager()
	{
	}
	
	public void changeToState(String newState)
	{
		try
		{
			// From "root", changeToState("map") counts "root > map" as 1 and makes "map" the
			// current state; a later change to "list" counts "map > list".
			String identifier = currentState + " > " + newState;
			if(!stateChangeCount.containsKey(identifier))
			{
				stateChangeCount.put(identifier,0);
			}
			int count = stateChangeCount.get(identifier);
			stateChangeCount.put(identifier,count + 1);
			currentState = newState;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public boolean isFirebaseAnalyticsRunning()
	{
		return isFirebaseAnalyticsRunning;
	}
	
	/**
	 * Clears the counts before reading, so a missing or unreadable file leaves the map empty.
	 */
	public void load(Context context)
	{
		stateChangeCount.clear();
		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(FILENAME);
			byte byteString[] = new byte[1024];
			int readChars = 0;
			String fileContent = "";
			while(readChars > -1)
			{
				readChars = inputStream.read(byteString);
				if(readChars > 0)
				{
					// Each chunk is decoded separately with the default charset and appended until
					// read returns -1.
					fileContent += new String(byteString,0,readChars);
				}
			}
			
			String lines[] = fileContent.split("\n");
			
			for(String actLine : lines)
			{
				// A key containing "=" would be split at that sign, so state names must avoid "="
				// and newlines to survive save and load.
				String parts[] = actLine.split("=");
				// A malformed line, or the single empty line of an empty file, throws here; the
				// broad catch stops the loop, so entries parsed before it stay loaded.
				int count = Integer.parseInt(parts[1]);
				stateChangeCount.put(parts[0], count);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try {
				if(inputStream != null)
				{
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	public void save(Context context)
	{
		FileOutputStream outputStream = null;
		
		try
		{
			// MODE_PRIVATE replaces the file, so each save rewrites every count as one "key=value"
			// line.
			outputStream = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			Iterator<String> iterator = stateChangeCount.keySet().iterator();
			while(iterator.hasNext())
			{
				String next = iterator.next();
				int value = stateChangeCount.get(next);
				String log = next + "=" + value + "\n";
				byte[] logBytes = log.getBytes();
				outputStream.write(logBytes,0,logBytes.length);
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				if(outputStream != null)
				{
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Only the first call, while the count is 0, sets the running flag, stores the context and the
	 * start time; later calls just raise the count.
	 */
	public void startFirebaseAnalytics(Context context)
	{
	  	// if multiple application instances are running
	  	if(analyticsReferenceCount == 0)
	  	{
	  		isFirebaseAnalyticsRunning = true;
  		  String version = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
  		  
  		  this.context = context;
  		  lastStateChange = System.currentTimeMillis();
	  	}
	  	analyticsReferenceCount++;
	}
	
	public void stopFirebaseAnalytics()
	{
	}

}
