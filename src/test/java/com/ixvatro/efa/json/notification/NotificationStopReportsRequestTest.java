/*
 * Builds a NotificationStopReportsRequest without sending it and checks only the URL it generates.
 */
package com.ixvatro.efa.json.notification;

import static org.junit.Assert.assertEquals;

import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Stop reports subscribed and unsubscribed at the push server.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationStopReportsRequestTest {

    @Test
    public void unsubscribingGoesToTheUnsubscribeAddress() {
        // Null first argument, an empty stop list and the flag false: the expected path ending in
        // Unsubscribe/Stop shows that false selects unsubscribing.
        NotificationStopReportsRequest request = new NotificationStopReportsRequest(null, false, new ArrayList<Odv>());

        assertEquals("https://push-dev.transit.example/Subscribe/Service/network/Unsubscribe/Stop", request.generateUrl());
    }
}
