package de.rendavia.mticket.beacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import de.rendavia.mticket.common.LogCat;

/**
 * Ticket inspection by beacons: while a screen listens (ticket, product), the device scans for
 * Bluetooth LE beacons ({@link BeaconScanResult} accepts the beacon format only). A beacon nearby
 * means an inspection is going on; when no beacon has been seen for a while ({@link BeaconSet}
 * drops old sightings), the inspection is over. Scanning runs only while there are listeners.
 */
public final class BeaconTicketInspection implements BeaconSet.BeaconSetChangedListener {

    private static final String TAG = "BeaconTicketInspection";

    private static BeaconTicketInspection sInstance;

    private final Set<BeaconTicketInspectionListener> mListeners = new CopyOnWriteArraySet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final BeaconSet mBeaconSet = new BeaconSet();

    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                mBeaconSet.add(new BeaconScanResult(result));
            } catch (IllegalArgumentException e) {
                // not a beacon
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogCat.w(TAG, "beacon scan failed: " + errorCode);
            mScanner = null;
        }
    };

    private BeaconTicketInspection() {
        mBeaconSet.setBeaconSetChangedListener(this);
    }

    public static synchronized BeaconTicketInspection getInstance() {
        if (sInstance == null) {
            sInstance = new BeaconTicketInspection();
        }
        return sInstance;
    }

    /**
     * The first listener starts the scan. A listener that comes while an inspection is going on is
     * told at once.
     */
    public synchronized void addTicketInspectionListener(Context context, BeaconTicketInspectionListener listener) {
        if (listener == null || !mListeners.add(listener)) {
            return;
        }
        if (mScanner == null && context != null) {
            startScan(context.getApplicationContext());
        }
        final BeaconScanResult closest = mBeaconSet.getCachedClosestBeacon();
        if (closest != null) {
            mMainHandler.post(() -> listener.onTicketInspectionInProgress(closest));
        }
    }

    /**
     * The last listener stops the scan.
     */
    public synchronized void removeTicketInspectionListener(Context context, BeaconTicketInspectionListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            stopScan();
        }
    }

    @Override
    public void onClosestBeaconChanged(BeaconScanResult closest) {
        mMainHandler.post(() -> {
            for (BeaconTicketInspectionListener listener : mListeners) {
                listener.onTicketInspectionInProgress(closest);
            }
        });
    }

    @Override
    public void onBeaconListEmpty() {
        mMainHandler.post(() -> {
            for (BeaconTicketInspectionListener listener : mListeners) {
                listener.onTicketInspectionFinished();
            }
        });
    }

    /**
     * Needs Bluetooth switched on and the scan permission (Android 12 and later) or the location
     * permission (before); without them there is no inspection detection.
     */
    private void startScan(Context context) {
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_COARSE_LOCATION;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            LogCat.w(TAG, "no permission to scan for beacons: " + permission);
            return;
        }
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        try {
            scanner.startScan(mScanCallback);
            mScanner = scanner;
        } catch (SecurityException e) {
            LogCat.stackTrace(TAG, e);
        }
    }

    private void stopScan() {
        if (mScanner != null) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                LogCat.stackTrace(TAG, e);
            }
            mScanner = null;
        }
    }
}
