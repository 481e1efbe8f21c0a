package com.ixvatro.efa.ui.views.departure;

/**
 * The resource ids a DepartureList is built from: styles, the header layout and its views, and
 * the expander icons.
 */
public class DepartureListSpec {

	public int departureViewStyle;
	public int departureHeaderStyle;
	public int headerViewID;
	public int headerButtonID;
	public int headerLabelID;
	public int statusIconID;
	public int maximizedIconID;
	public int minimizedIconID;
}
