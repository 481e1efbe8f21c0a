/*
 * Runs CurrentPositionNameResolver against a local EfaTestServer that answers every stop finder
 * request with an empty sf element. The resolver reports through a listener that stores the Odv
 * and opens a one-shot latch on either a result or an abort, so each test waits on that latch
 * instead of polling. One test checks the fallback name taken from the string resources. The other
 * counts the requests the server saw when two resolutions follow each other at once.
 */
package com.ixvatro.efa.http.request.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.EfaTestServer;
import com.ixvatro.efa.basic.Odv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The name of the current position: the stop finder is asked for the nearest place to the GPS
 * fix; without a match the position is called "unknown point", and repeated fixes within the
 * update interval send no further request.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentPositionNameResolverTest {
    private EfaTestServer server;
    /**
     * The resolver's callback writes this field and the test thread reads it after the latch
     * opens, hence volatile.
     */
    private volatile Odv result;
    /**
     * Count of one: the first callback, result or abort, opens it, and later countDown calls
     * change nothing.
     */
    private CountDownLatch done = new CountDownLatch(1);

    private final ICurrentPositionNameResolverListener listener = new ICurrentPositionNameResolverListener() {
        @Override
        public void onResult(Odv odv) {
            result = odv;
            done.countDown();
        }

        @Override
        public void onAborted(HttpRequest request) {
            // An abort opens the latch too, so the test goes on at once with result still unset
            // instead of waiting out the timeout.
            done.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new EfaTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Odv position() {
        Odv position = new Odv();
        position.setCoords(3513300, 755500);
        return position;
    }

    @Test
    public void positionWithoutMatchIsTheUnknownPoint() throws Exception {
        // An empty sf element means the stop finder names no place for the fix.
        server.answer("XML_STOPFINDER_REQUEST", 200, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><sf></sf></efa>");

        new CurrentPositionNameResolver(listener).resolveName(position());
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // The expected name is read from the app's resources, so the check follows whatever
        // unknown_point holds in the test locale.
        assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.unknown_point), result.getName());
    }

    @Test
    public void fixesWithinTheIntervalSendOneRequest() throws Exception {
        server.answer("XML_STOPFINDER_REQUEST", 200, "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><efa><sf></sf></efa>");

        // 60000 is passed as the update interval, and the two resolveName calls below come one
        // right after the other, well inside it.
        CurrentPositionNameResolver resolver = new CurrentPositionNameResolver(60000, listener);
        resolver.resolveName(position());
        resolver.resolveName(position());
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // requests counts the calls that reached the server, and the second resolveName must not
        // have added one.
        assertEquals(1, server.requests.get());
    }
}
