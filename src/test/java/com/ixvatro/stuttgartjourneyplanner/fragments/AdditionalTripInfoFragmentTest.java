/*
 * Starts the app through ShellDriver and sets the active EFA profile's AddInfo_BaseUrl to its
 * BaseUrl. It then opens drawer position 3 and waits until the disruption button's count label
 * reads 1. After tapping the button, it checks that AdditionalTripInfoFragment lists exactly one
 * message with the expected U14 header. tearDown stops the driver whenever one was created.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The info hub's disruption list, from the app's start against the planner stand-in: its line disruption is listed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdditionalTripInfoFragmentTest {
    private ShellDriver app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
    }

    @Test
    public void disruptionListShowsTheCurrentLineDisruption() throws Exception {
        app = new ShellDriver();
        // The config is looked up by the profile's active EFA key, and additional-info requests
        // are sent to the same base URL as trip requests, so both reach one server.
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
        efa.AddInfo_BaseUrl = efa.BaseUrl;
        app.drawer(3);
        TextView count = app.activity.findViewById(R.id.info_vvs_disruptions).findViewById(R.id.button_white_background_light_right_text);
        // Waiting on the label text, compared as the string "1", lets the disruption data load
        // before the tap; without the wait the list could still be empty.
        ShellDriver.await(() -> "1".equals(count.getText().toString()));
        app.tap(R.id.info_vvs_disruptions);

        assertTrue(app.activity.currentFragment instanceof AdditionalTripInfoFragment);
        ViewGroup messages = app.activity.findViewById(R.id.additional_trip_info_messages_layout);
        assertEquals(1, messages.getChildCount());
        TextView header = messages.getChildAt(0).findViewById(R.id.additional_trip_info_header);
        assertEquals("U14: Umleitung zwischen Hauptbahnhof und Schlossplatz", header.getText().toString());
    }
}
