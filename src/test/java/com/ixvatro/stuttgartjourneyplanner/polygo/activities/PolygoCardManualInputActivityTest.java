/*
 * Drives hand entry from start to end. The scan screen is built first, and the intent it starts is
 * the input form. The tariff and zone fields each start a selection screen for a result, which
 * answer runs and hands back. pickDate sets both validity dates through the form's date dialogs.
 * Saving is tried three times: empty, with the end before the start, and complete. The test checks
 * that the second attempt leaves the form open and the third finishes it with the card handed to
 * the details screen.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.Tariff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A time ticket entered by hand: a phone without NFC gets the input form from the card scan; the form
 * refuses to save before tariff, zones and period are given, then hands the card to its details.
 */
@RunWith(RobolectricTestRunner.class)
public class PolygoCardManualInputActivityTest {

    /** Runs the screen the form started for a result, lets the user act on it, and hands its result back. */
    private static void answer(Activity form, java.util.function.Consumer<Activity> user) {
        // Reads the intent queued by the form's last click. It must be taken before anything else
        // is started, because getNextStartedActivity hands queued intents out in order and removes
        // each one it returns.
        Intent started = shadowOf(form).getNextStartedActivity();
        // The started component picks which selection screen to build. Any class name other than
        // the tariff screen's is treated as the zone screen.
        Class<? extends Activity> type = started.getComponent().getClassName().equals(TariffSelectionActivity.class.getName())
                ? TariffSelectionActivity.class : ZoneSelectionActivity.class;
        // Building with the started intent gives the screen exactly the extras the form sent.
        Activity screen = Robolectric.buildActivity(type, started).setup().get();
        user.accept(screen);
        // Confirming through the menu sets the screen's result code and result intent, which the
        // next line reads.
        shadowOf(screen).clickMenuItem(R.id.action_confirm);
        // receiveResult takes the original intent so the form's pending request can be matched to
        // this result. Without this step the form's tariff and zone fields stay unset.
        shadowOf(form).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Clicks a date field, then sets and confirms the date dialog it opened. The month is
     * zero-based as in DatePickerDialog, so 11 means the twelfth month.
     */
    private static void pickDate(Activity form, int button, int year, int month, int day) {
        form.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work still queued so that the form's date listener has stored the
        // date before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutNfcTheTicketIsEnteredByHandAndGoesToItsDetails() {
        // During setup the scan screen already starts the manual form in this environment, as the
        // next assertion checks.
        NfcScanActivity scan = Robolectric.buildActivity(NfcScanActivity.class).setup().get();
        Intent opened = shadowOf(scan).getNextStartedActivity();
        assertEquals(PolygoCardManualInputActivity.class.getName(), opened.getComponent().getClassName());
        PolygoCardManualInputActivity form = Robolectric.buildActivity(PolygoCardManualInputActivity.class, opened).setup().get();
        // The same error view is read after each save attempt.
        TextView error = form.findViewById(R.id.manual_input_error);

        // With nothing chosen yet, saving must show the incomplete message.
        form.findViewById(R.id.manual_input_save).performClick();
        assertEquals(form.getString(R.string.manual_input_incomplete), error.getText().toString());

        form.findViewById(R.id.manual_input_tariff).performClick();
        // Choosing the week ticket should come back as the tariff label checked below.
        answer(form, screen -> screen.findViewById(R.id.week_ticket_everyone).performClick());
        form.findViewById(R.id.manual_input_zones).performClick();
        answer(form, screen -> {
            screen.findViewById(R.id.zone_1_switch).performClick();
            screen.findViewById(R.id.zone_2_switch).performClick();
        });
        assertEquals(form.getString(R.string.tickettype_week_ticket_everyone),
                ((TextView) form.findViewById(R.id.manual_input_tariff)).getText().toString());
        // Two chosen zones are joined with a comma and a space into the multiple-zone string.
        assertEquals(form.getString(R.string.for_zone_multiple, "1, 2"),
                ((TextView) form.findViewById(R.id.manual_input_zones)).getText().toString());

        // an end before the start is refused
        pickDate(form, R.id.manual_input_valid_from, 2026, 11, 14);
        pickDate(form, R.id.manual_input_valid_to, 2026, 11, 7);
        // Clearing the error first proves that the message read below comes from this save and not
        // from the first one.
        error.setText("");
        form.findViewById(R.id.manual_input_save).performClick();
        assertEquals(form.getString(R.string.manual_input_incomplete), error.getText().toString());
        // A refused save keeps the form open.
        assertFalse(form.isFinishing());

        pickDate(form, R.id.manual_input_valid_to, 2026, 11, 20);
        form.findViewById(R.id.manual_input_save).performClick();

        Intent details = shadowOf(form).getNextStartedActivity();
        assertEquals(PolygoCardDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The card travels wrapped in a parcelable extra on the details intent.
        PolygoCard card = ((PolygoCardWrapper) details.getParcelableExtra(PolygoCardDetailsActivity.POLYGO_CARD_EXTRA)).getPolygoCard();
        assertEquals(Tariff.WEEK_TICKET_EVERYONE.getBaseId(), card.getTariffId());
        assertArrayEquals(new int[]{1, 2}, card.getValidZones());
        // Month index 11 from the dialog appears as 12 in the card's string, in day.month.year
        // form.
        assertEquals("14.12.2026", card.getValidFrom());
        assertEquals("20.12.2026", card.getValidTo());
        // A freshly entered card is sent with the edit flag absent or false, unlike a card opened
        // from the ticket list.
        assertFalse(details.getBooleanExtra(PolygoCardDetailsActivity.IS_EDIT_EXTRA, false));
        // After handing the card on, the form finishes itself.
        assertTrue(form.isFinishing());
    }
}
