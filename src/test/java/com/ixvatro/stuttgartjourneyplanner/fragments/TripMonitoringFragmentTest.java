/*
 * End-to-end Robolectric tests of trip monitoring that drive the app through ShellDriver, some of
 * them against a push-server stub started as a separate process on a free port. A trip is searched
 * and its monitoring screen is opened from the results menu, then the time window, weekdays and
 * notification options are set through the real dialogs and the monitoring is saved. Firebase is
 * stood in for by calling the messaging service directly, first with a new token and then with a
 * message. The server side is checked by polling its subscription list with that token until the
 * expected change shows. The push process and the driver are fields so that the teardown can stop
 * both, even when a test fails partway.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPFirebaseMessagingService;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * A trip is monitored from its results: the lines it rides (stubs/efa) are listed, saving switches push on and
 * subscribes the trip at the push server (stubs/push), a push message about it is shown in the open app, and
 * deleting it from the monitoring tab unsubscribes it there.
 */
@RunWith(RobolectricTestRunner.class)
public class TripMonitoringFragmentTest {
    private ShellDriver app;
    private Process push;

    @After
    public void tearDown() {
        // The stub runs as its own process, and if it were left running it would outlive the test.
        if (push != null) push.destroy();
        if (app != null) app.stop();
        // The stops picked in a test are kept as global values, and they are removed so that they
        // don't stay set for the next test.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
    }

