/*
 * Holds a booking label and a booking link, serializable, with spaces in the link escaped on set.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class BookingInfo implements Serializable {

  private String label = null;
  private String bookingLink = null;

  public BookingInfo() {

  }

  public String getBookingLink() {
    return bookingLink;
  }

  public String getLabel() {
    return label;
  }

  public void setBookingLink(String bookingLink) {
    // Each space becomes %20, so "a b" is stored as "a%20b"; null throws here.
    String s = bookingLink.replace(" ", "%20");
    this.bookingLink = s;
  }

  public void setLabel(String label) {
    this.label = label;
  }

}
