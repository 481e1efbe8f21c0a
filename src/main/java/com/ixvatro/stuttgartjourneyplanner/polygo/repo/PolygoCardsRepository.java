package com.ixvatro.stuttgartjourneyplanner.polygo.repo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.Gender;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Interact with ticket data on SharedPreferences. Before saving a new ticket, tickets already
 * saved should be sorted by validity. This is because only 10 tickets can be saved.
 */
public class PolygoCardsRepository {

    private static final String POLYGO_CARDS_PREF = "polygo_cards_pref";
    private static final String POLYGO_CARDS_PERF_KEY = "polygo_cards_pref_key";
    private static final String POLYGO_SHOW_SAVE_PROMPT_KEY = "polygo_show_save_prompt_key";
    public static final String POLYGO_SHOW_ACTIVATE_CARD_BANNER = "polygo_show_activate_card_banner";
    public static final int CARD_EXPIRATION_DAYS_THRESHOLD = 14;

    /**
     * Created lazily on the first call; any Context passed on later calls is ignored.
     */
    private static PolygoCardsRepository INSTANCE;
    private final SharedPreferences polygoCardsPref;
    private final Gson gson;

    public static PolygoCardsRepository getInstance(final Context applicationContext) {
        if (INSTANCE == null) {
            INSTANCE = new PolygoCardsRepository(applicationContext);
        }
        return INSTANCE;
    }

