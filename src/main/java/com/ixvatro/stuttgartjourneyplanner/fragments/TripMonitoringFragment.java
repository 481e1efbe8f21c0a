/*
 * Lets the user set up or edit the monitoring of a trip. It loads the lines that serve the trip
 * within a time window on chosen weekdays, lets each line carry a delay threshold, and subscribes
 * the result for push notifications. onCreate clones the passed job and picks edit or new mode,
 * initLayout builds the screen, and for a new job a journey request fills the line list through
 * onResponseReceived. A save runs from the menu through the push-enabled check, an optional
 * unsubscribe of the original job, saveAndQuit and sendNotificationRequest; the push response
 * listener chains these steps and finally calls exit(). fromTime and toTime are shared by every
 * step and hold either epoch milliseconds or an HHmm number no larger than 2400.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.http.journey.JourneyRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.views.StuttgartTimePicker;
import com.ixvatro.stuttgartjourneyplanner.views.ThresholdSelectionDialogDialog;
import com.ixvatro.stuttgartjourneyplanner.views.WeekdaysSelectionDialog;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Serves as listener for journey HTTP requests, its own line rows, the weekday and threshold
 * dialogs and both time pickers; all of these callbacks write into tripMonitoringJob and the
 * shared time and weekday fields.
 */
public class TripMonitoringFragment extends SJPFragment implements IHttpListener, View.OnClickListener, WeekdaysSelectionDialog.OnWeekdaySelectionChangedListener, ThresholdSelectionDialogDialog.OnThresholdChangedListener, StuttgartTimePicker.DatePickerDialogListener {

    public static final String DISORDERS_AND_TIMETABLE_CHANGES_PUSH_PREFERENCE = "DISORDERS_AND_TIMETABLE_CHANGES_PUSH_PREFERENCE";
    public static final String DELAY_AND_CANCELLATION_PUSH_PREFERENCE = "DELAY_AND_CANCELLATION_PUSH_NOTIFICATION_PREFERENCE";
    /**
     * Working copy cloned from originalTripMonitoringJob in onCreate; line rows, dialogs and the
     * save all read and change this object.
     */
    private TripMonitoringJob tripMonitoringJob;
    /**
     * Job as passed in the arguments; in edit mode, if it is push active, its trip subscription is
     * removed before the edited copy is subscribed again.
     */
    private TripMonitoringJob originalTripMonitoringJob;
    private LinearLayout affectedLinesLayout;
    private LinearLayout affectedLinesProgressLayout;
    /**
     * Maps Calendar day constants to selected or not; the insertion order sets the bit order in
     * sendNotificationRequest, and refreshSelectWeekDaysButton expects a key for each of the seven
     * days.
     */
    private LinkedHashMap<Integer, Boolean> selectedWeekdays = new LinkedHashMap<>();
    private WhiteBackgroundButton selectWeekdaysButton;
    private WhiteBackgroundButton selectFromTimeButton;
    /**
     * Begin of the monitored window: epoch milliseconds, or an HHmm number such as 1730 when at
     * most 2400; the -1 start value is replaced in onCreate.
     */
    private long fromTime = -1;
    private StuttgartTimePicker fromTimePickerDialog;
    private String FROM_TIME_PICKER_TAG = "FROM_TIME_PICKER_TAG";
    private StuttgartTimePicker toTimePickerDialog;
    private long toTime = -1;
    private String TO_TIME_PICKER_TAG = "TO_TIME_PICKER_TAG";
    private TextView informationNotificationsLinesConnectionsButton;
    private WhiteBackgroundButton selectToButton;
    /**
     * True when the passed job already had journeys; cleared after the original trip is
     * unsubscribed, so the next subscribe response ends the save.
     */
    private boolean isInEditMode = false;
    private View allMessagesButtonLayout;
    private CheckBox allMessagesCheckbox;
    private View disordersButtonLayout;
    private CheckBox disordersCheckbox;
    private View stopButtonLayout;
    private CheckBox stopReportsCheckbox;
    private View delayAndCancellationButtonLayout;
    private LinearLayout delayAndCancellationSettingsLayout;
    private CheckBox delayAndCancellationCheckbox;
    private View goToSettingsButton;
    private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;
    /**
     * Kept so that a save is refused while the line lookup is still running.
     */
    private JourneyRequest journeyRequest = null;
    /**
     * Set once the trip subscribe succeeded; onResume then repeats the closing navigation.
     */
    private boolean savingCompleted = false;
    /**
     * Registered with the push manager in initPushListener and removed in onDestroy; it acts only
     * while WAITING_FOR_PUSHTOKEN is set.
     */
    private SJPPushNotificationResponseListener onNewTokenListener;
    /**
     * Global flag set when push is enabled by initializing Firebase, so the next new token
     * finishes enabling push and lets the save go on.
     */
    public static final String WAITING_FOR_PUSHTOKEN = "WAITINGFORPUSHTOKEN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = (Bundle) getArguments().clone();
        if (bundle != null) {
            originalTripMonitoringJob = (TripMonitoringJob) bundle.getSerializable("TripMonitoringJob");
        }

        initPushListener();

