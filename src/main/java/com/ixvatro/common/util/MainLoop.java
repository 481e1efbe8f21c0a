package com.ixvatro.common.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Singleton
 * 
 * Heartbeats may shift due to slowness of the listeners, since all listeners
 * are called one after another on each beat.
 * 
 */
public class MainLoop implements IMainLoop{
	
	private static MainLoop instance;
	
	/**
	 * True = not paused and listeners available
	 */
	private boolean isRunning = false;
	
	public interface HeartbeatListener
	{
		public void onHeartbeat(long timeSinceLastBeat);
	}
	
	private final List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
	
	private long lastHeartbeat = 0;
	
	/**
	 * Time in ms between two heartbeats.
	 */
	private long period = 3 * 1000;
	
	/**
	 * Bound to the Looper of the thread that first calls getInstance, which must have one. All
	 * beats run on that thread.
	 */
	private final Handler loopHandler = new Handler();
	
	private final Runnable loop = new Runnable() {
		
		@Override
		public void run() {
			// On the first beat lastHeartbeat is still 0, so this is the full epoch time in
			// milliseconds.
			long timeSinceLastBeat = System.currentTimeMillis() - lastHeartbeat;
			try {
				// Listeners run under this lock. Adding or removing one from inside onHeartbeat
				// ends the loop; the outer catch logs it, and the remaining listeners are skipped
				// for this beat.
				synchronized (listeners) {
					for (HeartbeatListener hl : listeners) {
						try {
							hl.onHeartbeat(timeSinceLastBeat);
						} catch (Exception e) {
							MDVLogger.w("MainLoop",
									"Problem in onHeartbeat for listener: " + hl.toString());
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				MDVLogger.w("MainLoop", "Exception while accessing listener array.");
				e.printStackTrace();
			}
			
			// Set after the listeners run, so the next gap is measured from the end of this beat.
			lastHeartbeat = System.currentTimeMillis();

			if(isRunning)
			{
				// setPeriod takes effect here, at the next reschedule.
				loopHandler.postDelayed(this, period);
			}
		}
	};
	
	/**
	 * Get the singleton instance
	 * @return
	 */
	public static MainLoop getInstance()
	{
		if(instance == null)
		{
			instance = new MainLoop();
		}
		return instance;
	}
	
	private MainLoop()
	{
		
	}
	
	/**
	 * 
	 * @param hl new listener
	 */
	@Override
	public synchronized void addListener(HeartbeatListener hl) {
		synchronized (listeners) {
			//Add only distinct new non null listeners...
			if(hl!=null && !listeners.contains(hl))
			{
				// The first listener restarts the loop; the first beat follows one period later.
				if (listeners.size() == 0) {
					revive();
				}
				MDVLogger.v("MainLoop", "Adding listener: " + hl.toString());
				this.listeners.add(hl);
				String listnames = "";
				for (HeartbeatListener listener : listeners) {
					listnames += listener.toString() + ",";
				}
				MDVLogger.v("MainLoop", "Now having " + listeners.size()
						+ " listener(s): " + listnames);
			}	
		}
	}
	
	public long getPeriod() {
		return period;
	}
	
	public boolean hasListener(HeartbeatListener hb)
	{
		return listeners.contains(hb);
	}
	
	/**
	 * 
	 * @param hl listener to remove
	 */
	@Override
	public synchronized void removeListener(HeartbeatListener hl) {
		if(hl==null)
		{
			return;
		}
		synchronized (listeners) {
			MDVLogger.v("MainLoop", "Removing listener: " + hl.toString());
			listeners.remove(hl);
			String listnames = "";
			for (HeartbeatListener listener : listeners) {
				listnames += listener.toString() + ",";
			}
			MDVLogger.v("MainLoop", "Now having " + listeners.size() + " listener(s): " + listnames);
			if(listeners.size()==0)
			{
				// A beat that is already posted is cancelled and not rescheduled.
				stopLoop();
			}
		}
	}
	
	public void revive()
	{
		if(!isRunning)
		{
			//First try to start in order to avoid an inconsistent state when the request can't be afforded.
			if(loopHandler.postDelayed(loop, period))
			{
				isRunning = true;
			}
		}
	}

	/**
	 * @param period time in ms between two heartbeats
	 */
	@Override
	public void setPeriod(long period) {
		this.period = period;
	}
	
	public void stopLoop()
	{
		isRunning = false;
		loopHandler.removeCallbacks(loop);
	}
}
