/*
 * Tests the card details screen with a card repository that is reset before each test. One test
 * saves a scanned card after confirming a warning and checks that it is stored as active, with its
 * zones shown. The other stores an expired card, opens it in edit mode and checks that the cancel
 * button deletes it. The activity then finishes with RESULT_OK and leaves no active card.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Saving a card from its details screen and deleting it again from the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PolygoCardDetailsActivityTest {

    @Before
    public void freshRepository() {
        // the repository keeps the preferences of the first context it saw
        ReflectionHelpers.setStaticField(PolygoCardsRepository.class, "INSTANCE", null);
    }

    /**
     * The result is the date that lies offset days from today, formatted like the card's own
     * dates, so validity ranges can be built relative to now.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).format(c.getTime());
    }

    /**
     * The card wrapper and the edit flag travel as extras of the activity's own start intent, and
     * setup takes the activity through its lifecycle before it is returned.
     */
    private static PolygoCardDetailsActivity open(PolygoCardWrapper card, boolean edit) {
        Bundle extras = new Bundle();
        extras.putParcelable(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA, card);
        extras.putBoolean(PolygoCardDetailsActivity.IS_EDIT_EXTRA, edit);
        return Robolectric.buildActivity(PolygoCardDetailsActivity.class,
                PolygoCardDetailsActivity.getStartIntent(ApplicationProvider.getApplicationContext(), extras)).setup().get();
    }

    @Test
    public void scannedCardIsSavedActiveAfterTheWarning() {
        PolygoCardsRepository repository = PolygoCardsRepository.getInstance(ApplicationProvider.getApplicationContext());
        PolygoCard card = new PolygoCard("04112233", "42", null, null, null, null, day(-2), day(30),
                new int[]{1, 2}, R.string.tickettype_monthly_ticket_everyone, 2);
        // The card runs from two days ago to thirty days ahead, so it is valid, and it is opened
        // outside edit mode.
        PolygoCardDetailsActivity activity = open(new PolygoCardWrapper(card, false, true), false);

        // Saving shows a warning first, and only its positive button stores the card; idling the
        // looper lets the save finish before the repository is read.
        activity.findViewById(R.id.activity_polygo_card_details_save_button).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The saved card is read back as the first entry of the list and identified by its UID.
        PolygoCardWrapper saved = repository.getSavedPolygoCardsList().get(0);
        assertEquals("04112233", saved.getPolygoCard().getUid());
        // a scanned card is switched on when no other card is active
        assertTrue(saved.isActive());
        // The zone text is built from the zone array joined as "1, 2" into the string for several
        // zones.
        assertTrue(repository.isAnySavedCardValidAndActive());
        assertEquals(activity.getString(R.string.for_zone_multiple, "1, 2"),
                ((android.widget.TextView) activity.findViewById(R.id.activity_polygo_card_details_info_zones)).getText().toString());
    }

    @Test
    public void savedCardIsDeletedFromTheEditScreen() {
        PolygoCardsRepository repository = PolygoCardsRepository.getInstance(ApplicationProvider.getApplicationContext());
        PolygoCard card = new PolygoCard("old-card", null, null, null, null, null, day(-60), day(-30),
                new int[]{3}, -1, 7);
        // A card that ran from sixty to thirty days ago is saved directly to the repository and
        // must show up in the expired list before the screen is opened.
        PolygoCardWrapper wrapper = new PolygoCardWrapper(card, false, false);
        repository.saveNewPolygoCard(wrapper);
        assertEquals(1, repository.getExpiredPolygoCardList().size());

        PolygoCardDetailsActivity activity = open(wrapper, true);
        // In edit mode the cancel button removes the card. The activity finishes with RESULT_OK,
        // and afterwards no saved card remains active.
        activity.findViewById(R.id.activity_polygo_card_details_cancel_button).performClick();

        assertTrue(repository.getSavedPolygoCardsList().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertFalse(repository.isAnyCardActive());
    }
}
