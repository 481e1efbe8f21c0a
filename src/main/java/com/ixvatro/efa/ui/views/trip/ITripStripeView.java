package com.ixvatro.efa.ui.views.trip;

import com.ixvatro.efa.basic.Trip;

/**
 * A compact strip that shows one trip's legs and follows the user's progress along it.
 */
public interface ITripStripeView {

    void clear();

    void onPause();

    void onResume();

    void setTrip(Trip trip);

    void setTripStripeListener(TripStripeView.TripStripeViewClickListener tripStripeListener);
}
