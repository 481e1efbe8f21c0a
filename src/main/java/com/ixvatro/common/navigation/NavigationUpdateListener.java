package com.ixvatro.common.navigation;

/**
 * Told by the NavigationManager when the user leaves the route and when the next turn or target
 * changes.
 */
public interface NavigationUpdateListener {
	public void onRecalculationRequired(NavigationManager manager);

	public void onNewIntermediateTarget(NavigationManager manager);
}
