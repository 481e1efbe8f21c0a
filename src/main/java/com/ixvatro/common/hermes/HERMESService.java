/*
 * Runs the trip companion as a bound, sticky service whose ongoing notification reopens a chosen
 * activity. onCreate only registers the channel and prepares a placeholder notification, and
 * nothing is posted until setMainActivityClass stores the target activity and calls
 * updateNotficationbar. Before posting, that method also writes the selected trip, origin,
 * destination and departure-or-arrival value from GlobalDataManager into app preferences, so they
 * are stored again on every notification update.
 */
package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESService extends Service implements HermesListener {

    private static int NOTIFICATION_ID = 41;
    /** The trip companion's channel, which the data collector posts on too. */
    static final String CHANNEL_ID = "hermes";
    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    private Class<?> mainActivityClass;
    private String mainActivityAction;
    private final IBinder binder = new LocalBinder();

    /**
     * Uses a drawable named hermes_service_icon from the app's own package when present;
     * getIdentifier returns 0 when it is missing, so the library icon is used instead.
     */
    protected int getIconResId() {
        int resId = getResources().getIdentifier("hermes_service_icon", "drawable", getPackageName());
        if (resId > 0)
            return resId;
        return R.drawable.icon;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.hermes_mode), NotificationManager.IMPORTANCE_LOW));
        }
        // The builder in updateNotficationbar replaces this placeholder before anything is posted.
        notification = new Notification(this.getIconResId(), getString(R.string.app_name), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // think if we need FLAG_ONGOING_EVENT
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

    }

    public void onDestroy() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public class LocalBinder extends Binder {
        public HERMESService getService() {
            return HERMESService.this;
        }
    }

    /**
     * Must run before updateNotficationbar, because the intent it builds targets the class stored
     * here.
     */
    public void setMainActivityClass(Class<?> mainActivity, String action) {
        this.mainActivityClass = mainActivity;
        this.mainActivityAction = action;
        String msg = getString(R.string.hermes_is_running);
        updateNotficationbar(msg);
    }

    protected void updateNotficationbar(String msg) {
        Intent intent = new Intent(getApplicationContext(), mainActivityClass);
        if (mainActivityAction != null) {
            intent.setAction(mainActivityAction);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        // Values are read from the global store by fixed keys and saved under matching Json
        // preference keys; Gson writes the text null for an absent value.
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        Odv orig = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv dest = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        String depOrArr = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");

        Gson gson = new Gson();
        String selectedTripString = gson.toJson(trip);
        ProfileManager.getInstance().setAppPreference("SelectedTripJson", selectedTripString);
        String originString = gson.toJson(orig);
        ProfileManager.getInstance().setAppPreference("OriginJson", originString);
        String destString = gson.toJson(dest);
        ProfileManager.getInstance().setAppPreference("DestinationJson", destString);
        // The departure-or-arrival value is already a string, so it is stored without JSON
        // conversion.
        ProfileManager.getInstance().setAppPreference("DepartureOrArrivalTimeJson", depOrArr);

        // Marks the launch as coming from this notification.
        intent.putExtra("HERMES", "HERMES");
        // CANCEL_CURRENT discards any earlier PendingIntent with request code 0, so the new action
        // and extras take effect.
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_hermes_notification)
                .setTicker(getString(R.string.app_name))
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onSomethingHappened(HermesListener.MessageHeaders messageHeader, Object... messageArguments) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it for memory.
        return START_STICKY;
    }

}
