/*
 * The first test builds the tab shell's main activity and inflates the disruptions tab layout into
 * a detached LinearLayout. It creates the provider screen on that layout by hand, calling
 * onCreateAsTab and then onResume. It then polls until the provider list has rows, clicks the only
 * row, replays the started intent as a DisruptionScreen2 and polls that screen's line list until
 * notes arrive. The second test measures a provider view built from an attribute set alone, with
 * no provider assigned. The idle and find helpers come from MainActivityTest.
 */
package com.ixvatro.template;

import static com.ixvatro.template.MainActivityTest.find;
import static com.ixvatro.template.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.R;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.ui.views.disruption.LineStatus;
import com.ixvatro.efa.ui.views.disruption.ProviderDisruptionView;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.template.tabs.DisruptionProviderScreen;
import com.ixvatro.template.tabs.DisruptionScreen2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab shell's provider list of disruptions, hosted in its main screen as addTab does, against the
 * journey-planner and tile stand-ins: a provider's row opens its disruption screen with its notes.
 */
@RunWith(RobolectricTestRunner.class)
public class DisruptionProviderScreenTest {

    private EfaStub efa;
    private Process tiles;

    /**
     * The journey-planner server and the tile server process start before each test and are
     * stopped in tearDown.
     */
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
    public void tappingAProviderOpensItsNotes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout content = new LinearLayout(main);
        main.getLayoutInflater().inflate(R.layout.tab_disruptions2, content);
        DisruptionProviderScreen providers = new DisruptionProviderScreen();
        providers.onCreateAsTab(main, content, null);
        providers.onResume();
        ListView list = null;
        // Polls up to 50 rounds of 100 ms, about five seconds, and searches the tree again each
        // round because the list may not exist yet.
        for (int i = 0; i < 50 && (list == null || list.getCount() == 0); i++) {
            idle(100);
            list = find(content, ListView.class);
        }
        // the stand-in's notes all come from one provider
        assertEquals(1, list.getCount());
        // Clicks a row view freshly built by the adapter, not one laid out in the list, so the
        // test depends on getView's view carrying its own click handling.
        list.getAdapter().getView(0, null, list).performClick();

        // Robolectric records the started activity instead of launching it, so the disruption
        // screen is built from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        DisruptionScreen2 screen = Robolectric.buildActivity(DisruptionScreen2.class, next).setup().get();
        List<String> headers = new ArrayList<>();
        // Each round collects the headers of every LineStatus's notes and stops once any header is
        // gathered. Every adapter item must be a LineStatus, or the cast fails.
        for (int i = 0; i < 50 && headers.isEmpty(); i++) {
            idle(100);
            ListView lines = find(screen.findViewById(R.id.disruption_content), ListView.class);
            for (int n = 0; n < lines.getCount(); n++) {
                for (Note note : ((LineStatus) lines.getAdapter().getItem(n)).getNotes()) headers.add(note.getHeader());
            }
        }
        assertEquals("vvs", ((TextView) screen.findViewById(R.id.disruption_screen_header_text)).getText().toString());
        assertTrue(headers.toString(), headers.contains("U14: Umleitung zwischen Hauptbahnhof und Schlossplatz"));
    }

    @Test
    public void providerViewFromALayoutMeasuresBeforeItsProviderIsSet() {
        ProviderDisruptionView view = new ProviderDisruptionView(ApplicationProvider.getApplicationContext(),
                Robolectric.buildAttributeSet().setStyleAttribute("@style/EfaView").build());

        // A width of at most 720 and an unspecified height, as a parent layout might pass. The
        // test needs measuring to complete without a provider and to stay within the width bound.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        assertTrue(view.getMeasuredWidth() <= 720);
    }
}
