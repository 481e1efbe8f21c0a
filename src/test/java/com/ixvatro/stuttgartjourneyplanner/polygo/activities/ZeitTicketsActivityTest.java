/*
 * Uses ShellDriver to open the same drawer entry of the main activity twice: once before any card
 * is saved and once after one card is stored through the repository. Each time it checks which
 * screen gets started. The ticket list is then built from the second intent. Its first row is
 * checked for the zone string and clicked, which must start the details screen in edit mode. The
 * driver is stopped in finally so it is released even when an assertion fails.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The drawer's time tickets: without a saved card they open the card onboarding; with cards the list of
 * saved time tickets, whose rows open the card's details for editing.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeitTicketsActivityTest {

    /**
     * Formats today shifted by offset days in the card date format, so a card's validity is
     * relative to the run date. From -2 to 20 makes a card valid now.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).format(c.getTime());
    }

    @Test
    public void drawerOpensTheOnboardingThenTheSavedTimeTickets() throws Exception {
        ShellDriver app = new ShellDriver();
        try {
            // The same entry is opened before and after saving, so only the stored card decides
            // which screen opens. With no card saved it must be the onboarding.
            app.drawer(14);
            assertEquals(PolygoOnboardingActivity.class.getName(),
                    shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());

            // A card valid from two days ago until twenty days ahead, for zones 1 and 2.
            PolygoCardsRepository.getInstance(app.activity).saveNewPolygoCard(new PolygoCardWrapper(new PolygoCard(
                    "04112233", "42", null, null, null, null, day(-2), day(20), new int[]{1, 2},
                    R.string.tickettype_monthly_ticket_everyone, 2), true, true));
            app.drawer(14);
            Intent opened = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(ZeitTicketsActivity.class.getName(), opened.getComponent().getClassName());

            // The list screen is built from the intent the drawer started, so it gets the same
            // extras.
            ZeitTicketsActivity tickets = Robolectric.buildActivity(ZeitTicketsActivity.class, opened).setup().get();
            // Lets the list load and lay out before a view holder is looked up; before that
            // findViewHolderForAdapterPosition can return null.
            ShellDriver.idle();
            RecyclerView list = tickets.findViewById(R.id.recycler_view);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            // Exactly one row, for the one saved card.
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals(tickets.getString(R.string.for_zone_multiple, "1, 2"),
                    ((TextView) row.itemView.findViewById(R.id.zone)).getText().toString());

            // The click goes to the card view inside the row.
            row.itemView.findViewById(R.id.polygo_card_view).performClick();
            Intent details = shadowOf(tickets).getNextStartedActivity();
            assertEquals(PolygoCardDetailsActivity.class.getName(), details.getComponent().getClassName());
            // A row opens an existing card, so the edit flag must be true here, unlike the
            // hand-entry form.
            assertTrue(details.getBooleanExtra(PolygoCardDetailsActivity.IS_EDIT_EXTRA, false));
        } finally {
            app.stop();
        }
    }
}