        // A job that already has journeys is an edit, and its window comes from the first
        // journey's filter. Otherwise the window starts at TripDate or now and lasts two hours, so
        // a 17:30 start gives a 19:30 end.
        if (originalTripMonitoringJob.getJourneys().size() > 0) {
            fromTime = originalTripMonitoringJob.getJourneys().get(0).getFilter().getFromTime();
            toTime = originalTripMonitoringJob.getJourneys().get(0).getFilter().getToTime();

            tripMonitoringJob = originalTripMonitoringJob.clone();
            isInEditMode = true;
        } else {
            if (getArguments() != null && getArguments().containsKey("TripDate")) {
                fromTime = ((Date) getArguments().get("TripDate")).getTime();
            } else {
                fromTime = System.currentTimeMillis();
            }

            tripMonitoringJob = originalTripMonitoringJob.clone();

            toTime = fromTime + 120 * 60 * 1000; // fromTime + 2h
        }


        // A stored selection is reused only when it has exactly seven entries; a new job or any
        // other size falls back to Monday to Friday.
        if (tripMonitoringJob.getJourneys().size() == 0 || tripMonitoringJob.getJourneys().get(0).getFilter().getSelectedWeekdays().size() != 7) {
            selectedWeekdays.put(Calendar.MONDAY, true);
            selectedWeekdays.put(Calendar.TUESDAY, true);
            selectedWeekdays.put(Calendar.WEDNESDAY, true);
            selectedWeekdays.put(Calendar.THURSDAY, true);
            selectedWeekdays.put(Calendar.FRIDAY, true);
            selectedWeekdays.put(Calendar.SATURDAY, false);
            selectedWeekdays.put(Calendar.SUNDAY, false);
        } else {
            selectedWeekdays = tripMonitoringJob.getJourneys().get(0).getFilter().getSelectedWeekdays();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trip_monitoring, container, false);

        mainActivity.setActionBarTitle(R.string.trip_monitoring_fragment_actionbar_title);

        initLayout();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // exit() swallows IllegalStateException, so when the fragment resumes after a completed
        // save this repeats the same tab choice and the switch to the main stack.
        if (savingCompleted) {
            mainActivity.hideProgressDialog();

            ProfileManager.getInstance().getAppPreferences().edit().putString("CONNECTIONS_DEPARTURES_SELECTED_TAB","trip_monitoring").commit();
            mainActivity.changeForegroundStack(0);
            mainActivity.openMainFragmentInStack();
        }

