/*
 * Records a track while running as an Android service. The first start command opens an ongoing
 * notification, names an XML file after the start time and launches a background thread that adds
 * a step every few seconds. Each step combines the current location from GlobalDataManager, an
 * altitude from the pressure listener fields and the current connectivity. Steps are kept in an
 * in-memory list and announced by broadcast. The list is rewritten to a file in the public
 * Downloads directory whenever the loop sees a multiple of twenty steps, and again when recording
 * stops on destroy or task removal.
 */
package com.ixvatro.common.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TrackingService extends Service implements MainLoop.HeartbeatListener, SensorEventListener {

    /**
     * Intent extra keys read by onStartCommand; when present, the value replaces the action or
     * line stamped on later steps.
     */
    public static final String TRACKING_ACTION = "Action";
    public static final String TRACKING_LINE_ID = "LineID";

    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Shared by notify and both cancel calls, so the same notification is replaced and removed.
     */
    private static int NOTIFICATION_ID = 1337;
    private PendingIntent contentIntent;

    private IBinder binder = new LocalBinder();

    /**
     * Used until a start intent supplies an action.
     */
    private String currentAction = "unknown";
    private String currentLineID = null;

    /**
     * Set true just before the sampling thread starts and false in stopRecordingPosition; the
     * thread loop exits on reading false, and addTrackingStep ignores calls while it is false.
     */
    private boolean isRecording = false;
    /**
     * Never cleared here, so index 0 stays the first step of this recording.
     */
    private List<RecordingStep> recordedPoints = new ArrayList<>();
    private Sensor pressureSensor;
    /**
     * Latest pressure reading in hPa and its accuracy, written by the sensor callbacks and read
     * when the next step is built.
     */
    private float currentPressure;
    private int currentPressureAccuracy;
    /**
     * Set when recording starts and used only to build the file name.
     */
    private long timestamp = -1;
    private String trackFilename;

    @Override
    public void onHeartbeat(long time) {
        MDVLogger.d("TrackingService", "TRACK");
    }

    /**
     * Uses the action from the most recent start intent; the sampling thread and onStartCommand
     * both call this form.
     */
    public synchronized void addTrackingStep() {
        addTrackingStep(currentAction);
    }

    /**
     * Synchronized on the service, like starting, stopping and file writing, so steps from the
     * sampling thread and from onStartCommand are appended one at a time.
     */
    public synchronized void addTrackingStep(String action) {

        if (!isRecording) {
            return;
        }

        // Position fields stay zero unless an ODV with valid coordinates and a current location
        // are both available.
        RecordingStep step = new RecordingStep();
        step.longitude = 0;
        step.latitude = 0;
        step.positionAccuracy = 0;

        if (currentAction!=null) {
            step.action = action;
        }

        if (currentLineID!=null) {
            step.lineID = currentLineID;
        }

        Odv odv = GlobalDataManager.getInstance().getCurrentOdv();

        if (odv!=null) {
            Location location = GlobalDataManager.getInstance().getCurrentLocation();
            if (odv.hasValidCoordinates() && location!=null) {
                step.longitude = location.getLongitude();
                step.latitude = location.getLatitude();
                step.positionAccuracy = location.getAccuracy();
                // Source is FINE when the ODV's tags contain that string, otherwise COARSE.
                step.positionSource = odv.getTags().contains("FINE")?"FINE":"COARSE";
            }
        }

        if (pressureSensor!=null) {
            // Converts pressure in hPa to metres against standard sea-level pressure of 1013.25
            // hPa; a reading of exactly 1013.25 gives 0 m.
            step.altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, currentPressure);
            // Any other accuracy value leaves altitudeAccuracy null, which both toString and the
            // file write as the text null.
            if (currentPressureAccuracy==SensorManager.SENSOR_STATUS_UNRELIABLE) {
                step.altitudeAccuracy = "unreliable";
            } else if (currentPressureAccuracy==SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                step.altitudeAccuracy = "low";
            } else if (currentPressureAccuracy==SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                step.altitudeAccuracy = "medium";
            } else if (currentPressureAccuracy==SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                step.altitudeAccuracy = "high";
            }
        } else {
            step.altitude = 0;
        }

        // "Internet?"
        ConnectivityManager cm = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        step.hasInternet = isConnected;

        recordedPoints.add(step);

        // The first step's time tells listeners when the recording began, alongside the running
        // step count.
        RecordingStep first = recordedPoints.get(0);

        Intent i = new Intent("com.ixvatro.tracking.TRACKING_STEP");
        i.putExtra("STEP", step);
        i.putExtra("TRACKING_SINCE", first.timestamp);
        i.putExtra("NUMBER_OF_STEPS", recordedPoints.size());
        this.getBaseContext().sendBroadcast(i);

        MDVLogger.d("TrackingService", "TRACK: " + step.toString());

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Sensor callbacks keep only the latest value; nothing is recorded until the next step
        // reads them.
        currentPressureAccuracy = accuracy;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a pressure sensor, values[0] is the air pressure in hPa.
        currentPressure = event.values[0];
    }

    /**
     * Lets clients bound in the same process call the service instance directly.
     */
    public class LocalBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent, the action, the line and the recording state all stay unchanged.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        if (intent.hasExtra(TRACKING_ACTION)) {
            currentAction = intent.getStringExtra(TRACKING_ACTION);
        }

        if (intent.hasExtra(TRACKING_LINE_ID)) {
            currentLineID = intent.getStringExtra(TRACKING_LINE_ID);
        }

        // The first start begins a recording; later starts while recording only update the action
        // or line and add one immediate step marking the change.
        if (!isRecording) {

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            showNotification();

            timestamp = DateTimeHelper.now();
            // Fixed for the whole recording, so each periodic write overwrites the same file.
            trackFilename = "track_" + DateTimeHelper.getDateAsInt(timestamp) + "_"+ DateTimeHelper.getTimeAsInt(timestamp)+".xml";

            // The argument is the sleep between samples in milliseconds, so roughly one step every
            // three seconds plus the time each step takes.
            startRecordingPosition(3000);

        } else {

           addTrackingStep();

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping writes the final file and sends the stop broadcast.
        if (isRecording) {
            stopRecordingPosition();
        }
        // notificationManager is only set once a recording has started.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the pressure listener before the thread starts so steps can use its readings;
     * isRecording is set before start() so the loop's first check passes.
     */
    public synchronized void startRecordingPosition(final long distance) {


        SensorManager sensorManager = (SensorManager)this.getBaseContext().getSystemService(Context.SENSOR_SERVICE);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        if (pressureSensor!=null) {
            sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (isRecording) {
                    addTrackingStep();
                    // For example, after steps 20, 40 and 60; each write rewrites the full list.
                    if (recordedPoints.size()%20==0) {
                        writeTrackingFile(trackFilename);
                    }
                    try {
                        // Interruptions are ignored; the loop keeps going until isRecording is
                        // false.
                        Thread.sleep(distance);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        isRecording = true;
        thread.start();
    }

    /**
     * Returns false when not recording or when the final write fails; the stop broadcast is sent
     * only after a successful write.
     */
    private synchronized boolean stopRecordingPosition() {
        if (!isRecording) {
            return false;
        }
        isRecording = false;
        notificationManager.cancel(NOTIFICATION_ID);

        // Puts steps in creation order before the final write.
        Collections.sort(recordedPoints, new Comparator<RecordingStep>() {
            @Override
            public int compare(RecordingStep pt1, RecordingStep pt2)
            {
                return (int)(pt1.timestamp - pt2.timestamp);
            }
        });

        if (pressureSensor!=null) {
            SensorManager sensorManager = (SensorManager) this.getBaseContext().getSystemService(Context.SENSOR_SERVICE);
            // unregisterListener with only the listener removes it from every sensor it was
            // registered for.
            sensorManager.unregisterListener(this);
        }

        // The final write holds every step, including those after the last multiple of twenty.
        if (!writeTrackingFile(trackFilename)) {
            return false;
        }

        Intent i = new Intent("com.ixvatro.tracking.TRACKING_STOPPED");
        i.putExtra("TRACK_FILE", trackFilename);
        i.putExtra("NUMBER_OF_STEPS", recordedPoints.size());
        this.getBaseContext().sendBroadcast(i);

        return true;
    }




    /**
     * Rewrites the whole file on each call (append false) from recordedPoints, using an emulator
     * sensor-data XML layout with one GpsData element per step.
     */
    private synchronized boolean writeTrackingFile(String trackFilename) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!root.exists()){
            root.mkdirs();
        }
        File trackFile = new File(root, trackFilename);
        FileWriter wFile = null;
        try {
            wFile = new FileWriter(trackFile, /* append: */ false);
            wFile.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

            wFile.write("<WindowsPhoneEmulator xmlns=\"http://schemas.microsoft.com/windowsPhoneEmulator/2009/08/SensorData\">\n");

            wFile.write("<SensorData>\n");

            wFile.write("<Header version=\"1\" mapmode=\"1\" speedmode=\"0\" profiletype=\"Pin-Punkt\" simulatorseed=\"0\" />\n");

            // Millisecond precision with a numeric zone offset such as +0100.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

            for (RecordingStep step : recordedPoints) {
                String str = "<GpsData time=\"" + dateformat.format(new Date(step.timestamp)) + "\" ";

                // Only action and lineID are HTML-escaped, since they come from intents; numbers,
                // booleans and the source label are written as is.
                if (step.action!=null) {
                    str += "currentTask=\"" + TextUtils.htmlEncode(step.action) + "\" ";
                }

                str += "latitude=\"" + step.latitude + "\" " + "longitude=\"" + step.longitude + "\" " + "accuracy=\"" + step.positionAccuracy + "\""
                        + " positionSource=\"" + step.positionSource +"\""
                        + " altitude=\""+ step.altitude+"\""
                        + " altitudeAccuracy=\""+step.altitudeAccuracy+"\"";

                if (step.lineID!=null) {
                    str += " lineID=\"" + TextUtils.htmlEncode(step.lineID) +"\"";
                }

                str += " hasInternet=\"" + step.hasInternet +"\"";

                str += " ";
                wFile.write(str + " />\n");
            }

            wFile.write("</SensorData>\n");
            wFile.write("</WindowsPhoneEmulator>");

            wFile.flush();

        } catch (IOException e) {
            // A failed write is logged and reported as false; the finally block still closes the
            // writer.
            MDVLogger.e("TrackingService", "Writing track failed: " + e.toString());
            return false;
        } finally {
            if (wFile != null) {
                try {
                    wFile.close();
                } catch (IOException el) {
                    el.printStackTrace();
                }
            }
        }

        MDVLogger.d("TrackingService", "Wrote track " + this.trackFilename);
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task ends the recording and writes the file.
        stopRecordingPosition();
    }

    /**
     * Tapping the notification brings the app's launch activity forward; FLAG_NO_CLEAR and
     * FLAG_ONGOING_EVENT keep it in place until stopRecordingPosition or onDestroy cancels it.
     */
    private void showNotification() {
        String packageName = this.getApplication().getPackageName();

        Intent startActivityIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The PendingIntent is created once and reused on later calls.
        if (contentIntent == null) {
            contentIntent = PendingIntent.getActivity(this, 0, startActivityIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.tracking);
        builder.setTicker(getString(R.string.tracking));
        builder.setWhen(DateTimeHelper.now());
        builder.setContentTitle(getString(R.string.tracking));

        builder.setContentIntent(contentIntent);
        notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }
}
