/*
 * Keeps app-wide state behind one lazily created instance: the device position, disruption notes,
 * community reports, the line list, a key-value exchange store and orientation sensor angles.
 * Position flows from GPS, network and beacon sources into setCurrentLocation, which converts
 * WGS84 degrees to the configured map format and calls informOdvListeners; that re-reads
 * getCurrentOdv (fresh beacon result first, then GPS, then network, else a dummy) and pushes it to
 * every registered listener. Listeners are registered with deadlines, and a runnable re-posted
 * every five seconds expires them and stops the providers once none remain. HTTP responses for
 * notes, lines and reports all arrive at onResponseReceived, which dispatches on the request type
 * and rebuilds the lookup maps used by the report getters.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.beacons.BeaconManager;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.http.linefinder.LineFinderRequest;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.GetReportsMessage;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own HTTP listener for the line, note and report requests it starts, and as a sensor
 * listener for orientation values.
 */
public class GlobalDataManager implements IGlobalDataManager, SensorEventListener, IHttpListener {
    /**
     * Freshness window in milliseconds (60 s), shared by the beacon age check in getCurrentOdv and
     * the position lifetime of both provider listeners.
     */
    private static final long LOCATION_PROVIDER_LIFETIME_DURATION = 60000L;

    /**
     * Delay in milliseconds (5 s) between runs of refreshCurrentOdvListeners while any position
     * listener is registered.
     */
    private static final int CURRENT_POSITION_LISTENER_CHECK_INTERVAL = 5000;
    /**
     * Set by whichever getInstance overload runs first; later calls return the same object and
     * ignore their argument.
     */
    private static GlobalDataManager instance;
    private static final String LOG_TAG = "GlobalDataManager";
    public static final String INTERACTIVE_NETPLAN_POINTS = "INTERACTIVE_NETPLAN_POINTS";

    /**
     * Template handed to getEfaLineID and getLineID to build lineReportsMap keys; lookups match
     * only when both sides build the key from this same template.
     */
    private final String lineIdTemplate = "<net>:<branch><line>:<dir>";

    /**
     * One-shot listener: onResponseReceived forwards the next response of any kind to it and then
     * clears it, and the stop-finder fallback forwards an abort to it the same way.
     */
    private IHttpListener additionalHttpListener;
    /**
     * Unlike additionalHttpListener, this one is kept and receives every response.
     */
    private IHttpListener fragmentHttpListener;

    /**
     * Set on an AddInfoRequest abort and cleared on the next AddInfoRequest response.
     */
    private boolean addInfoRequestFailed;
    /**
     * These three indexes are null until the first report response; createFastAccessToReports
     * replaces all three with new maps on each response.
     */
    private HashMap<String, ArrayList<Report>> stopReportsMap;
    private HashMap<String, ArrayList<Report>> lineReportsMap;
    private HashMap<String, ArrayList<Report>> tripCodeReportsMap;

    public interface CurrentOrientationListener {

    }


    /**
     * Field initializers run before the constructor body, so this is still false when the
     * no-argument constructor checks it.
     */
    private boolean locationListenerInitiated = false;
    /**
     * Holds the same Odv object as the provider listener that last transformed successfully, so
     * later updates to that listener show through here.
     */
    private Odv lastKnownPosition = null;
    private long lastDisruptionUpdate;
    private long disruptionUpdateInterval;
    /**
     * Cleared when a refresh starts and set when a response brings a note or report that was not
     * in the previous list.
     */
    private boolean lastNotesUpdateContainedNewEntries;
    private BeaconManager beaconManager = null;

    /**
     * The most recently started note request; each refresh replaces it.
     */
    private AddInfoRequest currentAddInfoRequest;

    /**
     * Bearing, pitch and roll hold values 0, 1 and 2 of the last orientation sensor event.
     */
    private float bearing=0;
    private ExtendedLocationListener coarseListener = null;
    private CoordinateTransformer coordTransformer = null;
    private CurrentOdvListener passiveCurrentOdvListener = null;

    /**
     * Maps each position listener to its deadline in epoch milliseconds, or to Long.MAX_VALUE for
     * no limit; every access that changes it synchronizes on the map itself.
     */
    private final HashMap<CurrentOdvListener, Long> currentOdvListeners = new HashMap<>();
    /**
     * Kept free of duplicates by addDisruptionListener's contains check.
     */
    private final ArrayList<DisruptionUpdateListener> disruptionListeners = new ArrayList<>();
    /**
     * Created by the first startLocationListeners call that finds no listeners, bound to the
     * calling thread's Looper.
     */
    private Handler currentOdvHandler;

    /**
     * Built in initLocationListeners, so it is null when the instance was created without location
     * listeners.
     */
    private Runnable refreshCurrentOdvListeners;

    /**
     * Fallback returned by getCurrentOdv when no source has valid coordinates; its DUMMY tag
     * carries neither FINE nor COARSE, so the debug string reports no position.
     */
    private Odv dummyOdv = new Odv();

    /**
     * Key-value store shared across the app; the reads and writes below synchronize on this
     * instance.
     */
    private final HashMap<String, Object> exchangeData = new HashMap<>();

    /**
     * When set, startLocationListeners feeds this location to the coarse listener instead of
     * requesting provider updates.
     */
    private Location fakeLocation = null;
    private ExtendedLocationListener fineListener = null;

    /**
     * Filled from LineFinderRequest responses; iteration over a synchronizedList needs a lock on
     * the list per Collections.synchronizedList.
     */
    private final List<Line> lines = Collections.synchronizedList(new ArrayList<Line>());
    /**
     * Replaced wholesale on each note response rather than edited in place.
     */
    private ArrayList<Note> notes = new ArrayList<>();

    /**
     * Stays -1 until the first note response arrives.
     */
    private long noteUpdateTimestamp = -1;

    private float pitch = 0;
    private float roll = 0;

    /**
     * Scratch coordinate reused for every transform in setCurrentLocation; x holds longitude, y
     * latitude, z altitude.
     */
    protected Coordinate transformCoord = new Coordinate();

    /**
     * True from refreshLines until the line request answers or aborts.
     */
    public boolean isRefreshingLines = false;

