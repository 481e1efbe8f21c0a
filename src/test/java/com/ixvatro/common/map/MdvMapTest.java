/*
 * Gives an MdvMap on the osmdroid backend a trip and checks that the route is drawn on the MapView
 * it finds under the given id. The route has three points in a one-leg trip, and the view is drawn
 * onto a canvas that only counts line calls.
 */
package com.ixvatro.common.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map facade on its osmdroid backend. */
@RunWith(RobolectricTestRunner.class)
public class MdvMapTest {
    @Test
    public void osmdroidMapDrawsTheTripItIsGiven() {
        // The config is made and given its map type before the MdvMap below is built, so the map
        // is created with the osmdroid type.
        AppConfig.init(new AppConfig() {});
        AppConfig.getInstance().MdvMapType = MdvMap.TYPE_OSMDROID;
        ContextProvider.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Clears any global value under SelectedTrip that an earlier test could have left, so the
        // test starts without one.
        GlobalDataManager.getInstance().tryRemoveGlobalValue("SelectedTrip");
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        MapView view = new MapView(root.getContext(), (android.util.AttributeSet) null);
        // Id 1 is the id passed to the MdvMap constructor, which looks this view up by it.
        view.setId(1);
        root.addView(view);
        Route route = new Route();
        route.addPoint(3513900, 755400);
        route.addPoint(3514000, 755500);
        route.addPoint(3514100, 755500);
        PartialTrip leg = new PartialTrip();
        leg.setRoute(route);
        Trip trip = new Trip();
        trip.addPartialTrip(leg);

        assertTrue(new MdvMap(root, 1, root.getContext()).setTrip(trip));

        // Three route points make two segments, so two drawLine calls are expected. The
        // one-element array lets the anonymous canvas keep the count.
        final int[] lines = {0};
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });
        assertEquals(2, lines[0]);
    }
}
