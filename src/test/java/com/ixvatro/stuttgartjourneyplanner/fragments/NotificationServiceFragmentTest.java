/*
 * Drives the main activity's push-notification settings against two local server processes: one
 * answers push registration and subscription requests, the other answers the journey planner's
 * requests. Their ports are written into the active config before the settings page opens. Setup
 * rebuilds the profile and push-manager singletons for each test. The helpers then act as a user
 * would, idling the main looper and polling until asynchronous answers arrive. Results are checked
 * on screen and by reading the push server's records over HTTP with the same token.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPFirebaseMessagingService;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Push notifications from the settings: switched on, the app asks before it starts Firebase, the device
 * registers with the push server (stubs/push) once Firebase hands over a token, and switched off again the
 * server's profile follows; a line box subscribes a line and the settings show the choice; without a token the switch
 * is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceFragmentTest {

    private Process push;
    private Process efa;
    private int efaPort;
    private int port;
    private VVSMobilMainActivity activity;

    @Before
    public void openNotificationSettings() throws Exception {
        // Each test gets fresh free ports and fresh server processes; @After destroys both, so no
        // server state carries over between tests.
        port = EfaStub.freePort();
        push = EfaStub.start("stubs/push/PushServer.java", port);
        efaPort = EfaStub.freePort();
        efa = EfaStub.start("stubs/efa/EfaStubServer.java", efaPort);
        // a fresh process: the app's start binds the profile to this run's preferences, which the
        // messaging service writes the Firebase token into
        Field profileManager = ProfileManager.class.getDeclaredField("instance");
        profileManager.setAccessible(true);
        // The field is static, so the receiver is null; clearing it before the activity is built
        // keeps ProfileManager.getInstance from returning the previous test's object.
        profileManager.set(null, null);
        activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        idle();
        // With this flag absent, a click on the switch opens the confirmation dialog that
        // switchPushOn accepts; the last test sets it to true instead and gets a refusal.
        GlobalDataManager.getInstance().removeGlobalValue("IS_FIREBASE_INITIALIZED");
        // the start installs the app's config; its active server's push setting points at the stand-in
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).MDVPushNotification_BaseUrl =
                "http://127.0.0.1:" + port;
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl =
                "http://127.0.0.1:" + efaPort + "/";
        AppConfig.reload();
        // Resets the push manager against this test's activity, after the URLs above are in place.
        SJPPushNotificationManager.resetInstance(activity, activity.getApplicationContext());
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 16, 16);
        idle();
        // Drawer entry 16 is the settings hub, as SettingsFragmentTest asserts; this click then
        // opens its push page, and idling lets the fragment transaction run.
        activity.findViewById(R.id.settings_push_notification).performClick();
        idle();
    }

    @After
    public void stopServer() {
        push.destroy();
        efa.destroy();
    }

    private static void idle() {
        // Robolectric's main looper runs posted tasks only when asked, so every UI step here is
        // followed by this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CheckBox pushSwitch() {
        // The checkbox sits inside the push_notifications_enable_disable row, so it is found in
        // two steps, afresh on each call.
        return activity.findViewById(R.id.push_notifications_enable_disable).findViewById(R.id.checkbox_white_backround_checkbox);
    }

    /** Waits until the push server's answer has switched push on or off and reached the screen. */
    private void awaitPushEnabled(boolean enabled) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about 5 s, and stops early once the state
        // matches; a timeout does not fail here, the callers' assertions do.
        for (int i = 0; i < 100 && SJPPushNotificationManager.getInstance().isPushNotificationEnabled() != enabled; i++) {
            Thread.sleep(50);
            idle();
        }
        // The extra pause and idle let the screen follow the manager's new state before callers
        // check the checkbox.
        Thread.sleep(100);
        idle();
    }

    private String profileOnServer(String token) throws Exception {
        return onServer("Registration/vvsmobil/Profile", token);
    }

    private String onServer(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        // The device is identified by its token, Base64-encoded without line breaks and sent as a
        // Bearer value.
        connection.setRequestProperty("Authorization", "Bearer " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
        // An HTTP error status makes getInputStream throw, failing the test; otherwise the whole
        // body is read as UTF-8 and the stream closed.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Switches push on as a user does, Firebase handing over the token once it is started. */
    private void switchPushOn(String token) throws InterruptedException {
        // Order matters: the click opens the dialog, its positive button starts push, and only
        // then is the token delivered through onNewToken, as Firebase would after starting.
        pushSwitch().performClick();
        idle();
        // If the click opened no dialog this is null and the test fails on the next line.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Robolectric.setupService(SJPFirebaseMessagingService.class).onNewToken(token);
        awaitPushEnabled(true);
    }

    @Test
    public void switchingPushOnRegistersTheDeviceAndOffDeactivatesIt() throws Exception {
        assertFalse(pushSwitch().isChecked());
        switchPushOn("device-token-1");

        assertTrue(pushSwitch().isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_categories).getVisibility());
        assertTrue(profileOnServer("device-token-1").contains("\"Active\":true"));

        // Clicking the checked switch again turns push off; no dialog is confirmed here.
        pushSwitch().performClick();
        idle();
        awaitPushEnabled(false);
        assertFalse(SJPPushNotificationManager.getInstance().isPushNotificationEnabled());
        assertTrue(profileOnServer("device-token-1").contains("\"Active\":false"));
    }

    /** Waits until the line list the app asks for at its start has arrived. */
    private static void awaitLines() throws InterruptedException {
        // Same bound as awaitPushEnabled, about 5 s; an empty list after the wait is left to the
        // assertions.
        for (int i = 0; i < 100 && GlobalDataManager.getInstance().getLines().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Opens a line box of the push settings as a user does and reads the lines it offers, then goes back. */
    private List<String> offeredLines(int lineBox) {
        activity.findViewById(lineBox).performClick();
        idle();
        List<String> offered = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.push_notification_line_filter_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the text before the first space, the line number: a row starting "S1 " yields
            // S1.
            offered.add(((CheckBox) list.getChildAt(i)).getText().toString().split(" ")[0]);
        }
        activity.onBackPressed();
        idle();
        return offered;
    }

    @Test
    public void eachLineBoxOffersTheLinesOfItsMeansOfTransport() throws Exception {
        switchPushOn("device-token-3");
        awaitLines();

        // Numbers are expected in list order, duplicates included; the R box offers no line at
        // all.
        assertEquals("[S1, S1]", offeredLines(R.id.push_notification_line_selection_s).toString());
        assertEquals("[U14, U14]", offeredLines(R.id.push_notification_line_selection_u).toString());
        assertEquals("[42, 42, 82, 82]", offeredLines(R.id.push_notification_line_selection_bus).toString());
        assertTrue(offeredLines(R.id.push_notification_line_selection_r).isEmpty());
    }

    @Test
    public void aLineBoxSubscribesAndUnsubscribesTheLineAndThePushSettingsShowIt() throws Exception {
        switchPushOn("device-token-2");
        awaitLines();
        activity.findViewById(R.id.push_notification_line_selection_u).performClick();
        idle();
        assertTrue(activity.currentFragment instanceof SettingsPushNotificationLineSelectionFilterFragment);
        ViewGroup list = activity.findViewById(R.id.push_notification_line_filter_list);
        CheckBox first = (CheckBox) list.getChildAt(0);
        String number = first.getText().toString().split(" ")[0];

        // The subscription reaches the server asynchronously, so its service list is polled for up
        // to about 5 s until it mentions the number.
        first.performClick();
        String subscribed = "";
        for (int i = 0; i < 100 && !subscribed.contains(number); i++) {
            Thread.sleep(50);
            subscribed = onServer("Subscription/vvsmobil/Service", "device-token-2");
        }
        // Requiring a space before and a quote after the number keeps a longer line number that
        // merely contains it from matching; the body is the failure message.
        assertTrue(subscribed, subscribed.contains(" " + number + "\""));

        first.performClick();
        for (int i = 0; i < 100 && subscribed.contains(number); i++) {
            Thread.sleep(50);
            subscribed = onServer("Subscription/vvsmobil/Service", "device-token-2");
        }
        assertFalse(subscribed, subscribed.contains(number));
        // Idling lets the unsubscribe answer reach the checkbox before its state is checked.
        idle();
        assertFalse(first.isChecked());

        // back in the push settings, with the lines loaded, the line box shows that none is chosen
        activity.onBackPressed();
        idle();
        assertTrue(activity.currentFragment instanceof NotificationServiceFragment);
        assertEquals(activity.getString(R.string.settings_private_transport_mot_preview_no),
                ((WhiteBackgroundButton) activity.findViewById(R.id.push_notification_line_selection_u)).getLightRightText());
    }

    @Test
    public void withoutFirebaseTokenTheSwitchIsRefused() {
        // No token has been handed over in this test, so with Firebase marked as started the
        // switch has nothing to register with.
        GlobalDataManager.getInstance().saveGlobalValue("IS_FIREBASE_INITIALIZED", true);
        pushSwitch().performClick();
        idle();

        assertFalse(pushSwitch().isChecked());
        assertEquals(activity.getString(R.string.settings_error_firebase_token_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
