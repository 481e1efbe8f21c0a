package com.ixvatro.common.hermes;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;

import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGlobalDataManager;
import com.ixvatro.common.util.IMainLoop;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier;
import com.ixvatro.efa.json.JSONHelper;
import com.ixvatro.efa.util.TwoReturnValues;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The Class HermesControl.
 */
public class HermesControl implements MainLoop.HeartbeatListener, HermesCallback, PseudoRealtimeNotifier.IRealtimeNotifierListener {

	// household ///////////////////////////////////////////////////////////////
	/** The Constant LOCATION_UPDATES_COMMON. */
	public final static int LOCATION_UPDATES_COMMON = 1;
	
	/** The Constant LOCATION_UPDATES_COARSE. */
	public final static int LOCATION_UPDATES_COARSE = 2;

	/** The Constant LOCATION_UPDATES_FINEST. */
	public final static int LOCATION_UPDATES_FINEST = 0;
	
	/** The heartbeat. */
	private long heartbeat;

	/** The object id. */
	private int objectID = -1;

	/** The slow loop last run. */
	private long slowLoopLastRun;

	/** The last run. */
	private long lastRun;  // too big an interval might indicate an overflow in the clock?

	/** The last timer. */
	private long lastTimer = SystemClock.elapsedRealtime();

	/** The latest pos update timestamp. */
	private long latesPosUpdateTimestamp;

	/** The Constant LOOP_INTERVAL_FAST. */
	private final static int LOOP_INTERVAL_FAST = 2000;

	/** The Constant LOOP_INTERVAL_SLOW. */
	private final static int LOOP_INTERVAL_SLOW = 60000;

	/** The Constant TIMER_FREQUENCY. */
	private final static int TIMER_FREQUENCY = 15000;

	/** The Constant LOG_TAG. */
	private final static String LOG_TAG = "HermesControl";

	// working ///////////////////////////////////////////////////////////////
	/** Whether debugging mode is enabled. */
	public static boolean DEBUGGING_MODE_ENABLED = false;

	/** The event queue. */
	BlockingQueue<HermesEvent> eventQueue = new ArrayBlockingQueue<HermesEvent>(30);

	/** The hermes. */
	private Hermes hermes;

	/** The current trip. */
	protected volatile Trip currentTrip = null;

	/** The hermes thread. */
	private Thread hermesThread;

	/** The current location. */
	private volatile Location currentLocation = null;

	/** The current odv. */
	private volatile Odv currentOdv = null;

	/** The listeners. */
	private volatile List<HermesListener> listeners = new CopyOnWriteArrayList<HermesListener>();

	/** The is running. */
	protected boolean isRunning = false;

	/** The is gps fix. */
	public boolean isGPSFix;

	/** The trips. */
	private List<Trip> trips = new ArrayList<Trip>();

	/** The current departure stamp. */
	protected long currentDepartureStamp = 0;

	/** The current arrival stamp. */
	protected long currentArrivalStamp = 0;

	/** The current number of partial trips. */
	protected int currentNumberOfPartialTrips = 0;

	/** The current origin. */
	protected Odv currentOrigin = null;

	/** The current destination. */
	protected Odv currentDestination = null;

	/** The arrival trip event. */
	private HermesTripEvent arrivalTripEvent;

	/** The is sleeping. */
	private boolean isSleeping;	// if not sleeping then HERMES is fully awake

	/** The manager. */
	protected IGlobalDataManager manager;

	/** The main loop. */
	protected IMainLoop mainLoop = null;

	/** The noise maker. */
	NoiseMaker noiseMaker = null;

