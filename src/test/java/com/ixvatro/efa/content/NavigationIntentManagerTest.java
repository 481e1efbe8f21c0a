/*
 * Feeds parsed vvsmobil links to a fresh NavigationIntentManager. The tests check its boolean
 * result and the Origin, Destination and DepartureOrArrivalTime values it leaves in the global
 * data manager. Setup hands the application context to the context provider and installs a plain
 * AppConfig, whose map name the destination is expected to carry.
 */
package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App links such as vvsmobil://trips?origin=stop:...&destination=coord:... fill the trip search:
 * stops come by id, WGS84 coordinates are moved into the app's map system.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationIntentManagerTest {

    @Before
    public void setUp() {
        ContextProvider.getInstance().setContext(ApplicationProvider.getApplicationContext());
        // The anonymous subclass overrides nothing, so the AppConfig defaults apply, Map_Name
        // among them.
        AppConfig.init(new AppConfig() {});
    }

    @Test
    public void tripLinkSetsOriginStopAndDestinationCoordinate() {
        // The stop part is id, name and place, split by colons; the coordinate part is x, y, the
        // system tag and the name.
        Uri link = Uri.parse("vvsmobil://trips?origin=stop:5006118:Hauptbahnhof:Stuttgart"
                + "&destination=coord:9.1770:48.7784:WGS84[DD.ddddd]:Schlossplatz&departureOrArrival=arrival");

        assertTrue(new NavigationIntentManager().handleURIParameters(link));

        Odv origin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        assertEquals("5006118", origin.getID());
        assertEquals("Hauptbahnhof", origin.getName());
        assertEquals("Stuttgart", origin.getPlaceName());
        Odv destination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        assertEquals("Schlossplatz", destination.getName());
        assertEquals(AppConfig.getInstance().Map_Name, destination.getMapName());
        // With a delta of 1.0, the stored x must differ from the input 9.1770 by more than one,
        // which shows the value was converted and not copied.
        assertNotEquals(9.1770, destination.getCoordX(), 1.0);
        // departureOrArrival=arrival is expected to be stored in the short form "arr".
        assertEquals("arr", GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime"));
    }

    @Test
    public void linkOfAnotherKindIsNotHandled() {
        // The host is news, not trips, so the manager returns false.
        assertFalse(new NavigationIntentManager().handleURIParameters(Uri.parse("vvsmobil://news?id=1")));
    }

    @Test
    public void tripLinkWithoutQueryIsHandled() {
        // A trips link with no query still counts as handled.
        assertTrue(new NavigationIntentManager().handleURIParameters(Uri.parse("vvsmobil://trips")));
    }
}
