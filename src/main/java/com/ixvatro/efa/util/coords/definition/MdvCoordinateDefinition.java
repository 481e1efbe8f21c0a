/*
 * Holds one coordinate-system description as a mutable bean: three strings for the ellipsoid,
 * transformation and projection, and an offset and a factor for each of x and y. It is either
 * built in one step with all seven values or built empty and then filled through the setters. Each
 * getter returns the stored value unchanged.
 */
package com.ixvatro.efa.util.coords.definition;

public class MdvCoordinateDefinition {

    private String ellipsoid;
    private String transformation;
    private String projection;
    private double xOffset;
    private double yOffset;
    private double xFactor;
    private double yFactor;

    /**
     * Leaves the three strings null and gives neutral numbers: both factors are 1 and both offsets
     * are 0.
     */
    public MdvCoordinateDefinition() {
        xFactor = 1D;
        xOffset = 0;
        yFactor = 1D;
        yOffset = 0;
    }

    /**
     * Stores every argument as given, with no checks. Offsets come before factors here, the same
     * order the helper's definition strings use.
     */
    public MdvCoordinateDefinition(String ellipsoid,
                                   String transformation,
                                   String projection,
                                   double xOffset,
                                   double yOffset,
                                   double xFactor,
                                   double yFactor) {
        this.ellipsoid = ellipsoid;
        this.transformation = transformation;
        this.projection = projection;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.xFactor = xFactor;
        this.yFactor = yFactor;
    }

    public String getEllipsoid() {
        return ellipsoid;
    }

    public String getProjection() {
        return projection;
    }

    public String getTransformation() {
        return transformation;
    }

    public double getXFactor() {
        return xFactor;
    }

    public double getXOffset() {
        return xOffset;
    }

    public double getYFactor() {
        return yFactor;
    }

    public double getYOffset() {
        return yOffset;
    }

    public void setEllipsoid(String ellipsoid) {
        this.ellipsoid = ellipsoid;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public void setTransformation(String transformation) {
        this.transformation = transformation;
    }

    public void setXFactor(double xFactor) {
        this.xFactor = xFactor;
    }

    public void setXOffset(double xOffset) {
        this.xOffset = xOffset;
    }

    public void setYFactor(double yFactor) {
        this.yFactor = yFactor;
    }

    public void setYOffset(double yOffset) {
        this.yOffset = yOffset;
    }

}
