/*
 * A Path that remembers the point of its latest moveTo and the point of its latest lineTo, and
 * keeps both in step when the path is shifted or transformed. On each draw cycle it moves itself
 * by how far the projected geographic point (0, 0) has shifted in pixels since the previous cycle,
 * so a path built in screen pixels follows the map as it scrolls.
 */
package com.ixvatro.efa.gis;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class OrientatedPath extends Path {
	protected final Point mapPixelReferencePoint = new Point();
    private static final GeoPoint realWorldLocationReferencePoint = new GeoPoint(0, 0);

	private final float[] pts = new float[4];
	private double mLastZoomLevel = -1;
	
	public float getX0()
	{
		return pts[0];
	}
	public float getXLast()
	{
		return pts[2];
	}
	public float getY0()
	{
		return pts[1];
	}
	public float getYLast()
	{
		return pts[3];
	}
	/**
	 * True when the path ends to the left of where it starts.
	 */
	public boolean isRightToLeft()
	{
		return pts[0]>pts[2]? true:false;
	}
	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		pts[2]=x;
		pts[3]=y;
	}
	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		pts[0]=x;
		pts[1]=y;
	}

	
	public void onDrawCycle(Projection pProj){

		// After a zoom change the reference point is projected again first, so that cycle gives
		// zero shift. Otherwise, a reference at (100,200) last cycle and at (130,190) now shifts
		// the path by (30,-10).
		if (mLastZoomLevel != pProj.getZoomLevel()) {
			pProj.toPixels(realWorldLocationReferencePoint, mapPixelReferencePoint);
			mLastZoomLevel = pProj.getZoomLevel();
		}
		final int pointX = mapPixelReferencePoint.x;
		final int pointY = mapPixelReferencePoint.y;
		// Compute the translation of the reference point since the last cycle
		pProj.toPixels(realWorldLocationReferencePoint, mapPixelReferencePoint);
		final int dx = mapPixelReferencePoint.x - pointX;
		final int dy = mapPixelReferencePoint.y - pointY;
		// translate the path
		offset(dx, dy);
		
		pts[0]+=dx;
		pts[1]+=dy;
		pts[2]+=dx;
		pts[3]+=dy;
	}
	public void set(OrientatedPath src) {
		super.set(src);
		System.arraycopy(src.pts, 0, pts, 0, 4);
	}
	/**
	 * The end points are mapped by the same matrix into dst, so dst's getters match its
	 * transformed path.
	 */
	public void transform(Matrix matrix, OrientatedPath dst) {
		super.transform(matrix, dst);
		matrix.mapPoints(dst.pts, pts);
	}
}
