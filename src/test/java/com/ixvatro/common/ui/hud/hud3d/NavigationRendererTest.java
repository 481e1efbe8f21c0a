/*
 * Checks the heading of the 3D navigation arrow. The device position is fed in through
 * GlobalDataManager's coarse listener, and the target is set on a NavigationRenderer. A heartbeat
 * then lets the renderer update its state. One frame is drawn into a proxy GL10 that records the
 * first rotation about the y axis. Context and AppConfig must be set before the fix is delivered.
 */
package com.ixvatro.common.ui.hud.hud3d;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * The navigation arrow turns towards its target from the device's position.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationRendererTest {

    /**
     * Builds a GPS fix at the given point, stamped with the current time.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void arrowTurnsTowardsATargetLocation() {
        ContextProvider.getInstance().setContext(ApplicationProvider.getApplicationContext());
        AppConfig.init(new AppConfig() {});
        // The device position enters through the coarse listener that GlobalDataManager exposes.
        GlobalDataManager.getInstance().getCoarseListener().onLocationChanged(location(48.7783, 9.1818));
        NavigationRenderer renderer = new NavigationRenderer();
        renderer.setLandscape(false);
        // due east of the device, which faces north
        renderer.setNextLocation(location(48.7783, 9.2018));
        // The heartbeat runs before drawing so the arrow's turn is computed from the position and
        // target already set.
        renderer.onHeartbeat(0);

        // the arrow's turn about the upright axis, as drawn
        final float[] heading = {Float.NaN};
        // The dynamic proxy answers every GL10 call with null. Only the first glRotatef whose
        // third argument, the y component of the axis, equals 1 is kept, so later rotations in the
        // same frame cannot overwrite it.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glRotatef") && (Float) args[2] == 1f && Float.isNaN(heading[0])) heading[0] = (Float) args[0];
            return null;
        });
        renderer.onDrawFrame(gl);
        // A target due east is a quarter turn away from north, so the drawn angle must be -90
        // degrees within 1 degree.
        assertEquals(-90f, heading[0], 1f);
    }
}
