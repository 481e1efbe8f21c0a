package com.ixvatro.template;

import static com.ixvatro.template.MainActivityTest.find;
import static com.ixvatro.template.MainActivityTest.findText;
import static com.ixvatro.template.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.ui.HermesActivity;
import com.ixvatro.common.hermes.ui.views.HermesBasicView;
import com.ixvatro.common.hermes.ui.views.HermesExitVehicleView;
import com.ixvatro.common.hermes.ui.views.HermesWalkITView;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.osmdroid.bonuspack.overlays.CurrentPositionOverlay;
import org.osmdroid.views.MapView;

/**
 * The trip companion, started from the trips tab's trip view where the app gives it its button:
 * it guides along the chosen trip of the journey-planner stand-in, and its bound service keeps a
 * notification that leads back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TripCompanionTest {

    private EfaStub efa;
    private Process tiles;

    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    /** Plans Hauptbahnhof - Vaihingen in the trips tab and starts the companion with the trip view's button. */
    private HermesActivity startCompanion() throws Exception {
        Odv origin = new Odv();
        origin.setAsStop("Hauptbahnhof", "5006118");
        return startCompanion(origin);
    }

    /** Plans origin - Vaihingen in the trips tab and starts the companion with the trip view's button. */
    private HermesActivity startCompanion(Odv origin) throws Exception {
        efa = new EfaStub();
        tiles = ShellDriver.startTiles();
        AppConfig.getInstance().HERMES_Support_Enabled = true;
        Odv destination = new Odv();
        destination.setAsStop("Vaihingen", "5006008");
        GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showTab(1);
        View tab = main.getTabHost().getCurrentView();
        TripView trip = null;
        for (int i = 0; i < 50 && trip == null; i++) {
            idle(100);
            trip = find(tab, TripView.class);
        }
        assertNotNull(trip);
        trip.performClick();
        idle(500);
        findText(tab, main.getString(R.string.hermes_mode)).performClick();
        Intent companion = shadowOf(main).getNextStartedActivity();
        assertEquals(HermesActivity.class.getName(), companion.getComponent().getClassName());

        // Android binds the companion's service: Robolectric hands over the service's own binder.
        Application app = RuntimeEnvironment.getApplication();
        HERMESService service = Robolectric.buildService(HERMESService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HERMESService.class), service.onBind(null));
        HermesActivity hermes = Robolectric.buildActivity(HermesActivity.class, companion).setup().get();
        idle(500);
        return hermes;
    }

    @Test
    public void tripViewsCompanionButtonGuidesAlongTheTripWithItsNotification() throws Exception {
        HermesActivity hermes = startCompanion();
        Application app = RuntimeEnvironment.getApplication();

        // one step card a part of the trip (walk, board, exit...) besides the arrival
        ViewGroup steps = hermes.findViewById(R.id.scrollview_content);
        assertTrue(steps.getChildCount() > 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(notifications).getNotification(41);
        assertEquals(app.getString(R.string.hermes_is_running), shadowOf(running).getContentText());
        // posted on a channel of the app's, which Android 8 and later require to show it
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));
        Intent back = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals(HermesActivity.class.getName(), back.getComponent().getClassName());
    }

    /** What drawing the map draws: its lines (the selected trip's route) and its bitmaps (tiles and markers). */
    private static int[] drawn(MapView map) {
        final int[] drawn = {0, 0};
        map.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                drawn[0]++;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn[1]++;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn[1]++;
            }
        });
        return drawn;
    }

    @Test
    public void exitCardsMapShowsThePositionOverlayAndTheRouteOnTheTiles() throws Exception {
        HermesActivity hermes = startCompanion();
        ViewGroup steps = hermes.findViewById(R.id.scrollview_content);
        HermesBasicView exit = null;
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (steps.getChildAt(i) instanceof HermesExitVehicleView) exit = (HermesBasicView) steps.getChildAt(i);
        }
        // the user picks the exit card's map, then marks the welcome and the boarding as done
        exit.findViewById(R.id.map_text).performClick();
        shadowOf(hermes).clickMenuItem(1);
        idle(1000);
        shadowOf(hermes).clickMenuItem(1);
        idle(1000);
        assertTrue(exit.isExpanded());
        MapView map = find(exit, MapView.class);
        boolean position = false;
        for (Object overlay : map.getOverlayManager()) position |= overlay instanceof CurrentPositionOverlay;
        assertTrue(position);
        // the ride's path Hauptbahnhof - Vaihingen passes four stops between
        int[] first = drawn(map);
        assertEquals(5, first[0]);
        // the tiles that the first drawing asked the tile stand-in for come in under the route
        int[] later = first;
        for (int i = 0; i < 50 && later[1] == first[1]; i++) {
            idle(100);
            later = drawn(map);
        }
        assertTrue(later[1] > first[1]);
    }

    @Test
    public void exitCardsTextListsTheExitStop() throws Exception {
        HermesActivity hermes = startCompanion();
        ViewGroup steps = hermes.findViewById(R.id.scrollview_content);
        HermesBasicView exit = null;
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (steps.getChildAt(i) instanceof HermesExitVehicleView) exit = (HermesBasicView) steps.getChildAt(i);
        }
        // the card opens in its text mode once the welcome and the boarding are marked as done
        shadowOf(hermes).clickMenuItem(1);
        idle(1000);
        shadowOf(hermes).clickMenuItem(1);
        idle(1000);
        assertTrue(exit.isExpanded());
        String stop = exit.getHermesTripEvent().getTripEvent().getLocation().getFullNameWithoutPlatform();
        assertNotNull(findText(exit, stop));
    }

    @Test
    public void walkCardsTextLeadsFromTheAddressToTheFirstStop() throws Exception {
        Odv address = new Odv(3513900, 755400);
        address.setMapName("NBWT");
        address.setType(Odv.TYPE_ODV_ADDRESS);
        address.setName("Kriegsbergstraße 1");
        HermesActivity hermes = startCompanion(address);
        ViewGroup steps = hermes.findViewById(R.id.scrollview_content);
        HermesWalkITView walk = null;
        for (int i = 0; i < steps.getChildCount(); i++) {
            if (steps.getChildAt(i) instanceof HermesWalkITView && walk == null) walk = (HermesWalkITView) steps.getChildAt(i);
        }
        // the card opens in its text mode once the welcome is marked as done
        shadowOf(hermes).clickMenuItem(1);
        idle(1000);
        assertTrue(walk.isExpanded());
        assertEquals(HermesBasicView.HermesViewMode.TEXT, walk.getViewMode());
        // six minutes for the 445 m to the stop, straight on, then into the station
        String duration = I18n.get("HERMES.DurationNor") + " 6" + hermes.getString(R.string.duration_minutes) + " (ca. 445m)";
        assertNotNull(findText(walk, duration));
        assertNotNull(findText(walk, "geradeaus Richtung Hauptbahnhof"));
        assertNotNull(findText(walk, "betreten Sie in 445 m Hauptbahnhof"));
    }

    @Test
    public void welcomeCardGreetsWithTheCompanionsWelcome() throws Exception {
        HermesActivity hermes = startCompanion();
        ViewGroup steps = hermes.findViewById(R.id.scrollview_content);
        assertNotNull(findText(steps, hermes.getString(R.string.hermes_welcome)));
    }
}
