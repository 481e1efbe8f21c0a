/*
 * Opens the zone screen with preselected zones, switches zones either by view id or by their
 * visible label, confirms through the menu and inspects the outcome. A gap-free selection comes
 * back as an int array in ascending order, with RESULT_OK, and the screen finishes. A selection
 * with a gap shows a dialog and keeps the screen open. The whole-network label yields zones 1 to
 * 8.
 */
package com.ixvatro.stuttgartjourneyplanner.polygo.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.stuttgartjourneyplanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Choosing the zones of a hand-entered time ticket by their labels: the switches give the zone list back; a
 * selection with a gap is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneSelectionActivityTest {

    /**
     * Builds the screen from getStartIntent with the zones that should start out switched on.
     */
    private static ZoneSelectionActivity open(int... zones) {
        return Robolectric.buildActivity(ZoneSelectionActivity.class, ZoneSelectionActivity.getStartIntent(
                ApplicationProvider.getApplicationContext(), zones)).setup().get();
    }

    /** The switch a person reads the label of. */
    private static View labelled(ZoneSelectionActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches contained text and ignores case. The count check below
        // therefore fails if the label also occurs inside another view's text.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The label serves as the assertion message, so a failure names the label that was missing
        // or found more than once.
        assertEquals(label, 1, found.size());
        return found.get(0);
    }

    @Test
    public void addedZoneIsHandedBack() {
        ZoneSelectionActivity activity = open(1, 2);
        // Zone 2, passed in, must already be on.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.zone_2_switch)).isChecked());

        // Adding zone 3 next to 1 and 2 keeps the selection free of gaps.
        labelled(activity, "Zone 3").performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);

        // A gap-free selection finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new int[]{1, 2, 3},
                shadowOf(activity).getResultIntent().getIntArrayExtra(ZoneSelectionActivity.SELECTED_ZONES_EXTRA));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zonesWithAGapAreRefused() {
        ZoneSelectionActivity activity = open(1);

        // Zone 1 plus zone 3 leaves zone 2 out, which is the gap the screen refuses.
        activity.findViewById(R.id.zone_3_switch).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);

        // The refusal shows as a dialog; getLatestDialog returns the last dialog shown during the
        // test.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        // The screen stays open so the choice can be corrected.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wholeNetworkSelectsEveryZone() {
        // Starting from zone 4 alone, the whole-network choice must still end with all eight
        // zones.
        ZoneSelectionActivity activity = open(4);

        labelled(activity, "Gesamtnetz").performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);

        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8},
                shadowOf(activity).getResultIntent().getIntArrayExtra(ZoneSelectionActivity.SELECTED_ZONES_EXTRA));
    }
}
