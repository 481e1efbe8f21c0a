/*
 * Runs a bound service that keeps an ongoing, non-clearable notification posted while it exists.
 * onCreate registers the notification channel it shares with HERMESService on Android O and later,
 * builds the notification, and posts it under ID 42. onDestroy removes it. Clients reach the
 * instance through LocalBinder.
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
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ixvatro.common.R;

public class DataCollectorService extends Service {

    /**
     * Differs from HERMESService's 41, so the two services post separate notifications instead of
     * replacing each other.
     */
    private static int NOTIFICATION_ID = 42;
    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(HERMESService.CHANNEL_ID, getString(R.string.hermes_mode), NotificationManager.IMPORTANCE_LOW));
        }
        showNotification();
    }

    @Override
    public void onDestroy() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public class LocalBinder extends Binder {
        public DataCollectorService getService() {
            return DataCollectorService.this;
        }
    }

    private void showNotification() {
        String appPackageName = getApplication().getPackageName();
        // Tapping the notification opens the app's launcher activity, and SINGLE_TOP reuses an
        // instance already on top.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The PendingIntent is created once and kept for later rebuilds.
        if (contentIntent == null) {
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        notification = new NotificationCompat.Builder(this, HERMESService.CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_hermes_notification)
                .setTicker(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .build();


        // NO_CLEAR stops clear-all from removing the notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // think if we need FLAG_ONGOING_EVENT
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        updateNotificationBar(getString(R.string.app_name), "");
    }

    /**
     * Reposts the notification built in showNotification under the same ID, replacing the one
     * shown.
     */
    protected void updateNotificationBar(String title, String body) {
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
