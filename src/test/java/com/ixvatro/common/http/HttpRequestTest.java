/*
 * Starts a JDK HttpServer on a free local port and runs the app's HTTP requests against it. One
 * path answers 200 with a short body; the other answers 404 and counts its calls. Recorder turns
 * the listener callbacks into a latch, so each test waits up to ten seconds for either the body or
 * the abort. The tests also check return codes, the retry count, the error header, the active flag
 * and a built URL.
 */
package com.ixvatro.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP client against a local server: the body reaches onResponseReceived, a failing request
 * is repeated and then aborted with its status and a matching error text.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Created in setUp and stopped in tearDown, one server per test.
     */
    private HttpServer server;
    private final AtomicInteger missingCalls = new AtomicInteger();

    @Before
    public void setUp() throws IOException {
        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        AppConfig.init(new AppConfig() {});

        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "Hallo Stuttgart".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/missing", exchange -> {
            missingCalls.incrementAndGet();
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static class Recorder implements IHttpListener {
        /**
         * Counted down once, by whichever callback ends the request.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * The callbacks may write these fields on another thread, and the test reads them after
         * await.
         */
        volatile String body;
        volatile boolean aborted;

        @Override
        public void onResponseReceived(HttpRequest request) {
            try {
                body = request.getResponseAsString();
            } catch (IOException e) {
                body = e.toString();
            }
            done.countDown();
        }

        @Override
        public void onAborted(HttpRequest request) {
            aborted = true;
            done.countDown();
        }

        @Override
        public void onContentUpdate(HttpRequest request) {
        }
    }

    @Test
    public void responseBodyReachesTheListener() throws InterruptedException {
        Recorder recorder = new Recorder();

        HttpRequest request = HttpRequest.request(url("/hello"), recorder);

        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertEquals("Hallo Stuttgart", recorder.body);
        // A return code of 0 is expected after success, not the HTTP status 200.
        assertEquals(0, request.getReturnCode());
    }

    @Test
    public void failingRequestIsRepeatedThenAbortedWithItsStatus() throws InterruptedException {
        Recorder recorder = new Recorder();

        // Two calls counted on /missing show that the value 2 is the total number of attempts.
        HttpRequest request = HttpRequest.request(url("/missing"), false, 2, recorder);

        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertTrue(recorder.aborted);
        assertEquals(2, missingCalls.get());
        assertEquals(404, request.getReturnCode());
        MDVHttpRequestError error = request.getError(request.getReturnCode());
        // The error for a 404 must use the app's 4xx header string.
        assertEquals(ContextProvider.getInstance().getContext().getString(com.ixvatro.common.R.string.error_http4xx_header), error.getHeader());
    }

    @Test
    public void startedRequestTurnsInactiveOnceAnswered() throws InterruptedException {
        Recorder recorder = new Recorder();
        HttpGetRequest request = new HttpGetRequest();
        request.setBaseUrl(url("/hello"));
        request.setHttpListener(recorder);

        request.start();

        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertEquals("Hallo Stuttgart", recorder.body);
        // The listener can be called before the request clears its active flag, so the test first
        // waits on isActive through ShellDriver.await.
        ShellDriver.await(() -> !request.isActive());
        assertFalse(request.isActive());
    }

    @Test
    public void bikeTakeAlongAsLastParameterKeepsItsValueApart() {
        ProfileManager.getInstance(ContextProvider.getInstance().getContext(), false);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("bikeTakeAlong", "1");
        HttpGetRequest request = new HttpGetRequest(parameters);
        request.setBaseUrl("http://127.0.0.1/efa");

        // ProfileManager.getInstance is called beforehand. The expected URL then holds
        // bikeTakeAlong=1 followed by two MOT parameters set to 15, all joined by &.
        assertEquals("http://127.0.0.1/efa/bikeTakeAlong=1&trITArrMOTvalue102=15&trITDepMOTvalue102=15", request.generateUrl());
    }
}
