package com.ixvatro.common.ui.views.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.EfaStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The departures widget's update service: the first start shows the hint and remembers that it
 * did, and the service binds for the job scheduler that delivers the queued updates. A tap on the
 * widget takes the device's position to the nearest stop of the journey planner (the stand-in of
 * stubs/efa), "next" goes on to the following stop; without location permission nothing is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesWidgetTest {
    private Context context;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        AppConfig.init(new AppConfig() {});
    }

    @Test
    public void firstStartShowsTheHintOnceAndBindsForTheJobScheduler() {
        SharedPreferences prefs = context.getSharedPreferences("DeparturesWidgetPreferences", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("KeyStartCounter"));

        DeparturesWidget.UpdateService service = Robolectric.buildService(DeparturesWidget.UpdateService.class).create().get();
        // The hint is shown by the work item that follows the service's creation.
        service.onHandleWork(new Intent(context, DeparturesWidget.UpdateService.class));

        assertTrue(prefs.getBoolean("KeyStartCounter", false));
        assertNotNull(service.onBind(new Intent(context, DeparturesWidget.UpdateService.class)));
    }

    private static void waitForStop(String name) throws InterruptedException {
        for (int i = 0; i < 100 && (DeparturesWidget.shownStop == null || !name.equals(DeparturesWidget.shownStop.getName())); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void tapTakesThePositionToTheNearestStopAndNextGoesOn() throws Exception {
        EfaStub stub = new EfaStub();
        try {
            AppConfig.getInstance().Map_Name = "NBWT";
            DeparturesWidget.shownStop = null;
            DeparturesWidget widget = new DeparturesWidget();

            // Without the permission a tap asks for no position.
            widget.onReceive(context, new Intent(DeparturesWidget.myAction));
            Thread.sleep(600);
            assertNull(DeparturesWidget.shownStop);

            shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location gps = new Location(LocationManager.GPS_PROVIDER);
            gps.setLongitude(9.1818);
            gps.setLatitude(48.7783);
            gps.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

            widget.onReceive(context, new Intent(DeparturesWidget.myAction));
            waitForStop("Schlossplatz");
            assertEquals("5006113", DeparturesWidget.shownStop.getID());

            // The stops within 500 m come nearest first: Schlossplatz, then Hauptbahnhof.
            widget.onReceive(context, new Intent(DeparturesWidget.nextDepartureButtonAction));
            assertEquals("Hauptbahnhof", DeparturesWidget.shownStop.getName());
        } finally {
            stub.stop();
        }
    }
}
