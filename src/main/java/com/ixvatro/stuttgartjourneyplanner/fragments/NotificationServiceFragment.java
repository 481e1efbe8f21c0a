/*
 * Shows and edits the user's push-notification settings: a master switch, generic messages, line
 * choices grouped by transport mode, subscribed stops and monitored trips. refresh() reads the
 * current state from ProfileManager and SJPPushNotificationManager and redraws the views. Changes
 * are sent through SJPPushNotificationManager with one shared response listener, which branches on
 * the request URL and updates the UI on the main thread. When no lines are cached,
 * sendLinesRequest starts a refresh in GlobalDataManager and refreshListRunnable polls until it
 * ends. The first time push is enabled, the flow goes through showAllowPushDialog and a waiting
 * flag that onNewTokenListener consumes to replay the checkbox click.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationResponseListener;
import com.ixvatro.stuttgartjourneyplanner.utils.ErrorHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPTextHelper;
import com.ixvatro.stuttgartjourneyplanner.views.SJPOdvView;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;

/**
 * Serves as the click listener for the two settings checkboxes and as the long-click listener for
 * each stop row built by showSelectedStops; onClick ignores any view that is not a CheckBox.
 */
public class NotificationServiceFragment extends SJPFragment implements View.OnLongClickListener, View.OnClickListener {
    /**
     * GlobalDataManager key set when the user confirms the allow-push dialog. onNewTokenListener
     * checks it and removes it, so only the first token that arrives after confirmation completes
     * the pending activation.
     */
    public static final String WAITING_FOR_PUSHTOKEN = "WAITINGFORPUSHTOKEN";

    /**
     * Inflated in onCreateView; every later findViewById lookup goes through this root, so
     * initLayout and refresh must not run before it is set.
     */
    private ScrollView rootView;

    /**
     * Stop whose unsubscribe request is in flight. onLongClick sets it before sending the request,
     * and the ACTION_STOP_UNSUBSCRIBE success branch removes it from the stored stops and then
     * clears it.
     */
    private Odv unsubscribtedStop;

    private CheckBox activatePushNotificationCheckBox;
    private TextView pushNotificationDisabledHint;
    /**
     * Holds the per-mode line buttons and the stop list; toggleNotificationCategoriesVisibility
     * shows it only while push is enabled.
     */
    private LinearLayout notificationCategories;

    private CheckBox enableGenericMessagesCheckBox;

    private WhiteBackgroundButton sBahnSelection;
    private WhiteBackgroundButton rBahnSelection;
    private WhiteBackgroundButton uBahnSelection;
    private WhiteBackgroundButton busSelection;

    private LinearLayout stopsContainer;

    private WhiteBackgroundButton selectStop;

    /**
     * Read from the "comesFromTripNotification" argument; while true, onBackPressed also calls the
     * activity's own back handling once.
     */
    private boolean comesFromTripNotification = false;

    private WhiteBackgroundButton newFeaturesButton;

    /**
     * Tells the ERROR_SERVER retry which request to repeat: true after a failed profile
     * registration, which retries registration; false after a failed line sync, which retries the
     * sync.
     */
    private boolean isFireBaseError = false;

    /**
     * One listener is passed to every request made here, so its callback must tell requests apart
     * by the url argument. Each UI change it makes is posted through runOnUiThread.
     */
    private SJPPushNotificationResponseListener sjpPushNotificationResponseListener;
    /**
     * Registered with SJPPushNotificationManager in onCreate and cleared in onDestroy, so token
     * callbacks only reach a live fragment.
     */
    private SJPPushNotificationResponseListener onNewTokenListener;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, which here is the
     * fragment's main thread, so refreshListRunnable runs there.
     */
    private Handler syncHandler = new Handler();
    /**
     * Polls the line refresh started by sendLinesRequest. While GlobalDataManager reports
     * isRefreshingLines, it reposts itself 2000 ms later. When the refresh is done, a non-empty
     * line list finishes the sync; a null or empty list shows a server error with isFireBaseError
     * false, so Retry syncs the lines again.
     */
    final Runnable refreshListRunnable = new Runnable() {
        @Override
        public void run() {
            //Only continue while the fragment is visible
            if(isVisible()) {
                if (GlobalDataManager.getInstance().isRefreshingLines) {
                    syncHandler.postDelayed(refreshListRunnable, 2000);
                } else if (GlobalDataManager.getInstance().getLines() != null && GlobalDataManager.getInstance().getLines().size() != 0) {
                    // The lines arrived, so the progress dialog is hidden and refresh() redraws
                    // the line summaries from the new data.
                    synchronizationFinished();
                } else // Failed
                    showServerError(false);
            }
        }
    };
    /**
     * Passed as POINT_TYPE to the stop selection fragment opened by the select-stop button.
     */
    public static final String STOP_FOR_PUSH = "STOP_FOR_PUSH";
    /**
     * Maps each line to whether notifications for it are selected. refresh() takes it from
     * ProfileManager and then removes entries with extension "e". A null or empty map makes a
     * successful registration, or a no-network retry, start a line sync.
     */
    private HashMap<Line, Boolean> notificationLinesMap;
    /**
     * Stored notification stops, sorted by name in refresh() before they are drawn.
     */
    private ArrayList<Odv> notificationStopsList;
    /**
     * The trip list is rebuilt after a trip subscribe or unsubscribe response only while this
     * count is zero.
     */
    private int requestCount = 0;
    private boolean waitingForRegistration = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handles the result of every push request. A null response counts as no HTTP answer; a
        // status of 200 or 204 is success; any other status is an error. In each case the real
        // work is posted to the UI thread.
        sjpPushNotificationResponseListener = new SJPPushNotificationResponseListener() {
            @Override
            public void onResponse(final String url, final HttpResponse response, final String resp) {
                if(response == null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The callback can arrive after the fragment has been detached.
                            // isAdded guards getContext and the dialog, which need an attached
                            // fragment.
                            if(isAdded()) {
                                mainActivity.hideProgressDialog();
                                showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
                            }
                        }
                    });