	/** The hermes location listener. */
	GlobalDataManager.CurrentOdvListener hermesLocationListener = new GlobalDataManager.CurrentOdvListener() {
		
		@Override
		public void onNewCurrentOdv(Odv currentOdv) {

			// The change check uses the manager's current Odv, while the stored copy is taken from
			// the callback argument.
			Odv newOdv = manager.getCurrentOdv();
			if(newOdv.hasValidCoordinates()){
				if(HermesControl.this.currentOdv == null || !HermesControl.this.currentOdv.equals(newOdv)){
					// take the reply as it has new coordinates
					HermesControl.this.currentOdv = currentOdv.copy();
					HermesControl.this.currentLocation = manager.getCurrentLocation();
					// A real time of -1 marks an invalid time; it is replaced with the current
					// HERMES time.
					if(HermesControl.this.currentOdv.getRealTime() == -1){
						HermesControl.this.currentOdv.setRealTime(hermes.hermesTime());
						Log.d(LOG_TAG, "WARNING: received Odv with invalid time. Set real time to: "+hermes.hermesTime());
					}

					// Set before the null check, so a position with a null location still resets
					// the one-minute timer in onHeartbeat but produces no event.
					latesPosUpdateTimestamp = SystemClock.elapsedRealtime();

					if(currentLocation == null){
						Log.w(LOG_TAG,"Location is null!");
						return;
					}
					// Only GPS fixes are copied into currentLocationGPS. The compare ignores case,
					// and event 0 below is produced for every provider.
					if(currentLocation.getProvider().equalsIgnoreCase("GPS")){
						// only considering GPS at this point...
						// TODO: use a combination of all providers
						currentLocationGPS.set(currentLocation);
					}

					produceEvent(HermesEvent.HERMES_EVENT_POSITION_UPDATE,HermesControl.this.currentOdv,currentLocation);
				}
			}
		}
		@Override
		public void onUpdatesStopped(GlobalDataManager.CurrentOdvListener.LocationErrors errorCode) {
		}
	};

	/** The current location gps. */
	private final Location currentLocationGPS = new Location("GPS"); 

	/** The looper queue. */
	private final List<TwoReturnValues<Long, Runnable>> looperQueue = Collections.synchronizedList(new ArrayList<TwoReturnValues<Long, Runnable>>());

	/** The wake up runnable. */
	Runnable wakeUpRunnable = new Runnable() {

		@Override
		public void run() {
			wakeUp();
		}
	};

	/**
	 * The Class HermesRunnable.
	 */
	class HermesRunnable{  

		/** The execution timestamp. */
		public long executionTimestamp;

		/** The runnable. */
		public Runnable runnable;
	}

	/** The scheduled runnables. */
	List<HermesRunnable> scheduledRunnables = Collections.synchronizedList(new ArrayList<HermesRunnable>());

