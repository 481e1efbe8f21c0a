/*
 * Walks the damage-report form against a report server stub. One test checks that the form asks
 * for a stop and then for a description before it sends, and that the send is thanked for. The
 * other checks that a send the server refuses does not leave its progress dialog on screen. The
 * answer helper reads each prompt's message and confirms it, so each step can assert on the exact
 * string resource. Both tests start the stub inside the test body, and tearDown cleans up whatever
 * was started.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.fragments.SendUserMessageFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * A passenger reports damage from the drawer: without a stop or without a description the form asks for
 * them; with both the report goes to the report server (stubs/kik) and is thanked for.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesDamageSendTest {
    private ShellDriver app;
    private Process reports;

    /**
     * The fields are null if a test fails before assigning them, so tearDown checks each before
     * stopping it.
     */
    @After
    public void tearDown() {
        if (reports != null) reports.destroy();
        if (app != null) app.stop();
    }

    /** The message of the dialog the form shows, which the passenger then confirms. */
    private static String answer() {
        // The dialog is taken as the latest alert dialog, so the caller must have triggered it
        // just before. The message is read before the positive click closes the dialog, and the
        // looper is idled so the click's effects land before the next step.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShellDriver.idle();
        return message;
    }

    @Test
    public void damageReportAsksForStopAndDescriptionThenIsSent() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://127.0.0.1:" + port + "/kik";
        // A community ID is set so that the stub accepts the report; the second test removes it to
        // get a refusal.
        ProfileManager.getInstance().setMobileCommunityID("passenger-8");

        app.drawer(12);
        app.tap(R.id.send_damage_report);
        app.tap(R.id.user_message_create_damage_button);
        // Tapping send with neither stop nor description must first ask for a stop; the
        // description is only asked for once a stop is chosen.
        assertEquals(app.activity.getString(R.string.user_message_select_a_stop), answer());

        app.tap(R.id.user_message_create_no_stop_button);
        app.type(R.id.point_adding_point_textview, "Universität");
        ListView suggestions = app.list(R.id.point_adding_stoprequest_list);
        // Stop suggestions arrive asynchronously after typing, so the test waits for at least one
        // before tapping the first row.
        ShellDriver.await(() -> ShellDriver.count(suggestions) > 0);
        app.tapRow(suggestions, 0);
        ShellDriver.await(() -> app.activity.currentFragment instanceof UserMessagesCreateFragment);
        app.tap(R.id.user_message_create_damage_button);
        assertEquals(app.activity.getString(R.string.user_messages_please_fill_description_text), answer());

        app.type(R.id.user_message_create_damage_extra_info, "Sitz in der U14 kaputt");
        app.tap(R.id.user_message_create_damage_button);
        String thanks = app.activity.getString(R.string.user_messages_thank_you_for_your_message);
        // The thank-you dialog appears only after the stub answers, so the test polls for its
        // message before confirming it with answer(). The form then returns to the send-message
        // screen.
        ShellDriver.await(() -> thanks.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(thanks, answer());
        assertTrue(app.activity.currentFragment instanceof SendUserMessageFragment);
    }

    @Test
    public void damageReportTheServerRefusesLeavesNoProgressShowing() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://127.0.0.1:" + port + "/kik";
        // no community ID yet: the report server answers code 14
        ProfileManager.getInstance().removeMobileCommunityID();

        app.drawer(12);
        app.tap(R.id.send_damage_report);
        app.tap(R.id.user_message_create_no_stop_button);
        app.type(R.id.point_adding_point_textview, "Universität");
        ListView suggestions = app.list(R.id.point_adding_stoprequest_list);
        ShellDriver.await(() -> ShellDriver.count(suggestions) > 0);
        app.tapRow(suggestions, 0);
        ShellDriver.await(() -> app.activity.currentFragment instanceof UserMessagesCreateFragment);
        // the stop's lines loaded, their progress gone
        ShellDriver.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Waiting for earlier dialogs to close matters here, because the latest dialog taken after
        // the tap must be the send's own progress dialog and not the one from loading the stop's
        // lines.
        app.type(R.id.user_message_create_damage_extra_info, "Sitz in der U14 kaputt");
        app.tap(R.id.user_message_create_damage_button);
        // The progress dialog has to be showing right after the tap and then go away once the
        // stub's refusal comes back; if it stayed up, the await would time out.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        ShellDriver.await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
    }
}
