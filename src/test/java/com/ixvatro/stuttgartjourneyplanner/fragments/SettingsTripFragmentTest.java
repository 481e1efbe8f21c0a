/*
 * Robolectric tests that drive the app through ShellDriver: they open the trip settings from the
 * trip search's menu, change them or leave them as they are, and then check the stored preference
 * and the labels shown afterwards. The setup clears the settings-changed flag before the driver
 * starts, and the teardown stops the driver and removes the bike option, so every test begins from
 * the defaults.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The trip settings open from the trip search's menu; a ticked option is kept in the settings of the
 * active journey planner, which the trip search reads, and shows again on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTripFragmentTest {
    private ShellDriver app;

    @Before
    public void start() throws Exception {
        // as on a first start: no trip settings stored yet
        ProfileManager.getInstance(ApplicationProvider.getApplicationContext()).getAppPreferences().edit().remove(SJPFragment.SETTINGS_CHANGED).commit();
        // The flag is removed before the driver is built, so the app that the driver starts finds
        // no trip settings stored yet.
        app = new ShellDriver();
    }

    @After
    public void stop() {
        app.stop();
        // The first test leaves bikeTakeAlong ticked, and a test that began from that state would
        // open with the box already checked.
        ProfileManager.getInstance().getCurrentEfaPrefs().edit().remove("bikeTakeAlong").commit();
    }

    @Test
    public void bikeTakeAlongIsKeptForTheTripSearch() throws Exception {
        app.menu(R.id.action_change_settings);
        assertTrue(app.activity.currentFragment instanceof SettingsTripFragment);
        assertFalse(((CheckBox) app.activity.findViewById(R.id.trip_settings_bike_take_along_checkbox)).isChecked());
        app.tap(R.id.trip_settings_bike_take_along_checkbox);
        app.activity.onBackPressed();
        ShellDriver.idle();
        assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
        // The preference is read with a false default, so a key that was never written fails here
        // just as an unticked one would.
        assertTrue(ProfileManager.getInstance().getCurrentEfaPrefs().getBoolean("bikeTakeAlong", false));

        app.menu(R.id.action_change_settings);
        assertTrue(((CheckBox) app.activity.findViewById(R.id.trip_settings_bike_take_along_checkbox)).isChecked());
    }

    @Test
    public void leavingTheTripSettingsOfAFirstStartKeepsTheDefaults() throws Exception {
        app.menu(R.id.action_change_settings);
        // The settings are opened and left without touching anything, which must not count as a
        // change: after the search, the preview still names the standard settings.
        app.activity.onBackPressed();
        ShellDriver.idle();
        app.pick(R.id.connections_origin_textview, "Hauptbahnhof");
        app.pick(R.id.connections_destination_textview, "Vaihingen");
        app.tap(R.id.connections_calculate_button);
        assertTrue(app.activity.currentFragment instanceof TripResultsFragment);
        assertEquals(app.activity.getString(R.string.settings_standart),
                ((TextView) app.activity.findViewById(R.id.trip_settings_preview_title)).getText().toString());
    }

    @Test
    public void turningTheSBahnOffMarksTheSettingsAsChanged() throws Exception {
        app.menu(R.id.action_change_settings);
        app.tap(R.id.trip_settings_trip_mot);
        // The means-of-transport row opens an AlertDialog. A click on its S-Bahn box turns that
        // option off, and only the positive button applies the choice.
        AlertDialog means = ShadowAlertDialog.getLatestAlertDialog();
        means.findViewById(R.id.dialog_mot_s_checkbox).performClick();
        means.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellDriver.idle();
        assertEquals(app.activity.getString(R.string.settings_custom),
                ((TextView) app.activity.findViewById(R.id.trip_settings_title)).getText().toString());
    }
}
