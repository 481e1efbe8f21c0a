package com.ixvatro.common.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.RectF;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXWaypoint;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.ContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Imported GPX tracks: a track inside the app's area is stored under its name and read back with
 * its points by the next manager; a track elsewhere is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GPXManagerTest {
    // Latitudes left..right, longitudes bottom..top, as the parser compares them.
    private static final RectF STUTTGART = new RectF(48.6f, 9.4f, 48.9f, 8.9f);

    private static ByteArrayInputStream track(String name, double lat) {
        String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>" + name + "</name><trkseg>"
                + "<trkpt lat=\"" + lat + "\" lon=\"9.1770\"><ele>250</ele></trkpt>"
                + "<trkpt lat=\"" + (lat + 0.004) + "\" lon=\"9.1820\"><ele>262</ele></trkpt>"
                + "<trkpt lat=\"" + (lat + 0.009) + "\" lon=\"9.1790\"><ele>301</ele></trkpt>"
                + "</trkseg></trk></gpx>";
        return new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void importedTrackIsStoredUnderItsNameAndReadBack() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);

        new GPXManager(context).importGPXFile(track("Rundweg Killesberg", 48.7784), STUTTGART);

        GPXManager next = new GPXManager(context);
        next.reloadImportedGPXFiles();
        List<GPX> imported = next.getImportedGPXFiles();
        assertEquals(1, imported.size());
        assertEquals("Rundweg_Killesberg", imported.get(0).getFilename());
        List<GPXWaypoint> points = imported.get(0).getTracks().get(0).getTrackSegments().get(0).getTrackPoints();
        assertEquals(3, points.size());
        assertEquals(48.7874, points.get(2).getLatitude(), 1e-6);

        try {
            next.importGPXFile(track("Hamburg", 53.55), STUTTGART);
            fail("track outside the area imported");
        } catch (GPXException expected) {
            assertEquals(1, next.listImportedGPXFilenames().size());
        }
    }
}
