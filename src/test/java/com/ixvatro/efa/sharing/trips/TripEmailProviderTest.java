package com.ixvatro.efa.sharing.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.sharing.SharingManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelperTest;
import com.ixvatro.efa.http.trip.TripResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Sharing a trip by e-mail: the sharing menu offers the e-mail provider, which opens a mail with
 * the trip's stops in subject and text; with no trip there is nothing to send.
 */
@RunWith(RobolectricTestRunner.class)
public class TripEmailProviderTest {
    private Activity activity;
    private ShareableTripProvider email;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextProvider.getInstance().setContext(activity.getApplicationContext());
        AppConfig.init(new AppConfig() {});
        for (ShareableTripProvider provider : new SharingManager(activity).getSharableTripProviders()) {
            if (provider.getType() == ShareableContentProvider.ShareableContentProviderType.ShareTripEmail) {
                email = provider;
            }
        }
        assertNotNull(email);
    }

    @Test
    public void tripIsSentAsMailWithItsStops() {
        ArrayList<Trip> trips = new ArrayList<>();
        HttpRequest.parseXmlResponse(TripHelperTest.TRIP_XML.getBytes(StandardCharsets.ISO_8859_1), new TripResponseHandler(trips));
        email.setTrips(trips);

        assertTrue(email.share());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Hauptbahnhof"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Vaihingen"));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Vaihingen"));
    }

    @Test
    public void withoutTripNothingIsSent() {
        email.setTrips(new ArrayList<Trip>());

        assertFalse(email.share());
    }
}
