/*
 * Finds the e-mail trip provider among those that SharingManager offers for a Robolectric
 * activity, and checks that share refuses to run with an empty trip list.
 */
package com.ixvatro.efa.sharing.trips;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Sharing a trip by e-mail (the mail itself: TripSharingTest): with no trip there is nothing to send.
 */
@RunWith(RobolectricTestRunner.class)
public class TripEmailProviderTest {
    private Activity activity;
    private ShareableTripProvider email;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextProvider.getInstance().setContext(activity.getApplicationContext());
        // A default AppConfig, installed before SharingManager builds its providers.
        AppConfig.init(new AppConfig() {});
        // The loop keeps the last provider of type ShareTripEmail. If none matches, email stays
        // null and the assertNotNull below fails in setUp.
        for (ShareableTripProvider provider : new SharingManager(activity).getSharableTripProviders()) {
            if (provider.getType() == ShareableContentProvider.ShareableContentProviderType.ShareTripEmail) {
                email = provider;
            }
        }
        assertNotNull(email);
    }

    @Test
    public void withoutTripNothingIsSent() {
        email.setTrips(new ArrayList<Trip>());

        // share returns false for an empty list, meaning nothing was sent.
        assertFalse(email.share());
    }
}
