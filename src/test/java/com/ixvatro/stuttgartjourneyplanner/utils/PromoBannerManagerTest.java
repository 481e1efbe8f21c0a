/*
 * Starts the promo banner server script on a free local port and points every configured banner
 * URL at it. It then refreshes banners as app start does, plans a trip through the shell, and
 * checks the banner above the results and its close button. Teardown stops the shell and destroys
 * the server process.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.efa.EfaStub;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.fragments.TripResultsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The promo banner above the trip results, from the banner server's stand-in (stubs/promobanner): the banner
 * valid today shows until the passenger closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoBannerManagerTest {
    private ShellDriver app;
    private Process banners;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        banners = EfaStub.start("stubs/promobanner/PromoBannerServer.java", port);
        StuttgartJourneyPlannerAppConfig.getInstance().PromoBanner_Urls.replaceAll((type, url) -> url.replaceFirst("https://[^/]+", "http://127.0.0.1:" + port));
    }

    @After
    public void stop() {
        app.stop();
        banners.destroy();
    }

    @Test
    public void bannerValidTodayShowsAboveTheTripsUntilClosed() throws Exception {
        // as the app's start does
        PromoBannerManager.getInstance().refreshBannerNotes();
        // Waits until the manager holds a trip-results note, so the later banner check does not
        // race the fetch.
        ShellDriver.await(() -> PromoBannerManager.getInstance().getBannerNote(PromoBannerManager.BannerNoteType_TRIPRESULTS) != null);

        app.pick(R.id.connections_origin_textview, "Hauptbahnhof");
        app.pick(R.id.connections_destination_textview, "Vaihingen");
        app.tap(R.id.connections_calculate_button);
        assertTrue(app.activity.currentFragment instanceof TripResultsFragment);
        // The banner is the wrapper's first child. It is looked up once and then polled, since it
        // may turn visible only after the results screen appears.
        View banner = ((ViewGroup) app.activity.findViewById(R.id.trip_result_banner_note_wrapper)).getChildAt(0);
        ShellDriver.await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ein Ticket für den ganzen Verbund", ((TextView) banner.findViewById(R.id.promo_banner_title)).getText().toString());

        // The check follows the click with no idling, so the banner must hide within the click
        // itself.
        banner.findViewById(R.id.promo_banner_button).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
