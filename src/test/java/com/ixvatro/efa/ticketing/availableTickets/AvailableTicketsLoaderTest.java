/*
 * Loads the ticket catalogue for network "7" from a local EfaTestServer, which answers the
 * ticketing URL with a three-ticket XML list. Each test first clears that network's cache, so the
 * first load in each test asks the server. The load() helper drives the loader asynchronously and
 * blocks on a latch until either callback fires. The tests check grouping by name, the fare
 * currency and the day-long cache. The last two tests call the static sectioning and grouping
 * helpers directly, without the server.
 */
package com.ixvatro.efa.ticketing.availableTickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaTestServer;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The ticket catalogue of a traffic network: loaded from the ticketing service, tickets of one
 * name grouped under their first with a passenger choice, and kept for a day so the next look
 * needs no request.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailableTicketsLoaderTest {
    /**
     * Builds one ticket element with the currency fixed to EUR and the area to 1. A test that
     * needs another currency edits the returned string.
     */
    private static String ticket(String id, String name, String fare, String user) {
        return "<ticket><id>" + id + "</id><name>" + name + "</name><fare>" + fare + "</fare><currency>EUR</currency>"
                + "<area>1</area><user>" + user + "</user></ticket>";
    }

    private EfaTestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new EfaTestServer();
        context = ApplicationProvider.getApplicationContext();
        // The loader reads its base URL from the shared AppConfig singleton, so it is pointed at
        // the server's TICKETS path before any load. The URL already carries a query, and the
        // first test later finds kvpid=7 in the query the server received.
        AppConfig.getInstance().MobileTicketingServiceBaseUrl = server.url("TICKETS") + "?client=app";
        // Without this, a catalogue kept from an earlier test would let the load skip its request.
        // The request counter and the currency test would then see stale data.
        AvailableTicketsLoader.clearCache(context, "7");
        // The default answer holds two Einzelticket entries that differ only in passenger
        // (Erwachsener 3.30, Kind 1.60) and one Tagesticket. This gives one group of two tickets
        // and one group of one.
        server.answer("TICKETS", 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tickets>"
                + ticket("1", "Einzelticket", "3.30", "Erwachsener") + ticket("2", "Einzelticket", "1.60", "Kind")
                + ticket("3", "Tagesticket", "6.60", "Erwachsener") + "</tickets>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Ticket> load() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand its list back out, because captured
        // locals must be effectively final.
        final List<Ticket>[] result = new List[1];
        AvailableTicketsLoader loader = new AvailableTicketsLoader();
        loader.setTrafficNetworkId("7");
        loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
            @Override
            public void onTicketsLoaded(List<Ticket> tickets, String ticketingBackendId, AvailableTicketsLoader loader) {
                result[0] = tickets;
                done.countDown();
            }

            @Override
            public void onTicketsLoadingFailed(Exception e) {
                // Failure also counts the latch down, so load() returns null instead of waiting
                // out the timeout.
                done.countDown();
            }

            @Override
            public void onTicketLoadingStarted() {
            }
        });
        loader.loadTickets(context, null);
        // Fails the test if neither callback arrives within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void catalogueIsLoadedAndGroupedByName() throws Exception {
        List<Ticket> tickets = load();

        assertTrue(server.lastQuery.contains("kvpid=7"));
        // Grouping keeps all three tickets in the list. The Kind Einzelticket stays at index 1,
        // one view level down. The first ticket of its group carries the "user" option that offers
        // the passenger choice.
        assertEquals(3, tickets.size());
        // The fare text becomes a float price, hence the tolerance.
        assertEquals(3.30f, tickets.get(0).getPrice(), 0.001f);
        assertEquals(1, tickets.get(1).getViewHierarchyLevel());
        assertNotNull(tickets.get(0).findTicketOptionByType("user"));
    }

    @Test
    public void aFareIsShownInTheCurrencyItsTicketCameWith() throws Exception {
        // Replaces the default answer with a single ticket whose currency is CHF.
        server.answer("TICKETS", 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tickets>"
                + ticket("1", "Einzelticket", "3.30", "Erwachsener").replace("EUR", "CHF") + "</tickets>");

        // The formatted fare takes its currency code from the ticket, so CHF appears instead of
        // the usual EUR.
        assertTrue(load().get(0).getFormattedFare().contains("CHF"));
    }

    @Test
    public void secondLookWithinADayNeedsNoRequest() throws Exception {
        load();
        // This second load falls inside the day-long cache window of the first.
        List<Ticket> again = load();

        // The server counts every request it gets. A count of one means the second load came from
        // the cache and still returned all three tickets.
        assertEquals(1, server.requests.get());
        assertEquals(3, again.size());
    }

    @Test
    public void ticketsWithoutANetworkStayBesideTheOnlyNetwork() {
        // Only this ticket names a network, so "7" is the only network in the list.
        Ticket withNetwork = new Ticket();
        withNetwork.setTrafficNetworkId("7");
        Ticket withoutNetwork = new Ticket();

        // The ticket without a network is listed under the generic section key together with the
        // network's ticket, in input order.
        List<Ticket> generic = TicketingUIHelper.sectionizeTicketListByTrafficNetwork(Arrays.asList(withoutNetwork, withNetwork))
                .get(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY);

        assertEquals(Arrays.asList(withoutNetwork, withNetwork), generic);
    }

    @Test
    public void theLastGroupGetsAPassengerChoiceToo() {
        List<Ticket> tickets = new ArrayList<>();
        // Two tickets with the same name and area but different owner types form a group that ends
        // the list. The assertion shows this final group also receives its passenger option.
        for (String user : new String[] {"Erwachsener", "Kind"}) {
            Ticket t = new Ticket();
            t.setName("Tagesticket");
            t.setTariffArea("1");
            t.setOwnerType(user);
            tickets.add(t);
        }
        // The result, if any, is not used. The assertion reads the list's first ticket afterwards,
        // so grouping acts on the given list's tickets directly.
        AvailableTicketsLoader.groupTicketsByName(tickets);

        assertNotNull(tickets.get(0).findTicketOptionByType("user"));
    }
}
