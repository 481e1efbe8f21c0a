package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.fragments.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A line's timetable from the app's start against the journey-planner stand-in of stubs/efa: the line
 * map's timetable button fetches the PDF and hands it to a PDF viewer through the app's file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EfaLineTimetableTest {
    private ShellDriver app;
    private Process tiles;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
        tiles = ShellDriver.startTiles();
    }

    @After
    public void stop() {
        app.stop();
        tiles.destroy();
    }

    @Test
    public void lineMapHandsTheLinesTimetableToAPdfViewer() throws Exception {
        // a PDF viewer is installed
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

        app.drawer(4);
        app.type(R.id.lines_origin_textview, "U14");
        ListView lines = app.list(R.id.lines_request_list);
        ShellDriver.await(() -> ShellDriver.count(lines) > 0);
        app.tapRow(lines, 0);
        assertTrue(app.activity.currentFragment instanceof MapFragment);

        app.tap(R.id.line_selection_timetable_button);
        Intent[] started = new Intent[1];
        ShellDriver.await(() -> (started[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        Uri uri = started[0].getData();
        assertEquals("application/pdf", started[0].getType());
        assertEquals("com.ixvatro.VVSMobil.pdf.provider", uri.getAuthority());
        File file = new File(app.activity.getExternalFilesDir("tmp"), uri.getLastPathSegment());
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains("Stadtbahn U14"));
    }
}
