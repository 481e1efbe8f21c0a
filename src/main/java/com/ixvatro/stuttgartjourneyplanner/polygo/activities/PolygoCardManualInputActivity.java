/*
 * Collects a time ticket's tariff, class, zones and validity dates in fields, which are filled
 * from the card passed in the intent when one is being edited. Tapping the tariff or zones text
 * starts a selection screen for a result, and onActivityResult copies its answer back. The date
 * buttons open a picker that writes validFrom or validTo. Every change ends in showData, which
 * redraws the four views from the fields, and save checks them, builds the card, stores it at once
 * only when editing, then opens the details screen.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Entry of a time ticket by hand: tariff and class (TariffSelectionActivity), zones
 * (ZoneSelectionActivity) and the validity period. A new card then goes to the card details to be
 * saved; an edited card replaces the saved one.
 */
public class PolygoCardManualInputActivity extends AppCompatActivity {

    /**
     * Key under which getStartIntent stores the card and onCreate reads it back.
     */
    private static final String POLYGO_CARD_EXTRA = "polygo_card_extra";
    /**
     * Request codes that tell onActivityResult which selection screen answered.
     */
    private static final int TARIFF_REQUEST = 1;
    private static final int ZONES_REQUEST = 2;

    /**
     * Null when a new card is entered; in save it decides whether the uid is reused, the active
     * flag is kept and the repository is written.
     */
    private PolygoCardWrapper editedCard;
    /**
     * 0 means no tariff is chosen yet, which save rejects.
     */
    private int tariffId;
    /**
     * showData only uses this text resource when it is above 0, so -1 shows the placeholder title.
     */
    private int tariffResourceId = -1;
    private boolean isFirstClass;
    /**
     * Starts empty rather than null so showData and save can read its length before any zone is
     * chosen.
     */
    private int[] zones = new int[0];
    /**
     * Both dates are "dd.MM.yyyy" texts, or null until picked.
     */
    private String validFrom;
    private String validTo;

    private TextView tariffText;
    private TextView zonesText;
    private Button validFromButton;
    private Button validToButton;
    private TextView errorText;

    /**
     * @param card the saved card to edit, or null for a new one
     */
    public static Intent getStartIntent(Context context, PolygoCardWrapper card) {
        Intent intent = new Intent(context, PolygoCardManualInputActivity.class);
        intent.putExtra(POLYGO_CARD_EXTRA, card);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygo_card_manual_input);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        toolbar.setTitle(R.string.my_timeticket);
        setSupportActionBar(toolbar);

        tariffText = findViewById(R.id.manual_input_tariff);
        zonesText = findViewById(R.id.manual_input_zones);
        validFromButton = findViewById(R.id.manual_input_valid_from);
        validToButton = findViewById(R.id.manual_input_valid_to);
        errorText = findViewById(R.id.manual_input_error);

        // A missing extra, or a null card from getStartIntent, leaves the defaults in place and so
        // starts a new card.
        editedCard = getIntent().getParcelableExtra(POLYGO_CARD_EXTRA);
        if (editedCard != null) {
            PolygoCard card = editedCard.getPolygoCard();
            tariffId = card.getTariffId();
            tariffResourceId = card.getCardTypeResourceId();
            isFirstClass = card.getIsFirstClass();
            zones = card.getValidZones();
            validFrom = card.getValidFrom();
            validTo = card.getValidTo();
        }
        // Runs after the views are found and the fields are copied, so the form shows the edited
        // card or the placeholders.
        showData();