    private PolygoCardsRepository(final Context applicationContext) {
        // One private preferences file holds the card list JSON and both UI flags.
        polygoCardsPref = applicationContext.getSharedPreferences(POLYGO_CARDS_PREF, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    /**
     * retrieve list of cards from shared preference
     *
     * @return list of polygo cards
     */
    public ArrayList<PolygoCardWrapper> getSavedPolygoCardsList() {
        final String json = polygoCardsPref.getString(POLYGO_CARDS_PERF_KEY, "");
        // An anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds PolygoCardWrapper objects instead of generic maps.
        final Type type = new TypeToken<ArrayList<PolygoCardWrapper>>() {
        }.getType();

        final ArrayList<PolygoCardWrapper> savedPolygoCardList = gson.fromJson(json, type);

        // Callers always get a mutable list, never null; edits to it are not persisted until
        // written back.
        return savedPolygoCardList == null ? new ArrayList<>() : savedPolygoCardList;
    }

    /**
     * sorts polygocard list by validity and return the result
     *
     * @return sorted list of polygo cards
     */
    public ArrayList<PolygoCardWrapper> getSavedPolygoCardsSortedByValidity() {
        // Result order is VALID, then VALID_IN_THE_FUTURE, then EXPIRED, and each group keeps its
        // stored order. A validity outside these three cases is left out of the result.
        final ArrayList<PolygoCardWrapper> polygoCardsList = getSavedPolygoCardsList();
        final ArrayList<PolygoCardWrapper> currentlyValidCardList = new ArrayList<>();
        final ArrayList<PolygoCardWrapper> futureValidCardList = new ArrayList<>();
        final ArrayList<PolygoCardWrapper> expiredCardList = new ArrayList<>();

        for (final PolygoCardWrapper polygoCardWrapper : polygoCardsList) {
            final PolygoCard polygoCard = polygoCardWrapper.getPolygoCard();
            switch (polygoCard.getValidity(null)) {
                case VALID:
                    currentlyValidCardList.add(polygoCardWrapper);
                    break;
                case VALID_IN_THE_FUTURE:
                    futureValidCardList.add(polygoCardWrapper);
                    break;
                case EXPIRED:
                    expiredCardList.add(polygoCardWrapper);
                    break;
            }
        }

        currentlyValidCardList.addAll(futureValidCardList);
        currentlyValidCardList.addAll(expiredCardList);
        return currentlyValidCardList;
    }

    /**
     * retrieve a list of valid and future valid tickets
     *
     * @return list of tickets
     */
    public ArrayList<PolygoCardWrapper> getValidAndFutureTickets() {
        // Same grouping as getSavedPolygoCardsSortedByValidity, but expired cards are dropped.
        final ArrayList<PolygoCardWrapper> polygoCardsList = getSavedPolygoCardsList();
        final ArrayList<PolygoCardWrapper> currentlyValidCardList = new ArrayList<>();
        final ArrayList<PolygoCardWrapper> futureValidCardList = new ArrayList<>();

        for (final PolygoCardWrapper polygoCardWrapper : polygoCardsList) {
            final PolygoCard polygoCard = polygoCardWrapper.getPolygoCard();
            switch (polygoCard.getValidity(null)) {
                case VALID:
                    currentlyValidCardList.add(polygoCardWrapper);
                    break;
                case VALID_IN_THE_FUTURE:
                    futureValidCardList.add(polygoCardWrapper);
                    break;
            }
        }
        currentlyValidCardList.addAll(futureValidCardList);
        return currentlyValidCardList;
    }

    /**
     * get the list of expired polygo cards
     *
     * @return expired polygo cards list
     */
    public ArrayList<PolygoCardWrapper> getExpiredPolygoCardList() {
        final ArrayList<PolygoCardWrapper> polygoCardsList = getSavedPolygoCardsList();
        final ArrayList<PolygoCardWrapper> expiredCardList = new ArrayList<>();
        for (final PolygoCardWrapper polygoCardWrapper : polygoCardsList) {
            final PolygoCard polygoCard = polygoCardWrapper.getPolygoCard();
            if (polygoCard.getValidity(null) == PolygoCard.PolygocardValidity.EXPIRED) {
                expiredCardList.add(polygoCardWrapper);
            }
        }
        return expiredCardList;
    }

    /**
     * check if any card is still valid & active
     * @param date optional specific date, if the card validity should be checked with an old search
     * @return true if any card is valid and active
     */
    public boolean isAnySavedCardValidAndActive(final Date date) {
        // Only a card that is both valid at the given date and marked active counts. An empty list
        // gives false.
        return getSavedPolygoCardsList().stream().anyMatch(c -> c.getPolygoCard().getValidity(date) == PolygoCard.PolygocardValidity.VALID && c.isActive());
    }

    /**
     * return true if any saved ticket is currently valid and active
     *
     * @return true if any ticket is valid and active
     */
    public boolean isAnySavedCardValidAndActive() {
        return getSavedPolygoCardsList().stream().anyMatch(c -> c.getPolygoCard().getValidity(null) == PolygoCard.PolygocardValidity.VALID && c.isActive());
    }

    /**
     * return true if any ticket is active
     *
     * @return true if any ticket is active
     */
    public boolean isAnyCardActive() {
        return getSavedPolygoCardsList().stream().anyMatch(PolygoCardWrapper::isActive);
    }

    /**
     * retrieve the first active ticket
     *
     * @return first active ticket, or null if none is active
     */
    public PolygoCardWrapper getActiveCard() {
        // Returns the first active card in stored order, so the card nearest the top of the list
        // wins.
        return getSavedPolygoCardsList().stream().filter(PolygoCardWrapper::isActive).findFirst().orElse(null);
    }

    /**
     * return true if any card is still valid
     *
     * @return true if any card is valid
     */
    public boolean isAnyCardValid(final Date date) {
        return getSavedPolygoCardsList().stream().anyMatch(c -> c.getPolygoCard().getValidity(date) == PolygoCard.PolygocardValidity.VALID);
    }

    /**
     * check if any card will expire within 2 weeks
     *
     * @return true if any card expire soon
     */
    public boolean willACardExpireSoon() {
        // The bound is inclusive, so a card exactly 14 days from expiry counts. No saved cards
        // gives false.
        return getSavedPolygoCardsList().stream().anyMatch(c -> c.getPolygoCard().getDaysUntilExpiration() <= CARD_EXPIRATION_DAYS_THRESHOLD);
    }

    /**
     * return number of days in which a card will expire
     *
     * @return number of days in which a card will expire
     */
    public long whenWillACardExpire() {
        // Starting at threshold + 1 means the result is capped. Example: no cards, or all cards
        // further out, gives 15 + 1 = 16. Cards at 20 and 3 days give 3 + 1 = 4.
        long daysUntilExpire = CARD_EXPIRATION_DAYS_THRESHOLD + 1;

        for (final PolygoCardWrapper wrapper : getSavedPolygoCardsList()) {
            final long daysUntilCardExpire = wrapper.getPolygoCard().getDaysUntilExpiration();
            if (daysUntilCardExpire <= daysUntilExpire) {
                daysUntilExpire = wrapper.getPolygoCard().getDaysUntilExpiration();
            }
        }

        return daysUntilExpire + 1;
    }

    /**
     * return a list of zones not covered by a polygo ticket
     *
     * @param journeyZones the zones agency returned for the searched trip
     * @return a list of zones not covered by a polygo ticket
     */
    public List<String> getTripExtraZones(final List<String> journeyZones) {
        // Only cards that are currently valid and active are checked, and each one adds the
        // journey zones it does not cover, each zone once. With no such card the result is empty.
        // A zone that another such card covers is taken out again at the end.
        final List<String> extraZones = new ArrayList<>();

        for (final PolygoCardWrapper wrapper : getSavedPolygoCardsList()) {
            if (wrapper.getPolygoCard().getValidity(null) != PolygoCard.PolygocardValidity.VALID || !wrapper.isActive()) {
                continue;
            }
            for (final String journeyZone : journeyZones) {
                boolean skip = false;
                for (final int cardZone : wrapper.getPolygoCard().getValidZones()) {
                    // Coverage is an exact match, so card zone 1 covers journey zone "1" but not
                    // "10" or "11".
                    if (journeyZone.equals(String.valueOf(cardZone))) {
                        skip = true;
                        break;
                    }
                }
                if (skip || extraZones.contains(journeyZone)) {
                    continue;
                }
                extraZones.add(journeyZone);
            }
        }
        extraZones.removeAll(getValidZonesFromPolygoCards(null));
        return extraZones;
    }

    /**
     * save a new polygo card
     *
     * @param polygoCardWrapper the polygo card to add
     */
    public void saveNewPolygoCard(final PolygoCardWrapper polygoCardWrapper) {
        // sort list before saving the new card
        final ArrayList<PolygoCardWrapper> polygoCardList = getSavedPolygoCardsSortedByValidity();
        // since max number of card that can be saved is 10, remove 10th card from list before adding a new card
        if (polygoCardList.size() == 10) polygoCardList.remove(9);

        // add the new card at the top of the list
        polygoCardList.add(0, polygoCardWrapper);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate read sees the new list.
        polygoCardsPref.edit().putString(POLYGO_CARDS_PERF_KEY, gson.toJson(polygoCardList)).apply();
        // Any newly saved card turns the activate-card banner back on, even if the user dismissed
        // it before.
        setShowActivateCardBanner(true);
    }

    /**
     * delete a card from the saved polygo tickets
     *
     * @param polygoCardWrapper the polygo card to delete
     */
    public void removePolygoCard(final PolygoCardWrapper polygoCardWrapper) {
        // Cards are matched by uid, and only the first match is removed. The list is written back
        // even when nothing matched.
        final ArrayList<PolygoCardWrapper> polygoCardList = getSavedPolygoCardsList();
        int cardToRemoveIndex = -1;
        for (int i = 0; i < polygoCardList.size(); i++) {
            if (polygoCardList.get(i).getPolygoCard().getUid().equals(polygoCardWrapper.getPolygoCard().getUid())) {
                cardToRemoveIndex = i;
                break;
            }
        }
        if (cardToRemoveIndex != -1) polygoCardList.remove(cardToRemoveIndex);
        polygoCardsPref.edit().putString(POLYGO_CARDS_PERF_KEY, gson.toJson(polygoCardList)).apply();
    }

    /**
     * edit a saved polygo card
     *
     * @param polygoCardWrapper the polygo card to replace
     */
    public void editPolygoCard(final PolygoCardWrapper polygoCardWrapper) {
        // The replacement keeps the card's position in the list. If no uid matches, nothing is
        // written.
        final ArrayList<PolygoCardWrapper> polygoCardList = getSavedPolygoCardsList();
        int cardToEditIndex = -1;
        for (int i = 0; i < polygoCardList.size(); i++) {
            if (polygoCardList.get(i).getPolygoCard().getUid().equals(polygoCardWrapper.getPolygoCard().getUid())) {
                cardToEditIndex = i;
                break;
            }
        }
        if (cardToEditIndex != -1) {
            polygoCardList.set(cardToEditIndex, polygoCardWrapper);
            polygoCardsPref.edit().putString(POLYGO_CARDS_PERF_KEY, gson.toJson(polygoCardList)).apply();
        }
    }

    /**
     * check if the save polygo card prompt have been checked off by user or not
     *
     * @return true to show the prompt, false otherwise
     */
    public Boolean getShowSavePrompt() {
        // Defaults to true until the user sets the value.
        return polygoCardsPref.getBoolean(POLYGO_SHOW_SAVE_PROMPT_KEY, true);
    }

    /**
     * set the save polygo prompt log and whether to show it or not in the future
     *
     * @param showSavePrompt true to show prompt, false otherwise
     */
    public void setShowSavePrompt(final Boolean showSavePrompt) {
        polygoCardsPref.edit().putBoolean(POLYGO_SHOW_SAVE_PROMPT_KEY, showSavePrompt).apply();
    }

    /**
     * check whether the activate card banner should be shown
     *
     * @return true to show the banner, false otherwise
     */
    public Boolean getShowActivateCardBanner() {
        // Defaults to true until the user sets the value.
        return polygoCardsPref.getBoolean(POLYGO_SHOW_ACTIVATE_CARD_BANNER, true);
    }

    /**
     * set whether to show the activate card banner in the future
     *
     * @param showSavePrompt true to show the banner, false otherwise
     */
    public void setShowActivateCardBanner(final Boolean showSavePrompt) {
        polygoCardsPref.edit().putBoolean(POLYGO_SHOW_ACTIVATE_CARD_BANNER, showSavePrompt).apply();
    }

    /**
     * extract valid zones from polygo cards
     *
     * @param departureTime the date when the search have been performed,
     *                      used to check if a card was valid at that time
     * @return list of valid zones
     */
    public List<String> getValidZonesFromPolygoCards(final Date departureTime) {
        // Only cards that were valid at departureTime and are active contribute zones. Zones are
        // de-duplicated and keep first-seen order.
        final ArrayList<PolygoCardWrapper> preferredPolygoCards = getSavedPolygoCardsList();
        final List<String> polygoCardValidZones = new ArrayList<>();

        // get zones from polygo tickets only
        for (final PolygoCardWrapper polygoCardWrapper : preferredPolygoCards) {
            final PolygoCard card = polygoCardWrapper.getPolygoCard();
            if (card.getValidity(departureTime) == PolygoCard.PolygocardValidity.VALID && polygoCardWrapper.isActive()) {
                for (final int z : card.getValidZones()) {
                    if (!polygoCardValidZones.contains(String.valueOf(z))) {
                        polygoCardValidZones.add(String.valueOf(z));
                    }
                }
            }
        }
        return polygoCardValidZones;
    }

    /**
     * create mock list of polygocard for testing
     */
    public void generateMockList() {
        // Each card goes through saveNewPolygoCard, so existing cards are kept and re-sorted on
        // every add, the 10-card cap applies, and the banner flag is set. The final order depends
        // on each card's validity on the day this runs.
        final int[] polygoCard1ZonesIdsList = new int[]{1, 2};
        final PolygoCard polygoCard1 = new PolygoCard(
                "295.336.264.263",
                "1953729",
                "John",
                "Doe",
                "01.01.1990",
                Gender.MALE,
                "01.11.2020",
                "20.11.2020",
                polygoCard1ZonesIdsList,
                R.string.monatsticket,
                4
        );
        final PolygoCardWrapper polygoCardWrapper1 = new PolygoCardWrapper(polygoCard1, false, true);
        saveNewPolygoCard(polygoCardWrapper1);

        final int[] polygoCard2ZonesIdsList = new int[]{1, 2};
        final PolygoCard polygoCard2 = new PolygoCard(
                "636.234.854.346",
                "2353293",
                "Mary",
                "Johnson",
                "01.01.1990",
                Gender.FEMALE,
                "01.10.2020",
                "20.12.2020",
                polygoCard2ZonesIdsList,
                R.string.monatsticket,
                4
        );
        final PolygoCardWrapper polygoCardWrapper2 = new PolygoCardWrapper(polygoCard2, true, true);
        saveNewPolygoCard(polygoCardWrapper2);

        final int[] polygoCard3ZonesIdsList = new int[]{3};
        final PolygoCard polygoCard3 = new PolygoCard(
                "734.477.247.854",
                "6394852",
                "Steve",
                "Son",
                "01.01.1990",
                Gender.FEMALE,
                "01.09.2020",
                "20.10.2020",
                polygoCard3ZonesIdsList,
                R.string.monatsticket,
                4
        );
        final PolygoCardWrapper polygoCardWrapper3 = new PolygoCardWrapper(polygoCard3, false, false);
        saveNewPolygoCard(polygoCardWrapper3);

        final int[] polygoCard4ZonesIdsList = new int[]{1, 2};
        final PolygoCard polygoCard4 = new PolygoCard(
                "347.754.424.834",
                "9385726",
                "Hughie",
                "Campbell",
                "01.01.1990",
                Gender.FEMALE,
                "01.12.2020",
                "20.12.2020",
                polygoCard4ZonesIdsList,
                R.string.monatsticket,
                4
        );
        final PolygoCardWrapper polygoCardWrapper4 = new PolygoCardWrapper(polygoCard4, false, true);
        saveNewPolygoCard(polygoCardWrapper4);

        final int[] polygoCard5ZonesIdsList = new int[]{3};
        final PolygoCard polygoCard5 = new PolygoCard(
                "254.164.747.686",
                "2987262",
                "Arnold",
                "Robertson",
                "01.01.1990",
                Gender.FEMALE,
                "01.12.2020",
                "20.12.2020",
                polygoCard5ZonesIdsList,
                R.string.monatsticket,
                4
        );
        final PolygoCardWrapper polygoCardWrapper5 = new PolygoCardWrapper(polygoCard5, false, true);
        saveNewPolygoCard(polygoCardWrapper5);
    }
}
