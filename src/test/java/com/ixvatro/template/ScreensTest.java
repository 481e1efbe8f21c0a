package com.ixvatro.template;

import static com.ixvatro.template.MainActivityTest.find;
import static com.ixvatro.template.MainActivityTest.findText;
import static com.ixvatro.template.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixvatro.common.R;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.MapView;
import com.ixvatro.common.map3d.Map3DActivity;
import com.ixvatro.common.mapGL.MapGLView;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.template.tabs.DisruptionScreen;
import com.ixvatro.template.tabs.MapGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The tab shell's screens that open from their intents (destination input, a line's disruption
 * list, the GIS, navigation and 3D maps) and the tab screens that its main screen hosts besides its own four tabs
 * (GL map, disruption list), against the journey-planner and tile stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private EfaStub efa;
    private Process tiles;

    @Before
    public void setUp() throws Exception {
        efa = new EfaStub();
        tiles = MainActivityTest.startTiles();
    }

    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    @Test
    public void navigationInputTakesTheChosenSuggestionAsDestination() throws Exception {
        NavigationInput input = Robolectric.buildActivity(NavigationInput.class).setup().get();
        EditText destination = input.findViewById(R.id.navigation_destination_input);
        destination.setText("Vaihingen");
        ListView suggestions = find(input.findViewById(R.id.content_list), ListView.class);
        String lookingForMatches = input.getString(R.string.looking_for_matches);
        for (int i = 0; i < 50 && (suggestions.getCount() == 0
                || ((Odv) suggestions.getAdapter().getItem(0)).getName().equals(lookingForMatches)); i++) {
            idle(100);
        }
        suggestions.getAdapter().getView(0, null, suggestions).performClick();

        Odv chosen = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        assertEquals("Vaihingen", chosen.getName());
        assertEquals("5006008", chosen.getID());
    }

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
        notes.add(note("Line closed", "veryHigh"));
        GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);
        GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);

        DisruptionList list = Robolectric.buildActivity(DisruptionList.class).setup().get();
        idle(200);
        assertNotNull(findText(list.findViewById(R.id.line_disruption_list_root), "U14"));
        WebView web = find(list.findViewById(R.id.line_disruption_list_content), WebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.indexOf("Line closed") < html.indexOf("Lift out of order"));
    }

    @Test
    public void map3dSetsUpItsGlView() {
        Map3DActivity map = Robolectric.buildActivity(Map3DActivity.class).setup().get();
        assertTrue(map.findViewById(R.id.map) instanceof GLSurfaceView);
    }

    @Test
    public void gisMapAndNavigationScreenOpenWithTheirMaps() {
        GISMap gis = Robolectric.buildActivity(GISMap.class).setup().get();
        assertTrue(gis.findViewById(R.id.map) instanceof MapSurfaceView);

        NavigationScreen navigation = Robolectric.buildActivity(NavigationScreen.class).setup().get();
        View frame = navigation.findViewById(R.id.map_frame);
        assertNotNull(find(frame, MapView.class));
        assertNotNull(frame.findViewById(R.id.zoom_in_button));
    }

    /** Hosts a tab screen in the tab shell's main screen as its addTab does. */
    private static LinearLayout hostTab(MainActivity main, TabableActivity tab, int layout) {
        LinearLayout content = new LinearLayout(main);
        main.getLayoutInflater().inflate(layout, content);
        tab.onCreateAsTab(main, content, null);
        tab.onResume();
        return content;
    }

    @Test
    public void glMapTabShowsItsMapWithZoomButtons() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout content = hostTab(main, new MapGL(), R.layout.tab_map);
        idle(300);
        assertNotNull(find(content, MapGLView.class));
        assertNotNull(content.findViewById(R.id.zoom_in_button));
    }

    @Test
    public void disruptionTabSaysWhenThereAreNoDisruptions() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout content = hostTab(main, new DisruptionScreen(), R.layout.tab_disruptions2);
        idle(1000);
        View empty = findText(content, main.getString(R.string.error_no_disruptions_found));
        assertNotNull(empty);
    }
}
