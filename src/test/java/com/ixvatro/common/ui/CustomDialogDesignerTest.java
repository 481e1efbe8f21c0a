/*
 * Drives CustomDialogDesigner through its Builder inside a live Robolectric activity. setUp
 * registers the activity's application context and a default AppConfig before any dialog is built.
 * Each test then builds and shows a dialog and inspects it through its layout ids. Clicks are
 * performed on the same item views that were handed to the Builder, so the listener receives the
 * positions the dialog gave those views.
 */
package com.ixvatro.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The app-styled dialog: list items report their position, disabled ones do not, and a dialog
 * without buttons gets a close button that dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogDesignerTest {
    /**
     * Built fresh before each test; it serves as the context of both the dialog and the item
     * views.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can host a shown
        // dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ContextProvider and AppConfig singletons are filled before the Builder is used, so
        // any dialog code that reads them finds them set.
        ContextProvider.getInstance().setContext(activity.getApplicationContext());
        AppConfig.init(new AppConfig() {});
    }

    /**
     * Wraps a plain TextView carrying the given text, to be passed in as a list row.
     */
    private TextView item(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    @Test
    public void listItemsReportTheirPositionAndCloseButtonDismisses() {
        // Records the which argument of each click, in order; the asserts check its size and first
        // entry.
        final ArrayList<Integer> clicked = new ArrayList<>();
        TextView bus = item("Bus");
        TextView tram = item("Stadtbahn");
        TextView ferry = item("Schiff");
        CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
        builder.setTitle("Verkehrsmittel");
        builder.addListItem(bus, true);
        builder.addListItem(tram, true);
        // The third item goes through the overload with a drawable and two flags; its last flag is
        // false, which makes it the disabled item whose click must not reach the listener.
        builder.addListItem(ferry, R.drawable.clock, true, false);
        builder.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicked.add(which);
            }
        });
        CustomDialogDesigner dialog = builder.create();
        dialog.show();

        assertEquals("Verkehrsmittel", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The second item added sits at index 1. Both it and the disabled third item are clicked,
        // and only the single entry 1 may be recorded.
        tram.performClick();
        ferry.performClick();
        assertEquals(1, clicked.size());
        assertEquals(Integer.valueOf(1), clicked.get(0));

        // No button was added, so the bar must hold exactly one child: the generated close button
        // labelled with the close string.
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.button_bar);
        assertEquals(1, buttons.getChildCount());
        Button close = (Button) buttons.getChildAt(0);
        assertEquals(activity.getString(R.string.close), close.getText().toString());
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageDialogShowsTheMessageWithoutTitleBar() {
        // Only a message is set, with no title and no progress, so both the title bar and the
        // progress bar are expected to be GONE.
        CustomDialogDesigner dialog = new CustomDialogDesigner.Builder(activity).setMessage("Bitte warten").create();
        dialog.show();

        assertTrue(dialog.isShowing());
        assertEquals("Bitte warten", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_bar).getVisibility());
    }
}
