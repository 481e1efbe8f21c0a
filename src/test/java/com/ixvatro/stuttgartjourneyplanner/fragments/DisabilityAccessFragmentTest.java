/*
 * Opens drawer position 9 while the web content server runs as a separate process and its base URL
 * is set in the config. It then checks the page shown by DisabilityAccessFragment. The page must
 * end up loaded from web/barrierefrei.html under the external files dir, and that file must hold
 * the server's content. A vvsmobil settings link given to the web view client is handled by the
 * app and opens SettingsTripFragment. tearDown ends the server process after each test.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The drawer's accessibility page from the web content stand-in (stubs/web): kept on the device and shown
 * from there; its link to the journey planner's settings opens the trip settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DisabilityAccessFragmentTest {
    /**
     * Server process of the running test, or null when none was started; tearDown destroys it.
     */
    private Process web;

    @After
    public void tearDown() {
        if (web != null) web.destroy();
    }

    @Test
    public void pageIsKeptOnTheDeviceAndItsSettingsLinkOpensTheTripSettings() throws Exception {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        ShellDriver.idle();
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        ((StuttgartJourneyPlannerAppConfig) AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl = "http://127.0.0.1:" + port + "/apps/android/";

        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 9, 9);
        // Drawer position 9 is expected to lead to DisabilityAccessFragment.
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof DisabilityAccessFragment);
        WebView page = activity.findViewById(R.id.web_view);
        File kept = new File(activity.getExternalFilesDir(null), "web/barrierefrei.html");
        ShellDriver.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("file:"));
        assertEquals("file:///" + kept, shadowOf(page).getLastLoadedUrl());
        // Reading the file itself checks what was stored, not only the URL; the word is expected
        // in the page the server sends.
        assertTrue(Files.readString(kept.toPath()).contains("Hochbahnsteige"));

        // The link is handed straight to the web view client, as a tap in the page would do; the
        // journeyplanner subpage leads to the trip settings.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "vvsmobil://settings?subpage=journeyplanner");
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof SettingsTripFragment);
    }

    @Test
    public void appLinksAreTakenByTheAppNotLoadedByThePage() throws Exception {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        ShellDriver.idle();
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        ((StuttgartJourneyPlannerAppConfig) AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl = "http://127.0.0.1:" + port + "/apps/android/";
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 9, 9);
        ShellDriver.idle();
        WebView page = activity.findViewById(R.id.web_view);
        // A true result from shouldOverrideUrlLoading means the web view does not load the link
        // itself; the app takes it and switches fragment.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "vvsmobil://settings?subpage=journeyplanner"));
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof SettingsTripFragment);
    }
}
