package com.ixvatro.stuttgartjourneyplanner.polygo.data.response;

/**
 * POJO class for serializing the details of one ticket, as the ticket details request returns
 * them under "ticket"
 */
public class TicketDetails {

  String id;
  String comment;
  String nameValidityArea;
  String URL;
  TicketProperties properties;

  public TicketDetails(String id, TicketProperties properties) {
    this.id = id;
    this.properties = properties;
  }

  public String getId() {
    return id;
  }

  public String getComment() {
    return comment;
  }

  public String getNameValidityArea() {
    return nameValidityArea;
  }

  public String getURL() {
    return URL;
  }

  public TicketProperties getProperties() {
    return properties;
  }
}
