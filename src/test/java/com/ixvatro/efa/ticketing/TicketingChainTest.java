/*
 * Runs the ticket screens of TicketListActivity under Robolectric with the AsyncDummy ticketing
 * backend. setUp wires the context, profile and config and rebuilds the singleton
 * TicketingManager's backends from that config. It also stores a parsed trip with one fare under
 * the SelectedTrip key before any activity starts. The first test polls the view tree until the
 * fare appears, puts it into the cart and follows checkout. The second calls the activity's list
 * listener directly to check which backends the chooser dialog offers.
 */
package com.ixvatro.efa.ticketing;

import static com.ixvatro.template.MainActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelperTest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;
import com.ixvatro.template.ShoppingCartActivity;
import com.ixvatro.template.TicketListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The ticketing chain of the ticket screens, as the trip view's ticket button starts it: the trip's
 * fares are listed, a tapped ticket goes into the cart, and checkout opens the cart screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketingChainTest {

    @Before
    public void setUp() {
        Context context = ApplicationProvider.getApplicationContext();
        ContextProvider.getInstance().setContext(context);
        // Called only for its side effect; the returned instance is not kept.
        ProfileManager.getInstance(context);
        AppConfig config = new AppConfig() {};
        // AsyncDummy is the only backend name configured.
        config.Ticketing_Backends = new String[]{"AsyncDummy"};
        AppConfig.init(config);
        TicketingManager manager = (TicketingManager) TicketingManager.getInstance();
        // The manager builds its backends when its class loads; an earlier test may have loaded it with other ones.
        manager.ticketingBackends.clear();
        // Rebuilds the backend list from the config just set, after the clear above, so the list
        // holds only what this config names.
        manager.createTicketingBackend(config.Ticketing_Backends);

        ArrayList<Trip> trips = new ArrayList<>();
        // String.replace inserts the fare block after every closing ls tag of the shared trip XML:
        // one Einzelticket fare of 3.30 in network vvs.
        String xml = TripHelperTest.TRIP_XML.replace("</ls>", "</ls><tcs><tc><n>Einzelticket</n><fa>3.30</fa><net>vvs</net></tc></tcs>");
        HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.ISO_8859_1), new TripResponseHandler(trips));
        // Only the first parsed trip is stored.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", trips.get(0));
    }

    private static View findText(View view, String text) {
        // Matches the first TextView in depth-first order whose text contains the given string; it
        // need not be equal to it.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tripsTicketGoesIntoTheCartAndToCheckout() throws Exception {
        Intent start = new Intent(ApplicationProvider.getApplicationContext(), TicketListActivity.class);
        start.putExtra("TripSelected", "foo");
        TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class, start).setup().get();
        View root = activity.getWindow().getDecorView();
        View ticket = null;
        // Polls up to 100 times, 50 ms apart, for at most about 5 seconds in total. Each round
        // idles the main looper so queued UI work runs before the next search.
        for (int i = 0; i < 100 && ticket == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ticket = findText(root, "Einzelticket");
        }
        assertNotNull(ticket);

        View row = ticket;
        while (row.findViewById(com.ixvatro.common.R.id.purchase) == null) row = (View) row.getParent();
        row.findViewById(com.ixvatro.common.R.id.purchase).performClick();
        // Idling runs whatever the click queued on the main thread before the cart is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TicketingManager.getInstance().getTicketsInShoppingCart().size());

        // Checkout is found by the same localized string resource that the screen displays.
        View checkout = findText(root, activity.getString(com.ixvatro.common.R.string.ticket_purchase_checkout));
        assertNotNull(checkout);
        checkout.performClick();
        // Checkout starts another activity, and the next started intent must name
        // ShoppingCartActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShoppingCartActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Robolectric's showDialog asks onCreateDialog(int) only, a device onCreateDialog(int, Bundle). */
    public static class DeviceDialogsTicketListActivity extends TicketListActivity {
        @Override
        protected Dialog onCreateDialog(int id) {
            return onCreateDialog(id, null);
        }
    }

    private static Ticket ticketOf(String... backends) {
        Ticket ticket = new Ticket();
        ticket.setTicketingBackends(backends);
        // An int array as long as backends, filled with zeros, so the two arrays have equal
        // length.
        ticket.setTicketingBackendIconResId(new int[backends.length]);
        return ticket;
    }

    @Test
    public void backendChooserOffersTheBackendsOfTheTicketTappedNow() throws Exception {
        Intent start = new Intent(ApplicationProvider.getApplicationContext(), DeviceDialogsTicketListActivity.class);
        start.putExtra("TripSelected", "foo");
        TicketListActivity activity = Robolectric.buildActivity(DeviceDialogsTicketListActivity.class, start).setup().get();
        // The listener field is read by reflection with access forced, so the test can report
        // ticket taps without a loaded list.
        Field field = TicketListActivity.class.getDeclaredField("availableTicketsListViewListener");
        field.setAccessible(true);
        AvailableTicketsListView.AvailableTicketsListViewListener list = (AvailableTicketsListView.AvailableTicketsListViewListener) field.get(activity);

        // The first tap, with backends A1 and A2, opens a chooser that is dismissed at once.
        list.onTicketClicked(null, ticketOf("A1", "A2"));
        ShadowDialog.getLatestDialog().dismiss();
        Ticket second = ticketOf("B1", "B2");
        list.onTicketClicked(null, second);
        // Clicks an ImageButton that MainActivityTest.find picks in the newest dialog. B1 being
        // selected on the second ticket shows that the chooser offered that ticket's backends and
        // not A1 or A2.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageButton.class).performClick();
        assertEquals("B1", second.getSelectedTicketingBackend());
    }
}
