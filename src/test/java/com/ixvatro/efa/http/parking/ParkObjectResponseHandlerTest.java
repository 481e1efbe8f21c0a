/*
 * Feeds a short XML answer straight into ParkObjectResponseHandler through
 * HttpRequest.parseXmlResponse, with no network, and checks what the handler passes on to its
 * listener.
 */
package com.ixvatro.efa.http.parking;

import static org.junit.Assert.assertEquals;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The parking objects' answer, parsed: each car park reaches the handler's listener. */
@RunWith(RobolectricTestRunner.class)
public class ParkObjectResponseHandlerTest {

    @Test
    public void eachCarParkFoundAroundAPointReachesTheListener() {
        final List<Object> found = new ArrayList<Object>();
        // The first constructor argument is passed as null. The listener lambda ignores the sender
        // and adds each content object it receives to found.
        ParkObjectResponseHandler handler = new ParkObjectResponseHandler(null, (sender, content) -> found.add(content));

        // One po element inside pos gives exactly one reported Odv. The two assertions below check
        // that its name comes from the n element.
        HttpRequest.parseXmlResponse("<efa><pos><po><n>P+R Vaihingen</n><r><id>7</id></r></po></pos></efa>"
                .getBytes(StandardCharsets.ISO_8859_1), handler);

        assertEquals(1, found.size());
        assertEquals("P+R Vaihingen", ((Odv) found.get(0)).getName());
    }
}
