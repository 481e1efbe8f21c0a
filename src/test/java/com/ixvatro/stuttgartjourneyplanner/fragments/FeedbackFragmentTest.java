package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.stuttgartjourneyplanner.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The feedback entry of the drawer: the general form gets the device details after its address, the
 * ticket form gets them in its message parameter; the forms of the stand-in (stubs/web) hold them.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    private Process web;

    @After
    public void tearDown() {
        if (web != null) web.destroy();
    }

    /** Opens a form of the feedback entry with its addresses on the web content stand-in (stubs/web); the address loaded. */
    private String openForm(int button, int port) {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AppConfig.getInstance().Feedback_URL = "http://127.0.0.1:" + port + "/kontakt/?techspec=";
        AppConfig.getInstance().Feedback_Ticketing_URL = "http://127.0.0.1:" + port + "/index.php?id=864&kdtSelectionHidden=1&";
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 18, 18);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof WebViewFragment);
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** The page the web view shows for the address. */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void feedbackFormsOpenWithTheDeviceDetails() throws Exception {
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        String general = openForm(R.id.feedback_vvs, port);
        assertTrue(general, general.startsWith(AppConfig.getInstance().Feedback_URL
                + URLEncoder.encode("App Version: v", "UTF-8")));
        assertTrue(general, general.contains(URLEncoder.encode("Device Model: " + Build.MODEL, "UTF-8")));
        assertTrue(page(general).contains("<textarea name=\"message\">App Version: v"));

        String ticket = openForm(R.id.feedback_ticket, port);
        assertTrue(ticket, ticket.startsWith(AppConfig.getInstance().Feedback_Ticketing_URL + "tx_form_formframework%5bmessage%5d=App%20Version:%20v"));
        assertTrue(ticket, ticket.endsWith("Device%20Model:%20" + Build.MODEL.replace(" ", "%20") + "%0D"));
        assertTrue(page(ticket).contains("Device Model: " + Build.MODEL));
    }
}
