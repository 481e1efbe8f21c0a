/*
 * Serves a JSON body that stops in the middle of an object and runs a GISVectorJSONRequest on it
 * through HttpRequest.request. The test polls until the request settles, then checks that it is
 * inactive, ended with ERROR_PARSING, and never reached the success callback. The server is
 * stopped in finally, so a failed assertion still releases it.
 */
package com.ixvatro.efa.gis.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.EfaTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The streets and areas of a map tile as the journey planner's GIS answer lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class GisVectorJSONHandlerTest {

    @Test
    public void answerCutShortIsNoSuccess() throws Exception {
        EfaTestServer server = new EfaTestServer();
        try {
            // The array and its first object are never closed, so the body is not complete JSON.
            server.answer("XSLT_COORD_REQUEST", 200, "[{\"t\":\"STREETNAME\",\"l\":\"Hauptstrasse\",\"a\":[{\"k\":\"kind\"");
            AtomicBoolean success = new AtomicBoolean();
            GISVectorJSONRequest gis = new GISVectorJSONRequest("tile", 1, 2, 3, 4, new IHttpListener() {
                @Override
                public void onResponseReceived(HttpRequest request) {
                    success.set(true);
                }

                @Override
                public void onAborted(HttpRequest request) {
                }

                @Override
                public void onContentUpdate(HttpRequest request) {
                }
            });
            gis.setActive(true);
            HttpRequest http = HttpRequest.request(server.url("XSLT_COORD_REQUEST"), false, gis);
            // Sleeps up to 200 times 100 ms, about 20 seconds. It keeps waiting while the request
            // is active or holds a code other than 0 or ERROR_PARSING, and stops once it is
            // inactive with 0 or ERROR_PARSING.
            for (int i = 0; i < 200 && (http.isActive() || (http.getReturnCode() != 0 && http.getReturnCode() != HttpRequest.ERROR_PARSING)); i++) {
                Thread.sleep(100);
            }
            assertFalse(http.isActive());
            assertEquals(HttpRequest.ERROR_PARSING, http.getReturnCode());
            // An answer that was cut short must never reach onResponseReceived.
            assertFalse(success.get());
        } finally {
            server.stop();
        }
    }
}
