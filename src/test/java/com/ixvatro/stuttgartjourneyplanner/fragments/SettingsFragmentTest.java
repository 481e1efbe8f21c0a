/*
 * Opens the settings hub from the main activity's drawer before each test, with the user-reports
 * preference removed so that switch starts off. Three checks follow: the switch's value is written
 * to the app preferences and shown again after going back; the permissions page re-reads the
 * location permission when its fragment resumes; and the secret lock button reports a too-quick
 * second click to its listener.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.views.SJPSecretLockButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings hub of the drawer and its sub-screens: the passengers' reports switch is kept and shown
 * again, the permissions page tells what the app may use and reads it again when the user comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private VVSMobilMainActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        idle();
        // Removed before the hub opens, so the switch starts unchecked whatever an earlier test
        // stored.
        ProfileManager.getInstance().getAppPreferences().edit().remove("SHOW_USER_REPORTS_IN_TRIP_RESULTS").commit();
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 16, 16);
        idle();
        // Drawer entry 16 is the settings hub.
        assertTrue(activity.currentFragment instanceof SettingsFragment);
    }

    private CheckBox openUserReports() {
        activity.findViewById(R.id.settings_user_reports).performClick();
        idle();
        assertTrue(activity.currentFragment instanceof SettingsUserReportsFragment);
        return activity.findViewById(R.id.activate_user_reports_in_trip_results_checkbox);
    }

    @Test
    public void userReportsSwitchIsKeptAndShownAgain() {
        CheckBox reports = openUserReports();
        assertFalse(reports.isChecked());
        reports.performClick();
        // The click writes the preference at once, before leaving the screen.
        assertTrue(ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false));

        activity.goBackOnFragmentStack();
        idle();
        assertTrue(activity.currentFragment instanceof SettingsFragment);
        // The reopened screen reads the stored value back, so the box is ticked again.
        assertTrue(openUserReports().isChecked());
    }

    @Test
    public void permissionsPageReadsThePermissionsAgainOnReturn() {
        activity.findViewById(R.id.settings_permissions).performClick();
        idle();
        // The permission state is the right-hand text of the location row's button.
        TextView location = activity.findViewById(R.id.settings_permissions_location).findViewById(R.id.button_white_background_light_right_text);
        assertEquals(activity.getString(R.string.settings_permissions_denied), location.getText().toString());

        Application app = ApplicationProvider.getApplicationContext();
        // Only fine location is granted; the page still showed denied before this.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming stands for the user coming back; the page re-reads the permissions
        // on resume, so the row must be looked up and read again.
        activity.currentFragment.onPause();
        activity.currentFragment.onResume();
        location = activity.findViewById(R.id.settings_permissions_location).findViewById(R.id.button_white_background_light_right_text);
        assertEquals(activity.getString(R.string.settings_permissions_granted), location.getText().toString());
    }

    @Test
    public void secretButtonMadeWithAListenerTellsItOfAWrongSequence() {
        // A one-element array lets the anonymous listener count errors.
        final int[] errors = {0};
        SJPSecretLockButton button = new SJPSecretLockButton(activity, new SJPSecretLockButton.UnlockListener() {
            @Override
            public void onUnlocked() {
            }

            @Override
            public void onError() {
                errors[0]++;
            }
        });
        // the second click comes at once, not after the half second the sequence asks for
        button.performClick();
        button.performClick();
        // Exactly one error: the second click breaks the sequence, and onUnlocked is never needed.
        assertEquals(1, errors[0]);
    }
}
