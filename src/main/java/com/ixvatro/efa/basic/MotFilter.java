/*
 * Pairs a filter name and an icon name with the list of mode-of-transport codes the filter covers;
 * all three are plain fields with getters and setters.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

public class MotFilter {
	private String iconName;
	private String filterName;
	private ArrayList<Integer> mots;
	
	public MotFilter(String filterName, String iconName, ArrayList<Integer> mots) {
		this.filterName = filterName;
		this.iconName = iconName;
		// Keeps the caller's list itself, so later changes to it show through getMots.
		this.mots = mots;
	}
	
	/**
	 * Builds a filter covering exactly one mode code.
	 */
	public MotFilter(String filterName, String iconName, int mot) {
		this.filterName = filterName;
		this.iconName = iconName;
		this.mots = new ArrayList<Integer>();
		this.mots.add(Integer.valueOf(mot));
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getFilterName() {
		return filterName;
	}

	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}

	public ArrayList<Integer> getMots() {
		return mots;
	}

	public void setMots(ArrayList<Integer> mots) {
		this.mots = mots;
	}
	
}
