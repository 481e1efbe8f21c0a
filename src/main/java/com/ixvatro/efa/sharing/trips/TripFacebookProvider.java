/*
 * Meets the trip-sharing provider contract without acting: share reports false, getType returns
 * null, both setters keep nothing, and multiple trips are reported as unsupported, so no content
 * is ever built or sent.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;

import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

public class TripFacebookProvider implements ShareableTripProvider {

    @Override
    public boolean share() {
        return false;
    }

    @Override
    public ShareableContentProvider.ShareableContentProviderType getType() {
        return null;
    }

    @Override
    public void setTrips(List<Trip> trips) {

    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public boolean areMultipleTripsSupported() {
        return false;
    }
}
