/*
 * Holds a deeplink's origin and destination identifiers as strings, both starting empty.
 */
package com.ixvatro.stuttgartjourneyplanner.data;

public class DeeplinkLocationInfo {
    public String orig;
    public String dest;
    public DeeplinkLocationInfo(){
        orig = "";
        dest = "";
    }
}
