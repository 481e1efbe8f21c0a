/*
 * Opens a messaging app through a view intent on the "sms:" URI, passing createContent's result as
 * the "sms_body" extra. That result is always an empty string, so the message starts blank. The
 * trips are stored and returned by getTrips but never read while sharing. share returns true once
 * startActivity returns and false if starting it throws.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.efa.basic.Trip;

import java.util.List;

public class TripNFCProvider implements ShareableTripProvider {

    /**
     * Set by setTrips and returned by getTrips; share does not read it.
     */
    private List<Trip> trips;
    private Context context;

    private String createContent() {

        return "";
    }

    public Context getContext() {
        return context;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    @Override
    public ShareableContentProvider.ShareableContentProviderType getType() {
        return ShareableContentProvider.ShareableContentProviderType.ShareTripNFC;
    }

    @Override
    public void setTrips(List<Trip> trips) {
        this.trips=trips;
    }

    @Override
    public boolean share() {

        try {

            Intent i= new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("sms:"));
            i.putExtra("sms_body",createContent());
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            // Any failure to start the activity is reported as false without logging.
            return false;
        }

    }

    @Override
    public void setContext(Context context) {
        this.context=context;
    }

    @Override
    public boolean areMultipleTripsSupported() {
        return false;
    }
}
