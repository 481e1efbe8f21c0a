package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * A layer of the built-in map: it is drawn, gets the heartbeat, key and touch events, and follows
 * the map's viewport, size, zoom and rotation.
 */
public interface ILayer extends MainLoop.HeartbeatListener
{
	public void drawLayer(Canvas canvas);

	public void drawTooltips(Canvas canvas);

	public ArrayList<Integer> getAvailableLevels();

	public boolean isVisible();

	public boolean needsRepaint();

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public boolean onTouchEvent(MotionEvent event);

	public void reset();

	public void setMoving(boolean moving);

	public void setNeedsRepaint();

	public void setRotation(float rotationDegree);

	public void setRotationCenter(int x, int y);

	public void setScaleFactor(float factor);

	public void setSize(int width, int height);

	public void setVisible(boolean visible);

	public void setZoomCenter(int x, int y);

	public void updateViewport(Odv center, int zoomlevel);
}
