/*
 * Holds fixed values for the ticket-details request: its path, the default output format, tariff
 * and language, and a yyyyMMdd date pattern giving eight digits, year then month then day.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.repo;

/**
 * RetroFit API constants / paths / parameters
 */
public class CardDetailsApiConstants {
  public static final String DEFAULT_OUTPUT_FORMAT = "rapidJSON";

  // Api paths
  public static final String TICKET_DETAILS = "XML_TICKETDETAILS_REQUEST";

  public static final String DEFAULT_TARIFF = "vvs";
  public static final String DEFAULT_LANGUAGE = "de";

  public static final String DATE_FORMAT = "yyyyMMdd";

}
