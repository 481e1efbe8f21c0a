/*
 * Lets the user turn push notifications on or off, choose whether they come with sound and
 * vibration, and see which lines are selected for each transport group. The enable checkbox sends
 * the new state to SJPPushNotificationManager together with sjpPushNotificationResponseListener,
 * which is built in onCreate. When a reply arrives, that listener either updates the screen on the
 * UI thread or reverts the checkbox and shows an error. pushNotificationActive is set from the
 * manager in initLayout and from successful replies, and refreshLayout uses it to decide whether
 * the sound and line sections are shown. While they are shown, refreshLayout splits
 * notificationListMap by mot type and showSelectedLines writes each group's summary onto its
 * button; tapping a button opens the filter fragment for that group.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class SettingsPushNotificationLineSelectionFragment extends SJPFragment {

    boolean arrayOthersCheck[] = {false, true};
    /**
     * Name of the private SharedPreferences file holding the sound and vibration flag;
     * PUSH_NOTIFICATION_SOUND_ACTIVE is its key, which initLayout reads with a default of true.
     */
    public static final String PUSH_NOTIFICATION_SOUND_ACTIVE_SHARED_PREFERENCES = "PUSH_NOTIFICATION_SOUND_ACTIVE_SHARED_PREFERENCES";
    public static final String PUSH_NOTIFICATION_SOUND_ACTIVE = "PUSH_NOTIFICATION_SOUND_ACTIVE";

    private LinearLayout rootView;

    private Button resetSettingsButton;
    private WhiteBackgroundButton sBahnSelection;
    private WhiteBackgroundButton rBahnSelection;
    private WhiteBackgroundButton uBahnSelection;
    private WhiteBackgroundButton busBahnSelection;
    private WhiteBackgroundButton deleteOdvHistoryButton;
    private WhiteBackgroundButton deleteTripHistoryButton;
    private WhiteBackgroundButton othersButton;

    private CheckBox soundVibrationCheckBox;
    /**
     * Mirrors the state confirmed by the server: refreshLayout shows the sound and line sections
     * only while this is true, and sets the enable checkbox to match it.
     */
    private boolean pushNotificationActive = false;
    private CheckBox activatePushNotificationCheckBox;

    /**
     * Map from line to selected flag, taken from ProfileManager in onCreateView with "e" extension
     * lines removed; if it stays null, refreshLayout builds four empty groups and every button
     * shows the "all" text.
     */
    private HashMap<Line, Boolean> notificationListMap;
    private LinearLayout soundVibrationLayout;
    private LinearLayout selectionLayout;
    private CheckBox enableFavourites;
    private SharedPreferences notificationAlertSharedPreferences;

    private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;

    private void initLayout() {
        // Loaded first because the initial sound checkbox state near the end of this method reads
        // from it.
        notificationAlertSharedPreferences = this.getActivity().getSharedPreferences(PUSH_NOTIFICATION_SOUND_ACTIVE_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        soundVibrationLayout = (LinearLayout) rootView.findViewById(R.id.push_notification_sound_vibration_layout);
        RelativeLayout soundVibrationLayoutView = (RelativeLayout) rootView.findViewById(R.id.push_notification_sound_vibration_enable);
        TextView soundVibrationEnable = (TextView) soundVibrationLayoutView.findViewById(R.id.departure_filter_title);
        soundVibrationEnable.setText(getStringResourceByName("notification_sound_vibration"));
        soundVibrationCheckBox = (CheckBox) soundVibrationLayoutView.findViewById(R.id.departure_filter_checkbox);

        // Every click stores the new checked state under PUSH_NOTIFICATION_SOUND_ACTIVE with a
        // synchronous commit.
        soundVibrationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();

                if (isChecked) {
                    notificationAlertSharedPreferences.edit().putBoolean(PUSH_NOTIFICATION_SOUND_ACTIVE, true).commit();
                } else {
                    notificationAlertSharedPreferences.edit().putBoolean(PUSH_NOTIFICATION_SOUND_ACTIVE, false).commit();
                }
            }
        });

        selectionLayout = (LinearLayout) rootView.findViewById(R.id.push_notification_line_selection_activation_layout);

        // Each group button carries its title as its tag because openFilterFragment reads the tag
        // back as the filter screen title; the int and string passed there are handed on as the
        // mot type and branch.
        sBahnSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_s);
        sBahnSelection.setTag("S-Bahn");
        sBahnSelection.setLeftIcon(R.drawable.mot2);
        sBahnSelection.setBoldTitle("S-Bahn");
        sBahnSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterFragment(2, "10", v);
            }
        });

        rBahnSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_r);
        rBahnSelection.setTag("R-Bahn");
        rBahnSelection.setLeftIcon(R.drawable.mot0);
        rBahnSelection.setBoldTitle("R-Bahn");
        rBahnSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterFragment(6, "11", v);
            }
        });

        uBahnSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_u);
        uBahnSelection.setTag("Stadtbahn");
        uBahnSelection.setLeftIcon(R.drawable.mot1);
        uBahnSelection.setBoldTitle("Stadtbahn");
        uBahnSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterFragment(1, "20", v);
            }
        });

        busBahnSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_bus);
        busBahnSelection.setTag("Bus");
        busBahnSelection.setLeftIcon(R.drawable.mot3);
        busBahnSelection.setBoldTitle("Bus");
        busBahnSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bus passes an empty branch string, unlike the three rail groups.
                openFilterFragment(3, "", v);
            }
        });

        RelativeLayout activatePushNotificationLayoutView = (RelativeLayout) rootView.findViewById(R.id.push_notification_settings_enable_disable);
        TextView pushNotificationEnable = (TextView) activatePushNotificationLayoutView.findViewById(R.id.departure_filter_title);
        pushNotificationEnable.setText(getStringResourceByName("push_notification_enable_disable"));
        activatePushNotificationCheckBox = (CheckBox) activatePushNotificationLayoutView.findViewById(R.id.departure_filter_checkbox);

        // By the time this runs the click has already toggled the checkbox, so the request sends
        // the new state; the reply handler later keeps it or flips it back.
        activatePushNotificationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    boolean isChecked = ((CheckBox) v).isChecked();
                    // The progress dialog stays up until sjpPushNotificationResponseListener hides
                    // it in one of its three branches.
                    mainActivity.showProgressDialog();
                    SJPPushNotificationManager.getInstance().updatePushNotificationStatus(isChecked, sjpPushNotificationResponseListener);
                } else {
                    // Without a network nothing is sent, and the toggle is undone at once so the
                    // checkbox still shows the last confirmed state.
                    CheckBox checkBox = (CheckBox) v;
                    checkBox.setChecked(!checkBox.isChecked());
                    showServerErrorDialog(0, "ERROR_NO_NETWORK", getResources().getString(R.string.settingsPushNotification_no_connection));
                }
            }
        });

        // The initial state comes from the manager rather than the checkbox; the refreshLayout
        // call at the end then shows or hides the sections and fills in the button texts.
        if (SJPPushNotificationManager.getInstance().isPushNotificationEnabled()) {
            pushNotificationActive = true;
            activatePushNotificationCheckBox.setChecked(true);
        } else {
            pushNotificationActive = false;
            activatePushNotificationCheckBox.setChecked(false);
        }
        // Sound and vibration count as on when the key has never been written.
        if (notificationAlertSharedPreferences.getBoolean(PUSH_NOTIFICATION_SOUND_ACTIVE, true)) {
            soundVibrationCheckBox.setChecked(true);
        } else {
            soundVibrationCheckBox.setChecked(false);
        }
        refreshLayout();
    }

    /**
     * Called only from a successful server reply, with the checkbox state the user asked for. When
     * enabling, refreshLayout runs first so the check below sees up-to-date summaries; if all four
     * buttons read "keine", an alert tells the user that no line is chosen yet.
     */
    private void showHideNotificationSelection(boolean active) {
        if (active) {
            pushNotificationActive = true;
            refreshLayout();
            if (busBahnSelection.getLightRightTextView().getText() == null || ("keine".equalsIgnoreCase(busBahnSelection.getLightRightText()) && "keine".equalsIgnoreCase(uBahnSelection.getLightRightText()) && "keine".equalsIgnoreCase(rBahnSelection.getLightRightText()) && "keine".equalsIgnoreCase(sBahnSelection.getLightRightText()))) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                dlgAlert.setMessage(getResources().getString(R.string.you_havent_chosen_any_lines));
                dlgAlert.setNegativeButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //dismiss the dialog
                            }
                        });
                dlgAlert.create().show();
            }
        } else {
            pushNotificationActive = false;
            refreshLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is built here, before onCreateView, so it already exists when a checkbox
        // click passes it to the manager.
        initPushListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_push_notification_line_selection, container, false);
        setHasOptionsMenu(true);
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.push_notification_settings_actionbar_title));
        // ProfileManager is queried twice; if it returns null, notificationListMap keeps whatever
        // value it had before.
        if (ProfileManager.getInstance().getNotificationLines() != null) {
            notificationListMap = ProfileManager.getInstance().getNotificationLines();

            //-- Remove lines with extension "E".
            Iterator<Map.Entry<Line, Boolean>> it = notificationListMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Line, Boolean> entry = it.next();
                // The extension match ignores case, so both "E" and "e" entries are dropped.
                if (entry.getKey().getExtension().equalsIgnoreCase("e")) {
                    // Removing through the iterator lets entries be dropped during iteration
                    // without a ConcurrentModificationException.
                    it.remove();
                }
            }
        }
        // initLayout needs both rootView and notificationListMap to be set, because it ends by
        // calling refreshLayout.
        initLayout();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default branch exists, so every menu item is passed to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Puts the mot type, the branch and the tapped button's tag into the bundle under "MOT",
     * "Branch" and "Title"; v must be a WhiteBackgroundButton whose tag is a String, as set in
     * initLayout.
     */
    private void openFilterFragment(int mot, String branch, View v) {
        SettingsPushNotificationLineSelectionFilterFragment fragment = new SettingsPushNotificationLineSelectionFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MOT", mot);
        bundle.putString("Branch", branch);
        bundle.putString("Title", (String)((WhiteBackgroundButton)v).getTag());
        fragment.setArguments(bundle);
        mainActivity.addFragment(fragment);
    }

    /**
     * Also called from onResume, so the summaries are rebuilt whenever the fragment returns, for
     * example after the filter screen pushed by openFilterFragment is closed.
     */
    protected void refreshLayout() {
        // Turning off clears the stored "NotificationList" app preference and hides both sections;
        // setting the checkbox in both branches keeps it in step with pushNotificationActive.
        if (!pushNotificationActive) {
            soundVibrationLayout.setVisibility(View.GONE);
            selectionLayout.setVisibility(View.GONE);
            ProfileManager.getInstance().setAppPreference("NotificationList", "");
            activatePushNotificationCheckBox.setChecked(false);
        } else {
            soundVibrationLayout.setVisibility(View.VISIBLE);
            selectionLayout.setVisibility(View.VISIBLE);
            activatePushNotificationCheckBox.setChecked(true);

            final ArrayList<Line> selectedLinesBahn = new ArrayList<Line>();
            final ArrayList<Line> selectedLinesRBahn = new ArrayList<Line>();
            final ArrayList<Line> selectedLinesBus = new ArrayList<Line>();
            final ArrayList<Line> selectedLinesOthers = new ArrayList<Line>();

            HashMap<Line, Boolean> uBahnList = new HashMap<Line, Boolean>();
            HashMap<Line, Boolean> sBahnList = new HashMap<Line, Boolean>();
            HashMap<Line, Boolean> rBahnList = new HashMap<Line, Boolean>();
            HashMap<Line, Boolean> busList = new HashMap<Line, Boolean>();

            if (notificationListMap != null) {
                for (Line l : notificationListMap.keySet()) {
                    // Entries with a null flag are skipped, so the unboxing in showSelectedLines
                    // never sees a null.
                    if (notificationListMap.get(l) == null)
                        continue;
                    // Mot types 1, 9 and 11 all go to the Stadtbahn button; a line with any mot
                    // type other than 1, 2, 3, 6, 9 or 11 appears on no button.
                    if (l.getMotType() == 1 || l.getMotType() == 9 || l.getMotType() == 11) {
                        uBahnList.put(l, notificationListMap.get(l));
                    } else if (l.getMotType() == 2) {
                        sBahnList.put(l, notificationListMap.get(l));
                    } else if (l.getMotType() == 6) {
                        rBahnList.put(l, notificationListMap.get(l));
                    } else if (l.getMotType() == 3) {
                        busList.put(l, notificationListMap.get(l));
                    }
                }
            }

            showSelectedLines(sBahnList, sBahnSelection);
            showSelectedLines(rBahnList, rBahnSelection);
            showSelectedLines(uBahnList, uBahnSelection);
            showSelectedLines(busList, busBahnSelection);
        }
    }

    /**
     * Writes one group's summary onto its button: the localized "all" string when every flag is
     * true, "keine" when no flag is true, and otherwise the selected line numbers joined by ", ".
     */
    private void showSelectedLines(HashMap<Line, Boolean> linesMap, WhiteBackgroundButton selectionButton) {
        ArrayList<Line> selectedLines = new ArrayList<Line>();
        // Starts out true, so an empty map also counts as all selected and its button shows the
        // "all" string.
        boolean allChecked = true;
        for (Line line : linesMap.keySet()) {
            if (!linesMap.get(line)) {
                allChecked = false;
            } else {
                selectedLines.add(line);
            }
        }
        //-- If all lines are selected then all are displayed
        if (allChecked) {
            selectedLines = new ArrayList<Line>(linesMap.keySet());
        }
        if (selectedLines != null) {
            // Collections.sort is stable, so the second sort groups the lines by ascending mot
            // type while keeping the natural order from the first sort within each group; for
            // example, types 11, 1, 9 end up as 1, 9, 11.
            Collections.sort(selectedLines, new NaturalOrderComparatorForLines());
            Collections.sort(selectedLines, new Comparator<Line>() {
                @Override
                public int compare(Line lhs, Line rhs) {
                    if (lhs.getMotType() < rhs.getMotType()) {
                        return -1;
                    } else if (lhs.getMotType() == rhs.getMotType()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

        if (allChecked) {
            selectionButton.setLightRightText(this.getResources().getString(R.string.all));
        } else {
            if (selectedLines.size() > 0) {
                //Put a trailing mot type 11 line before a preceding mot type 9 line
                if (selectedLines.size() > 1) {
                    // After the sort a type 9 line comes before a type 11 line; if the last two
                    // lines are a 9 followed by an 11, the 11 moves one place forward, so A (type
                    // 1), B (type 9), C (type 11) becomes A, C, B. Only the final pair is checked.
                    if (selectedLines.get(selectedLines.size() - 1).getMotType() == 11 && selectedLines.get(selectedLines.size() - 2).getMotType() == 9) {
                        Line temp = selectedLines.remove(selectedLines.size() - 1);
                        selectedLines.add(selectedLines.size() - 1, temp);
                    }
                }
                String linesString = "";
                for (Line line : selectedLines) {
                    // Lines with an empty number add nothing to the text.
                    if (!"".equalsIgnoreCase(line.getNumber())) {
                        linesString += line.getNumber() + ", ";
                    }
                }
                // Removes the trailing ", ": "S1, S2, " becomes "S1, S2"; if every number was
                // empty, the string stays "".
                selectionButton.setLightRightText(linesString.length() > 1 ? linesString.substring(0, linesString.length() - 2) : linesString);
            } else {
                selectionButton.setLightRightText("keine");
            }
        }
        selectionButton.setLightRightTextViewSingleLine(true);
    }

    @Override
    protected void onErrorDialogCancelClicked(String tag) {
        super.onErrorDialogCancelClicked(tag);
    }

    @Override
    protected void onErrorDialogRetryClicked(String tag) {
        // The error path flipped the checkbox back, so performClick toggles it again to the state
        // the user chose and runs its click listener, which sends the request again.
        activatePushNotificationCheckBox.performClick();
    }

    private void initPushListener() {
        sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener() {
            @Override
            public void onResponse(String tag, HttpResponse response, String message) {
                // Replies may arrive off the UI thread, so each branch posts its view work through
                // runOnUiThread and checks isAdded, because the fragment may have been detached in
                // the meantime. With no response at all, the toggle is undone and an ErrorHelper
                // server message is shown.
                if (response == null) {
                    //-- No response received
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isAdded()) {
                                activatePushNotificationCheckBox.setChecked(!activatePushNotificationCheckBox.isChecked());
                                mainActivity.hideProgressDialog();
                                showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
                            }
                        }
                    });
                    return;
                }

                //-- If the status code is not 200 then there was a server error
                final int statusCode = response.getStatusLine().getStatusCode();
                // On 200 the checkbox already holds the requested state, so that state is passed
                // on to showHideNotificationSelection.
                if (statusCode == HttpStatus.SC_OK) {
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isAdded()) {
                                mainActivity.hideProgressDialog();
                                showHideNotificationSelection(activatePushNotificationCheckBox.isChecked());
                            }
                        }
                    });
                    Boolean currentValue = Boolean.valueOf(message);
                } else {
                    // Any other status undoes the toggle and shows the ErrorHelper message for
                    // that status code.
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (isAdded()) {
                                activatePushNotificationCheckBox.setChecked(!activatePushNotificationCheckBox.isChecked());
                                mainActivity.hideProgressDialog();
                                showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), statusCode));
                            }
                        }
                    });
                    Log.i("KA", "Update request statuscode: " + statusCode);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshLayout();
    }
}
