/*
 * Runs the app through a ShellDriver against a tile-server process that is started before each
 * test and destroyed after it. Both tests begin with mapOfTheU14, which searches the drawer's line
 * search for U14 and opens the first result's map. One test then walks the stop sequence to a
 * stop's detail and sets that stop as the origin. The other taps the timetable button and reads
 * back the file behind the started intent. texts, stopsShown and servingLines flatten view
 * subtrees into their TextView strings, so the assertions match by visible text.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The line search from the drawer against the journey-planner and tile server stand-ins: a found line
 * opens its map, whose stop-sequence button lists the line's stops; a stop there opens its detail; its
 * timetable button fetches the PDF and hands it to a PDF viewer through the app's file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class LinesFragmentTest {
    private ShellDriver app;
    private Process tiles;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
        // Started per test and destroyed in stop, so no tile process outlives its test.
        tiles = ShellDriver.startTiles();
    }

    @After
    public void stop() {
        app.stop();
        // Removes the origin that the first test stores through the set-origin button, so a later
        // test does not start with it.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        tiles.destroy();
    }

    /**
     * Appends the text of every TextView in the subtree, depth-first in child order; views that
     * are neither text nor groups add nothing.
     */
    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private List<String> stopsShown() {
        List<String> texts = new ArrayList<>();
        View stops = app.activity.findViewById(R.id.linestopsequence_scrollview_container);
        // The container exists only while the stop sequence screen is shown; elsewhere the list
        // stays empty, so the polling in the test keeps waiting instead of throwing.
        if (stops != null) texts(stops, texts);
        return texts;
    }

    /** The U14 found from the drawer's line search, its map open. */
    private void mapOfTheU14() throws InterruptedException {
        app.drawer(4);
        app.type(R.id.lines_origin_textview, "U14");
        ListView lines = app.list(R.id.lines_request_list);
        // The list fills asynchronously, so the first row is tapped only once at least one line
        // has arrived.
        ShellDriver.await(() -> ShellDriver.count(lines) > 0);
        app.tapRow(lines, 0);
        assertTrue(app.activity.currentFragment instanceof MapFragment);
    }

    @Test
    public void foundLineOpensItsMapItsStopsAndAStopsDetail() throws Exception {
        mapOfTheU14();

        // the stop sequence opens at once for a line with one direction, else after choosing the direction
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        app.tap(R.id.line_selection_linestopsequ_button);
        // Waits for either outcome: the sequence screen, or a dialog that differs from the one
        // recorded before the tap.
        ShellDriver.await(() -> app.activity.currentFragment instanceof LineStopSequenceFragment
                || ShadowAlertDialog.getLatestAlertDialog() != before);
        if (!(app.activity.currentFragment instanceof LineStopSequenceFragment)) {
            // Picks the first direction in the dialog; idle then lets the resulting fragment
            // change run on the main looper.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ShellDriver.idle();
        }
        assertTrue(app.activity.currentFragment instanceof LineStopSequenceFragment);
        // Stops arrive after the screen opens, so this waits for Hauptbahnhof; the assertion
        // repeats the check with the shown texts as its message.
        ShellDriver.await(() -> stopsShown().contains("Hauptbahnhof"));
        assertTrue(stopsShown().toString(), stopsShown().contains("Hauptbahnhof"));

        // a stop of the sequence opens its detail with the lines serving it; it can become the trip's origin
        ViewGroup stops = app.activity.findViewById(R.id.linestopsequence_scrollview_container);
        // Taps the first row whose texts include Hauptbahnhof; if no row matches, nothing is
        // tapped and the wait below cannot succeed.
        for (int i = 0; i < stops.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(stops.getChildAt(i), texts);
            if (texts.contains("Hauptbahnhof")) {
                stops.getChildAt(i).performClick();
                break;
            }
        }
        // Waits for both the detail screen and its serving lines, since the lines can fill after
        // the screen appears.
        ShellDriver.await(() -> app.activity.currentFragment instanceof StopDetailFragment && servingLines().contains("S1"));
        assertTrue(servingLines().toString(), servingLines().contains("S1") && servingLines().contains("U14"));
        app.tap(R.id.stop_detail_stops_set_origin_button);
        assertTrue(app.activity.currentFragment instanceof ConnectionsFragment);
        assertEquals("5006118", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getID());
    }

    private List<String> servingLines() {
        List<String> texts = new ArrayList<>();
        View lines = app.activity.findViewById(R.id.stop_detail_possible_mots_layout);
        if (lines != null) texts(lines, texts);
        // Strips commas and surrounding spaces so that entries compare by line name alone; for
        // example, "U14," becomes "U14".
        texts.replaceAll(text -> text.replace(",", "").trim());
        return texts;
    }

    @Test
    public void lineMapHandsTheLinesTimetableToAPdfViewer() throws Exception {
        // a PDF viewer is installed
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        // Registers a viewer activity with an ACTION_VIEW filter for application/pdf in the
        // default category, so an implicit view intent for a PDF resolves to it.
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        mapOfTheU14();
        app.tap(R.id.line_selection_timetable_button);
        // A one-element array lets the lambda keep the intent it polled; getNextStartedActivity
        // removes the intent from the queue, so it cannot be fetched a second time.
        Intent[] started = new Intent[1];
        ShellDriver.await(() -> (started[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        Uri uri = started[0].getData();
        assertEquals("application/pdf", started[0].getType());
        assertEquals("com.ixvatro.VVSMobil.pdf.provider", uri.getAuthority());
        // The provider URI's last segment is used as the file name under the external tmp files
        // directory.
        File file = new File(app.activity.getExternalFilesDir("tmp"), uri.getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the binary PDF reads without decoding errors
        // and its %PDF header and plain text can be matched.
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains("Stadtbahn U14"));
    }
}
