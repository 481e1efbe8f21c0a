/*
 * Drives the app shell through its drawer into the tickets screen and checks that screen in two
 * states. In the first, the repository holds no card: the card list is hidden and the deposit
 * button starts onboarding. In the second, a card has been saved straight into the repository and
 * the screen has been paused and resumed. The card must then be the list's only row, take the
 * deposit button's place and open the details screen in edit mode. ShellDriver is stopped in a
 * finally block whether or not an assertion fails.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.PolygoCardDetailsActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.PolygoOnboardingActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The drawer's tickets without a shop login: no saved card offers to deposit one; a deposited card is
 * listed and opens its details.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsActivityTest {

    /**
     * Formats today shifted by offset days in the card's own date pattern with the German locale.
     * For example, day(-2) and day(20) give a validity range from two days back to twenty days
     * ahead, so the range always spans the day the test runs.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).format(c.getTime());
    }

    @Test
    public void drawerTicketsOfferToDepositACardThenListIt() throws Exception {
        ShellDriver app = new ShellDriver();
        try {
            // Drawer entry 2 must start the tickets activity. Robolectric only records started
            // activities, so the recorded intent is replayed through buildActivity.
            app.drawer(2);
            Intent opened = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(TicketsActivity.class.getName(), opened.getComponent().getClassName());
            ActivityController<TicketsActivity> controller = Robolectric.buildActivity(TicketsActivity.class, opened).setup();
            TicketsActivity tickets = controller.get();
            // Lets pending work finish before the list's visibility is read.
            ShellDriver.idle();
            RecyclerView cards = tickets.findViewById(R.id.polygo_horizontal_list);
            assertEquals(View.GONE, cards.getVisibility());
            tickets.findViewById(R.id.deposit_ticket_button).performClick();
            assertEquals(PolygoOnboardingActivity.class.getName(),
                    shadowOf(tickets).getNextStartedActivity().getComponent().getClassName());

            PolygoCardsRepository.getInstance(tickets).saveNewPolygoCard(new PolygoCardWrapper(new PolygoCard(
                    "04112233", "42", null, null, null, null, day(-2), day(20), new int[]{3},
                    R.string.tickettype_monthly_ticket_everyone, 2), true, true));
            // The test relies on this pause and resume to make the screen pick up the card saved
            // directly into the repository.
            controller.pause().resume();
            ShellDriver.idle();

            assertEquals(View.VISIBLE, cards.getVisibility());
            assertEquals(View.GONE, tickets.findViewById(R.id.deposit_ticket_button).getVisibility());
            assertEquals(1, cards.getAdapter().getItemCount());
            // Clicks the card view inside the first row rather than the row itself. The row must
            // be laid out by now, because findViewHolderForAdapterPosition returns null for a
            // position without a view holder.
            cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.polygo_card_view).performClick();
            Intent details = shadowOf(tickets).getNextStartedActivity();
            assertEquals(PolygoCardDetailsActivity.class.getName(), details.getComponent().getClassName());
            // With false as the default, the check passes only if the extra is present and set to
            // true.
            assertTrue(details.getBooleanExtra(PolygoCardDetailsActivity.IS_EDIT_EXTRA, false));
        } finally {
            app.stop();
        }
    }
}
