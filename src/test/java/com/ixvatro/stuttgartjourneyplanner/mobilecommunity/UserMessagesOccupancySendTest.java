package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * A passenger reports how full a line is from the drawer: the stop picked by name, a line of its departures
 * (stubs/efa), the level set on the seek bar, the report sent to the report server (stubs/kik) and rewarded.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesOccupancySendTest {
    private ShellDriver app;
    private Process reports;

    @After
    public void tearDown() {
        if (reports != null) reports.destroy();
        if (app != null) app.stop();
    }

    @Test
    public void occupancyReportIsSentAndRewarded() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://127.0.0.1:" + port + "/kik";
        ProfileManager.getInstance().setMobileCommunityID("passenger-8");

        app.drawer(12);
        app.tap(R.id.send_occupancy_report);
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
        assertTrue(app.activity.currentFragment instanceof UserMessagesOccupancySelectionFragment);
        app.tap(R.id.user_message_create_disruption_button);
        assertTrue(app.activity.currentFragment instanceof UserMessagesOccupancySendFragment);
        SeekBar level = app.activity.findViewById(R.id.user_message_send_occupation_seekbar);
        // every clip plays as a one-second video
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the thumb let go in the upper band: HIGH
        level.setProgress(80);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        ShellDriver.idle();
        app.tap(R.id.user_message_send_occupation_button);

        ShellDriver.await(() -> app.activity.currentFragment instanceof UserMessagesRewardFragment);
        TextView rewardLevel = app.activity.findViewById(R.id.user_message_reward_level);
        assertEquals(app.activity.getString(R.string.new_user_messages_reward_level) + " 1", rewardLevel.getText().toString());
        ShellDriver.await(() -> GlobalDataManager.getInstance().getGlobalValue("Reports") != null);
        List<Report> listed = (List<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
        assertEquals(1, listed.size());
        assertEquals("OCCUPANCY", listed.get(0).getType());
        assertEquals("100", listed.get(0).getContent());
    }
}
