/*
 * Serves canned answers per endpoint from a JDK HttpServer on an ephemeral local port, and points
 * the active server's base URL at it. Tests register bodies and statuses with answer, then read
 * lastQuery and the requests counter to see what the app sent.
 */
package com.ixvatro.efa;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.profile.ProfileManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: a journey-planner server on this machine that answers each endpoint
 * (XML_TRIP_REQUEST2, XML_DM_REQUEST, ...) with the body and status a test sets, and the app set
 * up as its main activity does, with the active server's base URL pointed at it.
 */
public class EfaTestServer {
    private final HttpServer server;
    private final Map<String, String> bodies = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    public volatile String lastQuery;
    public final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();

    public EfaTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The endpoint is the last path segment, so a request to /x/XML_DM_REQUEST is looked
            // up as XML_DM_REQUEST.
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            lastQuery = exchange.getRequestURI().getRawQuery();
            requests.incrementAndGet();
            String body = bodies.get(endpoint);
            // A status set through answer takes precedence; otherwise a stored body gives 200 and
            // an unknown endpoint gives 404.
            int status = statuses.containsKey(endpoint) ? statuses.get(endpoint) : (body == null ? 404 : 200);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.ISO_8859_1);
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        ProfileManager.getInstance(context);
        AppConfig.init(new AppConfig() {});
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
        efa.BaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppConfig.reload();
    }

    /** The URL of an endpoint of this server. */
    public String url(String endpoint) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + endpoint;
    }

    /**
     * A null body sets only the status and keeps any body stored earlier for that endpoint.
     */
    public void answer(String endpoint, int status, String body) {
        statuses.put(endpoint, status);
        if (body != null) bodies.put(endpoint, body);
    }

    public void stop() {
        server.stop(0);
    }
}