                    return;
                }

                final int statusCode = response.getStatusLine().getStatusCode();
                // Both 200 and 204 count as success. Each branch below decides, by its URL action,
                // how to treat resp.
                if (statusCode == 200 || statusCode == 204) //OK
                {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The registration result is handled before the isAdded check. resp
                            // must parse as a number greater than zero: "42" proceeds, while "0",
                            // "-1" or a non-numeric body show a registration error with isFbError
                            // true.
                            if(SJPPushNotificationManager.ACTION_PROFILE_REGISTRATION.equals(url)){
                                try {
                                    if(Long.parseLong(resp) > 0){
                                        // Registration succeeded. Lines are fetched without a
                                        // progress dialog if none are cached yet; otherwise the
                                        // sync is simply marked finished.
                                        if(notificationLinesMap == null || notificationLinesMap.size() == 0) {
                                            sendLinesRequest(false);
                                        }else{
                                            synchronizationFinished();
                                        }

                                        // The checkbox is brought in line with the manager's
                                        // stored state. Its click listener is detached until the
                                        // categories and lists are redrawn, then put back.
                                        activatePushNotificationCheckBox.setOnClickListener(null);
                                        activatePushNotificationCheckBox.setChecked(SJPPushNotificationManager.getInstance().isPushNotificationEnabled());
                                        toggleNotificationCategoriesVisibility();
                                        refresh();
                                        activatePushNotificationCheckBox.setOnClickListener(NotificationServiceFragment.this);
                                    }else{
                                        showServerError(true);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    showServerError(true);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    showServerError(true);
                                }
                            }else {
                                if (isAdded()) {
                                    // Unsubscribe succeeded: the pending stop is removed from the
                                    // stored list, the list is saved and the view redrawn. If the
                                    // stored stops are null, nothing changes and unsubscribtedStop
                                    // keeps its value.
                                    if (SJPPushNotificationManager.ACTION_STOP_UNSUBSCRIBE.equals(url)) {
                                        if (unsubscribtedStop != null) {
                                            ArrayList<Odv> stops = ProfileManager.getInstance().getNotificationStops();

                                            if (stops != null) {
                                                stops.remove(unsubscribtedStop);
                                                ProfileManager.getInstance().updateNotificationStops(stops);
                                                unsubscribtedStop = null;
                                                refresh();
                                            }
                                        }
                                    } else if (SJPPushNotificationManager.ACTION_PROFILE_REGISTRATION.equals(url)) {
                                        try {
                                            if (Integer.parseInt(resp) > 0) {
                                                if (notificationLinesMap == null || notificationLinesMap.size() == 0) {
                                                    sendLinesRequest(false);
                                                } else {
                                                    synchronizationFinished();
                                                }

                                                activatePushNotificationCheckBox.setOnClickListener(null);
                                                activatePushNotificationCheckBox.setChecked(SJPPushNotificationManager.getInstance().isPushNotificationEnabled());
                                                toggleNotificationCategoriesVisibility();
                                                refresh();
                                                activatePushNotificationCheckBox.setOnClickListener(NotificationServiceFragment.this);
                                            } else {
                                                showServerError(true);
                                            }
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            showServerError(true);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            showServerError(true);
                                        }

                                    } else if (SJPPushNotificationManager.ACTION_TRIP_SUBSCRIBE.equals(url) || SJPPushNotificationManager.ACTION_TRIP_UNSUBSCRIBE.equals(url)) {
                                        // Trip subscription changes only rebuild the trip list;
                                        // the stored jobs are read again from ProfileManager.
                                        if (requestCount == 0)
                                            initTripMonitoringViews();
                                    } else if (SJPPushNotificationManager.ACTION_PROFILE_UPDATE.equals(url)) {
                                        activatePushNotificationCheckBox.setOnClickListener(null);
                                        activatePushNotificationCheckBox.setChecked(SJPPushNotificationManager.getInstance().isPushNotificationEnabled());
                                        toggleNotificationCategoriesVisibility();
                                        refresh();

                                        activatePushNotificationCheckBox.setOnClickListener(NotificationServiceFragment.this);
                                    }

                                    // For every success other than registration, the progress
                                    // dialog is hidden here, and only while the fragment is
                                    // attached.
                                    mainActivity.hideProgressDialog();
                                }
                            }
                        }
                    });
                    Boolean respValue = Boolean.valueOf(resp);
                } else {
                    // Error status. A failed profile update first puts the checkbox back to the
                    // stored state; then the user may be told that no line is selected, and a
                    // server error dialog shows the status code.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded()){
                                if (SJPPushNotificationManager.ACTION_PROFILE_UPDATE.equals(url)) {
                                    activatePushNotificationCheckBox.setOnClickListener(null);
                                    activatePushNotificationCheckBox.setChecked(SJPPushNotificationManager.getInstance().isPushNotificationEnabled());
                                    toggleNotificationCategoriesVisibility();

                                    activatePushNotificationCheckBox.setOnClickListener(NotificationServiceFragment.this);
                                }

                                // Shows the hint when push is on and no value in the map is true.
                                // For example, {S1:false, U5:false} shows it, and so does an empty
                                // map.
                                if(activatePushNotificationCheckBox.isChecked() && notificationLinesMap != null && !notificationLinesMap.values().contains(true)){//there are no selected lines
                                    new AlertDialog.Builder(getContext()).setMessage(R.string.fragment_notification_service_no_lines_selected).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                                }

                                mainActivity.hideProgressDialog();
                                // The error text comes from ErrorHelper for the actual HTTP status
                                // code; no retry type other than ERROR_SERVER is used here.
                                showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), statusCode));
                            }
                        }
                    });
                    Log.i("KA", "Update request statuscode: " + statusCode);
                }
            }
        };

        // Acts only when the allow-push dialog set WAITING_FOR_PUSHTOKEN. At that point the
        // checkbox is checked and IS_FIREBASE_INITIALIZED is set, so the replayed onClick skips
        // the dialog and goes on to the token check and the status update.
        onNewTokenListener = new SJPPushNotificationResponseListener() {
            @Override
            public void onNewToken() {
                if(GlobalDataManager.getInstance().hasGlobalValue(WAITING_FOR_PUSHTOKEN)){
                    mainActivity.hideProgressDialog();
                    NotificationServiceFragment.this.onClick(activatePushNotificationCheckBox);

                    // The key is removed after the replay, so later token refreshes do not toggle
                    // push again.
                    GlobalDataManager.getInstance().removeGlobalValue(WAITING_FOR_PUSHTOKEN);
                }
            }
        };

        SJPPushNotificationManager.getInstance().setOnNewTokenListener(onNewTokenListener);

        // Arguments are optional; without them the fragment behaves as if it was opened normally.
        if(getArguments() != null)
            comesFromTripNotification = getArguments().getBoolean("comesFromTripNotification", false);

        syncHandler = new Handler();
    }

    /**
     * When opened from a trip notification, the flag is cleared first so the activity's back
     * handling runs once, and then the superclass result is returned.
     */
    @Override
    public boolean onBackPressed() {
        if(comesFromTripNotification){
            comesFromTripNotification = false;

            mainActivity.onBackPressed();
        }

        return super.onBackPressed();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be a ScrollView, or this cast fails.
        rootView = (ScrollView) inflater.inflate(R.layout.fragment_notification_service, container, false);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.fragment_notification_service_notification_service));

        // initLayout must come first: refresh() uses the checkboxes, the selection buttons and
        // stopsContainer that it looks up.
        initLayout();
        refresh();

        return rootView;
    }

    /**
     * Finds and configures every view, wires the click handlers and builds the trip monitoring
     * list once. refresh() later fills in the values.
     */
    private void initLayout() {
        notificationCategories = (LinearLayout) rootView.findViewById(R.id.notification_categories);

        // Settings
        activatePushNotificationCheckBox = (CheckBox) rootView.findViewById(R.id.push_notifications_enable_disable).findViewById(R.id.checkbox_white_backround_checkbox);
        pushNotificationDisabledHint = (TextView) rootView.findViewById(R.id.push_notification_disabled_hint);

        // If push is already enabled, the hint is hidden. The shortened-hint preference is also
        // recorded, so a later disable shows the short text. Both branches set the same title.
        if(SJPPushNotificationManager.getInstance().isPushNotificationEnabled()){
            pushNotificationDisabledHint.setVisibility(View.GONE);

            // Only the existence of this key matters; toggleNotificationCategoriesVisibility picks
            // the short hint when it is present. commit() writes synchronously.
            if(!ProfileManager.getInstance().getAppPreferences().contains("NOTIFICATION_SERVICE_SHOW_SHORTENED_DEACTIVATED_HINT")) {
                ProfileManager.getInstance().getAppPreferences().edit().putBoolean("NOTIFICATION_SERVICE_SHOW_SHORTENED_DEACTIVATED_HINT", true).commit();
            }

            ((TextView)rootView.findViewById(R.id.push_notifications_enable_disable).findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.fragment_notification_service_notification_enable_disable));
        } else {
            ((TextView)rootView.findViewById(R.id.push_notifications_enable_disable).findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.fragment_notification_service_notification_enable_disable));
        }

        // Sets the categories' visibility and the hint text from the stored push state before any
        // click can happen.
        toggleNotificationCategoriesVisibility();

        // The fragment itself handles clicks; onClick tells the two checkboxes apart by identity.
        activatePushNotificationCheckBox.setOnClickListener(this);

        ((TextView)rootView.findViewById(R.id.push_notifications_enable_generic_messages).findViewById(R.id.checkbox_white_backround_title)).setText(R.string.fragment_notification_service_generic_messages);

        enableGenericMessagesCheckBox = (CheckBox) rootView.findViewById(R.id.push_notifications_enable_generic_messages).findViewById(R.id.checkbox_white_backround_checkbox);
        enableGenericMessagesCheckBox.setOnClickListener(this);

        //Trip monitoring
        initTripMonitoringViews();

        // public transport
        sBahnSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_s);
        // The tag must stay a String: openFilterFragment casts it and passes it as the filter
        // fragment's "Title".
        sBahnSelection.setTag("S-Bahn");
        sBahnSelection.setLeftIcon(R.drawable.mot2);
        sBahnSelection.setBoldTitle("S-Bahn");
        sBahnSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the filter with MOT 2, the same type refresh() groups under this button,
                // and branch "10".
                openFilterFragment(2, "10", view);
            }
        });

        rBahnSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_r);
        rBahnSelection.setTag("R-Bahn");
        rBahnSelection.setLeftIcon(R.drawable.mot0);
        rBahnSelection.setBoldTitle("R-Bahn");
        rBahnSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilterFragment(6, "11", view);
            }
        });

        uBahnSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_u);
        uBahnSelection.setTag("Stadtbahn");
        uBahnSelection.setLeftIcon(R.drawable.mot1);
        uBahnSelection.setBoldTitle("Stadtbahn");
        uBahnSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter is opened with MOT 1 only, while refresh() counts types 1, 9 and 11
                // in this button's summary.
                openFilterFragment(1, "20", view);
            }
        });

        busSelection = (WhiteBackgroundButton) rootView.findViewById(R.id.push_notification_line_selection_bus);
        busSelection.setTag("Bus");
        busSelection.setLeftIcon(R.drawable.mot3);
        busSelection.setBoldTitle("Bus");
        busSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bus lines are opened with an empty branch string.
                openFilterFragment(3, "", view);
            }
        });

        selectStop = (WhiteBackgroundButton) rootView.findViewById(R.id.select_stop_button);
        selectStop.setBoldTitle(getContext().getResources().getString(R.string.fragment_notification_service_select_stop));

        selectStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens stop selection. The chosen stop is not handled here; refresh() in onResume
                // shows it once it is stored in ProfileManager.
                NotificationServiceStopSelectionFragment fragment = new NotificationServiceStopSelectionFragment();
                Bundle args = new Bundle();
                fragment.setArguments(args);
                args.putString("POINT_TYPE", STOP_FOR_PUSH);

                mainActivity.addFragment(fragment);
            }
        });
        stopsContainer = (LinearLayout) rootView.findViewById(R.id.stops_container);

        //New features
        newFeaturesButton = (WhiteBackgroundButton) rootView.findViewById(R.id.new_features_button);
        // Uses the inherited context field, whereas the other texts use getContext().
        newFeaturesButton.setBoldTitle(context.getString(R.string.monitor_new_connection));

        newFeaturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the activity to foreground stack 0 instead of adding a fragment.
                mainActivity.changeForegroundStack(0);
            }
        });
    }

    /**
     * Rebuilds the trip list from the jobs in ProfileManager and hides the whole section when
     * there are none. It is called from initLayout, after a local trip delete, and after trip
     * subscribe or unsubscribe responses.
     */
    private void initTripMonitoringViews(){
        LinearLayout enableTripMonitoring = (LinearLayout) rootView.findViewById(R.id.trip_monitoring_layout);

        if (ProfileManager.getInstance().getTripMonitoringJobs().size() > 0) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout tripMonitoringListLayout = (LinearLayout) rootView.findViewById(R.id.trip_monitoring_list_layout);
            // Old rows are removed first, so repeated calls do not duplicate entries.
            tripMonitoringListLayout.removeAllViews();

            for (final TripMonitoringJob job : ProfileManager.getInstance().getTripMonitoringJobs()) {
                RelativeLayout tripMonitoringListItem = (RelativeLayout) inflater.inflate(R.layout.trip_monitoring_item, tripMonitoringListLayout, false);

                ((RelativeLayout)tripMonitoringListItem.findViewById(R.id.journey_check_layout)).setVisibility(View.GONE);

                ((TextView)tripMonitoringListItem.findViewById(R.id.trip_monitoring_origin)).setText(job.getOrigin().getNameWithoutPlatform());
                ((TextView)tripMonitoringListItem.findViewById(R.id.trip_monitoring_destination)).setText(job.getDestination().getNameWithoutPlatform());

                // Only the first via point is shown, and the route icon changes to the
                // start-via-end icon.
                if(job.getVias().size() > 0){
                    tripMonitoringListItem.findViewById(R.id.trip_monitoring_via).setVisibility(View.VISIBLE);
                    ((TextView)tripMonitoringListItem.findViewById(R.id.trip_monitoring_via)).setText(job.getVias().get(0).getPoint().getNameWithoutPlatform());
                    ((ImageView)tripMonitoringListItem.findViewById(R.id.history_trip_icon)).setImageResource(R.drawable.icon_startviaend);
                }

                // The summary uses only the first journey's filter: its weekday text followed by
                // the from and to times as "HH:mm", joined as "days, from - to".
                if(job.getJourneys().size() > 0){
                    StringBuilder text = new StringBuilder();
                    text.append(SJPTextHelper.getTripMonitoringWeekDaysText(context, job.getJourneys().get(0).getFilter().getSelectedWeekdays()))
                        .append(", ")
                        .append(DateTimeHelper.getTimeString(job.getJourneys().get(0).getFilter().getFromTime(), "HH:mm", "HHmm"))
                        .append(" - ")
                        .append(DateTimeHelper.getTimeString(job.getJourneys().get(0).getFilter().getToTime(), "HH:mm", "HHmm"));

                    ((TextView) tripMonitoringListItem.findViewById(R.id.trip_monitoring_weekdays_from_to_time)).setText(text);
                }

                // The journey check result and its divider are hidden in this list.
                tripMonitoringListItem.findViewById(R.id.journey_check_result).setVisibility(View.GONE);
                tripMonitoringListItem.findViewById(R.id.journey_check_result_divider).setVisibility(View.GONE);

                tripMonitoringListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(job.getOrigin().getName() + " - " + job.getDestination().getName())
                                .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // For a push-active job, the server unsubscribe is sent
                                        // and the list is rebuilt when its response arrives. Other
                                        // jobs are removed locally and the list is rebuilt at
                                        // once.
                                        if(job.isPushActive()){
                                            SJPPushNotificationManager.getInstance().unsubscribeToTrip(job, sjpPushNotificationResponseListener);
                                        }else {
                                            mainActivity.showProgressDialog();

                                            ProfileManager.getInstance().removeNotificationTrip(job);

                                            initTripMonitoringViews();

                                            mainActivity.hideProgressDialog();
                                        }
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.edit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TripMonitoringFragment fragment = new TripMonitoringFragment();
                                        Bundle args = new Bundle();
                                        fragment.setArguments(args);

                                        // The whole job is passed to the edit fragment as a
                                        // Serializable argument.
                                        args.putSerializable("TripMonitoringJob", job);

                                        mainActivity.addFragment(fragment);
                                    }
                                }).show();
                    }
                });

                tripMonitoringListLayout.addView(tripMonitoringListItem);
            }

            enableTripMonitoring.setVisibility(View.VISIBLE);
        } else {
            enableTripMonitoring.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any pending poll, so refreshListRunnable does not run while the fragment is
        // paused.
        syncHandler.removeCallbacks(refreshListRunnable);
    }

    @Override
    public void onDestroy() {
        // Clears the token listener before destruction, so a token arriving later does not call
        // into this fragment.
        SJPPushNotificationManager.getInstance().setOnNewTokenListener(null);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from stored state each time the fragment resumes. Subscriptions are refreshed
        // only when a non-empty device id shows the device is registered.
        refresh();

        if(SJPPushNotificationManager.getInstance().getProfile().deviceId != null && !SJPPushNotificationManager.getInstance().getProfile().deviceId.isEmpty())
            SJPPushNotificationManager.getInstance().refreshAllSubscriptions();
    }

    @Override
    public boolean onLongClick(final View v) {
        // Only stop rows offer deletion. The stop is stored in unsubscribtedStop before the
        // request so that the success response can remove it.
        if (v instanceof SJPOdvView) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog
                    .setMessage(((SJPOdvView) v).getOdv().getFullNameWithoutPlatform())
                    .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainActivity.showProgressDialog();
                            unsubscribtedStop = ((SJPOdvView) v).getOdv();
                            SJPPushNotificationManager.getInstance().unsubscribeToAStop(((SJPOdvView) v).getOdv(), sjpPushNotificationResponseListener);

                            dialog.dismiss();
                        }
                    }).show();
        }
        // Returns false, so the long click is reported as not consumed.
        return false;
    }

    @Override
    protected void onErrorDialogCancelClicked(String errorType) {
        errorDialog.dismiss();
    }

    @Override
    protected void onErrorDialogRetryClicked(String errorType) {
        // Retry dispatch by error type. A no-network retry syncs lines only when none are loaded,
        // or shows the no-network error again if the network is still down.
        if ("ERROR_NO_NETWORK".equals(errorType)) {
            if (isNetworkAvailable()) {
                if(notificationLinesMap == null || notificationLinesMap.size() == 0)
                    sendLinesRequest(true);
            } else {
                showServerErrorDialog(0, "ERROR_NO_NETWORK", ErrorHelper.getErrorMessage(getContext(), -2));
            }
        } else if("ERROR_SERVER".equals(errorType)){
            errorDialog.dismiss();
            // isFireBaseError chooses between repeating the line sync and repeating push
            // registration. Registration is attempted only if Play Services are available.
            if(!isFireBaseError)
                sendLinesRequest(true);
            else{
                if(!ProfileManager.getInstance().checkPlayServices()){
                    mainActivity.hideProgressDialog();
                    showServerErrorDialog(0, "ERROR_NO_GOOGLE_PLAY_SERVICES", getResources().getString(R.string.settings_error_google_play_unavailable));
                }else{
                    SJPPushNotificationManager.getInstance().registerForPushNotification(sjpPushNotificationResponseListener, true);
                }
            }
        } else if("ERROR_NO_GOOGLE_PLAY_SERVICES".equals(errorType)){
            // Retrying the Play Services error only shows it again while the check still fails;
            // otherwise it does nothing more.
            if(!ProfileManager.getInstance().checkPlayServices()){
                mainActivity.hideProgressDialog();
                showServerErrorDialog(0, "ERROR_NO_GOOGLE_PLAY_SERVICES", getResources().getString(R.string.settings_error_google_play_unavailable));
            }
        } else if("ERROR_NO_FIREBASE_TOKEN".equals(errorType)){
            // An empty stored token shows the token error again. Once a token exists, the checkbox
            // is checked and enabling is sent to the server.
            if(ProfileManager.getInstance().getAppPreference(SJPPushNotificationManager.PUSH_DEVICE_TOKEN, "").isEmpty()){
                showServerErrorDialog(0, "ERROR_NO_FIREBASE_TOKEN", getResources().getString(R.string.settings_error_firebase_token_unavailable));
            }else{
                activatePushNotificationCheckBox.setChecked(true);
                mainActivity.showProgressDialog();
                SJPPushNotificationManager.getInstance().updatePushNotificationStatus(true, sjpPushNotificationResponseListener);
            }
        }
    }

    /**
     * Opens the line filter for one transport mode. The MOT, the branch and the button's tag title
     * are passed as arguments.
     */
    private void openFilterFragment(int mot, String branch, View v) {
        SettingsPushNotificationLineSelectionFilterFragment fragment = new SettingsPushNotificationLineSelectionFilterFragment();
        Bundle args = new Bundle();
        args.putInt("MOT", mot);
        args.putString("Branch", branch);
        args.putString("Title", (String) ((WhiteBackgroundButton)v).getTag());
        fragment.setArguments(args);

        mainActivity.addFragment(fragment);
    }

    /**
     * Syncs every view with the stored state. Line and stop summaries are redrawn only while push
     * is enabled, so views left over from an earlier enabled state stay as they were.
     */
    private void refresh() {
        activatePushNotificationCheckBox.setChecked(SJPPushNotificationManager.getInstance().isPushNotificationEnabled());
        // jumpDrawablesToCurrentState skips the check animation for this programmatic change.
        activatePushNotificationCheckBox.jumpDrawablesToCurrentState();

        if(SJPPushNotificationManager.getInstance().isPushNotificationEnabled()){
            // The generic-messages box is only updated when it differs from the profile, so an
            // unchanged box is not redrawn.
            if(enableGenericMessagesCheckBox.isChecked() != SJPPushNotificationManager.getInstance().getProfile().genericMessages){
                enableGenericMessagesCheckBox.setChecked(SJPPushNotificationManager.getInstance().getProfile().genericMessages);
                enableGenericMessagesCheckBox.jumpDrawablesToCurrentState();
            }

            // If ProfileManager returns null, the previously loaded map or list is kept.
            if (ProfileManager.getInstance().getNotificationLines() != null)
                notificationLinesMap = ProfileManager.getInstance().getNotificationLines();
            if (ProfileManager.getInstance().getNotificationStops() != null)
                notificationStopsList = ProfileManager.getInstance().getNotificationStops();

            if(notificationLinesMap != null){
                // remove lines with extension "e"
                for(Iterator<Map.Entry<Line, Boolean>> it = notificationLinesMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Line, Boolean> entry = it.next();
                    if(entry.getKey().getExtension().equalsIgnoreCase("e"))
                        it.remove();
                }

                // Splits the lines into the four button groups by MOT type. Lines with any other
                // type appear in no summary.
                HashMap<Line, Boolean> u = new HashMap<>();
                HashMap<Line, Boolean> s = new HashMap<>();
                HashMap<Line, Boolean> r = new HashMap<>();
                HashMap<Line, Boolean> bus = new HashMap<>();

                if (notificationLinesMap != null) {
                    for (Line line : notificationLinesMap.keySet()) {
                        Boolean isNotificationLine = notificationLinesMap.get(line);
                        // Lines with a null flag are skipped, which keeps showSelectedLines from
                        // unboxing null.
                        if (isNotificationLine == null) continue;

                        // mot types 1, 9 and 11 are grouped as Stadtbahn
                        if (line.getMotType() == 1 || line.getMotType() == 9 || line.getMotType() == 11) {
                            u.put(line, notificationLinesMap.get(line));

                        } else if (line.getMotType() == 2) {
                            s.put(line, notificationLinesMap.get(line));
                        } else if (line.getMotType() == 6) {
                            r.put(line, notificationLinesMap.get(line));
                        } else if (line.getMotType() == 3) {
                            bus.put(line, notificationLinesMap.get(line));
                        }
                    }
                }

                // Each button's right-hand text is set from its own group; an empty group shows
                // the "all" text.
                showSelectedLines(s, sBahnSelection);
                showSelectedLines(r, rBahnSelection);
                showSelectedLines(u, uBahnSelection);
                showSelectedLines(bus, busSelection);
            }

            if (notificationStopsList != null) {
                // Stops are sorted by name without platform. A null entry compares as equal to
                // anything, so it stays where the stable sort leaves it.
                Collections.sort(notificationStopsList, new Comparator<Odv>() {
                    @Override
                    public int compare(Odv o1, Odv o2) {
                        if (o1 == null || o2 == null) {
                            return 0;
                        } else {
                            return o1.getNameWithoutPlatform().compareTo(o2.getNameWithoutPlatform());
                        }
                    }
                });
                showSelectedStops(notificationStopsList);
            }
        }
    }

    /**
     * Starts a line refresh in GlobalDataManager and schedules refreshListRunnable to watch it;
     * the optional progress dialog is hidden by synchronizationFinished or showServerError.
     */
    protected void sendLinesRequest(boolean showProgressDialog) {
        if (showProgressDialog) {
            mainActivity.showProgressDialog(getResources().getString(R.string.data_is_synchronising));
        }

        GlobalDataManager.getInstance().refreshLines();
        syncHandler.postAtTime(refreshListRunnable, 2000);
    }

    /**
     * Builds the short summary for one button. If every flag is true, including the case of an
     * empty map, it shows "all". Otherwise it lists the selected line numbers or shows the "none"
     * text.
     */
    private void showSelectedLines(HashMap<Line, Boolean> lines, final WhiteBackgroundButton selectionView) {
        ArrayList<Line> selectedLines = new ArrayList<Line>();
        boolean allSelected = true;

        for(Line line : lines.keySet()){
            if(lines.get(line)){
                selectedLines.add(line);
            }else{
                allSelected = false;
            }
        }

        // When all flags are true, every key is listed. The list is only used for sorting here,
        // since this case shows the "all" text.
        if(allSelected)
            selectedLines = new ArrayList<>(lines.keySet());

        // Collections.sort is stable. Sorting by natural order first and then by MOT type groups
        // the lines by type and keeps the natural order within each type.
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

        if (allSelected) {
            selectionView.setLightRightText(getResources().getString(R.string.all));
        } else if (selectedLines.size() > 0) {
            // move a trailing mot type 11 line in front of a preceding mot type 9 line
            if (selectedLines.size() > 1 && selectedLines.get(selectedLines.size() - 1).getMotType() == 11
                    && selectedLines.get(selectedLines.size() - 2).getMotType() == 9) {
                Line tmp = selectedLines.remove(selectedLines.size() - 1);
                selectedLines.add(selectedLines.size() - 1, tmp);
            }

            String lineText = "";
            for (Line line : selectedLines) {
                // Lines with an empty number add nothing to the text.
                if (!"".equalsIgnoreCase(line.getNumber())) {
                    lineText += line.getNumber() + ", ";
                }
            }
            // Cuts the trailing ", ": "S1, S3, " becomes "S1, S3".
            if (lineText.length() >= 2)
                lineText = lineText.substring(0, lineText.length() - 2);

            // Long texts keep their first 10 characters: "1, 2, 3, 4, 5" becomes "1, 2, 3, 4...".
            if (lineText.length() > 10) {
                lineText = lineText.substring(0, 10) + "...";
            }

            selectionView.setLightRightText(lineText);

        } else {
            selectionView.setLightRightText(getResources().getString(R.string.settings_private_transport_mot_preview_no));
        }

        selectionView.setLightRightTextViewSingleLine(true);
    }

    /**
     * Redraws the stop rows from scratch, each followed by a separator. Each row's long click goes
     * to onLongClick for deletion.
     */
    private void showSelectedStops(ArrayList<Odv> stops) {
        stopsContainer.removeAllViews();

        for (Odv stop : stops) {
            SJPOdvView view = new SJPOdvView(getContext(), R.layout.odv_view_default);
            view.setShowPlatform(false);
            view.setOdv(stop);
            view.setOnLongClickListener(this);

            stopsContainer.addView(view);
            stopsContainer.addView(UIHelper.generateSeparatorView(getContext()));
        }
    }

    /**
     * Hides any progress dialog and records which request failed, so that the ERROR_SERVER retry
     * repeats the right one.
     */
    protected void showServerError(boolean isFbError) {
        mainActivity.hideProgressDialog();
        isFireBaseError = isFbError;

        showServerErrorDialog(0, "ERROR_SERVER", ErrorHelper.getErrorMessage(getContext(), -99));
    }

    /**
     * Ends a line sync started by sendLinesRequest or registration: hides the dialog and redraws
     * from the refreshed data.
     */
    protected void synchronizationFinished() {
        mainActivity.hideProgressDialog();
        refresh();
    }

    /**
     * Shows the categories only while push is enabled. When push is off, it chooses the hint text;
     * when it is on, it records that push has been enabled at least once.
     */
    private void toggleNotificationCategoriesVisibility() {
        notificationCategories.setVisibility(SJPPushNotificationManager.getInstance().isPushNotificationEnabled()?View.VISIBLE:View.GONE);

        if(!SJPPushNotificationManager.getInstance().isPushNotificationEnabled()){
            pushNotificationDisabledHint.setVisibility(View.VISIBLE);
            // The long hint appears only until push has once been seen enabled; after that the
            // preference exists and the short hint is used.
            if(ProfileManager.getInstance().getAppPreferences().contains("NOTIFICATION_SERVICE_SHOW_SHORTENED_DEACTIVATED_HINT")){
                pushNotificationDisabledHint.setText(R.string.fragment_notification_service_notification_disabled_hint_short);
            }else{
                pushNotificationDisabledHint.setText(R.string.fragment_notification_service_notification_disabled_hint_long);
            }

            ((TextView)rootView.findViewById(R.id.push_notifications_enable_disable).findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.fragment_notification_service_notification_enable_disable));
        }else{
            pushNotificationDisabledHint.setVisibility(View.GONE);
            if(!ProfileManager.getInstance().getAppPreferences().contains("NOTIFICATION_SERVICE_SHOW_SHORTENED_DEACTIVATED_HINT")) {
                ProfileManager.getInstance().getAppPreferences().edit().putBoolean("NOTIFICATION_SERVICE_SHOW_SHORTENED_DEACTIVATED_HINT", true).commit();
            }

            ((TextView)rootView.findViewById(R.id.push_notifications_enable_disable).findViewById(R.id.checkbox_white_backround_title)).setText(getContext().getString(R.string.fragment_notification_service_notification_enable_disable));
        }
    }

    /**
     * When this runs, the CheckBox has already toggled, so isChecked is the state the user asked
     * for.
     */
    @Override
    public void onClick(View v) {
        if(!(v instanceof CheckBox))
            return;

        CheckBox checkbox = (CheckBox) v;
        boolean isChecked = checkbox.isChecked();

        if(v == activatePushNotificationCheckBox){
            // Without a network, nothing is sent and the checkbox is unchecked, whichever state
            // the user chose.
            if(!isNetworkAvailable()){
                showServerErrorDialog(0, "ERROR_NO_NETWORK", ErrorHelper.getErrorMessage(getContext(), -99));
                checkbox.setChecked(false);
            }else if(isChecked && !GlobalDataManager.getInstance().hasGlobalValue("IS_FIREBASE_INITIALIZED")){
                showAllowPushDialog();
            }else{
                // Both enabling and disabling need a stored device token; without one the checkbox
                // is unchecked and an error shown.
                if(ProfileManager.getInstance().getAppPreference(SJPPushNotificationManager.PUSH_DEVICE_TOKEN, "").isEmpty()){
                    showServerErrorDialog(0, "ERROR_NO_FIREBASE_TOKEN", getResources().getString(R.string.settings_error_firebase_token_unavailable));
                    checkbox.setChecked(false);
                }else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded()) {
                                mainActivity.showProgressDialog();
                                // Sends the checkbox's current state; the response is handled in
                                // the ACTION_PROFILE_UPDATE branches of the shared listener.
                                SJPPushNotificationManager.getInstance().updatePushNotificationStatus(activatePushNotificationCheckBox.isChecked(), sjpPushNotificationResponseListener);
                            }
                        }
                    });
                }
            }
        } else if (v == enableGenericMessagesCheckBox) {
            // Updates the local profile flag first, then sends the whole profile; the shared
            // listener handles the result.
            SJPPushNotificationManager.getInstance().updateMDVPushNotificationProfileGenericMessagesEnabled(isChecked);
            SJPPushNotificationManager.getInstance().updateProfile(sjpPushNotificationResponseListener);
        }
    }

    /**
     * Asks the user to allow push before Firebase is first initialized. The dialog is stored in
     * errorDialog and cannot be cancelled, so the user must choose one button.
     */
    private void showAllowPushDialog(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isAdded()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.notification_allow_push_dialog)
                            .setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    mainActivity.showProgressDialog();
                                    // Initializes Firebase and sets both flags. The progress
                                    // dialog stays open until onNewTokenListener hides it when the
                                    // token arrives.
                                    FirebaseApp.initializeApp(context);
                                    GlobalDataManager.getInstance().saveGlobalValue("IS_FIREBASE_INITIALIZED", true);
                                    GlobalDataManager.getInstance().saveGlobalValue(WAITING_FOR_PUSHTOKEN, true);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Declining unchecks the box, so the switch shows push as off.
                                    activatePushNotificationCheckBox.setChecked(false);

                                    dialog.dismiss();
                                }
                            });

                    errorDialog = builder.create();
                    errorDialog.setCancelable(false);
                    errorDialog.show();
                }
            }
        });
    }
}
