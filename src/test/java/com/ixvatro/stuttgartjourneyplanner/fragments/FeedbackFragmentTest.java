package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.stuttgartjourneyplanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/**
 * The feedback entry of the drawer: the general form gets the device details after its address, the
 * ticket form gets them in its message parameter.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    private static String openForm(int button) {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 18, 18);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof WebViewFragment);
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void feedbackFormsOpenWithTheDeviceDetails() throws Exception {
        String general = openForm(R.id.feedback_vvs);
        assertTrue(general, general.startsWith(AppConfig.getInstance().Feedback_URL
                + URLEncoder.encode("App Version: v", "UTF-8")));
        assertTrue(general, general.contains(URLEncoder.encode("Device Model: " + Build.MODEL, "UTF-8")));

        String ticket = openForm(R.id.feedback_ticket);
        assertTrue(ticket, ticket.startsWith(AppConfig.getInstance().Feedback_Ticketing_URL + "tx_form_formframework%5bmessage%5d=App%20Version:%20v"));
        assertTrue(ticket, ticket.endsWith("Device%20Model:%20" + Build.MODEL.replace(" ", "%20") + "%0D"));
    }
}
