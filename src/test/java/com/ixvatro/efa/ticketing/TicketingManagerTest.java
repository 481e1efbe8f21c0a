/*
 * Uses the TicketingManager singleton with its backend collections emptied, so
 * loadAvailableTickets has no backend to ask. A test listener records either the loaded tickets or
 * the error and opens a one-shot latch; its other callbacks are empty. One test passes a parsed
 * trip with a fare. Another points the ticket service URL at an EfaTestServer that answers 503
 * after the cache has been cleared. The third feeds AvailableTicketsSharedResult directly with two
 * results for one trip.
 */
package com.ixvatro.efa.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaTestServer;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelperTest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The ticketing manager without a backend (none configured, or each dropped when its storage
 * failed): the ticket catalogue loader stands in, and its tickets or its failure reach the
 * ticket screens' listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketingManagerTest {
    private EfaTestServer server;
    private TicketingManager manager;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile, because the manager may call back on a thread other than the test's.
     */
    private volatile List<Ticket> loaded;
    private volatile MobileTicketingException error;

    /**
     * Only the two callbacks that end a load open the latch; the others stay empty because these
     * tests never touch login, purchase or the cart.
     */
    private final ITicketingManager.TicketingListener listener = new ITicketingManager.TicketingListener() {
        @Override
        public void onAvailableTicketsLoaded(List<Ticket> availableTickets) {
            loaded = availableTickets;
            done.countDown();
        }

        @Override
        public void onTicketingError(MobileTicketingException exception) {
            error = exception;
            done.countDown();
        }

        @Override
        public void onAuthenticationStatusChange(boolean isAuthenticated) {
        }

        @Override
        public void onPurchasedTicketsLoaded(List<Ticket> purchasedTickets) {
        }

        @Override
        public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> items) {
        }

        @Override
        public void onStartIntent(Intent intent) {
        }

        @Override
        public void onTicketPlacedInShoppingCart() {
        }

        @Override
        public void onTicketPurchaseFinished(Ticket purchasedTicket, MobileTicketingException exception) {
        }

        @Override
        public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new EfaTestServer();
        Context context = ApplicationProvider.getApplicationContext();
        manager = (TicketingManager) TicketingManager.getInstance();
        // Both the backend list and the name map are cleared, so neither keeps backends from
        // earlier tests on this singleton.
        manager.ticketingBackends.clear();
        manager.ticketingBackendsMap.clear();
        // inject hands the application context to the manager before the listener is added.
        manager.inject(context);
        manager.addTicketingListener(listener);
    }

    @After
    public void tearDown() {
        manager.removeTicketingListener(listener);
        server.stop();
    }

    @Test
    public void withoutBackendTheTripsFaresAreListed() throws Exception {
        ArrayList<Trip> trips = new ArrayList<>();
        // Same splice as in the ticketing chain test: every closing ls tag is followed by one
        // Einzelticket fare.
        String xml = TripHelperTest.TRIP_XML.replace("</ls>", "</ls><tcs><tc><n>Einzelticket</n><fa>3.30</fa><net>vvs</net></tc></tcs>");
        HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.ISO_8859_1), new TripResponseHandler(trips));

        // With no backend, the listed tickets come from the trip's own fares, so the first one is
        // the inserted Einzelticket.
        manager.loadAvailableTickets(trips.get(0), ApplicationProvider.getApplicationContext());
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertNotNull(loaded);
        assertEquals("Einzelticket", loaded.get(0).getName());
    }

    @Test
    public void withoutBackendAFailingCatalogueIsReported() throws Exception {
        // Points the ticket service base URL at the server's TICKETS path with one fixed query
        // parameter.
        AppConfig.getInstance().MobileTicketingServiceBaseUrl = server.url("TICKETS") + "?client=app";
        // The cache is emptied first, so the loader has to ask the server rather than return
        // tickets cached by an earlier run.
        AvailableTicketsLoader.clearCache(ApplicationProvider.getApplicationContext(), null);
        // A 503 with no body makes the catalogue load fail, and that failure has to reach
        // onTicketingError.
        server.answer("TICKETS", 503, null);

        // The load is started with a null trip.
        manager.loadAvailableTickets(null, ApplicationProvider.getApplicationContext());
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertNotNull(error);
    }

    @Test
    public void twoBackendsFaresForOneTripAreListed() throws Exception {
        // An inner class, so it is created through manager, and 2 is the number of results it
        // waits for.
        TicketingManager.AvailableTicketsSharedResult result = manager.new AvailableTicketsSharedResult(2);
        Trip trip = new Trip();
        ArrayList<Ticket> first = new ArrayList<>();
        first.add(new Ticket());
        result.addResult(trip, first, true);
        result.addResult(trip, new ArrayList<Ticket>(), true);

        // No await is used, so a count of 0 shows the listener ran inside the addResult calls. The
        // size of 1 is the one ticket of the first list plus the none of the second: 1 + 0 = 1.
        assertEquals(0, done.getCount());
        assertEquals(1, loaded.size());
    }
}
