/*
 * Starts VVSMobilMainActivity through Robolectric before each test and drives it directly. The
 * tests cover its per-section fragment back stacks, app links arriving at start and while running,
 * the gallery result handed to the damage report, and the static zero-time helper. Each UI step is
 * followed by idling the main looper, so posted fragment transactions and handlers run before the
 * assertions. Chosen points live in the process-wide GlobalDataManager, so they are removed after
 * every test.
 */
package com.ixvatro.stuttgartjourneyplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.fragments.ConnectionsFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.FavouriteFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.LinesFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SettingsTripFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment stacks of the main activity, the app links it handles and the gallery photo it hands to the damage report.
 */
@RunWith(RobolectricTestRunner.class)
public class StuttgartJourneyPlannerMainActivityTest {

    /**
     * A fresh activity is built for each test by setUp.
     */
    private VVSMobilMainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(VVSMobilMainActivity.class).setup().get();
        // Lets the start-up transactions finish, so each section's stack already holds its main
        // fragment.
        idle();
    }

    @After
    public void clearPoints() {
        // These values outlive the activity. Removing them keeps a later test from starting with
        // points set by an earlier one.
        GlobalDataManager.getInstance().removeGlobalValue("Origin");
        GlobalDataManager.getInstance().removeGlobalValue("Destination");
        GlobalDataManager.getInstance().removeGlobalValue("Departure");
    }

    private static void idle() {
        // Under Robolectric's paused looper, posted work runs only when the test idles the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addingWithReplaceCountDropsTheFragmentsBelowAndBackReturnsOneStep() {
        activity.addFragment(new LinesFragment());
        activity.addFragment(new FavouriteFragment());
        idle();
        // Section 0 holds its main ConnectionsFragment plus the two added ones, three in all.
        assertEquals(3, activity.backStacks.get(0).size());

        // The second argument is the number of fragments to replace. The two above the main one
        // are dropped and SettingsTripFragment takes their place: 3 - 2 + 1 = 2.
        activity.addFragment(new SettingsTripFragment(), 2);
        idle();
        assertEquals(2, activity.backStacks.get(0).size());
        assertTrue(activity.currentFragment instanceof SettingsTripFragment);

        // Going back pops only the top fragment, which returns to the section's main fragment.
        activity.goBackOnFragmentStack();
        idle();
        assertEquals(1, activity.backStacks.get(0).size());
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);
    }

    @Test
    public void mainFragmentOfSectionIsReachedFromAnyDepth() {
        activity.addFragment(new LinesFragment());
        activity.addFragment(new FavouriteFragment());
        idle();

        // Drops every fragment above the section's first one, whatever the depth.
        activity.openMainFragmentInStack();
        idle();
        assertEquals(1, activity.backStacks.get(0).size());
        assertTrue(activity.currentFragment instanceof ConnectionsFragment);
    }

    @Test
    public void appLinksOpenTheirSectionWithTheirPoints() {
        // the app started by a departures link shows the board search of its stop
        ActivityController<VVSMobilMainActivity> app = Robolectric.buildActivity(VVSMobilMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("vvsmobil://departures?origin=stop:5006118:Hauptbahnhof:Stuttgart"))).setup();
        // The link's host picks the section, and departures is stack 1. The origin parameter
        // "stop:5006118:Hauptbahnhof:Stuttgart" is shown as "Hauptbahnhof, Stuttgart".
        idle();
        assertEquals(1, app.get().getSelectedBackStack());
        assertEquals("Hauptbahnhof, Stuttgart", ((TextView) app.get().findViewById(R.id.departures_origin_textview)).getText().toString());

        // a link that comes while the app runs
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vvsmobil://trips?origin=stop:5006118:Hauptbahnhof:Stuttgart&destination=stop:5000355:Vaihingen:Stuttgart")));
        // newIntent hands the link to the running activity. The trips link selects stack 0, and
        // its destination's id lands in the global store.
        idle();
        assertEquals(0, app.get().getSelectedBackStack());
        assertEquals("5000355", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getID());

        // a parameter without value makes the link unreadable: the app stays where it is
        app.get().changeForegroundStack(4);
        // The origin parameter has no value, so the link cannot be read. Stack 4, chosen just
        // before, stays selected.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vvsmobil://departures?origin")));
        idle();
        assertEquals(4, app.get().getSelectedBackStack());
    }

    @Test
    public void photoPickedInTheGalleryComesToTheDamageReport() throws Exception {
        ((ListView) activity.findViewById(R.id.navigation_drawer_list)).performItemClick(null, 12, 12);
        // Drawer entry 12 leads to the screen with the damage report button.
        idle();
        activity.findViewById(R.id.send_damage_report).performClick();
        idle();
        Button photo = activity.findViewById(R.id.user_message_create_damage_send_photo);
        // Keeps the button's initial label, so the cancelled pick can be compared against it.
        String add = photo.getText().toString();
        photo.performClick();
        // The photo button starts an ACTION_PICK activity for result, and Robolectric records it
        // instead of opening a gallery.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        // the gallery closed without a choice adds nothing
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the label unchanged.
        assertEquals(add, photo.getText().toString());

        // Writes a real 40×30 PNG, so the path given below points to an actual image file.
        File picture = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // A query for the picked URI will return one row whose DATA column holds the file's path.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{picture.getPath()}});
        shadowOf(activity.getContentResolver()).setCursor(picked, row);
        // A second tap starts a fresh pick request, which is then answered with the URI.
        photo.performClick();
        gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // Runs any posted image handling before the label is checked.
        idle();
        // Once a photo is attached, the button's label changes to the remove-photo text.
        assertEquals(activity.getString(R.string.new_user_message_remove_photo), photo.getText().toString());
    }

    @Test
    public void zeroTimeDateIsStartOfTheSameDay() {
        Calendar calendar = Calendar.getInstance();
        // Sets hours, minutes and seconds. The milliseconds keep whatever Calendar.getInstance()
        // had, so the helper has to clear those as well.
        calendar.set(2024, Calendar.MARCH, 5, 17, 45, 12);
        Date zero = StuttgartJourneyPlannerMainActivity.getZeroTimeDate(calendar.getTime());

        Calendar result = Calendar.getInstance();
        result.setTime(zero);
        // The result is the same day in the default zone, with hours, minutes and milliseconds at
        // zero.
        assertEquals(5, result.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, result.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, result.get(Calendar.MINUTE));
        assertEquals(0, result.get(Calendar.MILLISECOND));
    }
}
