/*
 * Builds RemoteMessage objects from a bundle in the shape Firebase delivers and passes them to
 * onMessageReceived of a service set up by Robolectric. The static foreground flag on the main
 * activity picks the route. When it is false, each message is posted as a notification, whose
 * saved content intent is then handed to the running main activity as a new intent. When it is
 * true, the message goes out as a broadcast and no notification is posted. The flag is reset after
 * each test because, being static, it would otherwise carry into the next.
 */
package com.ixvatro.stuttgartjourneyplanner.profile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.AdditionalTripInfoDetailFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.ConnectionsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A push message as Firebase hands it to the app: shown as a notification while the app is in the
 * background, whose tap opens the info note it refers to, handed to the open app by broadcast while it
 * is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class SJPFirebaseMessagingServiceTest {

    /**
     * Title and body sit under the notification keys RemoteMessage reads. The optional Reference
     * entry is what links a message to an info note.
     */
    private static RemoteMessage message(String body, String reference) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "VVS");
        bundle.putString("gcm.n.body", body);
        if (reference != null) bundle.putString("Reference", reference);
        return new RemoteMessage(bundle);
    }

    @After
    public void tearDown() {
        // Static state outlives the test, so it is put back to the background value.
        StuttgartJourneyPlannerMainActivity.isInForeground = false;
    }

    @Test
    public void messageInTheBackgroundIsShownAsNotificationThatOpensTheInfo() throws Exception {
        ShellDriver app = new ShellDriver();
        try {
            // Fetches the active profile's config so its info address can be changed before the
            // service runs.
            AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
            // With the info address set to the base address, the info note loads from the same
            // server as the other journey planner requests.
            efa.AddInfo_BaseUrl = efa.BaseUrl;
            // Background route: messages become notifications.
            StuttgartJourneyPlannerMainActivity.isInForeground = false;
            SJPFirebaseMessagingService service = Robolectric.setupService(SJPFirebaseMessagingService.class);
            // One message has no reference and the other has one; both must become notifications.
            service.onMessageReceived(message("S1 fällt aus", null));
            service.onMessageReceived(message("U14 umgeleitet", "4711:lines"));

            Application context = ApplicationProvider.getApplicationContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            assertEquals(2, shown.size());
            // a message without a reference opens the app as it was
            Notification plain = "S1 fällt aus".equals(shadowOf(shown.get(0)).getContentText().toString()) ? shown.get(0) : shown.get(1);
            Notification info = shown.get(0) == plain ? shown.get(1) : shown.get(0);
            // The notification's saved intent is delivered to the running activity through
            // onNewIntent.
            getInstrumentation().callActivityOnNewIntent(app.activity, shadowOf(plain.contentIntent).getSavedIntent());
            // Idling lets the activity act on the new intent before its fragment is checked.
            ShellDriver.idle();
            assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
            // the one about the U14 opens its info note, fetched from the journey planner (stubs/efa)
            getInstrumentation().callActivityOnNewIntent(app.activity, shadowOf(info.contentIntent).getSavedIntent());
            // The info note is fetched over the network, so the test waits until the detail
            // fragment shows instead of idling once.
            ShellDriver.await(() -> app.activity.currentFragment instanceof AdditionalTripInfoDetailFragment);
            TextView header = app.activity.findViewById(R.id.additional_trip_info_header_text);
            // The header carries the fetched note's title.
            assertEquals("U14: Umleitung zwischen Hauptbahnhof und Schlossplatz", header.getText().toString());
        } finally {
            app.stop();
        }
    }

    @Test
    public void messageWhileTheAppIsInFrontGoesToTheAppByBroadcast() {
        // Set before the service exists so the message takes the foreground route.
        StuttgartJourneyPlannerMainActivity.isInForeground = true;
        SJPFirebaseMessagingService service = Robolectric.setupService(SJPFirebaseMessagingService.class);

        service.onMessageReceived(message("U14 verspätet", "815:stops"));

        Application app = ApplicationProvider.getApplicationContext();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, since earlier ones may have been sent before this
        // message.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("VVS_MOBIL_NOTIFICATION", broadcast.getAction());
        // The id is the part of the reference before the colon; the suffix after it is not part of
        // the id.
        assertEquals("815", broadcast.getStringExtra("INFO_ID"));
        assertEquals("U14 verspätet", broadcast.getStringExtra("Message"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the app is in front, nothing is posted to the notification manager.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
