/*
 * Starts the picker activity under Robolectric, checks that it shows a PointAddingFragment, then
 * hands a stop straight to returnResult and reads back the result the activity set. The test
 * expects an OK result code, a location extra carrying the stop's id, and the activity finishing.
 */
package com.ixvatro.VVSMobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.fragments.PointAddingFragment;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.model.location.BaseLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The shop's stop picker: it opens the stop search and hands the chosen stop back to the shop.
 */
@RunWith(RobolectricTestRunner.class)
public class VVSEOSPointPickerActivityTest {

    @Test
    public void chosenStopGoesBackToTheShop() {
        VVSEOSPointPickerActivity picker = Robolectric.buildActivity(VVSEOSPointPickerActivity.class).setup().get();
        // Runs the tasks queued on the main looper, so any fragment work queued during setup has
        // run before get(0) is called. get(0) throws on an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.getSupportFragmentManager().getFragments().get(0) instanceof PointAddingFragment);

        Odv stop = new Odv();
        stop.setAsStop("Hauptbahnhof", "5006118");
        stop.setPlaceName("Stuttgart");
        stop.setCoordX(3513500);
        stop.setCoordY(750800);
        // returnResult is called directly rather than through the fragment. Only the id 5006118 is
        // checked afterwards; the name, place and coordinates just fill in the stop.
        picker.returnResult(stop);

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        BaseLocation location = result.getParcelableExtra(RenteroLibrary.EXTRA_LOCATION);
        assertEquals("5006118", location.getId());
        assertTrue(picker.isFinishing());
    }
}