    /**
     * Builds the transformer from WGS84 decimal degrees to the configured map format; if that
     * throws, coordTransformer stays null, the transform call in setCurrentLocation then throws,
     * and positions go through the StopFinderRequest fallback instead.
     */
    private GlobalDataManager()
    {
        // wir benötigen Zugriff auf alle Locationdienste
        if (!locationListenerInitiated)
        {
            initLocationListeners();
        }

        dummyOdv = new Odv();
        dummyOdv.setType("current_position");
        // The dummy's -1,-1 coordinates match the values stopLocationListeners writes when
        // positioning ends.
        dummyOdv.setCoords(-1, -1);
        dummyOdv.getTags().add("DUMMY");

        try {
            // Init Transformation
            coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
        } catch (Exception e){
            Log.e("Coordinate Transformation",e.toString());
            e.printStackTrace();
        }
    }

    /**
     * With false, the coarse and fine listeners and the refresh runnable are not created;
     * getCurrentOdv, isFineAvailable, isCoarseAvailable and startLocationListeners all dereference
     * them.
     */
    private GlobalDataManager(boolean initLocationListeners)    {
        // wir benötigen Zugriff auf alle Locationdienste
        if (initLocationListeners)
        {
            initLocationListeners();
        }

        dummyOdv = new Odv();
        dummyOdv.setType("current_position");
        dummyOdv.setCoords(-1, -1);
        dummyOdv.getTags().add("DUMMY");

        try {
            // Init Transformation
            coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]", AppConfig.getInstance().Map_Name);
        } catch (Exception e){
            Log.e("Coordinate Transformation",e.toString());
            e.printStackTrace();
        }
    }

    public static GlobalDataManager getInstance()
    {
        if (instance == null)
        {
            instance = new GlobalDataManager();
        }
        return instance;
    }

    public static GlobalDataManager getInstance(boolean initLocationListeners)
    {
        if (instance == null)
        {
            instance = new GlobalDataManager(initLocationListeners);
        }
        return instance;
    }

    /**
     * Uses equals through contains, so adding the same listener twice keeps one entry.
     */
    public void addDisruptionListener(DisruptionUpdateListener list)
    {
        if (!disruptionListeners.contains(list))
        {
            disruptionListeners.add(list);
        }
    }

    @Override
    public void adjustFineListenerLocationUpdatesParameters(long duration) {
        try {
            // Callbacks arrive on this Looper; threads without one fall back to the main Looper.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            Context context = ContextProvider.getInstance().getContext();
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(getFineListener());
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, duration, 0, getFineListener(), looper);
        } catch (Exception e){
            com.ixvatro.common.hermes.Log.e(LOG_TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public boolean checkGPSAvailable() {
        Context context = ContextProvider.getInstance().getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public AddInfoRequest getCurrentAddInfoRequest()
    {
        return currentAddInfoRequest;
    }

    /**
     * @return the beaconManager
     */
    public BeaconManager getBeaconManager() {
        return beaconManager;
    }

    public float getBearing()
    {
        return bearing;
    }

    public LocationListener getCoarseListener()
    {
        return coarseListener;
    }

    @Override
    public Location getCurrentLocation()
    {
        // Null when neither provider has an available, fresh fix.
        ExtendedLocationListener ell = getBestAvailableListener();
        return ell != null ? ell.currentLocation : null;
    }

    /**
     * Prefers GPS over network; a listener qualifies when its last status was not disabled or out
     * of service and its Odv real time is within 60 s. Example: GPS fix 70 s old and network fix
     * 10 s old gives the network listener.
     */
    private ExtendedLocationListener getBestAvailableListener()
    {
        if (fineListener.isAvailable() && !fineListener.isPositionOutdated())
        {
            return fineListener;
        }
        else
        {
            if (coarseListener.isAvailable() && !coarseListener.isPositionOutdated())
            {
                return coarseListener;
            }
        }

        return null;
    }

    @Override
    public Odv getCurrentOdv()
    {
        Odv result = null;
        // bester zugriff kommt ueber bluetooth bzw genauer gesagt mit BeaconManager...
        if (beaconManager != null)
        {
            result = beaconManager.getCurrentOdv();
        }

        if (result == null || !result.hasValidCoordinates() || (DateTimeHelper.now() - result.getRealTime() > LOCATION_PROVIDER_LIFETIME_DURATION))
        {
            ExtendedLocationListener ell = getBestAvailableListener();
            if (ell != null)
                result = ell.currentOdv;
            if (result == null || !result.hasValidCoordinates())
                result = dummyOdv;
        }

        if (result != null)
        {
            Context context = ContextProvider.getInstance().getContext();
            // Renames whichever shared Odv was chosen, so the beacon, provider or dummy object
            // itself carries the localized name afterwards.
            result.setName(context.getResources().getString(R.string.current_location));
        } // if

        return result;
    }

    public float getCurrentOdvAccuracy()
    {
        Odv currentOdv = getCurrentOdv();
        // Delegates source selection to getCurrentOdv and returns 0 when it yields null.
        return currentOdv == null ? 0 : (float) currentOdv.getAccuracy();
    }

    /**
     * Combines the beacon manager's own debug text with a label for the source getCurrentOdv would
     * use.
     */
    public String getCurrentOdvDebugString()
    {
        String result = "";

        Odv odv = null;
        if (beaconManager != null)
        {
            odv = beaconManager.getCurrentOdv();
            result += beaconManager.getDebugString();
        }

        // Same 60 s freshness test as getCurrentOdv, so the label agrees with the source actually
        // chosen.
        if (odv != null && odv.hasValidCoordinates() && (DateTimeHelper.now() - odv.getRealTime() <= LOCATION_PROVIDER_LIFETIME_DURATION))
        {
            result += " (using beacons)";
        }
        else
        {
            odv = getCurrentOdv();
            // FINE and COARSE are the tags added in initLocationListeners; any other Odv, such as
            // the dummy, reads as no position.
            if (odv.getTags().contains("FINE"))
                result += " (using GPS)";
            else if (odv.getTags().contains("COARSE"))
                result += " (using WIFI/CELL)";
            else
                result += " (using NO POSITION)";
        }
        return result;
    }

    public Location getFakeLocation()
    {
        return fakeLocation;
    }

    public LocationListener getFineListener()
    {
        return fineListener;
    }

    @Override
    public synchronized Object getGlobalValue(String identifier)
    {
        Object result;
        result = exchangeData.get(identifier);
        return result;
    }

    public synchronized Object getGlobalValue(String identifier, Object defaultValue){
        // containsKey separates a stored null from an absent key, so a key saved as null returns
        // null rather than the default.
        if (hasGlobalValue(identifier))
            return exchangeData.get(identifier);
        else
            return defaultValue;
    }

    /**
     * @return the lastKnownPosition
     */
    public Odv getLastKnownPosition() {
        return lastKnownPosition;
    }

    public long getLastNoteUpdateTimestamp()
    {
        return noteUpdateTimestamp;
    }

    public List<Line> getLines()
    {
        return lines;
    }

    /**
     * Linear search by EFA line id; null or empty input and no match both return null.
     */
    public Line getLine(String efaLineId){
        if (efaLineId == null || efaLineId.isEmpty()) {
            return null;
        }

        for (Line line: lines){
            if (line.getEfaLineID().equals(efaLineId)) {
                return line;
            }
        }

        return null;
    }

    @Override
    public LocationManager getLocationManager()
    {
        Context context = ContextProvider.getInstance().getContext();
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isCoarseAvailable()
    {
        return coarseListener.isAvailable();
    }

    @Override
    public boolean isFineAvailable()
    {
        return fineListener.isAvailable();
    }

    public boolean isNetworkAvailable()
    {
        Context context = ContextProvider.getInstance().getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public boolean isAddInfoRequestFailed()
    {
        return addInfoRequestFailed;
    }

    public ArrayList<Note> getNotes() {
        return notes;
    }

    /**
     * Returns the first note whose id equals the argument; a null id matches nothing and returns
     * null.
     */
    public Note getNote(String id){
        for (Note note: notes) {
            if (note.getId().equals(id)) {
                return note;
            }
        }

        return null;
    }

    public ArrayList<Note> getNotesForLine(Line line)
    {
        return getNotesForLine(line, null);
    }

    /**
     * A note belongs to the line when any of its concerned lines yields the same DisruptionUtil
     * identifier as the given line; the contains check keeps a note once even when several of its
     * lines match. Null allNotes means the current notes.
     */
    public ArrayList<Note> getNotesForLine(Line line, List<Note> allNotes)
    {
        if (allNotes == null) {
            allNotes = notes;
        }

        ArrayList<Note> lineNotes = new ArrayList<>();
        if(allNotes.size()>0)
        {
            for(Note note:allNotes)
            {
                for(Line concernedLine:note.getConcernedLines() )
                {
                   if(DisruptionUtil.createIdentifierForLine(concernedLine).equals( DisruptionUtil.createIdentifierForLine(line)) )
                   {
                       if(!lineNotes.contains(note))
                           lineNotes.add(note);
                   }
                }
            }
        }
        return lineNotes;
    }

    /**
     * Same matching as getNotesForLine, limited to notes whose provider equals the argument; notes
     * with no provider are skipped, and a null provider matches none.
     */
    public ArrayList<Note> getNotesForLineWithProvider(Line line, String provider)
    {
        List<Note> allNotes = notes;

        ArrayList<Note> lineNotes = new ArrayList<>();
        if(allNotes.size()>0)
        {
            for(Note note:allNotes)
            {
                if(note.getProvider()!=null && note.getProvider().equals(provider))
                {
                    for(Line concernedLine:note.getConcernedLines() )
                    {
                        if(DisruptionUtil.createIdentifierForLine(concernedLine).equals( DisruptionUtil.createIdentifierForLine(line)) )
                        {
                            if(!lineNotes.contains(note))
                                lineNotes.add(note);
                        }
                    }
                }
            }
        }
        return lineNotes;
    }

    /**
     * Notes with a null provider never match, so a null argument gives an empty list.
     */
    public ArrayList<Note> getNotes(String provider) {
        ArrayList<Note> notesList=new ArrayList<Note>();
        for(Note note: notes)
        {
            if(note.getProvider()!=null&&note.getProvider().equals(provider))
                notesList.add(note);
        }
        return notesList;
    }

    public CurrentOdvListener getPassiveCurrentOdvListener() {
        return passiveCurrentOdvListener;
    }

    /**
     * @return the pitch
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * @return the roll
     */
    public float getRoll() {
        return roll;
    }

    public boolean hasGlobalValue(String identifier)
    {
        boolean result;
        result = exchangeData.containsKey(identifier);
        return result;
    }

    /**
     * Each listener's Odv gets a FINE or COARSE tag so getCurrentOdvDebugString can tell the
     * source apart.
     */
    protected void initLocationListeners()
    {
        coarseListener = new ExtendedLocationListener();
        coarseListener.currentOdv.getTags().add("COARSE");
        coarseListener.positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;

        fineListener = new ExtendedLocationListener();
        fineListener.currentOdv.getTags().add("FINE");
        fineListener.positionLifetime = LOCATION_PROVIDER_LIFETIME_DURATION;

        // Under the map lock, drops listeners whose deadline has passed and tells them TIMEOUT;
        // once none remain it stops all providers and tells the passive listener NONE, otherwise
        // it re-posts itself in 5 s. Example: registered at t=0 for 12000 ms, it survives the
        // checks near 5000 and 10000 and times out near 15000.
        refreshCurrentOdvListeners = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(currentOdvListeners)
                {
                    long now = System.currentTimeMillis();
                    // Keys are copied to an array so removals inside the loop do not disturb the
                    // map's key view.
                    Object[] tmpListeners = currentOdvListeners.keySet().toArray();
                    for (int i = tmpListeners.length-1; i >=0 ; i--)
                    {
                        CurrentOdvListener listener = (CurrentOdvListener) tmpListeners[i];
                        Long end = currentOdvListeners.get(listener);
                        // Unboxed comparison; a Long.MAX_VALUE deadline never falls below now, so
                        // unlimited listeners never time out here.
                        if (end < now)
                        {
                            listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.TIMEOUT);
                            currentOdvListeners.remove(listener);
                        }
                    }

                    if (currentOdvListeners.size() == 0)
                    {
                        // stopLocationListeners locks the same map again; Java monitors are
                        // reentrant, so the thread already holding it continues.
                        stopLocationListeners();

                        if (passiveCurrentOdvListener != null)
                            passiveCurrentOdvListener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                    }
                    else
                        currentOdvHandler.postDelayed(refreshCurrentOdvListeners, CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
                }
            }
        };

        locationListenerInitiated = true;
    }

    public boolean isLocationServiceActive()
    {
        return currentOdvListeners.size() > 0;
    }

    /**
     * True when either the network or the GPS provider is enabled.
     */
    public boolean isLocationServiceEnabled()
    {
        Context context = ContextProvider.getInstance().getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return true;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;
        return false;
    }

    /**
     * Equality-based linear search; a null list contains nothing, so on the first report response
     * every report counts as new.
     */
    protected boolean isNoteContained(ArrayList<Note> list, Note note)
    {
        if (list == null)
            return false;

        for (Note current:list)
        {
            if (current.equals(note))
                return true;
        }
        return false;
    }

    protected boolean isReportContained(ArrayList<Report> list, Report report)
    {
        if (list == null)
            return false;

        for (Report current:list)
        {
            if (current.equals(report))
                return true;
        }
        return false;
    }

    /**
     * Gives the same answer as isLocationServiceEnabled.
     */
    public boolean locationServicesEnabled()
    {
        Context context = ContextProvider.getInstance().getContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkLocationEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsLocationEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (networkLocationEnabled || gpsLocationEnabled)
            return true;
        else
            return false;
    }

    /**
     * Callbacks run on the calling thread while the listener list is iterated directly, so a
     * listener that adds or removes disruption listeners from inside a callback changes the list
     * mid-iteration.
     */
    protected void notifyListeners(ArrayList<Note> notes)
    {
        for (DisruptionUpdateListener current:disruptionListeners)
        {
            current.onNewNoteList(notes);
        }
    }

    protected void notifyListeners(Note newNote)
    {
        for (DisruptionUpdateListener current:disruptionListeners)
        {
            current.onNewNote(newNote);
        }
    }

    protected void notifyListeners(Report newReport)
    {
        for (DisruptionUpdateListener current:disruptionListeners)
        {
            current.onNewReport(newReport);
        }
    }

    @Override
    public void onAborted(HttpRequest request)
    {
        if (request instanceof LineFinderRequest)
        {
            isRefreshingLines = false;
        } else if (request instanceof AddInfoRequest) {
            addInfoRequestFailed = true;
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request)
    {
    }

    @Override
    public void onResponseReceived(HttpRequest request)
    {
        // New notes are detected against the old list before it is replaced, so each newly seen
        // note fires onNewNote first and the full list follows through onNewNoteList.
        if (request instanceof AddInfoRequest) {
            AddInfoRequest addInfoRequest = (AddInfoRequest) request;

            addInfoRequestFailed = false;
            // Nur die neu hinzugekommenen Richtigstellungen sollen einen Alarm ausloesen:
            for (Note newNote : addInfoRequest.getNotes())
            {
                if (!isNoteContained(notes, newNote))
                {
                    lastNotesUpdateContainedNewEntries = true;
                    notifyListeners(newNote);
                }
            }
            // getNotes and the note matchers read this list from here on.
            notes = addInfoRequest.getNotes();
            // notes are new, so keep the timestamp
            noteUpdateTimestamp = System.currentTimeMillis();
            notifyListeners(notes);
        } else
            // Liniendaten wurden abgerufen
            if (request instanceof LineFinderRequest) {
                LineFinderRequest lineRequest = (LineFinderRequest) request;
                // Clear and refill happen as separate steps, so another thread reading the list
                // meanwhile can see it empty or partly filled.
                lines.clear();
                for (Line line : lineRequest.getLines()) {
                    lines.add(line);
                }

                //ensure NotificationLines are set from the available lines
                HashMap<Line, Boolean> notificationLines = new HashMap<>();
                for (Line line : lines) {
                    notificationLines.put(line, false);
                }
                if (ProfileManager.getInstance().getNotificationLines() == null || ProfileManager.getInstance().getNotificationLines().size() == 0) {
                    ProfileManager.getInstance().updateNotificationLines(notificationLines);
                }
                isRefreshingLines = false;
            } else{
                // Any response that is neither a note nor a line request is parsed as a report
                // response, which is what refreshReports sends.
                try {
                    GetReportsResponse responseMessage = GetReportsMessage.parseResponse(request.getInputStream());
                    // Error code 14 makes the profile drop its mobile community ID; refreshReports
                    // returns without a request whenever getMobileCommunityID yields null.
                    if (responseMessage.getErrorCode() == 14) {
                        ProfileManager.getInstance().removeMobileCommunityID();
                    } else {

                        // The previous list is read before the new one is saved so new reports can
                        // be found by comparison; both live under the exchange key Reports.
                        ArrayList<Report> oldReports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
                        GlobalDataManager.getInstance().saveGlobalValue("Reports", responseMessage.getReportList());
                        createFastAccessToReports(responseMessage.getReportList());

                        for (Report newReport : responseMessage.getReportList()) {
                            if (!isReportContained(oldReports, newReport)) {
                                lastNotesUpdateContainedNewEntries = true;
                                notifyListeners(newReport);
                            } // if
                        } // for
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        // Cleared after the first response of any kind; refreshNotes may start both a note and a
        // report request, so the listener gets whichever answers first.
        if (additionalHttpListener != null){
            additionalHttpListener.onResponseReceived(request);
            additionalHttpListener = null;
        }

        // Receives every response and is never cleared here.
        if (fragmentHttpListener != null) {
            fragmentHttpListener.onResponseReceived(request);
        }

    }

    public ArrayList<Report> getOccupancyReports(PartialTrip partialTrip) {
        // Key is the line id, a colon and the trip code with all spaces removed; example: line id
        // "ab 12" and trip code "345" give "ab12:345".
        String tripCodeIdentifier = (partialTrip.getLineID() + ":" + partialTrip.getTripCode()).replaceAll(" ", "");

        if ((tripCodeReportsMap != null) && (tripCodeReportsMap.containsKey(tripCodeIdentifier))) {
            // Returns the map's own list, so changes by the caller show up in later lookups.
            return tripCodeReportsMap.get(tripCodeIdentifier);
        }

        return  new ArrayList<>();
    }

    public ArrayList<Report> getOccupancyReports(Departure servingLine) {
        String tripCodeIdentifier = (servingLine.getLineID() + ":" + servingLine.getTripCode()).replaceAll(" ", "");

        if ((tripCodeReportsMap != null) && (tripCodeReportsMap.containsKey(tripCodeIdentifier))) {
            return tripCodeReportsMap.get(tripCodeIdentifier);
        }

        return  new ArrayList<>();
    }

    /**
     * Concatenates the per-leg results in the order of the partial trips.
     */
    public ArrayList<Report> getOccupancyReports(Trip trip) {
        ArrayList<Report> reports = new ArrayList<>();
        for (PartialTrip partialTrip : trip.getPartialTrips()) {
            reports.addAll(getOccupancyReports(partialTrip));
        }

        return reports;
    }

    /**
     * Null until the reports are loaded. Lists in the map always hold at least one report, and the
     * first one added for the key is returned.
     */
    public Report getLatestOccupancyReportForDeparture(Departure departure) {
        // Builds the same key as getOccupancyReports, spaces stripped.
        String tripCodeIdentifier = (departure.getLineID() + ":" + departure.getTripCode()).replaceAll(" ", "");

        if ((tripCodeReportsMap != null) && (tripCodeReportsMap.containsKey(tripCodeIdentifier))) {
            // Lists in the map are created with one report, so index 0 exists.
            return tripCodeReportsMap.get(tripCodeIdentifier).get(0);
        }

        return null;
    }

    /**
     * Expects an identifier already in map key form; returns the first report for it or null.
     */
    public Report getOccupancyReportsForTripCodeIdentifier(String identifier) {
        ArrayList<Report> reportList = new ArrayList<Report>();

        if ((tripCodeReportsMap != null) && (tripCodeReportsMap.containsKey(identifier))) {
            reportList = tripCodeReportsMap.get(identifier);
        }

        if (reportList.size() > 0) {
            return reportList.get(0);
        } else{
            return null;
        }
    }

    /**
     * A key matches when it contains the line's net, the branch joined with the id, and a colon
     * followed by the direction, anywhere in the key, rather than equalling the template key.
     * Escalator and elevator content and occupancy reports are left out.
     */
    public ArrayList<Report> getDisruptionReportsForLine(Line currentLine) {
        ArrayList<Report> reportList = new ArrayList<Report>();
        if ((lineReportsMap != null) && ((currentLine.getEfaLineID(lineIdTemplate) != null ))) {

            @SuppressWarnings("unchecked")
            HashMap<String, ArrayList<Report>> mapClone = (HashMap<String, ArrayList<Report>>) lineReportsMap.clone();

            for (String key : mapClone.keySet()) {
                try {

                    if (key != null) {
                        if (key.contains(currentLine.getNet()) && key.contains(currentLine.getBranch() + currentLine.getId()) && key.contains(":" + currentLine.getDirection())) {
                            ArrayList<Report> list = mapClone.get(key);
                            for (int i = 0; i < list.size(); i++) {
                                Report copy = list.get(i);

                                if (!"ESCALATOR".equals(copy.getContent())
                                        && !"ELEVATOR".equals(copy.getContent())
                                        && !"OCCUPANCY".equals(copy.getType()) ) {
                                    reportList.add(copy);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return reportList;
    }

    /**
     * Returns disruption reports for the trip's public transport legs, with escalator, elevator
     * and occupancy reports left out.
     */
    public ArrayList<Report> getDisruptionReportsForTrip(Trip currentTrip) {

        ArrayList<Report> reportList = new ArrayList<>();

        SimpleDateFormat md = new SimpleDateFormat("MMdd");
        // Dates compare as month-day numbers. Example: today 0315 gives 315 and a trip on 0316
        // gives 316, so the trip counts as future; across a year end, 1231 versus next year's 0102
        // gives 102 and the trip is not treated as future.
        int today = Integer.parseInt(md.format(DateTimeHelper.now()));
        int tripDate = Integer.parseInt(md.format(currentTrip.getPlannedDepartureStamp()));

        // Fuer Fahrten an zukuenftigen Tagen keine Stoerungsinformationen anzeigen:
        if (tripDate > today){
            return reportList;
        }

        if (lineReportsMap != null) {

            for (PartialTrip partialTrip : currentTrip.getPartialTrips() ) {
                if (partialTrip.isIndividualTransport()){
                    continue;
                }
                // Exact key lookup with the same template as createFastAccessToReports, unlike the
                // containment match in getDisruptionReportsForLine.
                if (lineReportsMap.containsKey(partialTrip.getLineID(lineIdTemplate))) {
                    ArrayList<Report> list = lineReportsMap.get(partialTrip.getLineID(lineIdTemplate));

                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            Report copy = list.get(i);

                            if (!"ESCALATOR".equals(copy.getContent())
                                    && !"ELEVATOR".equals(copy.getContent())
                                    && !"OCCUPANCY".equals(copy.getType()) ) {
                                reportList.add(copy);
                            }
                        }
                    }
                }
            }

        }
        return reportList;
    }

    /**
     * Looks up the stop by Odv ID and keeps only escalator or elevator content, skipping null
     * entries.
     */
    public ArrayList<Report> getElevatorReportsForStop(Odv currentOdv) {

        ArrayList<Report> reportList = new ArrayList<>();

        if ((stopReportsMap != null) && (stopReportsMap.containsKey(currentOdv.getID()))) {

            ArrayList<Report> list = stopReportsMap.get(currentOdv.getID());

            for (int i = 0; i < list.size(); i++) {
                Report copy = list.get(i);

                if (copy != null) {
                    if ("ESCALATOR".equals(copy.getContent()) || "ELEVATOR".equals(copy.getContent())) {
                        reportList.add(copy);
                    }
                }

            }
        }
        return reportList;
    }

    public ArrayList<Report> getReportsForStop(Odv currentOdv) {

        ArrayList<Report> reportList = new ArrayList<>();

        if ((stopReportsMap != null) && (stopReportsMap.containsKey(currentOdv.getID()))) {
           // Returns the map's own unfiltered list when the stop is known.
           reportList = stopReportsMap.get(currentOdv.getID());
        }

        return reportList;
    }

    /**
     * Rebuilds all three indexes from scratch; each report is filed under its first referenced
     * stop and its first referenced line only, and reports with a non-empty trip code also under a
     * trip key. getTripCode must be non-null, and a trip-coded report must have referenced lines,
     * since the key is built from the first one.
     */
    private void createFastAccessToReports(ArrayList<Report> reports) {
        stopReportsMap = new HashMap<>();
        lineReportsMap = new HashMap<>();
        tripCodeReportsMap = new HashMap<>();

        for (Report report : reports) {

            if (report.getReferencedStops() != null) {
                // Referenced stop and line lists, when non-null, need at least one entry for
                // get(0).
                Odv odv = report.getReferencedStops().get(0);

                if (stopReportsMap.containsKey(odv.getID())) {

                    ArrayList<Report> list = stopReportsMap.get(odv.getID());
                    list.add(report);
                    stopReportsMap.put(odv.getID(), list);
                } else {
                    ArrayList<Report> list = new ArrayList<Report>();
                    list.add(report);
                    stopReportsMap.put(odv.getID(), list);
                }

            }

            if (report.getReferencedLines() != null) {
                Line line = report.getReferencedLines().get(0);

                if (lineReportsMap.containsKey(line.getEfaLineID(lineIdTemplate))) {
                    ArrayList<Report> list = lineReportsMap.get(line.getEfaLineID(lineIdTemplate));
                    list.add(report);
                    lineReportsMap.put(line.getEfaLineID(lineIdTemplate), list);

                } else {
                    ArrayList<Report> list = new ArrayList<Report>();
                    list.add(report);
                    lineReportsMap.put(line.getEfaLineID(lineIdTemplate), list);
                }
            }

            if (!report.getTripCode().isEmpty()) {
                // Built from getEfaLineID() without the template and with spaces removed, matching
                // the keys the occupancy getters build.
                String tripCodeIdentifier = report.getReferencedLines().get(0).getEfaLineID().replaceAll(" ", "") + ":" + report.getTripCode();

                if (tripCodeReportsMap.containsKey(tripCodeIdentifier)) {
                    ArrayList<Report> list = tripCodeReportsMap.get(tripCodeIdentifier);
                    list.add(report);
                    tripCodeReportsMap.put(tripCodeIdentifier, list);
                }
                else{
                    ArrayList<Report> list = new ArrayList<Report>();
                    list.add(report);
                    tripCodeReportsMap.put(tripCodeIdentifier, list);
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){

    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // For the orientation sensor, values 0, 1 and 2 are azimuth, pitch and roll in degrees.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
        {
            bearing = event.values[0];

            pitch = event.values[1];
            roll = event.values[2];
        }
    }

    /**
     * Stops the expiry loop but leaves providers and registered listeners in place;
     * resumeLocationListeners restarts it.
     */
    public void pauseLocationListeners() {
        if (currentOdvHandler != null)
            currentOdvHandler.removeCallbacks(refreshCurrentOdvListeners);
    }

    public void refreshLines() {
        // The result arrives in onResponseReceived or onAborted, which clear isRefreshingLines.
        LineFinderRequest lfr = new LineFinderRequest(this);
        isRefreshingLines = true;
        lfr.start();
    }

    /**
     * Starts only the note request, whereas refreshNotes also requests reports.
     */
    public void refreshAddInfoNotes()
    {
        lastDisruptionUpdate = System.currentTimeMillis();
        lastNotesUpdateContainedNewEntries = false;
        currentAddInfoRequest = new AddInfoRequest(this);
        currentAddInfoRequest.start();
    }

    public void refreshNotes() {
        lastDisruptionUpdate = System.currentTimeMillis();
        lastNotesUpdateContainedNewEntries = false;
        currentAddInfoRequest = new AddInfoRequest(this);
        currentAddInfoRequest.start();
        refreshReports();
    }

    public void refreshNotes(IHttpListener additionalListener){
        // Stored before the requests start so their response can reach it.
        additionalHttpListener = additionalListener;
        refreshNotes();
    }

    public void refreshReports(IHttpListener additionalListener){
        additionalHttpListener = additionalListener;
        refreshReports();
    }

    public void refreshReports(){
        // Without a mobile community ID no request is sent and existing reports stay.
        String mcID = ProfileManager.getInstance().getMobileCommunityID();
        if (mcID == null) {
            return;
        }

        try{
            JSONObject json = GetReportsMessage.createJson(mcID, true);
            // Asks for infrastructure, occupancy and disruption reports; the response is handled
            // in the report branch of onResponseReceived.
            String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/showReports?";
            url += "&type=INFRASTRUCTURE";
            url += "&type=OCCUPANCY";
            url += "&type=DISRUPTION";

            HttpPostRequest.request(url, json.toString().getBytes(), null, this);

        }catch (JSONException jsone){
            jsone.printStackTrace();
        }

    }

    public void removeDisruptionListener(DisruptionUpdateListener listener)
    {
        if (disruptionListeners.contains(listener))
        {
            disruptionListeners.remove(listener);
        }
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public synchronized Object removeGlobalValue(String identifier)
    {
        Object result;
        synchronized (exchangeData)
        {
            result = exchangeData.remove(identifier);
        }
        return result;
    }

    public void tryRemoveGlobalValue(String identifier){
        if (hasGlobalValue(identifier)){
            removeGlobalValue(identifier);
        }
    }

    @Override
    public void removeLocationListener(CurrentOdvListener listener)
    {
        synchronized(currentOdvListeners)
        {
            if (listener != null)
            {
                listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
                currentOdvListeners.remove(listener);
            }
        }
    }

    public void removeLocationListener(CurrentOdvListener listener, boolean notifyListener)
    {
        synchronized(currentOdvListeners)
        {
            if (listener != null)
            {
                if (notifyListener)
                    listener.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);

                currentOdvListeners.remove(listener);
            }
        }
    }

    /**
     * Notifies and drops every listener; providers stop at the next refresh tick, which also tells
     * the passive listener.
     */
    public void removeLocationListeners()
    {
        synchronized(currentOdvListeners)
        {
            for (CurrentOdvListener entry : currentOdvListeners.keySet())
            {
                entry.onUpdatesStopped(CurrentOdvListener.LocationErrors.NONE);
            }
            currentOdvListeners.clear();
        }
    }

    /**
     * Drops every listener with a finite deadline without calling onUpdatesStopped, keeping those
     * registered with Long.MAX_VALUE. Deletion runs in a second pass so the key set is not changed
     * while iterated.
     */
    public void removeLocationListenersWithTimeLimit() {
        synchronized(currentOdvListeners)
        {

            List<CurrentOdvListener> listenersToDelete = new ArrayList<>(currentOdvListeners.size());
            for (CurrentOdvListener entry : currentOdvListeners.keySet()) {
                Long timeLimit = currentOdvListeners.get(entry);
                // Comparing a Long with a long unboxes it, so this is a numeric comparison.
                if (timeLimit != Long.MAX_VALUE) {
                    listenersToDelete.add(entry);
                }
            }
            for (CurrentOdvListener entry : listenersToDelete) {
                currentOdvListeners.remove(entry);
            }
        }
    }

    public void resumeLocationListeners() {
        // Posts immediately, and only when a handler exists and listeners remain.
        synchronized(currentOdvListeners) {
            if (currentOdvHandler != null && currentOdvListeners.size() > 0)
                currentOdvHandler.post(refreshCurrentOdvListeners);
        }
    }

    @Override
    public synchronized void saveGlobalValue(String identifier, Object value)
    {
        if (exchangeData.containsKey(identifier))
        {
            exchangeData.remove(identifier);
        }
        exchangeData.put(identifier, value);
    }

    public void setAdditionalHttpListener(IHttpListener additionalListener){
        additionalHttpListener = additionalListener;
    }

    public void setFragmentHttpListener(IHttpListener additionalListener) {
        fragmentHttpListener = additionalListener;
    }


    /**
     * Beacon updates are re-broadcast through informOdvListeners, which re-reads getCurrentOdv, so
     * a beacon result reaches listeners only while fresh. The argument must be non-null.
     */
    public void setBeaconManager(BeaconManager beaconManager)
    {
        this.beaconManager = beaconManager;
        this.beaconManager.addLocationListener(new CurrentOdvListener() {

            @Override
            public void onNewCurrentOdv(Odv currentOdv)
            {
                informOdvListeners();
            }

            @Override
            public void onUpdatesStopped(LocationErrors error)
            {
            }

        });
    }

    /**
     * Stores the raw location and accuracy, then converts longitude, latitude and altitude to map
     * coordinates. On success the listener's Odv gets the new coordinates and real time and
     * listeners are informed; if the transform throws, including when no transformer was built, a
     * StopFinderRequest converts the position asynchronously instead.
     */
    public void setCurrentLocation(final ExtendedLocationListener listener, Location newLocation)
    {
        listener.currentLocation = newLocation;
        listener.currentOdv.setAccuracy(listener.currentLocation.getAccuracy());

        transformCoord.setX            (newLocation.getLongitude());
        transformCoord.setY            (newLocation.getLatitude());
        transformCoord.setZ            (newLocation.getAltitude());

        // Transform and set CoordInLocalMapFormat
        try{
            long startTime = System.currentTimeMillis();
            Coordinate coord = coordTransformer.transformCoordinate(transformCoord,(short)0,(short)0);
            listener.currentOdv.setCoords(coord.getX(), coord.getY());
            // The real time set here drives isPositionOutdated and so the source choice in
            // getBestAvailableListener.
            listener.currentOdv.setRealTime(DateTimeHelper.now());
            // Only the local transform path updates lastKnownPosition.
            lastKnownPosition = listener.currentOdv;
            informOdvListeners();
        }
        catch (Exception e){
            // Using StopFinderRequest to transform Coord
            StopFinderRequest sfr = new StopFinderRequest(listener.currentLocation.getLongitude(), listener.currentLocation.getLatitude(),0, "WGS84[DD.ddddd]",new IHttpListener() {
                @Override
                public void onAborted(HttpRequest request) {
                    if (additionalHttpListener != null){
                        additionalHttpListener.onAborted(request);
                        additionalHttpListener = null;
                    }
                }

                @Override
                public void onResponseReceived(HttpRequest request) {
                    if (request  instanceof StopFinderRequest){
                        StopFinderRequest sfr = (StopFinderRequest)request;
                        // check for good request
                        ArrayList<Odv> options = sfr.getPossibleMatches();
                        // The first match supplies coordinates, map and place name; with no
                        // matches the Odv keeps its old coordinates and real time.
                        if (options.size()>0){
                            Odv myOdv = options.get(0);
                            listener.currentOdv.setCoords(myOdv.getCoordX(), myOdv.getCoordY());
                            listener.currentOdv.setRealTime(DateTimeHelper.now());
                            listener.currentOdv.setMapName(myOdv.getMapName());
                            listener.currentOdv.setPlaceName(myOdv.getPlaceName());
                            informOdvListeners();
                            informOdvListeners();
                        }
                    }
                }

                @Override
                public void onContentUpdate(HttpRequest request) {
                }
            });
            sfr.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
            sfr.start();
        }
    }

    /**
     * Broadcasts whatever getCurrentOdv selects, which may be a fresh beacon result rather than
     * the position just updated; registered listeners are called while the map lock is held, the
     * passive listener after it is released.
     */
    protected void informOdvListeners()
    {
        Odv odv = getCurrentOdv();
        synchronized(currentOdvListeners)
        {
            for (CurrentOdvListener entry : currentOdvListeners.keySet())
            {
                entry.onNewCurrentOdv(odv);
            }
        }

        if (passiveCurrentOdvListener != null)
            passiveCurrentOdvListener.onNewCurrentOdv(odv);
    }

    /**
     * Takes effect only at the next startLocationListeners call that finds no listeners
     * registered.
     */
    public void setFakeLocation(Location l)
    {
        fakeLocation = l;
    }

    public void setPassiveCurrentOdvListener(CurrentOdvListener listener)
    {
        passiveCurrentOdvListener = listener;
    }

    /**
     * Needs a context; the first listener starts network and GPS updates (or applies the fake
     * location), starts beacon scanning and schedules the expiry loop. The listener is then stored
     * with its deadline and, if a valid position exists, told it at once.
     */
    @Override
    public void startLocationListeners(CurrentOdvListener listener, long duration)
    {
        if (ContextProvider.getInstance().hasContext())
        {
            // Later listeners join the running providers and loop without restarting them.
            if (currentOdvListeners.size() == 0)
            {
                if (fakeLocation != null)
                {
                    setCurrentLocation(coarseListener, fakeLocation);
                }
                else
                {
                    Context context = ContextProvider.getInstance().getContext();
                    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    try
                    {
                        // Network updates every 5000 ms and GPS every 1000 ms; a failed request is
                        // ignored, so that listener simply never becomes available.
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, getCoarseListener());
                    } catch (Exception e)
                    {
                    }
                    try
                    {
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, getFineListener());
                    } catch (Exception e)
                    {
                    }
                    if (beaconManager != null)
                    {
                        beaconManager.startScanning();
                    } // if
                }
                // Binds to the calling thread's Looper, so the first caller must run on a thread
                // that has one.
                currentOdvHandler = new Handler();
                currentOdvHandler.postDelayed(refreshCurrentOdvListeners, CURRENT_POSITION_LISTENER_CHECK_INTERVAL);
            } // if
            synchronized(currentOdvListeners)
            {
                // Long.MAX_VALUE is stored unchanged because adding the current time to it would
                // overflow to a negative deadline and expire at once. Example: duration 30000 at
                // now 1000 gives deadline 31000.
                if (duration == Long.MAX_VALUE)
                    currentOdvListeners.put(listener, duration);
                else
                    currentOdvListeners.put(listener, System.currentTimeMillis() + duration);
            } // synchronized
            // Shadows the field of the same name; it is just the current position.
            Odv dummyOdv = getCurrentOdv();
            if (dummyOdv != null && dummyOdv.hasValidCoordinates())
            {
                listener.onNewCurrentOdv(dummyOdv);
            } // if
        } // if
    }

    public void stopDisruptionUpdates()
    {
        // Sets the interval to the largest value rather than a flag.
        disruptionUpdateInterval = Long.MAX_VALUE;
    }

    @Override
    public void stopLocationListeners()
    {

        Log.d("LocationListeners", "Stopping location updates...");
        synchronized(currentOdvListeners)
        {
            currentOdvListeners.clear();
        }

        Context context = ContextProvider.getInstance().getContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            lm.removeUpdates(getCoarseListener());
        }
        catch (Exception e){};
        try
        {
            lm.removeUpdates(getFineListener());
        } catch (Exception e){};
        if (beaconManager != null)
        {
            beaconManager.stopScanning();
        } // if
        // Calling the disable callback directly sets isAvailable to false, so stale fixes are
        // ignored until onLocationChanged sets it true again.
        getCoarseListener().onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        getFineListener().onProviderDisabled(LocationManager.GPS_PROVIDER);
        getCurrentOdv().setCoords(-1.0d, -1.0d);
    }

    /**
     * A note response fires onNewNote for each new note, then onNewNoteList with the full list; a
     * report response fires onNewReport for each new report.
     */
    public interface DisruptionUpdateListener
    {
        void onNewNote(Note newNote);

        void onNewNoteList(ArrayList<Note> notes);

        void onNewReport(Report report);
    } // DisruptionUpdateListener

    /**
     * onUpdatesStopped gets TIMEOUT when a deadline passes in the refresh loop and NONE on
     * explicit removal or when positioning ends.
     */
    public interface CurrentOdvListener
    {
        enum LocationErrors
        {
            NONE, TIMEOUT
        }

        void onNewCurrentOdv(Odv currentOdv);

        void onUpdatesStopped(LocationErrors error);
    }

    /**
     * Holds one provider's last raw Location, an Odv in map coordinates derived from it, and an
     * availability flag set by the provider callbacks.
     */
    private class ExtendedLocationListener implements LocationListener
    {
        Location currentLocation;
        Odv currentOdv;
        long positionLifetime = GlobalDataManager.LOCATION_PROVIDER_LIFETIME_DURATION;

        private boolean isAvailable = false;

        public ExtendedLocationListener()
        {
            reset();
        }

        /**
         * True when the Odv's real time, set only after a successful conversion, is more than
         * positionLifetime milliseconds old.
         */
        private boolean isPositionOutdated()
        {
            return (DateTimeHelper.now() - currentOdv.getRealTime() > positionLifetime);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // Marked available before conversion, which may complete later through the stop
            // finder.
            setIsAvailable(true);
            setCurrentLocation(this, location);
        }


        @Override
        public void onProviderDisabled(String provider)
        {
            setIsAvailable(false);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            // AVAILABLE leaves the flag unchanged; only a new location sets it true again.
            switch(status)
            {
                case LocationProvider.AVAILABLE: break;
                case LocationProvider.OUT_OF_SERVICE:
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    setIsAvailable(false); break;
            }
        }

        /**
         * Starts from a placeholder location at -1,-1 and an Odv at the configured fallback map
         * coordinates; reading the name resource needs ContextProvider to hold a context before
         * the listeners are built.
         */
        public void reset()
        {
            currentLocation = new Location(LocationManager.GPS_PROVIDER);
            currentLocation.setLongitude(-1.0d);
            currentLocation.setLatitude(-1.0d);

            currentOdv = new Odv(AppConfig.getInstance().Map_Name);
            currentOdv.setType("current_position");
            currentOdv.setCoords(AppConfig.getInstance().Map_FallbackX, AppConfig.getInstance().Map_FallbackY);
            Context context = ContextProvider.getInstance().getContext();
            currentOdv.setName(context.getResources().getString(R.string.current_location));
        }

        public boolean isAvailable()
        {
            return isAvailable;
        }

        public void setIsAvailable(boolean available)
        {
            isAvailable = available;
        }
    }



}
