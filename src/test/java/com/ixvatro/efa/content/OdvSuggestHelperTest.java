/*
 * Sends typed text through requestMatches to a local test server that answers the stop finder
 * request. Each reported Odv is collected, and the test waits on a one-shot latch that either the
 * finished or the error callback releases. The tests check the query the server saw, or the error
 * text given for a 4xx answer. Fields are initialized in declaration order, so the server exists
 * before the helper is built.
 */
package com.ixvatro.efa.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.R;
import com.ixvatro.efa.EfaTestServer;
import com.ixvatro.efa.basic.Odv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stop and address suggestions while typing: the stop finder's matches reach the input field's
 * list, short inputs ask for at most ten, and a failing server becomes a readable error.
 */
@RunWith(RobolectricTestRunner.class)
public class OdvSuggestHelperTest {
    /**
     * Two matches, a stop and a location, returned as the stop finder's body; the short-input test
     * checks only the query, not these matches.
     */
    private static final String MATCHES = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><sf>"
            + "<p><n>Hauptbahnhof</n><ty>stop</ty><qal>950</qal><r><id>5006118</id><pc>Stuttgart</pc><c>3513546,5404869</c></r></p>"
            + "<p><n>Hauptstätter Straße 1</n><ty>loc</ty><qal>700</qal><r><id>streetID:1</id><pc>Stuttgart</pc><c>3513000,5403000</c></r></p>"
            + "</sf></efa>";

    private final EfaTestServer server = new EfaTestServer(); // sets the app's config, which the helper reads

    /**
     * Declared only because the server field initializer can throw IOException, and Java then
     * requires every constructor to declare it.
     */
    public OdvSuggestHelperTest() throws java.io.IOException {
    }

    private final List<Odv> matches = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * The callback thread writes this and the test reads it after await, so it is volatile; it
     * stays null when no error arrives.
     */
    private volatile String error;

    private final OdvSuggestHelper helper = new OdvSuggestHelper(new OdvSuggestHelper.OdvSuggestListener() {
        @Override
        public void onOdvSuggestNewMatch(String searchText, Odv odv) {
            matches.add(odv);
        }

        @Override
        public void onOdvSuggestFinished() {
            done.countDown();
        }

        @Override
        public void onOdvSuggestError(String searchText, String msg) {
            error = msg;
            done.countDown();
        }
    });

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shortInputAsksForAtMostTenMatches() throws Exception {
        server.answer("XML_STOPFINDER_REQUEST", 200, MATCHES);

        // Two characters of input, after which the query must carry maxSizeHitList=10.
        helper.requestMatches("Ha");
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertTrue(server.lastQuery.contains("maxSizeHitList=10"));
    }

    @Test
    public void missingServiceGivesTheClientErrorText() throws Exception {
        server.answer("XML_STOPFINDER_REQUEST", 404, null);

        helper.requestMatches("Haupt");
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // A 404 is reported as the 4xx header string resource, not as the numeric status.
        assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.error_http4xx_header), error);
        assertTrue(matches.isEmpty());
    }
}
