package com.ixvatro.efa.sharing.trips;

import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

/**
 * Shares one or more trips through one channel (SMS, e-mail, calendar, messengers). The
 * SharingManager creates the implementations by reflection.
 */
public interface ShareableTripProvider extends ShareableContentProvider {

    void setTrips(List<Trip> trips);

    /**
     * @return True, if the provider can share several trips at once
     */
    boolean areMultipleTripsSupported();
}
