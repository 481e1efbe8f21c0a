package com.ixvatro.stuttgartjourneyplanner.polygo.data.response;

/**
 * POJO class for serializing the answer of the ticket details request
 */
public class TicketDetailsResponse {

  TicketDetails ticket;

  public TicketDetailsResponse(TicketDetails ticket) {
    this.ticket = ticket;
  }

  public TicketDetails getTicket() {
    return ticket;
  }
}
