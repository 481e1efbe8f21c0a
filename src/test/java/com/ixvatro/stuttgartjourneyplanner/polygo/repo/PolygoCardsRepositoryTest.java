/*
 * Clears the repository's static instance before each test so that getInstance builds a new one
 * for the test application. Cards are then saved with dates relative to today. The tests check
 * which trip zones are still left to pay given active and valid cards, which zones the valid cards
 * cover, the size and order of the saved list, and how a card that expires soon is reported.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The stored time tickets that the ticket list and trip fares rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PolygoCardsRepositoryTest {

    private PolygoCardsRepository repository;

    @Before
    public void setUp() {
        // Clearing INSTANCE by reflection forces getInstance to build a new repository, so cards
        // an earlier test held in memory do not carry over.
        ReflectionHelpers.setStaticField(PolygoCardsRepository.class, "INSTANCE", null);
        repository = PolygoCardsRepository.getInstance(ApplicationProvider.getApplicationContext());
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).format(c.getTime());
    }

    /**
     * Every card here is a monthly ticket for the given zones; the active flag is the wrapper's
     * second argument.
     */
    private static PolygoCardWrapper card(String uid, int from, int to, boolean active, int... zones) {
        return new PolygoCardWrapper(new PolygoCard(uid, null, null, null, null, null, day(from), day(to), zones,
                R.string.tickettype_monthly_ticket_everyone, 2), active, true);
    }

    @Test
    public void activeValidCardCoversItsZonesOfATrip() {
        repository.saveNewPolygoCard(card("active", -5, 20, true, 1, 2));
        // This card is active but past its end, so its zone 3 must not count.
        repository.saveNewPolygoCard(card("expired", -40, -10, true, 3));

        // Returns the trip zones that no active, valid card covers.
        List<String> extra = repository.getTripExtraZones(Arrays.asList("1", "2", "3"));

        assertEquals(Collections.singletonList("3"), extra);
        // Called with null, the result lists only 1 and 2, so the expired card's zone 3 is left
        // out.
        assertEquals(Arrays.asList("1", "2"), repository.getValidZonesFromPolygoCards(null));
        // One active card within its dates is enough for this check.
        assertTrue(repository.isAnySavedCardValidAndActive());
    }

    @Test
    public void cardForZoneOneLeavesZonesTenAndElevenToPay() {
        repository.saveNewPolygoCard(card("active", -5, 20, true, 1));

        // Zones 10 and 11 lie outside the card's zone 1 and remain to be paid; a one-digit match
        // does not cover them.
        assertEquals(Arrays.asList("10", "11"), repository.getTripExtraZones(Arrays.asList("1", "10", "11")));
    }

    @Test
    public void twoActiveCardsLeaveOnlyTheZoneNeitherCoversToPay() {
        repository.saveNewPolygoCard(card("zone one", -5, 20, true, 1));
        repository.saveNewPolygoCard(card("zone two", -5, 20, true, 2));

        // Coverage adds up across cards: zone one and zone two together clear 1 and 2.
        assertEquals(Collections.singletonList("3"), repository.getTripExtraZones(Arrays.asList("1", "2", "3")));
    }

    @Test
    public void tenCardsAtMostNewestFirstExpiredDroppedFirst() {
        // One expired card is saved first, then ten current ones follow, so the list exceeds ten
        // and one card has to go.
        repository.saveNewPolygoCard(card("old", -40, -10, false, 1));
        for (int i = 0; i < 10; i++) {
            repository.saveNewPolygoCard(card("card" + i, -1, 30, false, 1));
        }

        List<PolygoCardWrapper> saved = repository.getSavedPolygoCardsList();
        // The list holds ten cards at most.
        assertEquals(10, saved.size());
        // The card saved last comes first.
        assertEquals("card9", saved.get(0).getPolygoCard().getUid());
        // The expired card is the one that was dropped.
        assertTrue(repository.getExpiredPolygoCardList().isEmpty());
    }

    @Test
    public void cardsExpiringWithinTwoWeeksAreReported() {
        repository.saveNewPolygoCard(card("later", -1, 40, false, 1));
        // An end forty days ahead does not count as soon.
        assertFalse(repository.willACardExpireSoon());

        // An end five days ahead falls inside the two weeks the test names.
        repository.saveNewPolygoCard(card("soon", -1, 5, false, 1));

        assertTrue(repository.willACardExpireSoon());
        // An end five days ahead is reported as 6, one more than the offset given to day.
        assertEquals(6, repository.whenWillACardExpire());
        // The soon card heads the list as the newest, and its status falls in the one-week band.
        assertEquals(PolygoCard.ExpirationStatus.EXPIRES_IN_ONE_WEEK,
                repository.getSavedPolygoCardsList().get(0).getPolygoCard().getExpirationStatus());
    }
}
