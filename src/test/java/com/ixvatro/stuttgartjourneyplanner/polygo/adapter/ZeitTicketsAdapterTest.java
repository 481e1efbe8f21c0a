/*
 * Builds three cards whose dates lie around today (current, past and future) and submits them to
 * the adapter. Each one is then bound by hand to a fresh view holder, without a RecyclerView. Each
 * bound row is read back by view id and compared with the app's formatted strings. Finally the
 * third row's card view is clicked, and the callback given to the adapter must receive that very
 * wrapper.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The list of saved time tickets: each card shows its type, zones and validity as the card's
 * dates say, and a tap hands the card on.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeitTicketsAdapterTest {

    /**
     * Today shifted by offset days, in the card date format, so validity is judged against the run
     * date.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).format(c.getTime());
    }

    /**
     * Builds a wrapper whose uid comes from the start offset. Only dates, zones and type are set,
     * and all cards get the same two trailing flags.
     */
    private static PolygoCardWrapper card(int from, int to, int typeResource, int... zones) {
        return new PolygoCardWrapper(new PolygoCard("uid" + from, null, null, null, null, null, day(from), day(to),
                zones, typeResource, 2), false, true);
    }

    /**
     * Reads the text of one view in a bound row.
     */
    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsShowTheirValidityZonesAndType() {
        Context context = ApplicationProvider.getApplicationContext();
        // Started three days ago and ends in ten, so it is valid now.
        PolygoCardWrapper valid = card(-3, 10, R.string.tickettype_monthly_ticket_everyone, 1, 2);
        // A type resource of -1 is shown with the manual ticket label, as the second row checks.
        PolygoCardWrapper expired = card(-40, -5, -1, 3);
        // All eight zones are shown with the all-zones string instead of as a list.
        PolygoCardWrapper future = card(4, 30, R.string.tickettype_week_ticket_everyone, 1, 2, 3, 4, 5, 6, 7, 8);
        // A one-element array lets the lambda record the tapped card, because a local variable the
        // lambda captures must be effectively final.
        PolygoCardWrapper[] tapped = new PolygoCardWrapper[1];
        ZeitTicketsAdapter adapter = new ZeitTicketsAdapter(ticket -> tapped[0] = ticket);
        adapter.submitList(new ArrayList<>(Arrays.asList(valid, expired, future)));
        // A plain FrameLayout is enough as the parent for inflating rows; no RecyclerView is
        // needed to bind them.
        FrameLayout parent = new FrameLayout(context);

        // View type 0 is passed for every row.
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((ZeitTicketsAdapter.ZeitTicketViewHolder) first, 0);
        // A card that has started shows its end date as valid until.
        assertEquals(context.getString(R.string.valid_until, day(10)), text(first, R.id.period_of_validity));
        assertEquals(context.getString(R.string.for_zone_multiple, "1, 2"), text(first, R.id.zone));
        assertEquals(context.getString(R.string.tickettype_monthly_ticket_everyone), text(first, R.id.ticket_type));

        RecyclerView.ViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((ZeitTicketsAdapter.ZeitTicketViewHolder) second, 1);
        // After the end date, the row says expired from that end date.
        assertEquals(context.getString(R.string.expired_from, day(-5)), text(second, R.id.period_of_validity));
        // A single zone uses the single-zone string.
        assertEquals(context.getString(R.string.for_zone_single, "3"), text(second, R.id.zone));
        assertEquals(context.getString(R.string.tickettype_manual), text(second, R.id.ticket_type));

        RecyclerView.ViewHolder third = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((ZeitTicketsAdapter.ZeitTicketViewHolder) third, 2);
        // A card that has not started yet shows its start date.
        assertEquals(context.getString(R.string.valid_from, day(4)), text(third, R.id.period_of_validity));
        assertEquals(context.getString(R.string.for_zone_all), text(third, R.id.zone));

        third.itemView.findViewById(R.id.polygo_card_view).performClick();
        // assertSame requires the callback to get the very wrapper from the list, not an equal
        // copy.
        assertSame(future, tapped[0]);
    }
}
