/*
 * Holds a deeplink's departure date and time as raw strings, both starting empty.
 */
package com.ixvatro.stuttgartjourneyplanner.data;

public class DeeplinkDateTime {
    public String departureDate;
    public String departureTime;
    public DeeplinkDateTime(){
        departureDate = "";
        departureTime = "";
    }
}
