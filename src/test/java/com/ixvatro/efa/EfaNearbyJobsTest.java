package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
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
 * Jobs around a stop from the app's start against the journey-planner stand-in of stubs/efa: the
 * sharing stations of the providers' operating areas near the departure board's stop.
 */
@RunWith(RobolectricTestRunner.class)
public class EfaNearbyJobsTest {
    private ShellDriver app;

    @Before
    public void start() throws Exception {
        app = new ShellDriver();
    }

    @After
    public void stop() {
        app.stop();
        GlobalDataManager.getInstance().removeGlobalValue("Departure");
        GlobalDataManager.getInstance().removeGlobalValue("VEHICLE_SHARING_PROVIDER_AREAS");
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
    }

    private List<String> sharingStations() {
        List<String> stations = new ArrayList<>();
        collect(app.activity.findViewById(R.id.departure_list_container), R.id.veh_location, stations);
        return stations;
    }

    @Test
    public void departureBoardListsTheNearestSharingStation() throws Exception {
        // the bike sharing provider as the remote configuration enables it
        VehicleSharingProvider bikes = new VehicleSharingProvider();
        bikes.setId("regiorad");
        bikes.setEnabled(true);
        AppConfig.getInstance().ModeSharing.put("regiorad", bikes);

        app.drawer(1);
        app.pick(R.id.departures_origin_textview, "Hauptbahnhof");
        app.tap(R.id.departures_calculate_button);
        ShellDriver.await(() -> !sharingStations().isEmpty());
        // of the provider's stations only the one within 500 m of the stop
        assertEquals(List.of("Arnulf-Klett-Platz"), sharingStations());
    }
}
