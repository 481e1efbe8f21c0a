/*
 * Groups a ticketing deeplink's date, time, origin and destination so they can be checked and
 * stored together.
 */
package com.ixvatro.stuttgartjourneyplanner.data;

public class DeeplinkObject {
    public DeeplinkDateTime dateTime;
    public DeeplinkLocationInfo odvs;
    public DeeplinkObject(){
        dateTime = new DeeplinkDateTime();
        odvs = new DeeplinkLocationInfo();
    }

	/**
	 * Valid only when all four strings are non-empty; the constructors start them as "".
	 */
	public boolean isValid(){
		return 	!this.odvs.orig.isEmpty() &&
				!this.odvs.dest.isEmpty() &&
				!this.dateTime.departureTime.isEmpty() &&
				!this.dateTime.departureDate.isEmpty();
	}

	public void cleanup(){
		this.dateTime.departureTime = cleanupString(this.dateTime.departureTime);
		this.dateTime.departureDate = cleanupString(this.dateTime.departureDate);
		this.odvs.orig = cleanupString(this.odvs.orig);
		this.odvs.dest = cleanupString(this.odvs.dest);
	}

	/**
	 * Removes square brackets and double quotes, but not braces or commas.
	 */
	private String cleanupString(String source){
		return source.replace("[", "")
				.replace("]", "")
				.replace("\"", "");
	}
}
