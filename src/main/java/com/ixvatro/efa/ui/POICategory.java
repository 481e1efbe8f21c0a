package com.ixvatro.efa.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A POI category of the map toolbar: its name, its index in the map's class list, the drawing
 * classes it covers and whether the user shows it.
 */
public class POICategory {

	private String name = "";
	private int index;
	private final List<String> drawingClasses = new ArrayList<String>();
	private boolean visible = true;

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public List<String> getDrawingClasses() {
		return drawingClasses;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
