package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.ZeitTicketsActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
        ((ConnectionsFragment) app.activity.currentFragment).datePickerDoneButtonClicked(at.getTime(), false, false);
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
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            TextView price = list.getChildAt(i).findViewById(R.id.item_ticket_polygo_price);
            if (price != null && price.getText().toString().matches("[^+]*3[.,]90.*")) row = list.getChildAt(i);
        }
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
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            TextView price = list.getChildAt(i).findViewById(R.id.item_ticket_polygo_price);
            if (price != null && price.getText().toString().matches("[^+]*0[.,]00.*")) row = list.getChildAt(i);
        }
        row.findViewById(R.id.item_ticket_polygo_container_right).performClick();
        ShellDriver.idle();
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        assertEquals(app.activity.getString(R.string.banner_card_ride_included_title) + app.activity.getString(R.string.banner_card_ride_included_content),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
    }
}
