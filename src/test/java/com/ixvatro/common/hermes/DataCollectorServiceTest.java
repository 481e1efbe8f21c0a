/*
 * Creates DataCollectorService under Robolectric and looks up the notification with id 42 in the
 * shadow notification manager. The test expects it to carry a channel id, and that channel to be
 * registered with the manager, which Android O and later require before a notification is shown.
 */
package com.ixvatro.common.hermes;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data collector's service shows its notification while it runs. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectorServiceTest {

    @Test
    public void runningNotificationIsPostedOnAChannelOfTheApps() {
        Robolectric.buildService(DataCollectorService.class).create();

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(notifications).getNotification(42);
        assertNotNull(running.getChannelId());
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));
    }
}