        // The current choice goes along so the selection screen can start from it.
        tariffText.setOnClickListener(v -> startActivityForResult(TariffSelectionActivity.getStartIntent(
                this, tariffId, tariffResourceId, isFirstClass), TARIFF_REQUEST));
        zonesText.setOnClickListener(v -> startActivityForResult(ZoneSelectionActivity.getStartIntent(this, zones), ZONES_REQUEST));
        validFromButton.setOnClickListener(v -> pickDate(validFrom, true));
        validToButton.setOnClickListener(v -> pickDate(validTo, false));
        findViewById(R.id.manual_input_save).setOnClickListener(v -> save());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection keeps the previous choice.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == TARIFF_REQUEST) {
            // A missing tariff extra falls back to 0, which save treats as no tariff.
            tariffId = data.getIntExtra(TariffSelectionActivity.SELECTED_TARIFF_ID_EXTRA, 0);
            tariffResourceId = data.getIntExtra(TariffSelectionActivity.SELECTED_TARIFF_RESOURCE_ID_EXTRA, -1);
            isFirstClass = data.getBooleanExtra(TariffSelectionActivity.IS_FIRST_CLASS_EXTRA, false);
        } else if (requestCode == ZONES_REQUEST) {
            zones = data.getIntArrayExtra(ZoneSelectionActivity.SELECTED_ZONES_EXTRA);
        }
        showData();
    }

    private void pickDate(String current, boolean isStart) {
        // Starts at today, which stays when no date is set yet or the text cannot be parsed.
        Calendar calendar = Calendar.getInstance();
        try {
            if (current != null) {
                calendar.setTime(new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY).parse(current));
            }
        } catch (ParseException ignored) {
        }
        new DatePickerDialog(this, (view, year, month, day) -> {
            // The picker's month counts from 0, hence month + 1: day 5 and month 2 give "05.03."
            // plus the four-digit year, the DATE_FORMAT pattern that save and PolygoCard parse.
            String date = String.format(Locale.GERMANY, "%02d.%02d.%04d", day, month + 1, year);
            if (isStart) {
                validFrom = date;
            } else {
                validTo = date;
            }
            showData();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showData() {
        tariffText.setText(tariffResourceId > 0 ? getString(tariffResourceId) : getString(R.string.tariff_title));
        zonesText.setText(zones.length == 0 ? getString(R.string.zone_selection_warning)
                : getString(R.string.for_zone_multiple, zonesAsString()));
        validFromButton.setText(validFrom != null ? validFrom : getString(R.string.valid_from, "…"));
        validToButton.setText(validTo != null ? validTo : getString(R.string.valid_until, "…"));
    }

    /**
     * Joins the zones with ", ", e.g. {1, 2, 3} gives "1, 2, 3".
     */
    private String zonesAsString() {
        StringBuilder sb = new StringBuilder();
        for (int zone : zones) {
            sb.append(sb.length() > 0 ? ", " : "").append(zone);
        }
        return sb.toString();
    }

    /**
     * Needs a tariff, at least one zone and a start not after the end.
     */
    private void save() {
        SimpleDateFormat format = new SimpleDateFormat(PolygoCard.DATE_FORMAT, Locale.GERMANY);
        try {
            // The null checks come first so the short-circuit never parses a missing date.
            if (tariffId == 0 || zones.length == 0 || validFrom == null || validTo == null
                    || format.parse(validFrom).after(format.parse(validTo))) {
                errorText.setText(R.string.manual_input_incomplete);
                return;
            }
        } catch (ParseException e) {
            errorText.setText(R.string.manual_input_incomplete);
            return;
        }
        // An edit keeps the saved card's uid; a new card gets a random one.
        String uid = editedCard != null ? editedCard.getPolygoCard().getUid() : UUID.randomUUID().toString();
        // Order id, names, birth date and gender stay null, as manual entry does not ask for them.
        PolygoCard card = new PolygoCard(uid, null, null, null, null, null, validFrom, validTo, zones,
                tariffResourceId, tariffId);
        // The class is not a constructor argument, so it is set afterwards.
        card.setIsFirstClass(isFirstClass);
        // A new card starts inactive; an edited one keeps its active flag.
        PolygoCardWrapper wrapper = new PolygoCardWrapper(card, editedCard != null && editedCard.isActive(), false);

        Bundle extras = new Bundle();
        extras.putParcelable(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA, wrapper);
        // Only an edit is written to the repository here, and IS_EDIT_EXTRA marks the extras as an
        // edit for the details screen.
        if (editedCard != null) {
            PolygoCardsRepository.getInstance(this).editPolygoCard(wrapper);
            extras.putBoolean(PolygoCardDetailsActivity.IS_EDIT_EXTRA, true);
        }
        startActivity(PolygoCardDetailsActivity.getStartIntent(this, extras));
        // Finishing drops this form from the back stack, so going back from the details does not
        // return to it.
        finish();
    }
}
