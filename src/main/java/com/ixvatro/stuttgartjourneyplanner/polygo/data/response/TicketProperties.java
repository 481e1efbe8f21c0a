/*
 * Holds one ticket description string, which Gson fills from the JSON key "Ticket_Description" as
 * the SerializedName annotation directs, and exposes it through a plain getter and setter.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.data.response;

import com.google.gson.annotations.SerializedName;

/**
 * POJO class for serializing ticket properties
 */
public class TicketProperties {

  @SerializedName(value = "Ticket_Description")
  String ticketDescription;

  public TicketProperties(String ticketDescription) {
    this.ticketDescription = ticketDescription;
  }

  public String getTicketDescription() {
    return ticketDescription;
  }

  public void setTicketDescription(String ticketDescription) {
    this.ticketDescription = ticketDescription;
  }
}
