package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device position that GlobalDataManager hands to the screens: a GPS fix reaches the
 * registered listeners in map coordinates, a listener whose time is up is told so and the
 * location updates stop; a line refresh against a server that is down ends and leaves no lines.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalDataManagerTest {
    private LocationManager locationManager;
    private final List<Odv> positions = new ArrayList<>();
    private final List<GlobalDataManager.CurrentOdvListener.LocationErrors> stops = new ArrayList<>();
    private final GlobalDataManager.CurrentOdvListener listener = new GlobalDataManager.CurrentOdvListener() {
        @Override
        public void onNewCurrentOdv(Odv currentOdv) {
            positions.add(currentOdv);
        }

        @Override
        public void onUpdatesStopped(LocationErrors error) {
            stops.add(error);
        }
    };

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(app);
        AppConfig.init(new AppConfig() {});
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Start from no registrations, as after the app's start.
        GlobalDataManager.getInstance().stopLocationListeners();
    }

    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void gpsFixReachesTheListenersInMapCoordinates() {
        GlobalDataManager data = GlobalDataManager.getInstance();
        data.startLocationListeners(listener, 60000);

        shadowOf(locationManager).simulateLocation(fix(9.1770, 48.7784));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, positions.size());
        Odv position = positions.get(0);
        assertTrue(position.getTags().contains("FINE"));
        Coordinate expected = new CoordinateTransformer("WGS84[DD.ddddd]", position.getMapName())
                .transformCoordinate(new Coordinate(9.1770, 48.7784));
        assertEquals(expected.getX(), position.getCoordX(), 1);
        assertEquals(expected.getY(), position.getCoordY(), 1);
        assertEquals(12, data.getCurrentOdvAccuracy(), 0.01);
        assertEquals(9.1770, data.getCurrentLocation().getLongitude(), 1e-6);

        // A second listener gets the known position at once.
        final List<Odv> late = new ArrayList<>();
        data.startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
            @Override
            public void onNewCurrentOdv(Odv currentOdv) {
                late.add(currentOdv);
            }

            @Override
            public void onUpdatesStopped(LocationErrors error) {
            }
        }, 60000);
        assertEquals(position.getCoordX(), late.get(0).getCoordX(), 0);
    }

    @Test
    public void expiredListenerIsToldAndLocationUpdatesStop() throws InterruptedException {
        GlobalDataManager.getInstance().startLocationListeners(listener, 20);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // The expiry is checked every 5 s against the wall clock.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(1, stops.size());
        assertEquals(GlobalDataManager.CurrentOdvListener.LocationErrors.TIMEOUT, stops.get(0));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Later fixes reach nobody.
        shadowOf(locationManager).simulateLocation(fix(9.18, 48.78));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(positions.isEmpty());
    }

    @Test
    public void lineRefreshAgainstAServerThatIsDownEndsWithoutLines() throws Exception {
        ProfileManager.getInstance(ApplicationProvider.getApplicationContext());
        AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey()).BaseUrl =
                "http://127.0.0.1:" + EfaStub.freePort() + "/";
        AppConfig.reload();
        GlobalDataManager data = GlobalDataManager.getInstance();
        data.getLines().clear();

        data.refreshLines();
        for (int i = 0; i < 100 && data.isRefreshingLines; i++) Thread.sleep(100);

        assertFalse(data.isRefreshingLines);
        assertTrue(data.getLines().isEmpty());
    }
}