	/**
	 * Serialize trip.
	 *
	 * @param trip
	 *            the trip
	 */
	// Write trip to SDCard for debugging ////////////////////////
	public static synchronized void serializeTrip(final Trip trip){
		// Nothing is written unless debugging mode is on. The write runs on its own thread, so
		// synchronized only covers starting it.
		if(!DEBUGGING_MODE_ENABLED){
			return;
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				File extStorDir = Environment.getExternalStorageDirectory();
				if(extStorDir == null){
					return;
				}
				File dir = new File(extStorDir+File.separator+"HERMES");
				try{
					if(!dir.exists()){
						dir.mkdirs();
					}

					JSONObject tripJson = JSONHelper.tripToJSON(trip);

					// Trips with the same short name overwrite the same file.
					String filename = trip.shortName()+".tdat";

					File file = new File(dir, filename);

					FileWriter fw = new FileWriter(file);
					BufferedWriter bw = new BufferedWriter(fw);
					bw.write(tripJson.toString());
					bw.close();
					fw.close();
				} catch (Exception e) {
					// Any failure is only printed; the caller is never told.
					e.printStackTrace();
				}
			}

		}).start();
		return;
	}

	/**
	 * Instantiates a new hermes control.
	 *
	 * @param context
	 *            the context
	 * @param manager
	 *            the manager
	 * @param mainLoop
	 *            the main loop
	 */
	public HermesControl(Context context, IGlobalDataManager manager, IMainLoop mainLoop){
		this.manager = manager;
		this.mainLoop = mainLoop;
		hermes = new Hermes(context, manager, eventQueue, this);
		// Used by equals and hashCode. Two instances are equal only when these IDs match.
		objectID = new Random().nextInt()+(int) System.currentTimeMillis();
		this.mainLoop.addListener(this);
	}

	/**
	 * The copy shares the same listener list, so adding or removing on either affects both.
	 * objectID stays -1 and there is no Hermes or main loop, so getHermesTime returns -1.
	 */
	public HermesControl(HermesControl hermesControl) {
		this.manager = hermesControl.getManager();
		this.listeners = hermesControl.getListeners();
	}

	/**
	 * Adds the listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void addListener(HermesListener listener) {
		if(listener == null){
			throw new IllegalArgumentException("You MUST provide a listener.");
		}
		// Duplicates are judged by the listener's equals and are ignored.
		if(listeners.contains(listener)){
			Log.d(LOG_TAG, "The given listener "+listener.getClass()+" is already in the list. Ignore it.");
		} else {
			StringBuffer sb = new StringBuffer("Add a new listener: ");
			sb.append(""+listener.getClass()+" [");

			for (HermesListener bl : listeners){
				sb.append(""+bl.getClass()+" ");
			}
			Log.i(LOG_TAG, sb.append("]").toString());
			listeners.add(listener);
		}
	}

	/**
	 * Choose this old Trip instead of the current Trip.
	 *
	 * @param trip
	 *            the trip
	 */
	public void earlierTripChoosen(Trip trip) {
		manager.saveGlobalValue("SelectedTrip", trip);
		informListeners(HermesListener.MessageHeaders.BEST_TRIP_CHOSEN, trip);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o){
		if(o == null){
			return false;
		}
		boolean equality = false;

		if(o instanceof HermesControl){
			HermesControl hermesControl = (HermesControl) o;
			if(this.getObjectID() == hermesControl.getObjectID()){
				equality = true;
			}
		}
		return equality;
	}

	/**
	 * Looks for a trip that departs after the current HERMES time but earlier than the
	 * current trip and is time invariant to it.
	 * @see com.ixvatro.common.hermes.HermesCallback#findPossibleEarlierTrip()
	 */
	@Override
	public Trip findPossibleEarlierTrip() {
		if(currentTrip == null){
			return null;
		}

		// Locks whichever list is current; setTrips replaces the reference rather than the
		// contents.
		synchronized (trips) {
			for(Trip trip : trips){
				Log.d(LOG_TAG, "current: "+currentTrip.toFormattedString()+" trip: "+trip.toFormattedString()+" ht: "+DateTimeHelper.getTimeString(hermes.hermesTime(),null));
				// Both bounds are strict. The first match in list order is returned, not
				// necessarily the earliest departure.
				if(trip.getRealtimeDepartureStamp() > hermes.hermesTime() &&
						trip.getRealtimeDepartureStamp() < currentTrip.getRealtimeDepartureStamp() &&
						trip.timeInvariant(currentTrip)){
					Log.d(LOG_TAG, "Found an earlier trip: "+trip.toFormattedString());
					return trip;
				} 
			}
		}

		Log.d(LOG_TAG, "No appropriate trip found. Returning null.");
		return null;
	}

	/**
	 * Makes HERMES use the given event as its current one.
	 *
	 * @param ted
	 *            the ted
	 */
	public void forceNewHermesEvent(HermesTripEvent ted) {
		hermes.newCurrent(ted);
	}

	/**
	 * Returns the {@link HermesTripEvent} which HERMES identified (the very last one). Can be NULL.
	 * Not be confused with the {@link TripEvent}.
	 * 
	 * @return the current trip event, if available.
	 */
	public HermesTripEvent getCurrentTripEvent(){
		return hermes.getCurrentEvent();
	}

	/**
	 * Gets the current trip event index.
	 *
	 * @return the current trip event index
	 */
	public int getCurrentTripEventIndex() {
		return hermes.getCurrentTripEventIndex();
	}

	/**
	 * Gets the hermes time.
	 *
	 * @return the hermes time
	 */
	public long getHermesTime() {
		if(hermes != null){
			return hermes.hermesTime();
		}
		return -1;
	}

	/**
	 * Gets the listeners.
	 *
	 * @return the listeners
	 */
	public List<HermesListener> getListeners() {
		return listeners;
	}

	/**
	 * Gets the manager.
	 *
	 * @return the manager
	 */
	private IGlobalDataManager getManager() {
		return manager;
	}

	/**
	 * Gets the next upcoming trip event.
	 *
	 * @return the next upcoming trip event. MIGHT BE NULL!
	 */
	public HermesTripEvent getNextTripEvent(){
		return hermes.getTed();
	}

	/**
	 * Gets the object id.
	 *
	 * @return the object id
	 */
	private int getObjectID() {
		return objectID;
	}

	/**
	 * Gets the trip events of the current trip.
	 *
	 * @return the trip events of current trip
	 */
	public List<HermesTripEvent> getTripEventsOfCurrentTrip(){
		return hermes.getTripEventsOfCurrentTrip();
	}

	/**
	 * Gets the trip points.
	 *
	 * @return the trip points
	 */
	public List<RoutePoint> getTripPoints() {
		return tripPoints;
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.common.hermes.HermesCallback#gotoSleep(long, boolean)
	 */
	@Override
	public void gotoSleep(long sleepTime, boolean autoFinished) {
		informListeners(HermesListener.MessageHeaders.POWER_SAVE_MODE_ON, sleepTime, autoFinished);
		manager.removeLocationListener(hermesLocationListener);
		// The location listener is removed so no positions arrive while asleep. The wake-up goes
		// into looperQueue, which onHeartbeat still checks.
		isSleeping = true;
		
		// saturate instead of overflowing so that very long sleeps never wake up early
		long now = SystemClock.elapsedRealtime();
		long wakeUpTime = sleepTime > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + sleepTime;
		looperQueue.add(new TwoReturnValues<Long, Runnable>(wakeUpTime, wakeUpRunnable));
		
		Log.d(LOG_TAG, "Going to sleep. Will wake up at: "+DateTimeHelper.getTimeStringLong(hermes.hermesTime()+sleepTime) + ". That's in "+sleepTime+"[ms] runnable added to queue: "+wakeUpRunnable);
	}

	/**
	 * Logs the exception.
	 *
	 * @param e
	 *            the e
	 */
	private void handleException(Exception e){
		if(e.getLocalizedMessage() != null){
			Log.e(LOG_TAG, e.getLocalizedMessage());
		} else {
			Log.e(LOG_TAG, "localized message is null");
		}
		e.printStackTrace();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode(){
		return objectID;
	}

	/**
	 * Informs all the different listeners about a new Event.
	 *
	 * @param msgHeader
	 *            the msg header
	 * @param resultObj
	 *            the result obj
	 */
	protected void informListeners(HermesListener.MessageHeaders msgHeader, Object... resultObj){
		if(msgHeader == null){
			throw new IllegalArgumentException("Must send out a valid message.");
		}

		long ts1 = SystemClock.elapsedRealtime();
		// If a listener throws, keep the application running.
		try{
			ListIterator<HermesListener> iter = listeners.listIterator();
			HermesListener listener;
			while(iter.hasNext()){
				listener = iter.next();
				listener.onSomethingHappened(msgHeader, resultObj);
			}
			Log.d(LOG_TAG, "BENCHMARK "+LOG_TAG+"#informListeners took"+(SystemClock.elapsedRealtime()-ts1));
		} catch(Exception e){
			handleException(e);
		}
	}

	/**
	 * Sets up the NoiseMaker according to the sound settings.
	 */
	public void initSoundSystem(HermesSettings hermesSettings, Context cxt, TextToSpeechEngine speechEngine){
		// The old NoiseMaker is detached first so that re-initialising never leaves two
		// registered. Any other sound setting leaves none at all.
		if(noiseMaker != null){
			// remove old NoiseMaker first
			removeListener(noiseMaker);
			noiseMaker = null;
		}
		if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_VIBRATE ){
			noiseMaker = new NoiseMaker(cxt, null);
			noiseMaker.setVibrateEnabled(true);			
		}

		else if(hermesSettings.soundSettings == HermesSettings.SOUND_SETTINGS_SPEECH){
			noiseMaker = new NoiseMaker(cxt, speechEngine);
			noiseMaker.setVibrateEnabled(true);
		}

		if(noiseMaker != null){
			noiseMaker.setSpeakWelcomeMessage(hermesSettings.speakWelcomeMessage);
		}

		if(noiseMaker != null){ 
			addListener(noiseMaker);
		}
	}

	/**
	 * Checks if is gPS fix.
	 *
	 * @return true, if is gPS fix
	 */
	public boolean isGPSFix() {
		return isGPSFix;
	}

	/**
	 * Checks if is running.
	 *
	 * @return true, if is running
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Checks if is sleeping.
	 *
	 * @return true, if is sleeping
	 */
	public boolean isSleeping(){
		return isSleeping;
	}

	/**
	 * Informs the listeners about a low battery.
	 */
	public void lowBattery() {
		informListeners(HermesListener.MessageHeaders.LOW_BATTERY);
	}

	/**
	 * Number of listeners.
	 *
	 * @return the int
	 */
	public int numberOfListeners() {
		return listeners.size();
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.common.util.MainLoop.HeartbeatListener#onHeartbeat(long)
	 */
	@Override
	public void onHeartbeat(long time) {
		synchronized (this){
			if(!isRunning){
				return;
			}
			
			// check looperQueue
			Iterator<TwoReturnValues<Long, Runnable>> qIterator = looperQueue.iterator();
			while(qIterator.hasNext()){
				TwoReturnValues<Long, Runnable> tr = qIterator.next();
				// Strictly greater, so an entry runs on the first heartbeat after its time. It
				// runs on the heartbeat thread while this object's lock is held.
				if(SystemClock.elapsedRealtime() > tr.firstValue){
					tr.secondValue.run();
					qIterator.remove();
				}
			}
			
			// WATCHDOG TIMER: limit execution frequency
			if (SystemClock.elapsedRealtime() - heartbeat < LOOP_INTERVAL_FAST) {
				return;
			}
			heartbeat = SystemClock.elapsedRealtime();

			// short-circuit execution if sleeping
			if (isSleeping) {
				lastRun = System.currentTimeMillis();
				return;
			}

			// latesPosUpdateTimestamp starts at 0 and is not reset here. So once uptime is past a
			// minute, a timer event is queued at most every TIMER_FREQUENCY ms until a position arrives.
			if ((SystemClock.elapsedRealtime() - latesPosUpdateTimestamp) > 60000
					&& (SystemClock.elapsedRealtime() - lastTimer) > TIMER_FREQUENCY) {
				// no position update for 1 min; queue a timer event
				produceEvent(HermesEvent.HERMES_EVENT_TIMER_UPDATE, System.currentTimeMillis());
				lastTimer = SystemClock.elapsedRealtime();
			}
			
			for(Iterator<HermesRunnable> iter = scheduledRunnables.iterator(); iter.hasNext(); ){
				HermesRunnable runnable = iter.next();
				// Compared against HERMES time, not the system clock. A due runnable is not run
				// here; it is handed to the event queue as type 9.
				if(runnable.executionTimestamp < hermes.hermesTime()){
					produceEvent(HermesEvent.HERMES_EVENT_SCHEDULED_RUNNABLE, runnable);
					iter.remove();
				}
			}
			
			
			long now = System.currentTimeMillis();
			long clockDelta = now - lastRun;
			// lastRun starts at 0, which makes the delta equal to now on the first pass; that case
			// is excluded. Only forward jumps count. For example, 1000000 to 1075000 gives 75000 >
			// 60000 and queues event 4, while a backward change gives a negative delta and is not
			// reported.
			if (clockDelta != now && clockDelta > 60000) {
				// system clock jumped by more than a minute since the last run
				Log.i(LOG_TAG, "Warning: System clock changed from: "+lastRun+" to: "+now);
				produceEvent(HermesEvent.HERMES_EVENT_SYSTEM_CLOCK_CHANGED, now);
			}
			lastRun = now;

			// do the slow loop stuff
			if (SystemClock.elapsedRealtime() - slowLoopLastRun > LOOP_INTERVAL_SLOW) {
				slowLoopLastRun = SystemClock.elapsedRealtime();
				runSlowLoop();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.efa.http.request.wrappers.PseudoRealtimeNotifier.IRealtimeNotifierListener#onTripsNeedsChanges(com.ixvatro.efa.basic.Trip, com.ixvatro.efa.basic.Trip, int)
	 * A realtime update has come: hand the trip's events to HERMES.
	 */
	@Override
	public void onTripsNeedsChanges(Trip trip, Trip comparedTrip, int schedule) {
		Log.d("HermesControl", "realtime has changed");
		List<TripEvent> events = TripEvent.generateFromTrip(trip, true);
		produceEvent(HermesEvent.HERMES_EVENT_TRIP_EVENT_CHANGED,HermesTripEvent.generateFromTripEvents(events));
	}

	/* (non-Javadoc)
	 * @see com.ixvatro.common.hermes.HermesCallback#onResult(com.ixvatro.common.hermes.HermesListener.MessageHeaders, java.lang.Object[])
	 */
	@Override
	public void onResult(HermesListener.MessageHeaders msgHeader, Object... resultObj) {
		// The branches only decide what is logged. Every message is passed on to the listeners
		// below.
		if (msgHeader.equals(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_DISTANCE) || msgHeader.equals(HermesListener.MessageHeaders.APPROACHING_TRIP_EVENT_TIME) || msgHeader.equals(HermesListener.MessageHeaders.CURRENT_CALCULATED)){
			if(resultObj.length > 0){
				Object resultObj0 = resultObj[0];
				if(resultObj0 instanceof TripEvent){
					TripEvent tripEvent = (TripEvent)resultObj0;
					int index = hermes.getTripEventsOfCurrentTrip().indexOf(tripEvent);
					Log.i(LOG_TAG, "HERMES was eager: "+msgHeader+" TripEvent index: "+index);
				}
			}
		}
		else{
			Log.i(LOG_TAG, "HERMES was eager: "+msgHeader+ " length: "+resultObj.length);
		}
		informListeners(msgHeader, resultObj);

	}

	/* (non-Javadoc)
	 * @see com.ixvatro.common.hermes.HermesCallback#onTripNotFeasibleAnymore(com.ixvatro.efa.basic.Trip, com.ixvatro.efa.basic.PartialTrip, com.ixvatro.efa.basic.PartialTrip, com.ixvatro.efa.basic.PartialTrip, long)
	 */
	@Override
	public void onTripNotFeasibleAnymore(Trip trip, PartialTrip routeBefore, PartialTrip interchanges, PartialTrip routeAfter, long earliestDeparture) {
		Log.d(LOG_TAG, "realtime update invalidates trip.");
		// The flag lives on the arrival event, so listeners hear about it at most once per
		// arrival.
		if(arrivalTripEvent != null && !arrivalTripEvent.isInformedAboutNotFeasibleTrip()){
			arrivalTripEvent.setInformedAboutNotFeasibleTrip(true);
			onResult(HermesListener.MessageHeaders.TRIP_NOT_FEASIBLE_ANYMORE, trip, routeBefore, interchanges, routeAfter, earliestDeparture);
		}
	}

	/**
	 * Produce event.
	 *
	 * @param type
	 *            the type
	 * @param data
	 *            the data
	 */
	private void produceEvent(int type, Object... data){
		HermesEvent event = HermesEvent.create(type, data);
		try {
			Log.d(LOG_TAG, "EventQueue#put: "+ DateTimeHelper.getTimeStringLong(System.currentTimeMillis()) + " " + event + " size: "+eventQueue.size());
			// put blocks once 30 events are queued, until the HERMES thread takes one. On the
			// heartbeat path this lock is held while waiting. If interrupted, the event is
			// dropped.
			eventQueue.put(event);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void removeListener(HermesListener listener) {

		if(listener != null){
			listeners.remove(listener);
			String message = "Removing a listener: "+listener.getClass()+". Makes total: "+listeners.size()+"[";
			for(Iterator<HermesListener> iter = listeners.iterator(); iter.hasNext(); ){
				message = message + iter.next().getClass() + " ";
			}
			Log.i(LOG_TAG, message+"]");
		}
	}

	/**
	 * Executes every {@link #LOOP_INTERVAL_SLOW} milliseconds.
	 */
	protected synchronized void runSlowLoop() {

		// Fires once the arrival time is more than 600000 ms (10 minutes) in the past by wall
		// clock. The slow loop does not run while sleeping, so this sends PAST_TRIP only once per
		// sleep.
		if(arrivalTripEvent != null && System.currentTimeMillis() - arrivalTripEvent.getTripEvent().getTime() > 10l * 60l * 1000l){
			onResult(HermesListener.MessageHeaders.PAST_TRIP);
			// With Long.MAX_VALUE the wake-up time saturates, and elapsedRealtime() can never
			// exceed it. So this sleep ends only through an explicit wakeUp().
			gotoSleep(Long.MAX_VALUE,false);
		}
	}
	
	
	/**
	 * Stores a new runnable, which will be executed when {@link Hermes} time passes the given executionTimestamp.
	 */
	@Override
	public void scheduleRunnable(long hermesTimestamp, Runnable runnable){
		HermesRunnable hermesRunnable = new HermesRunnable();
		hermesRunnable.executionTimestamp = hermesTimestamp;
		hermesRunnable.runnable = runnable;
		scheduledRunnables.add(hermesRunnable);
		Log.d(LOG_TAG, "running runnable at: "+hermesTimestamp+" now: "+hermes.hermesTime()+" size of queue"+scheduledRunnables);
	}

	/**
	 * Sets the current trip.
	 *
	 * @param currentTrip
	 *            the new current trip
	 */
	public void setCurrentTrip(Trip currentTrip) {
		this.currentTrip = currentTrip;
	}

	public void setHermesTime(long roundedInputTime, long roundedRealTime){
		hermes.setTime(roundedInputTime,roundedRealTime);
	}

	public void setListeners(List<HermesListener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Sets a new current Event which HERMES considers to be the first one.
	 *
	 * @param currentTripEvent
	 *            the new new current
	 */
	public void setNewCurrent(HermesTripEvent currentTripEvent) {
		// Goes into the queue directly, without produceEvent's logging. It blocks the same way
		// when the queue is full.
		HermesEvent hermesEvent = HermesEvent.create(HermesEvent.HERMES_EVENT_CURRENT_TRIP_EVENT_SELECTED_BY_USER, currentTripEvent);
		try {
			eventQueue.put(hermesEvent);
		} catch (InterruptedException e) {
			handleException(e);
		}
	}

	/**
	 * Sets the route deviation distance.
	 *
	 * @param maxDeviationMeters
	 *            the new route deviation distance
	 */
	public void setRouteDeviationDistance(long maxDeviationMeters) {
		produceEvent(HermesEvent.HERMES_EVENT_ROUTE_DEVIATION, (float) maxDeviationMeters);
	}

	/** The trip points. */
	private List<RoutePoint> tripPoints;

	/**
	 * Sets the trip points.
	 *
	 * @param tripPoints
	 *            the new trip points
	 */
	public void setTripPoints(List<RoutePoint> tripPoints) {
		this.tripPoints = tripPoints;
	}

	/**
	 * Sets the trips.
	 *
	 * @param trips
	 *            the new trips
	 */
	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}

	/**
	 * Sets the update rate.
	 *
	 * @param updateInterval
	 *            the new update rate
	 */
	public void setUpdateRate(long updateInterval) {
		produceEvent(HermesEvent.HERMES_EVENT_UPDATE_INTERVAL_SET, updateInterval);
	}



	/* (non-Javadoc)
	 * @see com.ixvatro.common.hermes.HermesCallback#requestLocationUpdatesInterval(int)
	 */
	@Override
	public void requestLocationUpdatesInterval(int msgCode) {
		// intentionally does nothing
	}

	/**
	 * Shuts down HERMES in a functional way.
	 *
	 * @param cxt
	 *            the context
	 */
	public void turnOff(Context cxt) {
		Log.i(LOG_TAG, "Turning off HermesControl...");

		mainLoop.removeListener(this);
		// Pending HERMES-time runnables are dropped, and clearing looperQueue below also drops a
		// pending wake-up.
		scheduledRunnables.clear();
		// Without a thread, the HERMES shutdown and TURNED_OFF are skipped, but the cleanup below
		// still runs.
		if (hermesThread != null) {
			Log.i(LOG_TAG, "Interrupting HERMES thread.");
			hermes.shutdown(cxt);
			hermesThread.interrupt();
			hermesThread = null;            
			isRunning = false;
			isSleeping = false;
			informListeners(HermesListener.MessageHeaders.TURNED_OFF);
		}         

		requestLocationUpdatesInterval(LOCATION_UPDATES_COMMON);
		manager.removeLocationListener(hermesLocationListener);
		// Back from the 300 ms period set in turnOn.
		mainLoop.setPeriod(3000);
		looperQueue.clear();
		
		// The log directory is kept only in debugging mode.
		if(!DEBUGGING_MODE_ENABLED){
			Log.deleteLogDir();
		}
	}

	/**
	 * Activates HERMES.
	 *
	 * @param debugging
	 *            whether debugging mode is enabled
	 * @param trip
	 *            the trip
	 * @param tripEvents
	 *            the trip events
	 * @param settings
	 *            the hermes settings
	 */
	public void turnOn(boolean debugging, Trip trip, List<HermesTripEvent> tripEvents, HermesSettings settings) {

		// Static flag shared by every instance. It controls serializeTrip and the log cleanup in
		// turnOff.
		DEBUGGING_MODE_ENABLED = debugging;

		manager.adjustFineListenerLocationUpdatesParameters(2000);
		Log.i(LOG_TAG, "Turning on HermesControl: Let's have some fun!"+ DateTimeHelper.getDateString(System.currentTimeMillis(), null,false));

		// A live thread is reused. In that case isRunning and isSleeping keep their current
		// values.
		if(hermesThread == null || !hermesThread.isAlive()){
			Log.i(LOG_TAG, "Starting new HERMES thread");
			hermesThread = new Thread(hermes);
			hermesThread.start();
			isRunning = true;
			isSleeping = false;
		}  	
		
		// A short period lets wake-up entries fire soon after they are due; the fast loop stays
		// throttled to 2000 ms.
		mainLoop.setPeriod(300);
		informListeners(HermesListener.MessageHeaders.TURNED_ON);
		this.currentTrip = trip;
		// Needs at least two events, because the second to last one is taken as the arrival. Fewer
		// than two throws IndexOutOfBoundsException, and this happens after the thread is started
		// and TURNED_ON has been sent.
		arrivalTripEvent = tripEvents.get(tripEvents.size()-2); // second to last event is the arrival
		// Fire off a HermesEvent to get HERMES its state:
		produceEvent(HermesEvent.HERMES_EVENT_NEW_TRIP_SELECTED,trip,tripEvents);

		// Started after the state event is queued, so position events from this registration come
		// after it in the queue.
		manager.startLocationListeners(hermesLocationListener,Long.MAX_VALUE);
		requestLocationUpdatesInterval(LOCATION_UPDATES_FINEST);

		if(!manager.checkGPSAvailable()){
			informListeners(HermesListener.MessageHeaders.GPS_NOT_ENABLED);
		}

		produceEvent(HermesEvent.HERMES_EVENT_ROUTE_DEVIATION, settings.maxDeviationFromRoute);
	}

	/**
	 * Turn on.
	 *
	 * @param hermesSettings
	 *            the hermes settings
	 * @param cxt
	 *            the context
	 * @param speechEngine
	 *            the speech engine
	 * @param trip
	 *            the trip
	 * @param hermesTripEvents
	 *            the hermes trip events
	 * @param isDebuggingModeEnabled
	 *            the is debugging mode enabled
	 */
	public void turnOn(HermesSettings hermesSettings, Context cxt, TextToSpeechEngine speechEngine, Trip trip, List<HermesTripEvent> hermesTripEvents, boolean isDebuggingModeEnabled) {
		initSoundSystem(hermesSettings,cxt,speechEngine);
		turnOn(isDebuggingModeEnabled,trip, hermesTripEvents, hermesSettings);
	}

	/**
	 * Wake up from power save mode.
	 */
	public void wakeUp() {
		Log.i(LOG_TAG, "Waking up HERMESControl.");

		// reset sleeping status
		if (isSleeping) {
			isSleeping = false;
		}

		// start listeners
		manager.startLocationListeners(hermesLocationListener,Long.MAX_VALUE);

		// notify listeners
		informListeners(HermesListener.MessageHeaders.POWER_SAVE_MODE_OFF);
	}
}