        // Re-syncs each line row's checkbox with its journey's threshold, where -1 means
        // unchecked; rows without a journey tag are skipped.
        if (affectedLinesLayout != null && affectedLinesLayout.getChildCount() != 0) {
            for (int i = 0; i < affectedLinesLayout.getChildCount(); i++) {
                WhiteBackgroundButton whiteButton = (WhiteBackgroundButton) affectedLinesLayout.getChildAt(i);
                if (whiteButton.getTag() == null || !(whiteButton.getTag() instanceof  TripMonitoringJourney))
                    continue;

                if (((TripMonitoringJourney)whiteButton.getTag()).getFilter().getThreshold() == -1)
                    whiteButton.getRightCheckBox().setChecked(false);
                else
                    whiteButton.getRightCheckBox().setChecked(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the token listener set in initPushListener, so the push manager keeps no
        // callback into a destroyed fragment.
        SJPPushNotificationManager.getInstance().setOnNewTokenListener(null);
    }

    /**
     * Builds both push callbacks; the way they answer responses forms the multi-step save sequence
     * started from the menu.
     */
    private void initPushListener() {
         sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener() {
            public void onResponse(String action, HttpResponse httpResponse, String content) {
                // A null response counts as a failure and is reported with code -99.
                if (httpResponse != null) {
                    int code = httpResponse.getStatusLine().getStatusCode();
                    // Both 200 and 204 count as success.
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
                        if (SJPPushNotificationManager.ACTION_TRIP_SUBSCRIBE.equals(action) || SJPPushNotificationManager.ACTION_TRIP_UNSUBSCRIBE.equals(action)) {
                            // In edit mode an unsubscribe is only the first of two steps:
                            // isInEditMode is cleared and saveAndQuit subscribes the edited job,
                            // whose subscribe response then takes this first branch and closes the
                            // screen. For a new job the first response closes it at once.
                            if (!isInEditMode || SJPPushNotificationManager.ACTION_TRIP_SUBSCRIBE.equals(action)) {
                                savingCompleted = true;
                                exit();
                            } else {
                                isInEditMode = false;
                                saveAndQuit();
                            }

                        } else if (SJPPushNotificationManager.ACTION_PROFILE_UPDATE.equals(action) || SJPPushNotificationManager.ACTION_PROFILE_REGISTRATION.equals(action)) {
                            // push notifications are enabled now, so the job can be saved
                            if (isInEditMode && originalTripMonitoringJob.isPushActive())
                                SJPPushNotificationManager.getInstance().unsubscribeToTrip(originalTripMonitoringJob, sjpPushNotificationResponseListener);
                            else
                                saveAndQuit();
                        }
                    }
                    else if (errorDialog == null || !errorDialog.isShowing()) {
                        // Only one error dialog is shown at a time; failures that arrive while it
                        // is visible are dropped.
                        mainActivity.hideProgressDialog();
                        showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), code));
                    }
                } else {
                    if (errorDialog == null || !errorDialog.isShowing()) {
                        mainActivity.hideProgressDialog();
                        showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
                    }
                }
            }
        };

        onNewTokenListener = new SJPPushNotificationResponseListener() {
            public void onNewToken() {
                // Continues only when a save is waiting for the first token after Firebase was
                // initialized; removing the flag keeps later token refreshes from starting another
                // status update.
                if (GlobalDataManager.getInstance().hasGlobalValue(WAITING_FOR_PUSHTOKEN)) {
                    SJPPushNotificationManager.getInstance().updatePushNotificationStatus(true, sjpPushNotificationResponseListener);
                    GlobalDataManager.getInstance().removeGlobalValue(WAITING_FOR_PUSHTOKEN);
                }
            }
        };

        SJPPushNotificationManager.getInstance().setOnNewTokenListener(onNewTokenListener);
    }

    /**
     * Fills the header, the time rows, the info and settings links and the switches, then either
     * requests journeys for a new job or lists the stored lines.
     */
    private void initLayout() {
        ((TextView)rootView.findViewById(R.id.history_trip_origin)).setText(tripMonitoringJob.getOrigin().getFullNameWithoutPlatform());
        ((TextView)rootView.findViewById(R.id.history_trip_destination)).setText(tripMonitoringJob.getDestination().getFullNameWithoutPlatform());

        // Only the first via point is shown, and when it is present the route icon switches to
        // icon_startviaend.
        if (tripMonitoringJob.getVias() != null && tripMonitoringJob.getVias().size() != 0) {
            ViaPoint via = tripMonitoringJob.getVias().get(0);
            TextView viaTextView = rootView.findViewById(R.id.history_trip_via);
            viaTextView.setVisibility(View.VISIBLE);
            viaTextView.setText(via.getPoint().getFullNameWithoutPlatform());

            ImageView imageView = rootView.findViewById(R.id.history_trip_icon);
            imageView.setImageResource(R.drawable.icon_startviaend);
        }

        affectedLinesLayout = (LinearLayout)rootView.findViewById(R.id.affected_lines_layout);
        affectedLinesProgressLayout = (LinearLayout)rootView.findViewById(R.id.affected_lines_progressbar_layout);
        initTimeSettingLayouts();

        informationNotificationsLinesConnectionsButton = rootView.findViewById(R.id.notifications_for_lines_of_connection);
        informationNotificationsLinesConnectionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.addFragment(TripMonitoringInformationFragment.newInstance(AppConfig.getInstance().TripMonitoringInformation_URL));
            }
        });

        goToSettingsButton = rootView.findViewById(R.id.push_notification_preference_dialog_option_goto_settings_button);
        goToSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotificationServiceFragment fragment = new NotificationServiceFragment();

                Bundle bundle = new Bundle();
                bundle.putBoolean("comesFromTripNotification", true);
                fragment.setArguments(bundle);

                mainActivity.addFragment(fragment);
            }
        });

        initSwitches();

        // A new job has no journeys yet, so its lines come from a journey request; an edited job
        // lists its stored journeys.
        if (tripMonitoringJob.getJourneys().size() == 0)
            sendJourneyRequest();
        else
            initLineList();
    }

    /**
     * Wires the four notification checkboxes. "All" sets the other three, and each of those sets
     * "all" to the AND of the three, so "all" is checked only when every type is. The delay
     * settings sublayout is visible only while the delay checkbox is checked.
     */
    private void initSwitches() {
        allMessagesButtonLayout = rootView.findViewById(R.id.push_notification_preference_dialog_option_all_messages);
        allMessagesCheckbox = allMessagesButtonLayout.findViewById(R.id.checkbox_white_backround_checkbox);
        ((TextView)allMessagesButtonLayout.findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.push_notification_preference_dialog_option_all_messages));
        // Every switch starts unchecked, so a new job subscribes to no type until the user ticks
        // one.
        allMessagesCheckbox.setChecked(false);
        allMessagesCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allMessagesCheckbox.isChecked()) {
                    disordersCheckbox.setChecked(true);
                    stopReportsCheckbox.setChecked(true);
                    delayAndCancellationCheckbox.setChecked(true);
                    delayAndCancellationSettingsLayout.setVisibility(View.VISIBLE);
                } else {
                    disordersCheckbox.setChecked(false);
                    stopReportsCheckbox.setChecked(false);
                    delayAndCancellationCheckbox.setChecked(false);
                    delayAndCancellationSettingsLayout.setVisibility(View.GONE);
                }
            }
        });

        disordersButtonLayout = rootView.findViewById(R.id.push_notification_preference_dialog_option_disorders);
        disordersCheckbox = disordersButtonLayout.findViewById(R.id.checkbox_white_backround_checkbox);
        ((TextView)disordersButtonLayout.findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.push_notification_preference_dialog_option_disorders));
        disordersCheckbox.setChecked(false);
        disordersCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allMessagesCheckbox.setChecked(disordersCheckbox.isChecked() && stopReportsCheckbox.isChecked() && delayAndCancellationCheckbox.isChecked());
            }
        });

        stopButtonLayout = rootView.findViewById(R.id.push_notification_preference_dialog_option_stop_reports);
        stopReportsCheckbox = stopButtonLayout.findViewById(R.id.checkbox_white_backround_checkbox);
        ((TextView)stopButtonLayout.findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.push_notification_preference_dialog_option_stop_reports));
        stopReportsCheckbox.setChecked(false);
        stopReportsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allMessagesCheckbox.setChecked(disordersCheckbox.isChecked() && stopReportsCheckbox.isChecked() && delayAndCancellationCheckbox.isChecked());
            }
        });

        delayAndCancellationButtonLayout = rootView.findViewById(R.id.push_notification_preference_dialog_option_delay_and_cancellation);
        delayAndCancellationSettingsLayout = rootView.findViewById(R.id.push_notification_preference_dialog_option_delay_and_cancellation_sublayout);
        delayAndCancellationCheckbox = delayAndCancellationButtonLayout.findViewById(R.id.checkbox_white_backround_checkbox);
        ((TextView)delayAndCancellationButtonLayout.findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.push_notification_preference_dialog_option_delay_and_cancellation));
        delayAndCancellationCheckbox.setChecked(false);
        delayAndCancellationCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delayAndCancellationCheckbox.isChecked())
                    delayAndCancellationSettingsLayout.setVisibility(View.VISIBLE);
                else
                    delayAndCancellationSettingsLayout.setVisibility(View.GONE);

                allMessagesCheckbox.setChecked(disordersCheckbox.isChecked() && stopReportsCheckbox.isChecked() && delayAndCancellationCheckbox.isChecked());
            }
        });

        if (isInEditMode) { // in edit mode only delay and cancellation settings are shown
            stopButtonLayout.setVisibility(View.GONE);
            disordersButtonLayout.setVisibility(View.GONE);
            allMessagesButtonLayout.setVisibility(View.GONE);
            delayAndCancellationButtonLayout.setVisibility(View.GONE);
            // With the delay checkbox forced on, sendNotificationRequest always subscribes the
            // trip when editing.
            delayAndCancellationCheckbox.setChecked(true);
            delayAndCancellationSettingsLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Creates both time pickers with this fragment as their listener and labels the begin, end and
     * weekday rows.
     */
    private void initTimeSettingLayouts() {
        fromTimePickerDialog = new StuttgartTimePicker();
        Bundle fromTimeArguments = new Bundle();
        fromTimeArguments.putLong("SelectedTime", fromTime);
        fromTimePickerDialog.setArguments(fromTimeArguments);
        fromTimePickerDialog.listener = this;

        toTimePickerDialog = new StuttgartTimePicker();
        Bundle toTimeArguments = new Bundle();
        toTimeArguments.putLong("SelectedTime", toTime);
        toTimePickerDialog.setArguments(toTimeArguments);
        toTimePickerDialog.listener = this;

        selectFromTimeButton = (WhiteBackgroundButton)rootView.findViewById(R.id.select_beginning_button);
        selectFromTimeButton.setBoldTitle(getResources().getString(R.string.trip_monitoring_fragment_beginning));
        selectFromTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The arguments are set again on every click so the picker opens at the current
                // fromTime, not at the value it had when it was created.
                Bundle bundle = new Bundle();
                bundle.putLong("SelectedTime", fromTime);
                fromTimePickerDialog.setArguments(bundle);

                fromTimePickerDialog.show(mainActivity.getSupportFragmentManager(), FROM_TIME_PICKER_TAG);
            }
        });
        // The string template's [TIME] placeholder is replaced with the formatted begin time; the
        // end row below works the same way.
        selectFromTimeButton.setLightRightText(getContext().getString(R.string.trip_monitoring_fragment_item_time_template).replace("[TIME]", DateTimeHelper.getTimeString(fromTime, "HH:mm", "HHmm")));

        selectToButton = (WhiteBackgroundButton)rootView.findViewById(R.id.select_end_button);
        selectToButton.setBoldTitle(getResources().getString(R.string.trip_monitoring_fragment_end));
        selectToButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putLong("SelectedTime", toTime);
                toTimePickerDialog.setArguments(bundle);

                toTimePickerDialog.show(mainActivity.getSupportFragmentManager(), TO_TIME_PICKER_TAG);
            }
        });
        selectToButton.setLightRightText(getContext().getString(R.string.trip_monitoring_fragment_item_time_template).replace("[TIME]", DateTimeHelper.getTimeString(toTime, "HH:mm", "HHmm")));

        selectWeekdaysButton = (WhiteBackgroundButton)rootView.findViewById(R.id.select_weekdays_button);
        selectWeekdaysButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // The dialog gets the live selection map and this fragment as its listener; the
                // result arrives in onWeekdaySelectionChanged.
                WeekdaysSelectionDialog weekdaysSelectionDialog = new WeekdaysSelectionDialog(context, mainActivity, TripMonitoringFragment.this, selectedWeekdays);
                weekdaysSelectionDialog.show();
            }
        });
        refreshSelectWeekDaysButton();
    }

    /**
     * Sorts the job's journeys in place by line in natural order, so the sorted order is also the
     * order that gets saved, then rebuilds one row per journey that has a line.
     */
    private void initLineList() {
        NaturalOrderComparatorForLines naturalOrderComparator = new NaturalOrderComparatorForLines(true);
        Collections.sort(this.tripMonitoringJob.getJourneys(), new Comparator<TripMonitoringJourney>()
        {
            public int compare(TripMonitoringJourney journey1, TripMonitoringJourney journey2)
            {
                return naturalOrderComparator.compare(journey1.getLine(), journey2.getLine());
            }
        });

        affectedLinesLayout.removeAllViews();
        for (TripMonitoringJourney tripMonitoringJourney : tripMonitoringJob.getJourneys()) {
            Line line = tripMonitoringJourney.getLine();
            if (line == null)
                continue;

            WhiteBackgroundButton lineButton = new WhiteBackgroundButton(context);
            lineButton.setBackgroundLayout(context, R.layout.button_white_background_trip_monitoring_line);
            // The same journey is tagged on the row and on its checkbox; onClick tells the two
            // apart by the view's type.
            lineButton.setTag(tripMonitoringJourney);

            // With a sub mode the lookup first tries a color resource named mot<type>_<sub>, then
            // falls back to the drawable mot<type>; type 4 with sub 2 tries mot4_2, then mot4. If
            // neither exists, no icon is set.
            int icon = 0;
            if (line.getSubMot() > 0)
                icon = mainActivity.getResources().getIdentifier("mot" + line.getMotType() + "_" + line.getSubMot(), "color", context.getPackageName());

            if (icon == 0)
                icon = mainActivity.getResources().getIdentifier("mot" + line.getMotType(), "drawable", context.getPackageName());

            if (icon > 0)
                lineButton.setLeftIcon(icon);

            if (line.getDestination() != null && !line.getDestination().isEmpty())
                lineButton.setBoldTitle(line.getNumber() + " "+  line.getDestination());
            else
                lineButton.setBoldTitle(line.getNumber());

            lineButton.setOnClickListener(this);
            lineButton.getRightCheckBox().setOnClickListener(this);
            lineButton.getRightCheckBox().setTag(tripMonitoringJourney);
            affectedLinesLayout.addView(lineButton);

            // A threshold of -1 marks the line as not monitored.
            if (tripMonitoringJourney.getFilter().getThreshold() == -1)
                lineButton.getRightCheckBox().setChecked(false);
            else
                lineButton.getRightCheckBox().setChecked(true);
        }

    }

    /**
     * Turns either time form into minutes after midnight. Values up to 2400 are read as HHmm, so
     * 1730 gives 17*60+30 = 1050; larger values are epoch milliseconds read in the device's
     * default time zone.
     */
    private static int toMinutesOfDay(long time) {
        if (time <= 2400L)
            return (int) (time / 100 * 60 + time % 100);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Asks the journey planner for trips within the window. The rows are cleared and the spinner
     * shown first, and onResponseReceived or onAborted ends the wait.
     */
    private void sendJourneyRequest() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                affectedLinesLayout.removeAllViews();
                affectedLinesProgressLayout.setVisibility(View.VISIBLE);
            }
        });

        // Duration is in minutes. With a start and end in milliseconds at 17:30 and 19:30 it is
        // 7,200,000 / 60000 = 120; with an HHmm end such as 1930 it is 1170 - 1050 = 120.
        int duration = 0;
        long realFromTime = fromTime;
        if (fromTime > 2400L) {
            duration = (int) (toTime > 2400L ? (toTime - fromTime) / 60000.0 : toMinutesOfDay(toTime) - toMinutesOfDay(fromTime));
        } else {
            // An HHmm value is parsed into a time of day, then given the current year, month and
            // day of month so the request has a full timestamp. If parsing fails, 0 is sent as the
            // start time.
            try {
                duration = toMinutesOfDay(toTime) - toMinutesOfDay(fromTime);
                Date currentTime = new Date();
                Date fromTimeDate = new SimpleDateFormat("HHmm").parse(String.format("%04d", fromTime));
                fromTimeDate.setYear(currentTime.getYear());
                fromTimeDate.setMonth(currentTime.getMonth());
                fromTimeDate.setDate(currentTime.getDate());
                realFromTime = fromTimeDate.getTime();
            }
            catch (Exception e)
            {
                realFromTime = 0L;
            }
        }

        // The constructor that takes vias is used only when the job has at least one.
        if (tripMonitoringJob.getVias().size() > 0)
            journeyRequest = new JourneyRequest(tripMonitoringJob.getOrigin(), tripMonitoringJob.getDestination(), tripMonitoringJob.getVias(), realFromTime, duration, this);
        else
            journeyRequest = new JourneyRequest(tripMonitoringJob.getOrigin(), tripMonitoringJob.getDestination(), realFromTime, duration, this);

        // Runs before start() so that anything the profile manager puts into the extra parameters
        // is sent with this request.
        ProfileManager.getInstance().addTripParameter(journeyRequest.getAdditionalParameters(), null);

        journeyRequest.start();
    }

    /**
     * Writes the window and weekdays into every journey filter, then sends one subscription per
     * checked type; each call reports back to sjpPushNotificationResponseListener.
     */
    private void sendNotificationRequest() {
        // Filters get HHmm integers: a millisecond value is formatted as HHmm and parsed, so 17:30
        // becomes 1730, and an HHmm value is kept as it is.
        int fromTime = (int)this.fromTime;
        if (this.fromTime > 2400L) {
            fromTime = Integer.parseInt(DateTimeHelper.getTimeString(this.fromTime, "HHmm"));
        }

        int toTime = (int)this.toTime;
        if (this.toTime > 2400L) {
            toTime = Integer.parseInt(DateTimeHelper.getTimeString(this.toTime, "HHmm"));
        }

        // One character per map entry in insertion order; with the default Monday-to-Sunday order,
        // Monday to Friday gives 1111100.
        StringBuilder binaryString = new StringBuilder();
        for (Map.Entry<Integer, Boolean> weekday : selectedWeekdays.entrySet()) {
            if (weekday.getValue())
                binaryString.append("1");
            else
                binaryString.append("0");
        }

        // move last digit to beginning, last digit is weekday "1" => Sunday
        int weekdaysDecimal = Integer.parseInt(binaryString.charAt(binaryString.length() - 1) + binaryString.toString().substring(0, binaryString.length() - 1), 2);

        // Continuing the example, 1111100 becomes 0111110, which is 62; the same times and weekday
        // value go into every journey's filter.
        for (TripMonitoringJourney tripMonitoringJourney : tripMonitoringJob.getJourneys()) {
            tripMonitoringJourney.getFilter().setFromTime(fromTime);
            tripMonitoringJourney.getFilter().setToTime(toTime);
            tripMonitoringJourney.getFilter().setWeekdaysDecimal(weekdaysDecimal);
        }

        // Only this subscription leads to the screen closing through its response, and it also
        // marks the job as push active.
        if (delayAndCancellationCheckbox.isChecked()) {
            tripMonitoringJob.setPushActive(true);

            SJPPushNotificationManager.getInstance().subscribeToATrip(tripMonitoringJob, sjpPushNotificationResponseListener);
        }

        // Origin and destination are added only if they are stops; nothing is sent when neither
        // is.
        if (stopReportsCheckbox.isChecked()) {
            ArrayList<Odv> stops = new ArrayList<>();
            if (tripMonitoringJob.getOrigin().isStop())
                stops.add(tripMonitoringJob.getOrigin());
            if (tripMonitoringJob.getDestination().isStop())
                stops.add(tripMonitoringJob.getDestination());

            if (stops.size() > 0)
                SJPPushNotificationManager.getInstance().subscribeToStops(stops, sjpPushNotificationResponseListener);
        }

        // Lines with threshold -1 are left out, and each other line gets a push property if
        // missing, carrying its journey's threshold; the call is made even when the list ends up
        // empty.
        if (disordersCheckbox.isChecked()) {
            ArrayList<Line> lines = new ArrayList<>();

            for (TripMonitoringJourney tripMonitoringJourney : tripMonitoringJob.getJourneys()) {
                if (tripMonitoringJourney.getFilter().getThreshold() == -1)
                    continue;

                Line line = tripMonitoringJourney.getLine();
                if (line.getPushProperty() == null)
                    line.initPushProperty();

                line.getPushProperty().setThreshold(tripMonitoringJourney.getFilter().getThreshold());

                lines.add(tripMonitoringJourney.getLine());
            }

            SJPPushNotificationManager.getInstance().subscribeToLines(lines ,sjpPushNotificationResponseListener);
        }
        // Only the trip's response closes the screen. Without delay and cancellation no trip is
        // subscribed, so navigation happens here.
        if (!delayAndCancellationCheckbox.isChecked()) {
            mainActivity.hideProgressDialog();
            mainActivity.goBackOnFragmentStack();
        }
    }

    /**
     * A failed line lookup only hides the spinner and leaves the rows cleared by
     * sendJourneyRequest empty; any other aborted request shows a server error with its return
     * code.
     */
    public void onAborted(HttpRequest httpRequest) {
        if (httpRequest instanceof  JourneyRequest) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    affectedLinesProgressLayout.setVisibility(View.GONE);
                }
            });

        } else if (errorDialog == null || !errorDialog.isShowing()) {
            mainActivity.hideProgressDialog();
            showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), httpRequest.getReturnCode()));
        }
    }

    /**
     * Partial content updates are ignored; only the final response is used.
     */
    public void onContentUpdate(HttpRequest httpRequest) {
        return;
    }

    /**
     * Replaces the job's journeys with the response's on the UI thread and gives each the current
     * window and weekdays. Thresholds are normalised: -1 becomes 5, so every found line starts
     * monitored, and values below 3 are raised to 3, so 2 becomes 3 and 7 stays 7.
     */
    public void onResponseReceived(HttpRequest httpRequest) {
        if (httpRequest instanceof  JourneyRequest) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    tripMonitoringJob.getJourneys().clear();
                    tripMonitoringJob.getJourneys().addAll(((JourneyRequest) httpRequest).getJourneys());
                    for (TripMonitoringJourney tripMonitoringJourney : tripMonitoringJob.getJourneys()) {
                        tripMonitoringJourney.getFilter().setSelectedWeekdays(selectedWeekdays);
                        tripMonitoringJourney.getFilter().setFromTime(fromTime);
                        tripMonitoringJourney.getFilter().setToTime(toTime);
                        if (tripMonitoringJourney.getFilter().getThreshold() == -1) {
                            tripMonitoringJourney.getFilter().setThreshold(5);
                        }
                        else if (tripMonitoringJourney.getFilter().getThreshold() < 3) {
                            // enforce a minimum threshold of 3
                            tripMonitoringJourney.getFilter().setThreshold(3);
                        }
                    }
                    initLineList();
                    affectedLinesProgressLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Android toggles a checkbox before calling its click listener, so isChecked() here is already
     * the new state. Re-checking a box keeps an earlier threshold and replaces only -1.
     */
    public void onClick(View view) {
        if (view.getTag() != null && view.getTag() instanceof  TripMonitoringJourney && view instanceof CheckBox) { // checkbox was clicked
            if (!((CheckBox)view).isChecked()) // if checkbox was unchecked, mark threshold as disabled
                ((TripMonitoringJourney)view.getTag()).getFilter().setThreshold(-1);
            else
                if (((TripMonitoringJourney)view.getTag()).getFilter().getThreshold() == -1)
                ((TripMonitoringJourney)view.getTag()).getFilter().setThreshold(5); //  if threshold is still disabled, set default value
        } else if (view.getTag() != null && view.getTag() instanceof  TripMonitoringJourney) { //whitebackground button was clicked
            // The dialog gets this fragment as its threshold listener; onThresholdChanged then
            // rebuilds the rows.
            ThresholdSelectionDialogDialog thresholdSelectionDialogDialog = new ThresholdSelectionDialogDialog(context, mainActivity, this, (TripMonitoringJourney)view.getTag());
            thresholdSelectionDialogDialog.show();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.trip_monitoring, menu);
    }

    /**
     * Replaces the map with the dialog's result; journeys take it on the next save or the next
     * journey response.
     */
    public void onWeekdaySelectionChanged(LinkedHashMap<Integer, Boolean> weekdaySelection) {
        this.selectedWeekdays = weekdaySelection;
        refreshSelectWeekDaysButton();
    }

    /**
     * Rebuilds all rows so that the checkbox states match the changed threshold.
     */
    public void onThresholdChanged(TripMonitoringJourney tripMonitoringJourney) {
        initLineList();
    }

    /**
     * A save starts here. It is ignored while no lines are loaded or the line lookup is still
     * running. Push is needed when the job is push active or being edited, while a new job without
     * push saves at once.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_save_monitoring) {
            if (tripMonitoringJob.getJourneys().size() == 0)
                return super.onOptionsItemSelected(item);

            if (journeyRequest != null && journeyRequest.isActive()) { // if is still sending journey request abort any saving request
                return super.onOptionsItemSelected(item);
            }

            mainActivity.runOnUiThread(
                    new Runnable() {
                public void run() {
                    mainActivity.showProgressDialog(context.getResources().getString(R.string.please_wait_with_dots), null, false);
                }
            });

            if(tripMonitoringJob.isPushActive() ||  isInEditMode) { // push notifications are needed

                // If push is already on, edit mode first removes the original subscription;
                // otherwise saving starts at once.
                if (SJPPushNotificationManager.getInstance().isPushNotificationEnabled()) {

                    if (isInEditMode && originalTripMonitoringJob.isPushActive())  // unsubscribe first, the job is saved again after the response
                        SJPPushNotificationManager.getInstance().unsubscribeToTrip(originalTripMonitoringJob, sjpPushNotificationResponseListener);
                    else
                        saveAndQuit();

                } else {
                    // Push is off, so the user is asked to enable it. Yes initializes Firebase on
                    // first use and waits for a token, which onNewTokenListener picks up; if
                    // Firebase is already initialized, it updates the push status directly. Either
                    // way, the profile response in the listener continues the save. No goes back
                    // without saving.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.fragment_notification_push_is_disabled);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (!GlobalDataManager.getInstance().hasGlobalValue("IS_FIREBASE_INITIALIZED")) {
                                dialog.dismiss();

                                mainActivity.showProgressDialog();
                                FirebaseApp.initializeApp(context);
                                GlobalDataManager.getInstance().saveGlobalValue("IS_FIREBASE_INITIALIZED", true);
                                GlobalDataManager.getInstance().saveGlobalValue(WAITING_FOR_PUSHTOKEN, true);
                            } else
                                SJPPushNotificationManager.getInstance().updatePushNotificationStatus(true, sjpPushNotificationResponseListener);
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mainActivity.hideProgressDialog();
                            mainActivity.goBackOnFragmentStack();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            } else { // save directly
                saveAndQuit();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the selected days, Monday first, as short names joined by commas, read from string
     * resources day_in_week_<Calendar constant>_short; Monday to Friday reads day_in_week_2_short
     * to day_in_week_6_short. The map needs a key for every day, since its Boolean is unboxed.
     */
    private void refreshSelectWeekDaysButton() {
        ArrayList<Integer> days = new ArrayList<>();
        days.add(Calendar.MONDAY);
        days.add(Calendar.TUESDAY);
        days.add(Calendar.WEDNESDAY);
        days.add(Calendar.THURSDAY);
        days.add(Calendar.FRIDAY);
        days.add(Calendar.SATURDAY);
        days.add(Calendar.SUNDAY);

        StringBuilder weekdays = new StringBuilder();
        for (int i=0; i<days.size(); i++) {
            int day = days.get(i);
            int weekdayShort = context.getResources().getIdentifier(
                    "day_in_week_" + day + "_short", "string", context.getPackageName());

            if (selectedWeekdays.get(day)) {
                // A separator is added only after a day has been appended, so unselected leading
                // days leave no stray comma.
                if (i != 0 && weekdays.length() != 0)
                    weekdays.append(", ");
                weekdays.append(context.getString(weekdayShort));
            }
        }
        selectWeekdaysButton.setBoldTitle(weekdays.toString());
    }

    /**
     * Applies a picked time, moves the end to two hours after the begin if it would fall before
     * it, and then reloads the lines, because the window decides which journeys are found.
     */
    @Override
    public void timePickerDoneButtonClicked(long millis, boolean isSet) {
        // A picker closed without setting a time changes nothing.
        if (!isSet)
            return;

        // The branch is chosen by comparing each picker's tag with its constant by reference, and
        // the from picker is checked first.
        if (fromTimePickerDialog.getTag() == FROM_TIME_PICKER_TAG) {
            fromTime = millis;
            selectFromTimeButton.setLightRightText(getContext().getString(R.string.trip_monitoring_fragment_item_time_template).replace("[TIME]", DateTimeHelper.getTimeString(fromTime, null)));

        } else if (toTimePickerDialog.getTag() == TO_TIME_PICKER_TAG) {
            toTime = millis;
            selectToButton.setLightRightText(getContext().getString(R.string.trip_monitoring_fragment_item_time_template).replace("[TIME]", DateTimeHelper.getTimeString(toTime, null)));
        }
        // Millisecond ends are compared directly and HHmm ends by minutes of day; a begin of 1800
        // with an end of 1730 gives 1080 > 1050, so the end is moved.
        if (toTime > 2400L ? fromTime > toTime : toMinutesOfDay(fromTime) > toMinutesOfDay(toTime)) { // if end time is before begin time, update end time
            toTime = fromTime + 120 * 60 * 1000; //+ 2h
            selectToButton.setLightRightText(getContext().getString(R.string.trip_monitoring_fragment_item_time_template).replace("[TIME]", DateTimeHelper.getTimeString(toTime, null)));
        }
        sendJourneyRequest();
    }

    /**
     * Needs an active or connecting network; when offline it drops the progress dialog and shows a
     * no-connection alert. When online it copies the window and weekdays into every journey, gives
     * a new job an id and sends the subscriptions.
     */
    private void saveAndQuit() {
        ConnectivityManager connMgr = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            for (TripMonitoringJourney tripMonitoringJourney : tripMonitoringJob.getJourneys()) {
                tripMonitoringJourney.getFilter().setSelectedWeekdays(selectedWeekdays);
                tripMonitoringJourney.getFilter().setFromTime(fromTime);
                tripMonitoringJourney.getFilter().setToTime(toTime);
            }

            // A new job gets, as a string, the smallest non-negative number not used as an id by
            // the stored jobs: ids 0, 1 and 3 give 2, and no stored jobs give 0.
            if (tripMonitoringJob.getId() == null) { // set id for new job
                ArrayList<TripMonitoringJob> tripMonitoringJobList = ProfileManager.getInstance().getTripMonitoringJobs();
                if (tripMonitoringJobList.size() == 0) {
                    tripMonitoringJob.setId("0");
                } else {
                    boolean idFound = false;
                    int i = 0;
                    while (idFound == false) {
                        boolean checkIt = false;
                        for (TripMonitoringJob tripMonitoringJob : tripMonitoringJobList) {
                            if (tripMonitoringJob.getId().equals("" + i))
                                checkIt = true;
                        }
                        if (!checkIt) { // id is not used yet
                            tripMonitoringJob.setId("" + i);
                            idFound = true;
                        }
                        i++;
                    }
                }
            }

            // sendNotificationRequest rewrites the filter times set above as HHmm integers.
            sendNotificationRequest();
        } else {
            mainActivity.hideProgressDialog();

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.no_connection).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Closes the screen after a successful subscribe. It remembers the trip monitoring tab, then
     * opens the main fragment when stack 0 is selected, or else goes back and switches to stack 0.
     * An IllegalStateException from this navigation is printed and ignored; onResume repeats the
     * navigation because savingCompleted is set before exit is called.
     */
    private void exit() {
        try {
            mainActivity.hideProgressDialog();

            // apply() stores the tab choice asynchronously, whereas onResume writes the same value
            // with commit().
            ProfileManager.getInstance().getAppPreferences().edit().putString("CONNECTIONS_DEPARTURES_SELECTED_TAB","trip_monitoring").apply();
            if (mainActivity.getSelectedBackStack() == 0)
                mainActivity.openMainFragmentInStack();
            else {
                mainActivity.goBackOnFragmentStack();
                mainActivity.changeForegroundStack(0);
            }
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
