/*
 * Opens the tariff screen through its own start intent with a given tariff and class, changes the
 * choice, confirms through the menu and reads the result intent back. The first test checks that
 * the preselected radio button follows the tariff passed in, and that the tariff id, name resource
 * and first-class flag all come back. The second checks that a tariff with no button leaves the
 * group unchecked but still returns its id unchanged.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.Tariff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Choosing the tariff and class of a hand-entered time ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffSelectionActivityTest {

    /**
     * Builds the screen from getStartIntent so the test uses the same extras a caller would. The
     * tariff is passed as its base id and its name resource.
     */
    private static TariffSelectionActivity open(Tariff tariff, boolean firstClass) {
        return Robolectric.buildActivity(TariffSelectionActivity.class, TariffSelectionActivity.getStartIntent(
                ApplicationProvider.getApplicationContext(), tariff.getBaseId(), tariff.getNameResource(), firstClass)).setup().get();
    }

    @Test
    public void chosenTariffAndClassAreHandedBack() {
        TariffSelectionActivity activity = open(Tariff.MONTHLY_TICKET_EVERYONE, false);
        // The monthly tariff passed in must already be checked when the screen opens.
        assertEquals(R.id.monthly_ticket_everyone, ((RadioGroup) activity.findViewById(R.id.radio_group)).getCheckedRadioButtonId());

        activity.findViewById(R.id.week_ticket_everyone).performClick();
        // One click on the class switch turns the second class passed in (false) into first class.
        activity.findViewById(R.id.class_switch).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);

        Intent result = shadowOf(activity).getResultIntent();
        // With -1 as the default, a missing extra fails the assertion instead of matching.
        assertEquals(Tariff.WEEK_TICKET_EVERYONE.getBaseId(), result.getIntExtra(TariffSelectionActivity.SELECTED_TARIFF_ID_EXTRA, -1));
        assertEquals(R.string.tickettype_week_ticket_everyone, result.getIntExtra(TariffSelectionActivity.SELECTED_TARIFF_RESOURCE_ID_EXTRA, -1));
        assertTrue(result.getBooleanExtra(TariffSelectionActivity.IS_FIRST_CLASS_EXTRA, false));
    }

    @Test
    public void tariffWithoutChoiceChecksNothingAndKeepsItsIdUntilChanged() {
        TariffSelectionActivity activity = open(Tariff.GERMANYTICKET_JOB, true);
        // RadioGroup reports -1 when no button is checked, so this tariff has no button of its
        // own.
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.radio_group)).getCheckedRadioButtonId());

        // Confirming without touching anything must still hand back the tariff that was passed in.
        shadowOf(activity).clickMenuItem(R.id.action_confirm);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Tariff.GERMANYTICKET_JOB.getBaseId(), result.getIntExtra(TariffSelectionActivity.SELECTED_TARIFF_ID_EXTRA, -1));
        // The first-class flag passed in comes back unchanged.
        assertTrue(result.getBooleanExtra(TariffSelectionActivity.IS_FIRST_CLASS_EXTRA, false));
    }
}
