/*
 * Holds a polygon as parallel x and y vertex lists and computes the mean of its vertices as a
 * centre. At construction it pushes every vertex outward from that centre, and contains answers
 * point-in-polygon queries against this enlarged outline.
 */
package com.ixvatro.efa.http.interactivenetplan;

import java.util.ArrayList;

public class MdvPolygon {

    ArrayList<Double> pointsX;
    ArrayList<Double> pointsY;

    private int numberOfPoints;

    /**
     * This is the arithmetic mean of the vertices, not the area centroid, and it serves only as
     * the fixed point for scaling.
     */
    Double centeroidX = 0d, centeroidY = 0d;

    /**
     * Only the first numberOfPoints entries of each list are read, so both lists must hold at
     * least that many.
     */
    public MdvPolygon(ArrayList<Double> pointsX, ArrayList<Double> pointsY, int numberOfPoints) {
        this.pointsX = pointsX;
        this.pointsY = pointsY;
        this.numberOfPoints = numberOfPoints;

        for (int i = 0; i < numberOfPoints; i++) {
            centeroidX += pointsX.get(i);
            centeroidY += pointsY.get(i);
        }

        centeroidX = centeroidX / numberOfPoints;
        centeroidY = centeroidY / numberOfPoints;

        // With factor 1 each offset from the centre doubles: a centre x of 10 and a vertex x of 4
        // give 4 - 6 = -2, now 12 away instead of 6.
        scale(1);
    }

    private void scale(double scaleFactor) {
        ArrayList<Double> newPointsX = new ArrayList<Double>();
        ArrayList<Double> newPointsY = new ArrayList<Double>();

        // New lists are built instead of editing in place, so the caller's lists keep the unscaled
        // values.
        for (int i = 0; i < numberOfPoints; i++) {
            double x = pointsX.get(i);

            if (x < centeroidX)
                x -= (centeroidX - x) / scaleFactor;
            else if (x > centeroidX)
                x += (x - centeroidX) / scaleFactor;

            double y = pointsY.get(i);

            if (y < centeroidY)
                y -= (centeroidY - y) / scaleFactor;
            else if (y > centeroidY)
                y += (y - centeroidY) / scaleFactor;

            newPointsX.add(x);
            newPointsY.add(y);
        }

        pointsX = newPointsX;
        pointsY = newPointsY;
    }

    // Ray casting test: toggles on every polygon edge crossed left of the point.
    public boolean contains(double x, double y) {
        boolean inside = false;
        // j trails i by one and starts at the last vertex, so the first pass tests the closing
        // edge and later passes test edge (i-1, i).
        int j = numberOfPoints - 1;

        for (int i = 0; i < numberOfPoints; i++) {
            // An edge counts only when y lies between its endpoints, with one end included and the
            // other excluded, so a shared vertex is counted once. Horizontal edges never reach the
            // division below.
            if (((pointsY.get(i) < y) && (pointsY.get(j) >= y)) ||
                    ((pointsY.get(j) < y) && (pointsY.get(i) >= y))) {

                // This is the x where the edge meets the horizontal line through y, and the
                // crossing counts when it lies left of the point.
                if (pointsX.get(i)
                        + (y - pointsY.get(i)) / ((pointsY.get(j) - pointsY.get(i))) * ((pointsX.get(j))
                        - (pointsX.get(i))) < x) {
                    inside = !inside;
                }
            }
            j = i;
        }
        return inside;
    }

}