    @Test
    public void monitoredTripIsSubscribedItsMessageShownAndDeletingItUnsubscribesIt() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        push = EfaStub.start("stubs/push/PushServer.java", port);
        // The active planner's push base URL is pointed at the local stub. The manager is reset
        // only after that, so the reset instance is made with the stub's address already in place.
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).MDVPushNotification_BaseUrl = "http://127.0.0.1:" + port;
        SJPPushNotificationManager.resetInstance(app.activity, app.activity.getApplicationContext());

        app.pick(R.id.connections_origin_textview, "Mineralbäder");
        app.pick(R.id.connections_destination_textview, "Vaihingen");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        at.set(Calendar.MINUTE, 0);
        ((ConnectionsFragment) app.activity.currentFragment).datePickerDoneButtonClicked(at.getTime(), true, false);
        app.tap(R.id.connections_calculate_button);
        ShellDriver.await(() -> {
            ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
            return trips != null && trips.getChildCount() > 0;
        });

        app.menu(R.id.action_monitor_trip);
        assertTrue(app.activity.currentFragment instanceof TripMonitoringFragment);
        ViewGroup lines = app.activity.findViewById(R.id.affected_lines_layout);
        // The affected lines load asynchronously; the test waits for more than one row and then
        // requires exactly two.
        ShellDriver.await(() -> lines.getChildCount() > 1);
        assertEquals(2, lines.getChildCount());
        // the time window 18:00 - 20:00 on the pickers, Saturday added to the weekdays
        pickTime(R.id.select_beginning_button, "FROM_TIME_PICKER_TAG", 18);
        // After a time is picked, the test waits until the lines layout has rows again before it
        // goes on.
        ShellDriver.await(() -> lines.getChildCount() > 0);
        pickTime(R.id.select_end_button, "TO_TIME_PICKER_TAG", 20);
        ShellDriver.await(() -> lines.getChildCount() > 0);
        app.tap(R.id.select_weekdays_button);
        AlertDialog weekdays = ShadowAlertDialog.getLatestAlertDialog();
        // Position 5 is Saturday, with Monday at 0. Added to the preset weekdays, it gives the "Mo
        // - Sa" label that is checked later.
        weekdays.getListView().performItemClick(null, 5, 5);
        weekdays.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellDriver.idle();
        app.activity.findViewById(R.id.push_notification_preference_dialog_option_delay_and_cancellation)
                .findViewById(R.id.checkbox_white_backround_checkbox).performClick();

        // push is off: saving asks to switch it on, Firebase then hands over a token
        app.menu(R.id.action_save_monitoring);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming switches push on, but the subscription can only be sent once a token arrives,
        // which the next call to the service supplies.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellDriver.idle();
        Robolectric.setupService(SJPFirebaseMessagingService.class).onNewToken("trip-device");
        String trips = "";
        // The loop polls for up to 100 rounds of 50 ms, about 5 s, idling the looper each time so
        // that the app's pending work can run. It stops as soon as the subscription list holds an
        // entry.
        for (int i = 0; i < 100 && !trips.contains("Id"); i++) {
            Thread.sleep(50);
            ShellDriver.idle();
            trips = onServer(port, "Subscription/vvsmobil/Trip", "trip-device");
        }
        assertTrue(trips, trips.contains("5006040"));
        // Once it has saved, the monitoring screen gives way to the connections screen.
        ShellDriver.await(() -> app.activity.currentFragment instanceof ConnectionsFragment);
        assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);

        // a message about the trip while the app is open
        Bundle message = new Bundle();
        // In a Firebase RemoteMessage this key marks the data as a notification message, so its
        // notification part, carrying the body, is not null.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "U14: 10 Minuten Verspätung");
        message.putString("Reference", "4711:trip");
        Robolectric.setupService(SJPFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        ShellDriver.idle();
        // With the app open, the message body is shown in an AlertDialog rather than only as a
        // system notification.
        assertEquals("U14: 10 Minuten Verspätung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // deleting the monitored trip from the connections' monitoring tab unsubscribes it at the push server
        app.tap(R.id.connections_monitoring_jobs_button);
        ListView jobs = app.list(R.id.connections_history_favourites_list_view);
        ShellDriver.await(() -> ShellDriver.count(jobs) > 0);
        // The saved job shows the chosen weekdays and time window: Monday to Saturday, 18:00 to
        // 20:00.
        assertEquals("Mo - Sa, 18:00 - 20:00", ((TextView) jobs.getAdapter().getView(0, null, jobs).findViewById(R.id.trip_monitoring_weekdays_from_to_time)).getText().toString());
        // The long-click listener is called directly on the first row's view, and the dialog's
        // positive button confirms the deletion.
        jobs.getOnItemLongClickListener().onItemLongClick(jobs, jobs.getAdapter().getView(0, null, jobs), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This loop polls until the value vanishes from the list. A response other than 200 also
        // ends it, since onServer then returns "", which doesn't contain the value, and the
        // assertion that follows fails on it.
        for (int i = 0; i < 100 && trips.contains("5006040"); i++) {
            Thread.sleep(50);
            ShellDriver.idle();
            trips = onServer(port, "Subscription/vvsmobil/Trip", "trip-device");
        }
        assertEquals("[]", trips);
    }

    @Test
    public void savedWithOnlyDisordersTheScreenCloses() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        push = EfaStub.start("stubs/push/PushServer.java", port);
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).MDVPushNotification_BaseUrl = "http://127.0.0.1:" + port;
        SJPPushNotificationManager.resetInstance(app.activity, app.activity.getApplicationContext());
        // The flag is cleared so that the save doesn't find Firebase marked as initialized by an
        // earlier test in the same run.
        GlobalDataManager.getInstance().removeGlobalValue("IS_FIREBASE_INITIALIZED");

        app.pick(R.id.connections_origin_textview, "Mineralbäder");
        app.pick(R.id.connections_destination_textview, "Vaihingen");
        // Unlike the first test, the search runs for the current time, since this test only checks
        // where the app goes after saving.
        app.tap(R.id.connections_calculate_button);
        ShellDriver.await(() -> {
            ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
            return trips != null && trips.getChildCount() > 0;
        });
        app.menu(R.id.action_monitor_trip);
        ViewGroup lines = app.activity.findViewById(R.id.affected_lines_layout);
        ShellDriver.await(() -> lines.getChildCount() > 1);
        // "Störungen" alone, delays and cancellations left unticked
        app.activity.findViewById(R.id.push_notification_preference_dialog_option_disorders)
                .findViewById(R.id.checkbox_white_backround_checkbox).performClick();

        app.menu(R.id.action_save_monitoring);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellDriver.idle();
        Robolectric.setupService(SJPFirebaseMessagingService.class).onNewToken("disorders-device");
        // With only disorders ticked, saving leads back to the trip results, whereas the first
        // test, with delays and cancellations ticked, ends on the connections screen.
        ShellDriver.await(() -> app.activity.currentFragment instanceof TripResultsFragment);
        assertTrue(app.activity.currentFragment instanceof TripResultsFragment);
    }

    @Test
    public void weekdaysTickedAndCancelledStayAsTheyWere() throws Exception {
        app = new ShellDriver();
        app.pick(R.id.connections_origin_textview, "Mineralbäder");
        app.pick(R.id.connections_destination_textview, "Vaihingen");
        app.tap(R.id.connections_calculate_button);
        ShellDriver.await(() -> {
            ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
            return trips != null && trips.getChildCount() > 0;
        });
        app.menu(R.id.action_monitor_trip);
        assertTrue(app.activity.currentFragment instanceof TripMonitoringFragment);

        // Saturday ticked, then the dialog cancelled
        app.tap(R.id.select_weekdays_button);
        AlertDialog weekdays = ShadowAlertDialog.getLatestAlertDialog();
        weekdays.getListView().performItemClick(null, 5, 5);
        // The negative button cancels the dialog, which must throw away the Saturday ticked just
        // before.
        weekdays.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShellDriver.idle();

        app.tap(R.id.select_weekdays_button);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // On reopening, Friday (4) is still checked and Saturday (5) is not, so the cancelled
        // click left the weekdays unchanged.
        assertTrue(again.getListView().isItemChecked(4));
        assertFalse(again.getListView().isItemChecked(5));
    }

    private void pickTime(int button, String tag, int hour) {
        app.tap(button);
        // The picker is a DialogFragment found by its tag, and its TimePicker is the first child
        // of the picker's layout.
        Dialog picker = ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        TimePicker time = (TimePicker) ((ViewGroup) picker.findViewById(R.id.time_picker_layout)).getChildAt(0);
        // The hour is set and the minute is set to 0, so a hour of 18 becomes 18:00 on the button.
        // The done button then applies the time, and idling lets the screen update.
        time.setHour(hour);
        time.setMinute(0);
        picker.findViewById(R.id.connections_date_dialog_done_button).performClick();
        ShellDriver.idle();
    }

    private static String onServer(int port, String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        // The stub is sent the token Base64-encoded, without line breaks, as a bearer credential,
        // so that each device's subscriptions are listed apart.
        connection.setRequestProperty("Authorization", "Bearer " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
        // Any status other than 200 yields "". The polling loops treat that as "nothing yet" and
        // keep waiting, apart from the unsubscribe loop, which it ends.
        if (connection.getResponseCode() != 200) return "";
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
