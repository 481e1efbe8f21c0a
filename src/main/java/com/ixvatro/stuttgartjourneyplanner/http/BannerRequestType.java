/*
 * Selects BannerRequest's URL: MOTD the banner URL, APPCHANGE the app-change URL.
 */
package com.ixvatro.stuttgartjourneyplanner.http;

public enum BannerRequestType {
	MOTD, APPCHANGE
}
