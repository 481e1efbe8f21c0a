package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * A passenger reports a delay from the drawer: the stop picked by name, a line of its departures (stubs/efa),
 * the report sent to the report server (stubs/kik), thanked for and listed.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesDisruptionSendTest {
    private ShellDriver app;
    private Process reports;

    @After
    public void tearDown() {
        if (reports != null) reports.destroy();
        if (app != null) app.stop();
    }

    @Test
    public void delayReportIsSentAndThanked() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://127.0.0.1:" + port + "/kik";
        ProfileManager.getInstance().setMobileCommunityID("passenger-7");

        app.drawer(12);
        app.tap(R.id.send_disruption_report);
        assertTrue(app.activity.currentFragment instanceof UserMessagesCreateFragment);
        app.tap(R.id.user_message_create_no_stop_button);
        app.type(R.id.point_adding_point_textview, "Universität");
        ListView suggestions = app.list(R.id.point_adding_stoprequest_list);
        ShellDriver.await(() -> ShellDriver.count(suggestions) > 0);
        app.tapRow(suggestions, 0);
        ShellDriver.await(() -> app.activity.currentFragment instanceof UserMessagesCreateFragment
                && ((ViewGroup) app.activity.findViewById(R.id.user_message_create_disruption_affected_lines_container)).getChildCount() > 0);
        ViewGroup lines = app.activity.findViewById(R.id.user_message_create_disruption_affected_lines_container);
        // S1 towards Vaihingen
        lines.getChildAt(1).performClick();
        ShellDriver.idle();
        assertTrue(app.activity.currentFragment instanceof UserMessagesDisruptionSend);
        app.tap(R.id.user_message_create_disruption_button);

        String thanks = app.activity.getString(R.string.user_messages_thank_you_for_your_message);
        ShellDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && thanks.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(thanks, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShellDriver.await(() -> GlobalDataManager.getInstance().getGlobalValue("Reports") != null);
        List<Report> listed = (List<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
        assertEquals(1, listed.size());
        assertEquals("SLIGHTLY_DELAYED", listed.get(0).getContent());
    }
}
