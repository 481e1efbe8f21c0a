package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The trip settings open from the trip search's menu; a ticked option is kept in the settings of the
 * active journey planner, which the trip search reads, and shows again on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTripFragmentTest {
    private ShellDriver app;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
    }

    @After
    public void stop() {
        app.stop();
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
        assertTrue(ProfileManager.getInstance().getCurrentEfaPrefs().getBoolean("bikeTakeAlong", false));

        app.menu(R.id.action_change_settings);
        assertTrue(((CheckBox) app.activity.findViewById(R.id.trip_settings_bike_take_along_checkbox)).isChecked());
    }
}
