/*
 * Lists the lines of one transport group with a checkbox each, ticked when ProfileManager holds
 * the line as subscribed. The group and the title come from the "MOT" and "Title" arguments, which
 * onCreate reads, so they must be set before the fragment is created. Lines come from
 * GlobalDataManager, are filtered by isInGroup and are sorted in natural order. A tap changes the
 * box at once, then sends a subscribe or unsubscribe request through SJPPushNotificationManager.
 * Without a network, or when the server refuses, the box is turned back and an error is shown.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The lines of one transport group ("MOT", as grouped by the line selection: 1 also takes 9 and
 * 11), each with a box that subscribes it to push notifications or unsubscribes it.
 */
public class SettingsPushNotificationLineSelectionFilterFragment extends SJPFragment {

    /**
     * Group number, compared with each line's MOT type in isInGroup.
     */
    private int mot;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments are used without a null check, so they must be set.
        mot = args.getInt("MOT");
        title = args.getString("Title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_push_notification_line_selection_filter, container, false);
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(title);

        // Null while nothing has been stored yet, which is handled below.
        HashMap<Line, Boolean> notificationLines = ProfileManager.getInstance().getNotificationLines();
        ArrayList<Line> lines = new ArrayList<>();
        for (Line line : GlobalDataManager.getInstance().getLines()) {
            if (line != null && isInGroup(line.getMotType())) {
                lines.add(line);
            }
        }
        Collections.sort(lines, new NaturalOrderComparatorForLines());
        if (notificationLines == null) {
            // The subscription only sends lines that are stored, so every line starts stored as off.
            notificationLines = new HashMap<>();
            // Every known line is stored, not only this group's, so the map covers the pages of
            // all groups.
            for (Line line : GlobalDataManager.getInstance().getLines()) {
                if (line != null) {
                    notificationLines.put(line, false);
                }
            }
            ProfileManager.getInstance().updateNotificationLines(notificationLines);
        }

        LinearLayout list = rootView.findViewById(R.id.push_notification_line_filter_list);
        for (final Line line : lines) {
            final CheckBox box = new CheckBox(getContext());
            // With no direction the text is the number and a space, e.g. "42 ".
            box.setText(line.getNumber() + " " + (line.getDirection() != null ? line.getDirection() : ""));
            // Boolean.TRUE.equals treats a line that is missing from the map, which gives null, as
            // unticked.
            box.setChecked(Boolean.TRUE.equals(notificationLines.get(line)));
            // The CheckBox toggles itself before the click listener runs, so changeSubscription
            // sees the state the user wants.
            box.setOnClickListener(v -> changeSubscription(line, box));
            list.addView(box);
        }
        return rootView;
    }

    private boolean isInGroup(int lineMot) {
        // Example: mot 1 takes lines of types 1, 9 and 11, while mot 9 takes only type 9.
        return lineMot == mot || (mot == 1 && (lineMot == 9 || lineMot == 11));
    }

    private void changeSubscription(Line line, final CheckBox box) {
        if (!isNetworkAvailable()) {
            // Undoes the toggle the click has just made.
            box.setChecked(!box.isChecked());
            showServerErrorDialog(0, ERROR_NO_NETWORK, getResources().getString(R.string.settingsPushNotification_no_connection));
            return;
        }
        // The box shows the wish at once; it is turned back if the server refuses.
        SJPPushNotificationResponseListener listener = new SJPPushNotificationResponseListener() {
            @Override
            public void onResponse(String action, HttpResponse response, String message) {
                // No response at all is reported as -99 and goes to ErrorHelper like any other
                // failing code.
                final int statusCode = response == null ? -99 : response.getStatusLine().getStatusCode();
                // the server answers a subscription with 200 and an unsubscription with 204
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
                    // On success the box stays as the user set it.
                    return;
                }
                mainActivity.runOnUiThread(() -> {
                    if (isAdded()) {
                        // Inverting the current state undoes the user's toggle.
                        box.setChecked(!box.isChecked());
                        showServerErrorDialog(0, ERROR_SERVER, ErrorHelper.getErrorMessage(getContext(), statusCode));
                    }
                });
            }
        };
        // The box's state after the click picks the request: ticked subscribes, unticked
        // unsubscribes.
        if (box.isChecked()) {
            SJPPushNotificationManager.getInstance().subscribeToALine(line, listener);
        } else {
            SJPPushNotificationManager.getInstance().unsubscribeToALine(line, listener);
        }
    }
}
