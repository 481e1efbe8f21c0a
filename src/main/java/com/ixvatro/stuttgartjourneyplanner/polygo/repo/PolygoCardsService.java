/*
 * Builds one Retrofit PolygoCardsApi on first use, with Gson for bodies and RxJava2 call adapters,
 * and hands the same object to every later caller.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.repo;

import com.ixvatro.efa.profile.ProfileManager;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the ticket details request, against the active journey planner's base URL
 */
public class PolygoCardsService {

  private static PolygoCardsApi INSTANCE;

  public static PolygoCardsApi getInstance() {
    if (INSTANCE == null) {
      // The base URL is read only on the first call, so a later change of the active profile does
      // not reach the cached client.
      String baseUrl = ProfileManager.getInstance().getActiveEfa().BaseUrl;
      // Retrofit rejects a base URL without a trailing slash.
      if (!baseUrl.endsWith("/")) {
        baseUrl += "/";
      }
      INSTANCE = new Retrofit.Builder()
          .baseUrl(baseUrl)
          .addConverterFactory(GsonConverterFactory.create())
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .build()
          .create(PolygoCardsApi.class);
    }
    return INSTANCE;
  }
}
