package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.ixvatro.VVSMobil.VVSMobilAppConfig;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelperTest;
import com.ixvatro.efa.http.trip.TripResponseHandler;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.ZeitTicketsActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import de.rendavia.mobileservice.ShopBackendJobsTest;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.ShopStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The fares of a found trip: with an active time ticket for zone 1, the trip from zone 1 to zone 2 lists
 * the journey planner's (stubs/efa) surcharges for the zone left beside the full fares, and the banner
 * names the zone that needs an additional ticket, and the time-ticket row opens that ticket; with a time
 * ticket for both zones the ride is included.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketListFragmentTest {

    private ShellDriver app;

    @Before
    public void freshRepository() {
        // the repository keeps the preferences of the first context it saw
        ReflectionHelpers.setStaticField(PolygoCardsRepository.class, "INSTANCE", null);
    }

    @After
    public void stop() {
        if (app != null) app.stop();
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).format(c.getTime());
    }

    private static void texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Saves an active time ticket for the zones, finds the trips from Mineralbäder (zone 1) to Vaihingen (zone 2) and opens the first one's fares. */
    private RecyclerView faresWithTimeTicketFor(int... zones) throws Exception {
        app = new ShellDriver();
        PolygoCardsRepository.getInstance(app.activity).saveNewPolygoCard(new PolygoCardWrapper(new PolygoCard(
                "04112233", "42", null, null, null, null, day(-2), day(20), zones,
                R.string.tickettype_monthly_ticket_everyone, 2), true, true));
        app.pick(R.id.connections_origin_textview, "Mineralbäder");
        app.pick(R.id.connections_destination_textview, "Vaihingen");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 8);
        ((ConnectionsFragment) app.activity.currentFragment).datePickerDoneButtonClicked(at.getTime(), true, false);
        app.tap(R.id.connections_calculate_button);
        ShellDriver.await(() -> {
            ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
            return trips != null && trips.getChildCount() > 0;
        });
        ViewGroup trips = app.activity.findViewById(R.id.trip_result_trips_linearlayout);
        trips.getChildAt(0).findViewById(R.id.trip_view_ticket_button).performClick();
        ShellDriver.idle();
        assertTrue(app.activity.currentFragment instanceof TicketListFragment);
        RecyclerView list = app.activity.findViewById(R.id.ticket_list_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    @Test
    public void tripFaresLessTheZoneOfTheActiveTimeTicket() throws Exception {
        RecyclerView list = faresWithTimeTicketFor(1);
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        int surcharges = shown.indexOf(app.activity.getString(R.string.ticket_list_surcharge));
        int fullPrice = shown.indexOf(app.activity.getString(R.string.ticket_list_full_price));
        assertTrue(shown.toString(), surcharges >= 0 && fullPrice > surcharges);
        // zone 2 alone is left to pay beside the time ticket; the whole trip costs the fare of two zones
        assertTrue(shown.toString(), shown.subList(surcharges, fullPrice).stream().anyMatch(t -> t.startsWith("+ ") && t.matches(".*3[.,]30.*")));
        assertTrue(shown.toString(), shown.subList(fullPrice, shown.size()).stream().anyMatch(t -> t.matches(".*3[.,]90.*")));
        TextView banner = app.activity.findViewById(R.id.banner_text_view);
        assertEquals(app.activity.getString(R.string.banner_card_need_additional_ticket_single).replace("%1$", "2"),
                banner.getText().toString());
        assertEquals(View.VISIBLE, ((View) app.activity.findViewById(R.id.polygocard_banner_view)).getVisibility());

        // a fare row opened shows the product's description from the journey planner
        View row = fareRow(list, "[^+]*3[.,]90.*");
        row.findViewById(R.id.item_ticket_polygo_container_left).performClick();
        TextView info = row.findViewById(R.id.item_ticket_polygo_info_text);
        ShellDriver.await(() -> info.getText().length() > 0);
        assertEquals("Einzelticket für 2 Zonen, Erwachsene: 3,90 €", info.getText().toString());

        // the list's first row opens the one valid time ticket
        list.getChildAt(0).findViewById(R.id.button_white_background_wrapper).performClick();
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ZeitTicketsActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("openSingleTicket", false));
    }

    @Test
    public void tripWithinTheTimeTicketsZonesIsIncludedAndSellsNothing() throws Exception {
        RecyclerView list = faresWithTimeTicketFor(1, 2);

        TextView banner = app.activity.findViewById(R.id.banner_text_view);
        assertEquals(app.activity.getString(R.string.banner_card_ride_included_multiple).replace("%1$", "1, 2"),
                banner.getText().toString());
        // the day ticket stands at no charge; tapped, it says the ride is included instead of selling it
        View row = fareRow(list, "[^+]*0[.,]00.*");
        row.findViewById(R.id.item_ticket_polygo_container_right).performClick();
        ShellDriver.idle();
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        assertEquals(app.activity.getString(R.string.banner_card_ride_included_title) + app.activity.getString(R.string.banner_card_ride_included_content),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void timeTicketForZone1DoesNotCoverZone10() {
        AppConfig.init(new VVSMobilAppConfig());
        ContextProvider.getInstance().setContext(ApplicationProvider.getApplicationContext());
        ArrayList<Trip> trips = new ArrayList<>();
        String xml = TripHelperTest.TRIP_XML.replace("</ls>", "</ls><tcs><ticketCombinations><ticketCombination><refs><ref>1</ref></refs>"
                + "</ticketCombination></ticketCombinations></tcs><zs><z>1</z><z>10</z></zs>");
        HttpRequest.parseXmlResponse(xml.getBytes(StandardCharsets.ISO_8859_1), new TripResponseHandler(trips));

        assertEquals(List.of("1", "10"), trips.get(0).getTariffZones());
        assertFalse(trips.get(0).isTripCovered());
    }

    @Test
    public void legacyTicketListOpensTheTicketsOfTheConnection() throws Exception {
        faresWithTimeTicketFor(1);
        LegacyTicketListFragment legacy = new LegacyTicketListFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("Trip", ((TicketListFragment) app.activity.currentFragment).selectedTrip);
        legacy.setArguments(arguments);
        app.activity.addFragment(legacy);
        ShellDriver.idle();

        ViewGroup tickets = app.activity.findViewById(R.id.ticket_list_item_container);
        String info = app.activity.getString(R.string.connection_tickets_info_title);
        assertNotNull(find(tickets, info));
        tap(tickets, info);
        ShellDriver.idle();
        assertTrue(app.activity.currentFragment instanceof ConnectionTicketsFragment);
    }

    /** The row of the fare whose price matches. */
    private static View fareRow(RecyclerView list, String price) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.item_ticket_polygo_price);
            if (shown != null && shown.getText().toString().matches(price)) return list.getChildAt(i);
        }
        throw new AssertionError("no fare " + price);
    }

    /** The texts of the shop's screen and of the dialog in front of it, once one contains the text (or after 15 s). */
    private static List<String> waitFor(Activity shop, String text) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        ShellDriver.await(() -> {
            shown.clear();
            texts(shop.getWindow().getDecorView(), shown);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), shown);
            return shown.stream().anyMatch(t -> t.contains(text));
        });
        return new ArrayList<>(shown);
    }

    private static void tap(View root, String text) {
        View view = find(root, text);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)
                && (!text.isEmpty() || view instanceof android.widget.EditText)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * With the shop's stand-in running from the app's start (the paid test shop), the logged-in customer taps the
     * trip's two-zone fare: the shop's product screen opens with the product of the fare's product id, priced for the
     * trip's zones as the journey planner prices it, and buys it by direct debit.
     */
    @Test
    public void tripFareBoughtOpensTheShopsProduct() throws Exception {
        Process shop = ShopBackendJobsTest.startPaidShop(8443);
        try {
            Application context = ApplicationProvider.getApplicationContext();
            if (!WorkManager.isInitialized()) WorkManager.initialize(context, new Configuration.Builder()
                    .setDefaultProcessName(context.getPackageName()).build());
            ShopStartTest.Companion.logIn("test1234");
            RecyclerView list = faresWithTimeTicketFor(1);
            ShellDriver.await(RenteroLibrary::hasSyncedManifest);
            fareRow(list, "[^+]*3[.,]90.*").findViewById(R.id.item_ticket_polygo_container_right).performClick();
            ShellDriver.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
            try (ActivityScenario<RenteroActivity> scenario = ActivityScenario.launch(shadowOf(app.activity).getNextStartedActivity())) {
                Activity[] screen = new Activity[1];
                scenario.onActivity(a -> screen[0] = a);
                View root = screen[0].getWindow().getDecorView();
                List<String> product = waitFor(screen[0], "Preis: €3.90");
                tap(root, "Zahlungsart wählen");
                waitFor(screen[0], "Lastschrift");
                tap(root, "Lastschrift");
                waitFor(screen[0], "Jetzt kaufen");
                tap(root, "Jetzt kaufen");
                waitFor(screen[0], "erika@example.org");
                ((TextView) find(root.findViewById(screen[0].getResources().getIdentifier("rentero_login_password_input", "id", screen[0].getPackageName())), "")).setText("test1234");
                tap(root, "Für €3.90 kaufen");
                waitFor(screen[0], "Gültig");
                List<String> bought = waitFor(screen[0], "EinzelTicket");

                assertTrue(product.toString(), product.containsAll(List.of("EinzelTicket", "1, 2", "Preis: €3.90")));
                // paid, the purchase ends in the shop's list of valid tickets, which shows the new ticket (unpaid, a
                // refusal is shown instead); its validity starts with the trip's day, and not before the purchase;
                // its credits tab needs a licence (mobileShop.Credit) that the app's backend entry lacks
                assertTrue(bought.toString(), bought.containsAll(List.of("Tickets", "Gültig", "Abgelaufen", "EinzelTicket")) && !bought.contains("Guthaben"));
            }
        } finally {
            shop.destroy();
            shop.waitFor();
        }
    }
}
