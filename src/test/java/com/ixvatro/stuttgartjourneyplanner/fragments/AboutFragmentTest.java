/*
 * Drives the main activity to AboutFragment through the navigation drawer while a web content
 * server, run from stubs/web/WebContentServer.java as a separate process on a free port, serves
 * the pages. Each test points SelfUpdatingWebView_BaseUrl at that server before opening the page.
 * It then waits for the web view's last loaded URL to turn into a file: URL under the web folder
 * of the external files dir, and compares that URL with the expected file. The server process is
 * kept in a field so that tearDown ends it after each test, whether the test passed or not.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Locale;

/**
 * The drawer's about entry: the imprint comes from the web content stand-in (stubs/web) and is kept on the
 * device, back returns to the buttons, the privacy page is kept on the device the same way and offers the permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    /**
     * Server process of the running test; it stays null if the test fails before starting it, and
     * tearDown then skips destroy.
     */
    private Process web;

    @After
    public void tearDown() {
        if (web != null) web.destroy();
    }

    @Test
    public void imprintIsKeptOnTheDeviceAndPrivacyOffersThePermissions() throws Exception {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        ShellDriver.idle();
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        StuttgartJourneyPlannerAppConfig config = (StuttgartJourneyPlannerAppConfig) AppConfig.getInstance();
        // Set after the activity is built but before the drawer click, so the page the fragment
        // opens is fetched from the port EfaStub.freePort returned.
        config.SelfUpdatingWebView_BaseUrl = "http://127.0.0.1:" + port + "/apps/android/";

        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 17, 17);
        ShellDriver.idle();
        // The drawer click at position 17 passes no view and an id equal to the position; this
        // assert checks that it opened AboutFragment.
        assertTrue(activity.currentFragment instanceof AboutFragment);
        activity.findViewById(R.id.about_fragment_info).performClick();
        WebView page = activity.findViewById(R.id.about_fragment_webview);
        // Polls until the last loaded URL starts with file:, since the page is switched to a local
        // file only after it has been fetched.
        ShellDriver.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("file:"));
        assertEquals("file:///" + new File(activity.getExternalFilesDir(null), "web/impressum.html"), shadowOf(page).getLastLoadedUrl());
        // While the imprint is shown, the privacy button is expected to be hidden.
        assertFalse(activity.findViewById(R.id.about_fragment_data).isShown());

        // Back closes the web view but stays in AboutFragment instead of leaving it.
        activity.onBackPressed();
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof AboutFragment);
        assertFalse(page.isShown());
        activity.findViewById(R.id.about_fragment_data).performClick();
        ShellDriver.idle();
        // the configured page, replaced by the copy kept on the device once it has come
        File privacy = new File(activity.getExternalFilesDir(null), "web/datenschutz.html");
        ShellDriver.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("file:"));
        assertEquals("file:///" + privacy, shadowOf(page).getLastLoadedUrl());
        // The privacy page shows the permissions button, and tapping it opens
        // SettingsPermissionsFragment.
        activity.findViewById(R.id.permissions_settings).performClick();
        ShellDriver.idle();
        assertTrue(activity.currentFragment instanceof SettingsPermissionsFragment);
    }

    @Test
    public void imprintIsFoundUnderATurkishLocale() throws Exception {
        VVSMobilMainActivity activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        ShellDriver.idle();
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        ((StuttgartJourneyPlannerAppConfig) AppConfig.getInstance()).SelfUpdatingWebView_BaseUrl = "http://127.0.0.1:" + port + "/apps/android/";
        // The default locale is set to tr-TR only around the page load and restored in finally, so
        // later tests in the same JVM keep the earlier default. Turkish case mapping changes the
        // letter i, so the assert checks that the local file name still comes out as
        // impressum.html.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 17, 17);
            ShellDriver.idle();
            activity.findViewById(R.id.about_fragment_info).performClick();
            WebView page = activity.findViewById(R.id.about_fragment_webview);
            ShellDriver.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("file:"));
            assertEquals("file:///" + new File(activity.getExternalFilesDir(null), "web/impressum.html"), shadowOf(page).getLastLoadedUrl());
        } finally {
            Locale.setDefault(before);
        }
    }
}
