/*
 * Drives the departure board through a ShellDriver that is created before each test and stopped
 * after it. Each teardown clears the global values Departure, Filters and
 * VEHICLE_SHARING_PROVIDER_AREAS, so one test's board state does not carry into the next. Every
 * test opens the board through boardOfHauptbahnhof and then polls the board's container with
 * ShellDriver.await until the asynchronously loaded rows appear. collect, lineIcon and
 * findFilterBoxes walk view subtrees recursively to read, by view ID, the visible line texts, a
 * row's icon bitmap and the filter check boxes.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.VehicleSharingProvider;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The departure board from the drawer against the journey-planner stand-in: the picked stop's
 * departures with the icons of their means of transport, a line switched off in the filter leaves
 * the board, and a refresh keeps the filter; the sharing stations of the providers' operating areas
 * near the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiDeparturesListFragmentTest {
    private ShellDriver app;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
    }

    @After
    public void stop() {
        app.stop();
        // These values live in a process-wide singleton; removing them resets any filters and
        // sharing areas stored while the board ran.
        GlobalDataManager.getInstance().removeGlobalValue("Departure");
        GlobalDataManager.getInstance().removeGlobalValue("Filters");
        GlobalDataManager.getInstance().removeGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS");
    }

    private static void collect(View view, int id, List<String> texts) {
        // Only visible views count, so rows the board hides are not reported; a view with the ID
        // is cast to TextView, and any other type would throw ClassCastException.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
    }

    private List<String> linesOnTheBoard() {
        List<String> lines = new ArrayList<>();
        collect(app.activity.findViewById(R.id.departure_list_container), R.id.departure_list_item_departure_line_text, lines);
        return lines;
    }

    /** The icon of its means of transport that the board shows beside the line's first departure. */
    private static Bitmap lineIcon(View view, String line) {
        // A view that is not a group cannot hold a row's text and icon together, so the search
        // ends there.
        if (!(view instanceof ViewGroup)) return null;
        TextView text = view.findViewById(R.id.departure_list_item_departure_line_text);
        // findViewById would also find the text from every ancestor of the row. Requiring the text
        // to be a direct child makes the match happen at the row itself, so the icon looked up
        // next belongs to that same row.
        if (text != null && text.getParent() == view && line.equals(text.getText().toString()))
            return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.departure_list_item_departure_line_icon)).getDrawable()).getBitmap();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap icon = lineIcon(((ViewGroup) view).getChildAt(i), line);
            if (icon != null) return icon;
        }
        // Returns the first match in depth-first order, or null when no row shows the line.
        return null;
    }

    private List<String> sharingStations() {
        List<String> stations = new ArrayList<>();
        // Sharing stations are read by the veh_location ID inside the same container as the
        // departures.
        collect(app.activity.findViewById(R.id.departure_list_container), R.id.veh_location, stations);
        return stations;
    }

    /** The departure board of Hauptbahnhof from the drawer. */
    private void boardOfHauptbahnhof() throws InterruptedException {
        app.drawer(1);
        app.pick(R.id.departures_origin_textview, "Hauptbahnhof");
        app.tap(R.id.departures_calculate_button);
    }

    @Test
    public void boardListsTheStopsDeparturesAndItsFilterHidesALine() throws Exception {
        boardOfHauptbahnhof();
        assertTrue(app.activity.currentFragment instanceof MultiDeparturesListFragment);
        // Departures load after the screen opens, so this waits until both lines are present
        // before asserting.
        ShellDriver.await(() -> linesOnTheBoard().contains("S1") && linesOnTheBoard().contains("U14"));
        assertTrue(linesOnTheBoard().toString(), linesOnTheBoard().contains("S1") && linesOnTheBoard().contains("U14"));
        // the app's means of transport: S1 with the S-Bahn's icon (2), U14 with the Stadtbahn's (1)
        View board = app.activity.findViewById(R.id.departure_list_container);
        // lineIcon returns null for a missing line, which makes this equality fail; comparing the
        // icons as lists shows both pairs in the failure message.
        assertEquals(List.of(ImageHelper.getMotIcon(app.activity, 2), ImageHelper.getMotIcon(app.activity, 1)), List.of(lineIcon(board, "S1"), lineIcon(board, "U14")));

        app.menu(R.id.action_filter);
        assertTrue(app.activity.currentFragment instanceof DeparturesListFilterFragment);
        List<CheckBox> s1 = new ArrayList<>();
        // The trailing space in "S1 " keeps other lines from matching; for example, "S11
        // …".startsWith("S1 ") is false.
        findFilterBoxes(app.activity.findViewById(R.id.departure_filter_container), "S1 ", s1);
        assertFalse(s1.isEmpty());
        // Every matching box is toggled, since the line can appear in more than one filter row.
        for (CheckBox box : s1) box.performClick();
        app.activity.onBackPressed();
        ShellDriver.idle();

        // Requiring a non-empty board keeps an empty list during a reload from passing the check
        // early.
        ShellDriver.await(() -> !linesOnTheBoard().isEmpty() && !linesOnTheBoard().contains("S1"));
        assertFalse(linesOnTheBoard().contains("S1"));
        assertTrue(linesOnTheBoard().contains("U14"));

        // The refresh reloads the departures; the assertions check that the filter set before
        // still applies afterwards.
        app.tap(R.id.departure_multi_list_refresh_button);
        ShellDriver.await(() -> !linesOnTheBoard().isEmpty());
        assertFalse(linesOnTheBoard().contains("S1"));
        assertTrue(linesOnTheBoard().contains("U14"));
    }

    @Test
    public void aSingleStopsBoardShowsTenDepartures() throws Exception {
        boardOfHauptbahnhof();
        ShellDriver.await(() -> !linesOnTheBoard().isEmpty());
        // A single stop's board is expected to hold ten rows; the row texts serve as the failure
        // message.
        assertEquals(linesOnTheBoard().toString(), 10, linesOnTheBoard().size());
    }

    /** the check boxes of the filter rows whose title starts with the line's number */
    private static void findFilterBoxes(View view, String title, List<CheckBox> boxes) {
        // Only groups can hold a title and a check box; the direct-parent check on the title
        // matches each row once, at its own group, rather than again at every ancestor that also
        // contains it.
        if (view instanceof ViewGroup) {
            TextView text = view.findViewById(R.id.departure_filter_title);
            CheckBox box = view.findViewById(R.id.departure_filter_checkbox);
            if (text != null && box != null && text.getParent() == view && text.getText().toString().startsWith(title)) boxes.add(box);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findFilterBoxes(((ViewGroup) view).getChildAt(i), title, boxes);
        }
    }

    @Test
    public void boardListsTheNearestSharingStation() throws Exception {
        // the bike sharing provider as the remote configuration enables it
        VehicleSharingProvider bikes = new VehicleSharingProvider();
        bikes.setId("regiorad");
        bikes.setEnabled(true);
        // The provider is enabled in the ModeSharing map before the board opens, so that the board
        // looks up its stations.
        AppConfig.getInstance().ModeSharing.put("regiorad", bikes);

        boardOfHauptbahnhof();
        // Sharing stations load separately from the departures, so this waits until at least one
        // is shown.
        ShellDriver.await(() -> !sharingStations().isEmpty());
        // of the provider's stations only the one within 500 m of the stop
        assertEquals(List.of("Arnulf-Klett-Platz"), sharingStations());
    }
}
