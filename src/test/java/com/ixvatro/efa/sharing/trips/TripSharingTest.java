/*
 * Drives the trips tab of MainActivity from start to mail. Origin and destination go into
 * GlobalDataManager before the activity starts, and the tab then loads trips from an EfaStub. The
 * test clicks through the share action, the list of sharing ways and the trip choice dialog. The
 * started intent wraps the mail intent under EXTRA_INTENT, and the test checks its subject and
 * text for the two stop names.
 */
package com.ixvatro.efa.sharing.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.trip.SelectableTripView;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;
import com.ixvatro.template.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sharing from the trips tab: its share action offers the ways to share, and for the e-mail the
 * passenger picks one of the listed trips, which goes out as a mail with its stops.
 */
@RunWith(RobolectricTestRunner.class)
public class TripSharingTest {
    private EfaStub efa;
    private Process tiles;

    /**
     * The stub and the process are created in the test itself, and tearDown stops both after it.
     */
    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    /**
     * Depth-first search: it returns the view itself if it matches the type, otherwise the first
     * match among its descendants in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pickedTripOfTheListIsSentAsMail() throws Exception {
        efa = new EfaStub();
        tiles = ShellDriver.startTiles();
        Odv origin = new Odv();
        origin.setAsStop("Marienplatz", "5006144");
        Odv destination = new Odv();
        destination.setAsStop("Bad Cannstatt", "5006021");
        // Both are set before buildActivity so the trips tab has a route to plan when it is shown.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showTab("trips");
        View tab = main.getTabHost().getCurrentView();
        // Blocks until at least one TripView is in the tab, that is, until the trip answer has
        // arrived and been drawn.
        ShellDriver.await(() -> find(tab, TripView.class) != null);

        // the first button of the action bar is the share action
        find(main.findViewById(R.id.action_bar_action_container), ImageButton.class).performClick();
        // The share action opens an AlertDialog with a list of items, one label per sharing way.
        AlertDialog how = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] ways = shadowOf(how).getItems();
        // The e-mail entry is found by its label, so the order of the ways does not matter.
        // indexOf gives -1 if the label is missing.
        int email = java.util.Arrays.asList(ways).indexOf(main.getString(R.string.share_now_trip_email));
        shadowOf(how).clickOnItem(email);
        Dialog choice = ShadowDialog.getLatestDialog();
        // Takes the first SelectableTripView under trip_list in depth-first order. Ticking its
        // check box selects that trip before the submit.
        SelectableTripView first = find(choice.findViewById(R.id.trip_list), SelectableTripView.class);
        find(first, CheckBox.class).performClick();
        choice.findViewById(R.id.trip_choice_submit).performClick();

        // The started intent carries the actual ACTION_SEND mail as its EXTRA_INTENT extra.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Marienplatz"));
        // The text is read as a CharSequence, so a styled body still matches once turned into a
        // String.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Bad Cannstatt"));
    }
}
