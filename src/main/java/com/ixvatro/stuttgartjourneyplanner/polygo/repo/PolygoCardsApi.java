/*
 * Retrofit GET to the ticket-details path, sending outputFormat, tariff, date, ticketID and
 * language as query parameters; the RxJava Single emits the parsed response once, or an error.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.repo;

import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketDetailsResponse;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Interface for fetching ticket details
 */
public interface PolygoCardsApi {

  @GET(CardDetailsApiConstants.TICKET_DETAILS) Single<TicketDetailsResponse>
      getTicketDetails(
      @Query("outputFormat") String outputFormat, @Query("tariff") String tariff,
      @Query("date") String date, @Query("ticketID") String ticketID,
      @Query("language") String language
  );
}
