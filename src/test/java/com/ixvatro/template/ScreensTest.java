/*
 * Robolectric tests that build single screens of the shell app and check what they show or
 * register. Every test runs against two outside processes, an EfaStub server and a tile server
 * from ShellDriver, which are started before and ended after each test. Screens that open from an
 * intent are built directly with Robolectric.buildActivity. Tab screens are attached to a real
 * MainActivity through hostTab, which inflates the tab's layout and calls onCreateAsTab and
 * onResume by hand. Asynchronous results are awaited with bounded polling loops over
 * MainActivityTest.idle, and data passes between the test and the screens through named slots of
 * the GlobalDataManager singleton.
 */
package com.ixvatro.template;

import static com.ixvatro.template.MainActivityTest.find;
import static com.ixvatro.template.MainActivityTest.findText;
import static com.ixvatro.template.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map3d.Map3DActivity;
import com.ixvatro.common.mapGL.MapGLView;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.efa.ui.views.ticket.PurchasedTicketsListView;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.template.tabs.DisruptionScreen;
import com.ixvatro.template.tabs.MapGL;
import com.ixvatro.template.tabs.TabbedTicketingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The tab shell's screens that open from their intents (destination input, a line's disruption
 * list, the GIS, navigation and 3D maps) and the tab screens that its main screen hosts besides its own four tabs
 * (GL map, the planner's info notes), against the journey-planner and tile stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so no server state carries from one test to
     * the next.
     */
    private EfaStub efa;
    /**
     * A plain Process from ShellDriver.startTiles, so tearDown ends it with destroy rather than a
     * stop call.
     */
    private Process tiles;

    @Before
    public void setUp() throws Exception {
        efa = new EfaStub();
        tiles = ShellDriver.startTiles();
    }

    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    @Test
    public void navigationInputTakesTheChosenSuggestionAsDestination() throws Exception {
        // setup() drives create, start, postCreate, resume and visible, so the screen is fully
        // laid out before text is typed into it.
        NavigationInput input = Robolectric.buildActivity(NavigationInput.class).setup().get();
        EditText destination = input.findViewById(R.id.navigation_destination_input);
        // Typing starts the suggestion lookup, and the list fills in asynchronously.
        destination.setText("Vaihingen");
        ListView suggestions = find(input.findViewById(R.id.content_list), ListView.class);
        // The polling loop below treats a first item named with this string as a search still in
        // progress, not as a match.
        String lookingForMatches = input.getString(R.string.looking_for_matches);
        // Polls at most 50 times with 100 ms idles (about 5 s) until the list has a first item
        // that is a real match.
        for (int i = 0; i < 50 && (suggestions.getCount() == 0
                || ((Odv) suggestions.getAdapter().getItem(0)).getName().equals(lookingForMatches)); i++) {
            idle(100);
        }
        // getView builds the row for position 0, and performClick runs that row's own click
        // handling, which stores the choice under the global key Destination.
        suggestions.getAdapter().getView(0, null, suggestions).performClick();

        Odv chosen = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        assertEquals("Vaihingen", chosen.getName());
        // The ID has to match what the server returned for the name, so echoing the typed text
        // back is not enough.
        assertEquals("5006008", chosen.getID());
    }

    /**
     * Builds a Note whose text is derived from its header, which keeps each header unique and easy
     * to find in the rendered HTML. The priority is passed as the raw string the screen sorts on.
     */
    private static Note note(String header, String priority) {
        Note note = new Note();
        note.setHeader(header);
        note.setText(header + " text");
        note.setPriority(priority);
        return note;
    }

    @Test
    public void disruptionListShowsTheLinesNotesMostImportantFirst() throws Exception {
        Line line = new Line();
        line.setName("U14");
        ArrayList<Note> notes = new ArrayList<>();
        notes.add(note("Lift out of order", "low"));
        // The notes are added in the reverse of the expected order, so the assertion only holds if
        // the screen sorts by priority rather than keeping list order.
        notes.add(note("Line closed", "veryHigh"));
        // DisruptionList reads its line and notes from these global slots, so they must be saved
        // before the activity is built.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);

        DisruptionList list = Robolectric.buildActivity(DisruptionList.class).setup().get();
        // Lets queued main-looper work, such as loading the WebView content, run to completion.
        idle(200);
        assertNotNull(findText(list.findViewById(R.id.line_disruption_list_root), "U14"));
        WebView web = find(list.findViewById(R.id.line_disruption_list_content), WebView.class);
        // The WebView gets an HTML string rather than a URL, and Robolectric's shadow keeps the
        // last data passed to loadDataWithBaseURL.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Example: with veryHigh ranked before low, "Line closed" must appear at the smaller index
        // in the HTML.
        assertTrue(html.indexOf("Line closed") < html.indexOf("Lift out of order"));
    }

    @Test
    public void map3dSetsUpItsGlView() {
        Map3DActivity map = Robolectric.buildActivity(Map3DActivity.class).setup().get();
        // The 3D map puts a GLSurfaceView under R.id.map rather than a 2D map view.
        assertTrue(map.findViewById(R.id.map) instanceof GLSurfaceView);
    }

    @Test
    public void map3dLetsGoOfItsStorageReceiverWhenDestroyed() {
        // Runs the full lifecycle through destroy, so any receiver registered during create must
        // have been unregistered by then.
        Robolectric.buildActivity(Map3DActivity.class).setup().destroy();
        // A media-mounted broadcast with a file URI, which a storage receiver would match.
        // hasReceiverForIntent checks every receiver registered on the application.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(mounted));
    }

    @Test
    public void gisMapAndNavigationScreenOpenWithTheirMaps() {
        GISMap gis = Robolectric.buildActivity(GISMap.class).setup().get();
        // GISMap puts a MapSurfaceView directly under R.id.map.
        assertTrue(gis.findViewById(R.id.map) instanceof MapSurfaceView);

        // NavigationScreen instead nests a MapView somewhere inside R.id.map_frame, next to its
        // zoom button.
        NavigationScreen navigation = Robolectric.buildActivity(NavigationScreen.class).setup().get();
        View frame = navigation.findViewById(R.id.map_frame);
        assertNotNull(find(frame, MapView.class));
        assertNotNull(frame.findViewById(R.id.zoom_in_button));
    }

    /** Hosts a tab screen in the tab shell's main screen as its addTab does. */
    private static LinearLayout hostTab(MainActivity main, TabableActivity tab, int layout) {
        // A detached LinearLayout on the main screen's context receives the tab's inflated layout
        // and is never attached to the window.
        LinearLayout content = new LinearLayout(main);
        main.getLayoutInflater().inflate(layout, content);
        // The tab gets main as its host and no saved state, and is then resumed, in that order.
        tab.onCreateAsTab(main, content, null);
        tab.onResume();
        return content;
    }

    @Test
    public void glMapTabShowsItsMapWithZoomButtons() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout content = hostTab(main, new MapGL(), R.layout.tab_map);
        // Gives the GL map's setup time to add its views before the lookups.
        idle(300);
        assertNotNull(find(content, MapGLView.class));
        assertNotNull(content.findViewById(R.id.zoom_in_button));
    }

    @Test
    public void tabbedTicketingShowsItsAvailableAndPurchasedTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unlike hostTab, no layout is inflated first, because the ticketing tab builds its own
        // content into the empty layout.
        LinearLayout content = new LinearLayout(main);
        TabbedTicketingActivity ticketing = new TabbedTicketingActivity();
        ticketing.onCreateAsTab(main, content, null);
        ticketing.onResume();
        idle(200);
        assertNotNull(find(content, AvailableTicketsListView.class));
        // Tab labels are shown upper-cased, so the search uses the upper-cased string resource.
        // The click switches to the purchased tab.
        findText(content, main.getString(R.string.purchased).toUpperCase()).performClick();
        idle(200);
        assertNotNull(find(content, PurchasedTicketsListView.class));
        // After the switch the available tab's label is still shown, so both tabs stay selectable.
        assertNotNull(findText(content, main.getString(R.string.available).toUpperCase()));
    }

    @Test
    public void purchasedTicketsShowTheirErrorAgainAfterASecondFailure() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built directly with main as its context, outside of any tab.
        PurchasedTicketsListView purchased = new PurchasedTicketsListView(main);
        purchased.setStateError();
        // Child count after the first error state. The second call must replace the error view
        // rather than add another one, so the count stays the same.
        int shown = purchased.getChildCount();
        purchased.setStateError();
        assertEquals(shown, purchased.getChildCount());
    }

    @Test
    public void disruptionTabListsThePlannersInfoNotes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout content = hostTab(main, new DisruptionScreen(), R.layout.tab_disruptions2);
        List<String> headers = new ArrayList<>();
        // Polls up to 50 × 100 ms. The list may not exist yet, so null is checked each round, and
        // the headers are collected all at once as soon as the list has items.
        for (int i = 0; i < 50 && headers.isEmpty(); i++) {
            idle(100);
            ListView list = find(content, ListView.class);
            for (int n = 0; list != null && n < list.getCount(); n++) headers.add(((Note) list.getAdapter().getItem(n)).getHeader());
        }
        // The collected headers are the failure message, so a miss shows what was actually listed.
        assertTrue(headers.toString(), headers.contains("U14: Umleitung zwischen Hauptbahnhof und Schlossplatz"));
    }

    @Test
    public void disruptionTabFiltersByTheLinesTypedWithSpacesAroundTheComma() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout content = hostTab(main, new DisruptionScreen(), R.layout.tab_disruptions2);
        // Waits until the list exists and holds notes, so the filter acts on loaded data.
        for (int i = 0; i < 50 && (find(content, ListView.class) == null || find(content, ListView.class).getCount() == 0); i++) idle(100);
        ((EditText) content.findViewById(R.id.disruption_filter_text)).setText("U14 , 42");
        // The filter is applied after the text change, and idling lets it take effect.
        idle(200);
        ListView list = find(content, ListView.class);
        List<String> headers = new ArrayList<>();
        for (int n = 0; n < list.getCount(); n++) headers.add(((Note) list.getAdapter().getItem(n)).getHeader());
        // Compared as sets, so order does not matter. The spaces around the comma must not break
        // the split, so that both U14 and 42 still match.
        assertEquals(new HashSet<>(Arrays.asList("U14: Umleitung zwischen Hauptbahnhof und Schlossplatz", "Bus 42: neuer Fahrplan")), new HashSet<>(headers));
    }

    @Test
    public void disruptionTabSendsThePassengersReportOfTheStopNearby() throws Exception {
        // A second server on a free port receives the reports. It is separate from the EfaStub
        // started in setUp.
        int port = EfaStub.freePort();
        Process reports = EfaStub.start("stubs/kik/ReportServer.java", port);
        try {
            // The report base URL is pointed at that local port before the main screen starts,
            // because the registration happens when the main screen is set up.
            AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl = "http://127.0.0.1:" + port + "/kik";
            Application app = RuntimeEnvironment.getApplication();
            // The permission is granted up front and the GPS provider enabled, so the form can ask
            // for positions without a prompt.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // the main screen registers the passenger with the report server
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits up to about 5 s for the registration to store a community ID in the profile
            // before the report flow begins.
            for (int i = 0; i < 50 && ProfileManager.getInstance().getMobileCommunityID() == null; i++) idle(100);
            // Tab 3's action bar holds an image button. Clicking it starts CreateDisruptionReport,
            // which Robolectric records instead of launching.
            main.showTab(3);
            find(main.findViewById(R.id.action_bar_action_container), ImageButton.class).performClick();
            // The form is built from the recorded intent, so it gets whatever extras the tab put
            // into it.
            CreateDisruptionReport form = Robolectric.buildActivity(CreateDisruptionReport.class, shadowOf(main).getNextStartedActivity()).setup().get();
            Button line = form.findViewById(R.id.create_disruption_line_button);
            // The line button's starting text. When it changes, the form has found a stop and line
            // for the position.
            String noLine = line.getText().toString();
            // without a position there is no stop and line to report yet
            form.findViewById(R.id.create_disruption_submit_button).performClick();
            // The error appears as an alert dialog, whose message is read through its shadow.
            assertEquals(I18n.get("Error_CommunityDisruptions.DataNotAvailable"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

            Location position = new Location(LocationManager.GPS_PROVIDER);
            position.setLongitude(9.1818);
            position.setLatitude(48.7783);
            position.setTime(System.currentTimeMillis());
            // simulateLocation delivers the fix to the listeners registered on the GPS provider.
            shadowOf(locations).simulateLocation(position);
            // Polls until the line button's text changes, meaning the form has resolved the fix to
            // a stop and line.
            for (int i = 0; i < 50 && line.getText().toString().equals(noLine); i++) idle(100);
            form.findViewById(R.id.create_disruption_submit_button).performClick();
            // A successful submit finishes the form, so the loop waits for that before the toast
            // is checked.
            for (int i = 0; i < 50 && !form.isFinishing(); i++) idle(100);
            assertEquals(I18n.get("CommunityDisruptions.ReportCreated"), ShadowToast.getTextOfLatestToast());

            // the sent report comes back with the notes
            List<?> sent = null;
            // The reports come back asynchronously into the global Reports slot, so the loop waits
            // until that slot is non-empty.
            for (int i = 0; i < 50 && (sent == null || sent.isEmpty()); i++) {
                idle(100);
                sent = (List<?>) GlobalDataManager.getInstance().getGlobalValue("Reports");
            }
            Report report = (Report) sent.get(0);
            assertEquals("SLIGHTLY_DELAYED", report.getContent());
            // The line button shows the line name followed by a space and more text, so the sent
            // report's first referenced line must be the same line.
            assertTrue(line.getText().toString().startsWith(report.getReferencedLines().get(0).getName() + " "));
        } finally {
            // Destroyed in finally, so the report server ends even when an assertion fails.
            reports.destroy();
        }
    }
}
