package com.ixvatro.stuttgartjourneyplanner.profile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A push message as Firebase hands it to the app: shown as a notification while the app is in the
 * background, handed to the open app by broadcast while it is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class SJPFirebaseMessagingServiceTest {

    private static RemoteMessage message(String body, String reference) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "VVS");
        bundle.putString("gcm.n.body", body);
        bundle.putString("Reference", reference);
        return new RemoteMessage(bundle);
    }

    @After
    public void tearDown() {
        StuttgartJourneyPlannerMainActivity.isInForeground = false;
    }

    @Test
    public void messageInTheBackgroundIsShownAsNotificationThatOpensTheInfo() {
        StuttgartJourneyPlannerMainActivity.isInForeground = false;
        SJPFirebaseMessagingService service = Robolectric.setupService(SJPFirebaseMessagingService.class);

        service.onMessageReceived(message("S1 fällt aus", "4711:lines"));

        Application app = ApplicationProvider.getApplicationContext();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("S1 fällt aus", shadowOf(shown.get(0)).getContentText().toString());
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("4711", opens.getStringExtra("INFO_ID"));
    }

    @Test
    public void messageWhileTheAppIsInFrontGoesToTheAppByBroadcast() {
        StuttgartJourneyPlannerMainActivity.isInForeground = true;
        SJPFirebaseMessagingService service = Robolectric.setupService(SJPFirebaseMessagingService.class);

        service.onMessageReceived(message("U14 verspätet", "815:stops"));

        Application app = ApplicationProvider.getApplicationContext();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("VVS_MOBIL_NOTIFICATION", broadcast.getAction());
        assertEquals("815", broadcast.getStringExtra("INFO_ID"));
        assertEquals("U14 verspätet", broadcast.getStringExtra("Message"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
