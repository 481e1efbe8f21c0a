/*
 * Tests the older tab shell with a journey-planner server and a tile server running for each test,
 * and a fixed map start point set in setUp. The idle helper lets real background threads run and
 * drains the main looper in 100 ms steps. The find and findText helpers walk a view tree depth
 * first, and DisruptionProviderScreenTest imports idle and find from here. The tests cover startup
 * handing over to MainActivity, the offline departures tab, the map's zoom button, the message of
 * the day fetched without delaying the start, and three menu screens.
 */
package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.departure.DepartureView;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The older tab shell, started by its own intent against the journey-planner and tile stand-ins:
 * the startup screen hands over to the main screen with its tabs (departures from the shipped
 * offline timetable, trips, map) and its menu's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private EfaStub efa;
    private Process tiles;

    @Before
    public void setUp() throws Exception {
        efa = new EfaStub();
        tiles = ShellDriver.startTiles();
        // the app config's start point, where the map tab opens
        AppConfig.getInstance().Map_InitX = 3514349;
        AppConfig.getInstance().Map_InitY = 750850;
        AppConfig.getInstance().Map_InitZoomlevel = 0;
    }

    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    /** Lets background work and the main looper's posted (also delayed) tasks run for about ms. */
    static void idle(int ms) throws InterruptedException {
        // Integer division means idle(150) runs one step and anything below 100 returns at once.
        // Each step sleeps the test thread so real background threads progress, then advances the
        // paused main looper by 100 ms so that delayed posts become due.
        for (int i = 0; i < ms / 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Searches depth first, children in index order, and checks the view itself first. The
     * earliest match in the tree wins, and the result is null if none matches.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView findText(View view, String text) {
        // Compares the full text exactly, with no trimming or case folding.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startupScreenOpensTheMainScreenWithItsTabs() throws Exception {
        // setup runs create, start and resume, and by its end the startup screen must have started
        // MainActivity. The start is recorded, not launched.
        StartupScreen startup = Robolectric.buildActivity(StartupScreen.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getCurrentTab());
        // The departures tab shows the board of the position's stop once the planner answers.
        idle(3000);
        // Tab index 1 must be the trip screen.
        main.showTab(1);
        assertTrue(main.getCurrentTab() instanceof com.ixvatro.template.tabs.TripScreen);
    }

    @Test
    public void offlineDeparturesTabSuggestsStopsAndShowsTheChosenStopsDepartures() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first time the tab asks to accept the offline timetable's disclaimer
        ShadowDialog.getLatestDialog().findViewById(R.id.disclaimer_accept_button).performClick();
        assertEquals("true", ProfileManager.getInstance().getAppPreference("Offline.Departures.Enabled"));
        View tab = main.getTabHost().getCurrentView();
        EditText input = tab.findViewById(R.id.departure_point_input);

        // A query with no matches must show the localized no-stops text within about 1.5 seconds.
        input.setText("xyz");
        idle(1500);
        assertNotNull(findText(tab, I18n.get("Error_NoOdvsFound")));

        input.setText("haupt");
        ListView suggestions = null;
        // Polls up to 30 rounds of 200 ms, about six seconds, until the list has rows. Exactly one
        // suggestion is then expected.
        for (int i = 0; i < 30 && (suggestions == null || suggestions.getCount() == 0); i++) {
            idle(200);
            suggestions = find(tab, ListView.class);
        }
        assertEquals(1, suggestions.getCount());
        assertEquals("Hauptbahnhof", ((Odv) suggestions.getAdapter().getItem(0)).getName());

        // Clicks the adapter's row view for the only suggestion, then polls about six seconds for
        // a DepartureView to appear in the tab.
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        DepartureView departure = null;
        for (int i = 0; i < 30 && departure == null; i++) {
            idle(200);
            departure = find(tab, DepartureView.class);
        }
        assertNotNull(departure);
        assertEquals("Hauptbahnhof", departure.getDeparture().getDeparturePoint().getName());
    }

    @Test
    public void mapTabZoomsInWithItsButton() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showTab(2);
        View tab = main.getTabHost().getCurrentView();
        MapSurfaceView map = find(tab, MapSurfaceView.class);
        // Waits up to about three seconds for a viewport, then half a second more before the
        // starting zoom level is read.
        for (int i = 0; i < 30 && map.getCurrentViewPort() == null; i++) idle(100);
        idle(500);
        int zoom = map.getCurrentViewPort().zoomLevel;

        tab.findViewById(R.id.zoom_in_button).performClick();
        // There is no idling between the click and the check, so the zoom change must apply within
        // the click.
        assertEquals(zoom + 1, map.getCurrentViewPort().zoomLevel);
    }

    @Test
    public void messageOfTheDayIsFetchedWithoutHoldingUpTheStartAndShownOnceItArrives() throws Exception {
        // The latch holds the HTTP reply for up to three seconds, so activity setup runs while the
        // request is still pending.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/motd", exchange -> {
            try {
                // Whether the latch times out or the thread is interrupted, the handler goes on to
                // send its empty reply.
                answer.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // A length of -1 sends status 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            AppConfig.getInstance().MessageOfTheDayUrl.put("de", "http://127.0.0.1:" + server.getAddress().getPort() + "/motd");
            Robolectric.buildActivity(MainActivity.class).setup();
            // Setup has returned while the server still holds its reply, so a null timestamp shows
            // the start did not wait for the fetch.
            assertNull(ProfileManager.getInstance().getAppPreference("MessageOfTheDateTimestamp"));

            // Releasing the latch lets the reply go out. The timestamp preference must then appear
            // once the app has handled it.
            answer.countDown();
            ShellDriver.await(() -> ProfileManager.getInstance().getAppPreference("MessageOfTheDateTimestamp") != null);
            assertNotNull(ProfileManager.getInstance().getAppPreference("MessageOfTheDateTimestamp"));
        } finally {
            // AppConfig is shared through getInstance, so the URL is removed in finally to keep it
            // out of later tests.
            AppConfig.getInstance().MessageOfTheDayUrl.clear();
            server.stop(0);
        }
    }

    @Test
    public void menuOpensHelpInfoAndSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu ids 101, 103 and 102 must start HelpForm, Settings and the info viewer. Each check
        // reads the next recorded intent, so clicks and reads must stay paired in this order.
        shadowOf(main).clickMenuItem(101);
        assertEquals(HelpForm.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(103);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(102);
        Intent info = shadowOf(main).getNextStartedActivity();
        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class, info).setup().get();
        android.webkit.WebView web = viewer.findViewById(R.id.web_view);
        // Checks that the viewer loaded the bundled asset URL. Opening the asset afterwards throws
        // an IOException if info.html is missing from the assets.
        assertEquals("file:///android_asset/info.html", shadowOf(web).getLastLoadedUrl());
        viewer.getAssets().open("info.html").close();
    }
}
