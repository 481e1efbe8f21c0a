package com.ixvatro.efa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A trip planned against the journey-planner stand-in of stubs/efa, started as the README says,
 * with the active server's base URL set to it: the trip with one change comes back as two legs.
 */
@RunWith(RobolectricTestRunner.class)
public class EfaStubServerTripTest {
    private Process stub;
    private final List<Trip> trips = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/efa/EfaStubServer.java").exists()) root = root.getParentFile();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/efa/EfaStubServer.java", String.valueOf(port))
                .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                if (i > 300) throw notYet;
                Thread.sleep(100);
            }
        }

        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        AppConfig.init(new AppConfig() {});
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl =
                "http://127.0.0.1:" + port + "/";
        AppConfig.reload();
    }

    @After
    public void tearDown() {
        stub.destroy();
    }

    @Test
    public void tripWithOneChangeComesFromTheTimetables() throws Exception {
        Odv origin = new Odv();
        origin.setAsStop("Mineralbäder", "5006040");
        Odv destination = new Odv();
        destination.setAsStop("Vaihingen", "5006008");
        Calendar at = Calendar.getInstance();
        at.clear();
        at.set(2030, Calendar.JUNE, 3, 8, 0);

        new TripHelper(ApplicationProvider.getApplicationContext(), new TripHelper.TripListenerListener() {
            @Override
            public void onNewTrip(Trip trip) {
                trips.add(trip);
            }

            @Override
            public void onTripError(int returnCode) {
                done.countDown();
            }

            @Override
            public void onTripRequestFinished(int state) {
                done.countDown();
            }
        }).requestTrips(origin, destination, null, at.getTimeInMillis(), false);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        assertTrue(trips.size() > 0);
        Trip first = trips.get(0);
        assertEquals(2, first.getPartialTrips().size());
        PartialTrip ride = first.getPartialTrip(0), change = first.getPartialTrip(1);
        assertEquals("U14", ride.getLineName());
        assertEquals("Hauptbahnhof", ride.getDestination().getName());
        assertEquals("S1", change.getLineName());
        assertEquals("Vaihingen", change.getDestination().getName());
        at.set(Calendar.MINUTE, 35);
        assertEquals(at.getTimeInMillis(), change.getDestination().getPlannedTime());
    }
}
