/*
 * Tracks the latest scan result per device address and reports the nearest beacon to a listener.
 * add stores a result, recomputes the closest entry and starts a Timer when none is running. The
 * timer task drops entries not refreshed within CLEANER_INTVERVAL. Once the map is empty, the task
 * notifies the listener and stops itself, and the next add starts a new timer. Listener calls come
 * from the thread that calls add or from the timer thread.
 */
package de.rendavia.mticket.beacon;

import de.rendavia.mticket.common.LogCat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconSet {

    protected static final String TAG = "BeaconSet";

    private static final long CLEANER_INTVERVAL = 5000;
    private final BeaconScanResultDistanceComperator mComperator = new BeaconScanResultDistanceComperator();
    /**
     * Keyed by device address, so a new result from a device replaces its previous one; a
     * concurrent map because the timer thread removes entries while add may run.
     */
    private final ConcurrentHashMap<String, BeaconScanResult> mBeacons = new ConcurrentHashMap<String, BeaconScanResult>();
    private volatile boolean mIsCleanerTaskRunning = false;
    private BeaconSetChangedListener mListener;
    private volatile BeaconScanResult mClosestBeacon;
    private Timer mCleanerTimer;

    public synchronized void add(BeaconScanResult result) {
        mBeacons.put(result.getDeviceAddress(), result);

        // NOTE: The scan result is cloned to save the original values
        BeaconScanResult closest = (BeaconScanResult) getClosestBeacon().clone();
        if (mListener != null) {
            // With no cached closest beacon the listener gets the added result. Otherwise it fires
            // only when the new closest differs under equals, which ignores distance, so a
            // distance change of the same beacon is not reported.
            if (mClosestBeacon == null) {
                mListener.onClosestBeaconChanged(result);
            } else if (!mClosestBeacon.equals(closest)) {
                mListener.onClosestBeaconChanged(closest);
            }
        }
        mClosestBeacon = closest;

        // The flag keeps a single timer alive across adds; the cleaner resets it once the set
        // empties.
        if (!mIsCleanerTaskRunning) {
            mIsCleanerTaskRunning = true;
            Timer timer = new Timer();
            mCleanerTimer = timer;
            timer.schedule(new BeaconSetCleanerTask(), CLEANER_INTVERVAL, CLEANER_INTVERVAL);
        }
    }

    public BeaconScanResult getCachedClosestBeacon() {
        return mClosestBeacon;
    }

    /**
     * Sorts a snapshot copy of the values with mComperator and takes the first element; returns
     * null when the map is empty.
     */
    private BeaconScanResult getClosestBeacon() {
        if (mBeacons.size() > 0) {
            List<BeaconScanResult> beaconList = new ArrayList<BeaconScanResult>(mBeacons.values());
            Collections.sort(beaconList, mComperator);
            return beaconList.get(0);
        }
        return null;
    }

    public void setBeaconSetChangedListener(BeaconSetChangedListener listener) {
        mListener = listener;
    }

    private class BeaconSetCleanerTask extends TimerTask {

        private String TAG = "BeaconSetCleanerTask";

        @Override
        public void run() {
            // The first delay and the period both equal the age limit, so an entry can linger up
            // to about 10 s. Example: an entry added just after a run is 5 s old at the next run,
            // which is not more than the limit, so it is only removed on the run after that.
            long currentTimestamp = System.currentTimeMillis();
            // Removing entries while iterating is allowed by ConcurrentHashMap's weakly consistent
            // iterator.
            Iterator<BeaconScanResult> it = mBeacons.values().iterator();
            while (it.hasNext()) {
                BeaconScanResult element = it.next();
                if ((currentTimestamp - element.getTimestamp()) > CLEANER_INTVERVAL) {
                    LogCat.v(TAG, "Removing beacon: " + element);
                    mBeacons.remove(element.getDeviceAddress());
                }
            }

            // add holds the same lock, so it cannot run between the empty check and clearing
            // mIsCleanerTaskRunning; the next add then starts a fresh timer.
            synchronized (BeaconSet.this) {
                if (mBeacons.size() == 0) {
                    mClosestBeacon = null;
                    if (mListener != null) {
                        mListener.onBeaconListEmpty();
                    }
                    // Cancelling both the task and the Timer stops the periodic runs and ends the
                    // timer's thread.
                    cancel(); // cancel timer task
                    if (mCleanerTimer != null) {
                        mCleanerTimer.cancel();
                        mCleanerTimer = null;
                    }
                    mIsCleanerTaskRunning = false;
                }
            }
        }

    }

    public interface BeaconSetChangedListener {
        void onClosestBeaconChanged(BeaconScanResult closest);

        void onBeaconListEmpty();
    }

}
