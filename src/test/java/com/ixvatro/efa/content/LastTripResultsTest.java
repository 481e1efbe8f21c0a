/*
 * Drives the real main activity through two openings of the trips tab. The first opening runs with
 * the journey-planner stub up, so a trip is shown. The second comes after the stub is stopped: the
 * tab must then offer a text starting with the ShowLastResult string, and clicking it must show a
 * trip with the saved origin and destination. Views are found by a depth-first walk of the view
 * tree, and ShellDriver.await waits until a wanted view exists.
 */
package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.template.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The trip helper keeps each search's answer: when the journey planner cannot be reached, the
 * trips tab offers the last answer of the same origin and destination and shows its trips.
 */
@RunWith(RobolectricTestRunner.class)
public class LastTripResultsTest {
    private EfaStub efa;
    private Process tiles;

    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children, and the first
     * match is returned, or null if none matches. A view matches when it has the given type and,
     * for a non-null text, its text starts with that text. The cast to TextView needs any type
     * given with a text to be a TextView.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().startsWith(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the trips tab, which searches the trip of the chosen origin and destination. */
    private static View tripsTab() {
        // Each call builds and sets up a new activity, so the second opening shares no view state
        // with the first, only what lives outside the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showTab("trips");
        return main.getTabHost().getCurrentView();
    }

    @Test
    public void withTheServerDownTheLastAnswerIsOfferedAndShown() throws Exception {
        efa = new EfaStub();
        tiles = ShellDriver.startTiles();
        Odv origin = new Odv();
        origin.setAsStop("Mineralbäder", "5006040");
        Odv destination = new Odv();
        destination.setAsStop("Vaihingen", "5006008");
        // Must be saved before tripsTab() runs, so that the search it starts uses these two stops.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
        View tab = tripsTab();
        ShellDriver.await(() -> find(tab, TripView.class, null) != null);
        // The first search has to succeed, so that there is an answer the helper can offer later.
        assertNotNull(find(tab, TripView.class, null));

        // With the stub stopped, the next search cannot reach the journey planner.
        efa.stop();
        View offline = tripsTab();
        ShellDriver.await(() -> find(offline, TextView.class, I18n.get("ShowLastResult")) != null);
        // Before the offer is clicked, no trip is shown.
        assertNull(find(offline, TripView.class, null));
        find(offline, TextView.class, I18n.get("ShowLastResult")).performClick();

        ShellDriver.await(() -> find(offline, TripView.class, null) != null);
        TripView trip = find(offline, TripView.class, null);
        // The names come from the stored answer and match the stops saved above.
        assertEquals("Mineralbäder", trip.getTrip().getOrigin().getName());
        assertEquals("Vaihingen", trip.getTrip().getDestination().getName());
    }
}
