/*
 * Checks the coordinate transformer and the ellipsoid geodesic routines with fixed positions,
 * mostly starting at 9.1770 E, 48.7784 N. A transformer is built from a source and a target system
 * name and converts one Coordinate per call. The ellipsoid routines write their results into
 * one-element arrays and return whether they succeeded. An out-of-range position and an unknown
 * system name both end in exceptions.
 */
package com.ixvatro.efa.util.coords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvatro.efa.util.coords.ellipsoid.Ellipsoid;
import com.ixvatro.efa.util.coords.ellipsoid.EllipsoidParameterHelper;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Map coordinates: WGS84 positions become the app's Gauss-Krüger based NBWT system and back.
 */
@RunWith(RobolectricTestRunner.class)
public class CoordinateTransformerTest {

    @Test
    public void wgs84PositionMapsToNbwtAndBack() {
        // As the WGS84[DD.ddddd] name says, x is longitude and y is latitude, in decimal degrees.
        Coordinate nbwt = new CoordinateTransformer("WGS84[DD.ddddd]", "NBWT").transformCoordinate(new Coordinate(9.1770, 48.7784));

        // Gauss-Krüger zone 3 easting, and the northing folded into NBWT as 6160000 - northing
        assertEquals(3513300, nbwt.getX(), 300);
        // A northing near 5404500 gives an NBWT y near 6160000 - 5404500 = 755500. A tolerance of
        // 300 units covers both axes.
        assertEquals(6160000 - 5404500, nbwt.getY(), 300);

        Coordinate back = new CoordinateTransformer("NBWT", "WGS84[DD.ddddd]").transformCoordinate(nbwt);
        // The round trip must land within 1e-5 degrees of the start, roughly a metre.
        assertEquals(9.1770, back.getX(), 1e-5);
        assertEquals(48.7784, back.getY(), 1e-5);
    }

    @Test
    public void mercatorMapPositionKeepsItsHeightBothWays() {
        // The three-argument Coordinate carries a height of 250 alongside longitude and latitude.
        Coordinate mercator = new CoordinateTransformer("WGS84[DD.ddddd]", "MRCV").transformCoordinate(new Coordinate(9.1770, 48.7784, 250.0));
        Coordinate back = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]").transformCoordinate(mercator);

        // The projection changes only x and y, and z passes through unchanged in both directions.
        assertEquals(250.0, mercator.getZ(), 1e-9);
        assertEquals(9.1770, back.getX(), 1e-5);
        assertEquals(48.7784, back.getY(), 1e-5);
        assertEquals(250.0, back.getZ(), 1e-9);
    }

    @Test
    public void aLineDueEastEndsWithTheAzimuthBackToItsStart() {
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
        GeographicalCoordinateDecimal end = new GeographicalCoordinateDecimal();
        // The one-element array is an out parameter for the azimuth at the end of the line.
        double[] endAzimuth = {0.0};

        // Solves the direct problem: from the start, head at azimuth 90 degrees (due east) for
        // 10000 metres. The end point is written into end, and the boolean reports success.
        assertTrue(wgs84.computeDirectSolution(new GeographicalCoordinateDecimal(9.1770, 48.7784), 90.0, end, endAzimuth, 10000.0));
        // A geodesic that starts due east curves toward the equator, so the latitude ends about
        // 0.0001 degrees lower.
        assertEquals(48.7783, end.getLatitude(), 1e-4);
        // due west back, turned by the convergence of the meridians over 10 km
        assertEquals(270.10, endAzimuth[0], 0.01);
    }

    @Test
    public void theLineFromStuttgartToMunichHasItsLengthAndAzimuths() {
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
        double[] startAzimuth = {0.0};
        double[] endAzimuth = {0.0};
        double[] length = {0.0};

        // Solves the inverse problem: both azimuths and the length in metres are written into the
        // arrays.
        assertTrue(wgs84.computeInverseSolution(new GeographicalCoordinateDecimal(9.1770, 48.7784), startAzimuth,
                new GeographicalCoordinateDecimal(11.5755, 48.1374), endAzimuth, length));
        assertEquals(191172.7, length[0], 0.1);
        // An azimuth of 110.99 degrees points east-south-east at the start. The back azimuth of
        // 292.78 at the end exceeds 110.99 + 180 = 290.99 by 1.79 degrees, the convergence of the
        // meridians.
        assertEquals(110.99, startAzimuth[0], 0.01);
        assertEquals(292.78, endAzimuth[0], 0.01);
    }

    @Test
    public void twoPointsAlmostOppositeOnTheEquatorAreJoinedOverThePole() {
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
        double[] startAzimuth = {0.0};
        double[] endAzimuth = {0.0};
        double[] length = {0.0};

        // Points 179.9 degrees apart on the equator are nearly antipodal.
        assertTrue(wgs84.computeInverseSolution(new GeographicalCoordinateDecimal(0.0, 0.0), startAzimuth,
                new GeographicalCoordinateDecimal(179.9, 0.0), endAzimuth, length));
        // 20003008.4 m is shorter than the equatorial arc of about 20026 km between the points,
        // which is why the geodesic leaves the equator.
        assertEquals(20003008.4, length[0], 0.1);
        // north-east over the pole, and back toward the start from the north-west
        assertEquals(9.5457, startAzimuth[0], 0.001);
        // 350.4543 is 360 - 9.5457, the start azimuth mirrored about the meridian.
        assertEquals(350.4543, endAzimuth[0], 0.001);
    }

    @Test
    public void almostOppositePointsWithOneJustNorthOfTheEquatorAreReportedAsNotComputed() {
        Ellipsoid wgs84 = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));

        // With the start moved 0.1 degrees north and the points 179.7 degrees apart, the routine
        // returns false. The output arrays are throwaway.
        assertFalse(wgs84.computeInverseSolution(new GeographicalCoordinateDecimal(0.0, 0.1), new double[1],
                new GeographicalCoordinateDecimal(179.7, 0.0), new double[1], new double[1]));
    }

    @Test(expected = CoordinateOutOfRangeException.class)
    public void positionOutsideTheProjectionIsRefused() {
        // A latitude of 95 lies beyond 90, so the transformer throws CoordinateOutOfRangeException
        // instead of returning a coordinate.
        new CoordinateTransformer("WGS84[DD.ddddd]", "NBWT").transformCoordinate(new Coordinate(9.1770, 95.0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMapSystemIsRefused() {
        // The constructor itself rejects the unknown system name, before any coordinate is
        // transformed.
        new CoordinateTransformer("WGS84[DD.ddddd]", "NOSUCHMAP");
    }
}
