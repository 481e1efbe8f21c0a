/*
 * Sends a delay report and an occupancy report through the app, using a report server stub started
 * in setUp. The shared helper goes from the drawer to the form, picks Universität by name and
 * clicks the S1 row among that stop's lines. Each test then finishes its own form and checks the
 * outcome. The delay report gets a thank-you dialog, and the occupancy report gets a reward
 * screen. Both tests wait for the global "Reports" value and check the single report it lists, and
 * tearDown removes that value.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * A passenger reports a delay, or how full a line is, from the drawer: the stop picked by name, a line of its
 * departures (stubs/efa), the report sent to the report server (stubs/kik), thanked for or rewarded, and listed.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesSendTest {
    private ShellDriver app;
    private Process reports;

    @Before
    public void setUp() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        // The base URL must point at the fresh stub before any screen sends, since each test
        // starts a new process on a new port.
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://127.0.0.1:" + port + "/kik";
    }

    @After
    public void tearDown() {
        reports.destroy();
        app.stop();
        // Removing "Reports" keeps a value left by one test from satisfying the next test's wait
        // in listed() before its own report has come back.
        GlobalDataManager.getInstance().removeGlobalValue("Reports");
    }

    /** From the drawer's report button: no stop nearby, Universität picked by name, its S1 towards Vaihingen. */
    private void reportS1AtUniversitaet(int reportButton, String passenger) throws InterruptedException {
        // The passenger ID is set first, so the report is sent under it; the button passed in
        // decides which form follows the click on the line row.
        ProfileManager.getInstance().setMobileCommunityID(passenger);
        app.drawer(12);
        app.tap(reportButton);
        assertTrue(app.activity.currentFragment instanceof UserMessagesCreateFragment);
        app.tap(R.id.user_message_create_no_stop_button);
        app.type(R.id.point_adding_point_textview, "Universität");
        // The suggestion list is looked up again on each poll and the first row tapped once it is
        // filled; the S1 row is then awaited because the stop's lines load after the stop is
        // picked.
        ShellDriver.await(() -> ShellDriver.count(app.list(R.id.point_adding_stoprequest_list)) > 0);
        app.tapRow(app.list(R.id.point_adding_stoprequest_list), 0);
        ShellDriver.await(() -> s1Row() != null);
        s1Row().performClick();
        ShellDriver.idle();
    }

    /** The first row of the stop's lines that is the S1 (towards Vaihingen), once they are listed. */
    private View s1Row() {
        // This yields null while another fragment is current or the container has no rows, so the
        // awaiting caller keeps polling instead of failing.
        ViewGroup lines = app.activity.currentFragment instanceof UserMessagesCreateFragment
                ? app.activity.findViewById(R.id.user_message_create_disruption_affected_lines_container) : null;
        // Rows are matched by the Line object in their tag whose number is "S1", and the first
        // match is returned; the direction is not checked here.
        for (int i = 0; lines != null && i < lines.getChildCount(); i++) {
            Object line = lines.getChildAt(i).getTag();
            if (line instanceof Line && "S1".equals(((Line) line).getNumber())) return lines.getChildAt(i);
        }
        return null;
    }

    /** The reports the report server lists once the sent one came back. */
    private static List<Report> listed() throws InterruptedException {
        ShellDriver.await(() -> GlobalDataManager.getInstance().getGlobalValue("Reports") != null);
        // The cast is unchecked, and it relies on the "Reports" value holding a list of Report.
        return (List<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
    }

    @Test
    public void delayReportIsSentAndThanked() throws Exception {
        reportS1AtUniversitaet(R.id.send_disruption_report, "passenger-7");
        assertTrue(app.activity.currentFragment instanceof UserMessagesDisruptionSend);
        app.tap(R.id.user_message_create_disruption_button);

        String thanks = app.activity.getString(R.string.user_messages_thank_you_for_your_message);
        // The thank-you comes only after the stub has answered, so the test polls until the latest
        // alert dialog carries that message.
        ShellDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && thanks.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(thanks, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        List<Report> listed = listed();
        assertEquals(1, listed.size());
        // Exactly one report is listed, with content "SLIGHTLY_DELAYED", which is what the delay
        // form sends for the S1.
        assertEquals("SLIGHTLY_DELAYED", listed.get(0).getContent());
    }

    @Test
    public void occupancyReportIsSentAndRewarded() throws Exception {
        reportS1AtUniversitaet(R.id.send_occupancy_report, "passenger-8");
        assertTrue(app.activity.currentFragment instanceof UserMessagesOccupancySelectionFragment);
        app.tap(R.id.user_message_create_disruption_button);
        assertTrue(app.activity.currentFragment instanceof UserMessagesOccupancySendFragment);
        // Setting the progress alone does not notify the form, so the listener's
        // onStopTrackingTouch is called by hand and the looper idled before sending.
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
        // The reward text must be the level label followed by " 1".
        assertEquals(app.activity.getString(R.string.new_user_messages_reward_level) + " 1", rewardLevel.getText().toString());
        List<Report> listed = listed();
        assertEquals(1, listed.size());
        assertEquals("OCCUPANCY", listed.get(0).getType());
        // The occupancy report is listed with type "OCCUPANCY" and content "100", the value the
        // seek bar position of 80 leads to.
        assertEquals("100", listed.get(0).getContent());
    }
}
