package com.ixvatro.stuttgartjourneyplanner.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.efa.EfaStub;
import com.ixvatro.stuttgartjourneyplanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The departures widget: placed on the home screen it opens its configuration, a stop is chosen there
 * from the journey planner's suggestions (stubs/efa), and confirmed the widget fetches and keeps the
 * stop's departures and shows them in its list; lines the user leaves out there are not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class VVSWidgetProviderTest {

    private EfaStub efa;

    @Before
    public void startServer() throws Exception {
        efa = new EfaStub();
    }

    @After
    public void stopServer() {
        efa.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    /**
     * Places a widget, chooses the stop in its configuration, lets the user change the line filter there
     * and confirms; returns the widget's id once its provider has kept the stop's departures.
     */
    private int configure(String stop, Consumer<WidgetConfigurationActivity> lineFilter) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(VVSWidgetProvider.class, R.layout.widget_departures);
        // the home screen binds the widget to the provider the manifest declares
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, VVSWidgetProvider.class);
        info.label = "VVS";
        shadowOf(manager).addBoundWidget(id, info);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigurationActivity activity = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
        ((EditText) activity.findViewById(R.id.widget_odv_suggest_edittext)).setText(stop.substring(0, 8));
        ListView suggestions = activity.findViewById(R.id.widget_odv_suggest_list);
        await(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() > 0);
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        await(() -> false == activity.isFinishing() && ((TextView) activity.findViewById(R.id.widget_odv_suggest_edittext)).getText().toString().contains(stop));
        lineFilter.accept(activity);
        // the test hands the provider its broadcasts one at a time, as a device does; Robolectric would also hand them
        // on to the manifest's receiver from any turn of the main loop, even one within the provider's own redraw
        Application app = (Application) context;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(context, VVSWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE))) {
            app.unregisterReceiver(receiver);
        }
        activity.findViewById(R.id.widget_odv_suggest_confirm).performClick();
        assertTrue(activity.isFinishing());

        // the update goes to the widget's provider, the one receiver a device hands this explicit broadcast to
        Intent update = broadcast("ComingFromConfigureActivity");
        assertEquals(VVSWidgetProvider.class.getName(), update.getComponent().getClassName());
        new VVSWidgetProvider().onReceive(context, update);
        // it fetches the stop's departures, keeps them and broadcasts itself their arrival from the request's thread
        await(() -> broadcast("FROM_DEPARTURE_REQUEST") != null);
        return id;
    }

    /** The last broadcast sent with the extra, or null. */
    private static Intent broadcast(String extra) {
        List<Intent> sent = new ArrayList<>(shadowOf((Application) ApplicationProvider.getApplicationContext()).getBroadcastIntents());
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).hasExtra(extra)) return sent.get(i);
        return null;
    }

    private static String kept(int id) {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("VVSMobilWidget", Context.MODE_PRIVATE)
                .getString("WidgetDepartures" + id, "");
    }

    @Test
    public void configuredWidgetKeepsTheDeparturesOfItsStop() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        int id = configure("Hauptbahnhof", activity -> { });
        assertTrue(context.getSharedPreferences("VVSMobilWidget", Context.MODE_PRIVATE).getString("widget_odv" + id, "").contains("Hauptbahnhof"));
        String kept = kept(id);
        assertTrue(kept, kept.contains("S1") && kept.contains("U14"));

        // the provider's answer to the kept departures redraws the widget, whose list service shows them
        new VVSWidgetProvider().onReceive(context, broadcast("FROM_DEPARTURE_REQUEST"));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(DeparturesListViewService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onDataSetChanged();
        assertTrue(rows.getCount() > 0);
        View row = rows.getViewAt(0).apply(context, new FrameLayout(context));
        String line = ((TextView) row.findViewById(R.id.departure_list_item_departure_line_text)).getText().toString();
        assertTrue(line, line.equals("S1") || line.equals("U14"));
    }

    @Test
    public void linesLeftOutInTheConfigurationAreNotKept() throws Exception {
        // a stop of a bus line: its row shows the bus's icon
        int id = configure("Universität", activity -> {
            ViewGroup lines = activity.findViewById(R.id.departure_filter_container);
            List<CheckBox> bus = new ArrayList<>();
            try {
                await(() -> lines.getChildCount() > 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            for (int i = 0; i < lines.getChildCount(); i++) {
                TextView title = lines.getChildAt(i).findViewById(R.id.departure_filter_title);
                if (title != null && title.getText().toString().startsWith("82 ")) {
                    bus.add(lines.getChildAt(i).findViewById(R.id.departure_filter_checkbox));
                }
            }
            assertTrue(bus.size() > 0);
            for (CheckBox line : bus) line.setChecked(false);
        });

        String kept = kept(id);
        assertTrue(kept, kept.contains("S1") && !kept.contains("\"number\":\"82\""));
    }

    @Test
    public void widgetWithAllLinesLeftOutAsksForItsDeparturesOnce() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        int id = configure("Hauptbahnhof", activity -> {
            ViewGroup lines = activity.findViewById(R.id.departure_filter_container);
            try {
                await(() -> lines.getChildCount() > 0);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            activity.findViewById(R.id.departure_filter_all_lines).findViewById(R.id.departure_filter_checkbox).performClick();
        });
        assertEquals("[]", kept(id));

        // the answer without departures redraws the widget, which then waits for its next refresh
        int answers = answers();
        new VVSWidgetProvider().onReceive(context, broadcast("FROM_DEPARTURE_REQUEST"));
        await(() -> answers() > answers);
        assertEquals(answers, answers());
    }

    private static int answers() {
        int n = 0;
        for (Intent sent : shadowOf((Application) ApplicationProvider.getApplicationContext()).getBroadcastIntents()) {
            if (sent.hasExtra("FROM_DEPARTURE_REQUEST")) n++;
        }
        return n;
    }
}
