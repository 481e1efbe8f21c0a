/*
 * Works in one of two modes. Without a ReportStopHolder it lets the user send a SLIGHTLY_DELAYED
 * disruption report for the lines departing at a stop; with one it shows the lines and notes of
 * existing elevator or escalator reports read-only. onCreate reads the arguments, and a holder
 * replaces the stop and rebuilds the line list from the passed reports. onCreateView then calls
 * initLayout, which fills the header, renders line rows grouped by transport type, and either
 * wires the send button or hides it and lists comments. Sending checks the user's own earlier
 * reports, posts one report per line as a batch, and reacts to the response code; closing the
 * resulting dialog pops two fragments.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.UserMessagesListFragment;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessagesDisruptionSend extends SJPFragment implements SJPFragment.SJPFragmentInformationDialogListener
{
    private LinearLayout notesContainer;
    /**
     * Stop being reported on, taken from the arguments but replaced by the holder's stop whenever
     * a holder is passed.
     */
    private Odv stop;
    private LinearLayout affectedLinescontainer;
    /**
     * Departures keyed by EFA line ID. In send mode each line's first departure supplies the mot,
     * the times and the coordinates, so every line needs a non-empty list here.
     */
    private LinkedHashMap<String, ArrayList<Departure>> departures;
    /**
     * Non-null selects the read-only view of existing reports; null selects send mode.
     */
    private ReportStopHolder reportStopHolder;
    private Button sendButton;
    /**
     * Reports passed in the arguments, read only in holder mode, for their lines and notes.
     */
    private ArrayList<Report> elevatorReports;

    private boolean isElevatorMessageDetail;

    /**
     * Lines shown and, in send mode, reported; in holder mode rebuilt from the reports.
     */
    private ArrayList<Line> lines = null;

    public boolean isComingFromCustomScreen = false;

    private TextView headerStopName;

    /**
     * Name plus destination of each row already rendered, used to skip duplicate rows; cleared in
     * onPause so a recreated view renders every row again.
     */
    ArrayList<String> lineIDs = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A missing key yields null from getSerializable, which selects send mode for the holder.
        reportStopHolder = (ReportStopHolder) getArguments().getSerializable("ReportStopHolder");
        elevatorReports = (ArrayList<Report>) getArguments().getSerializable("Reports");

        stop = (Odv) getArguments().getSerializable("Stop");
        departures = (LinkedHashMap<String, ArrayList<Departure>>) getArguments().getSerializable("Departures");
        lines = (ArrayList<Line>) getArguments().getSerializable("Lines");

        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Get layout inflater
        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a holder, the Stop and Lines arguments are overridden, so the header and rows
        // describe the reports rather than the passed departures.
        if (reportStopHolder != null)
        {
            stop = reportStopHolder.stop;
            generateLinesFromReports();
        }
    }

    /**
     * Collects every line referenced by the passed reports into a new list and sorts it in natural
     * order. A line referenced by several reports appears several times here and is dropped only
     * when rows are rendered.
     */
    private void generateLinesFromReports()
    {
        lines = new ArrayList<Line>();

        // elevatorReports must be non-null whenever a holder was passed, or this loop throws.
        for (Report report: elevatorReports)
        {
            lines.addAll(report.getReferencedLines());
        }

        Collections.sort(lines,new NaturalOrderComparatorForLines());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initialize the root layout
        rootView = inflater.inflate(R.layout.fragment_user_messages_disruption, container, false);

        // Must run after onCreate has set stop and lines, since the header and rows read them.
        initLayout();

        // Without either flag set, the action bar title is left unchanged.
        if (reportStopHolder != null && (reportStopHolder.isEscalatorReport ||  reportStopHolder.isElevatorReport))
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.new_user_message_dialog_elevator);

        return rootView;
    }

    private void initLayout()
    {
        headerStopName = (TextView) rootView.findViewById(R.id.user_message_disruption_header_stop);
        headerStopName.setText(stop.getFullNameWithoutPlatform());

        affectedLinescontainer = (LinearLayout) rootView.findViewById(R.id.user_message_create_disruption_affected_lines_container);
        generateAffectedLines();

        sendButton = (Button) rootView.findViewById(R.id.user_message_create_disruption_button);

        if (reportStopHolder == null)
        {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Check if the user already sent such a report for these lines at this stop, if yes, abort
                    boolean sameReportAlreadySent = false;

                    // Only the user's own SLIGHTLY_DELAYED reports stored for this stop are
                    // considered.
                    if (GlobalDataManager.getInstance().getReportsForStop(stop).size()>0)
                    {
                        for (Report report : GlobalDataManager.getInstance().getReportsForStop(stop))
                        {

                            if (report.getContent().equals("SLIGHTLY_DELAYED"))
                            {
                                if (report.isCreator())
                                {
                                    // found an own SLIGHTLY_DELAYED report, check if all of its lines
                                    // are contained in the lines to be reported
                                    boolean allLinesContainedInReport = true;

                                    // An earlier report counts as the same when every line it
                                    // references matches some current line by name and
                                    // destination; the current list may hold extra lines. Example:
                                    // an earlier report for A and B against current lines A, B and
                                    // C gives true, while one for A and D gives false. A report
                                    // with no lines leaves the flag true and also matches.
                                    for (Line l : report.getReferencedLines())
                                    {
                                        boolean lineContained = false;

                                        for (Line lInner : lines)
                                        {
                                            if (l.getName().equals(lInner.getName()) && l.getDestination().equals(lInner.getDestination()))
                                            {
                                                lineContained = true;
                                                break;
                                            }
                                        }

                                        if (!lineContained)
                                        {
                                            allLinesContainedInReport = false;
                                        }

                                    }

                                    if (allLinesContainedInReport)
                                    {
                                        sameReportAlreadySent = true;
                                    }

                                }
                            }
                        }
                    }

                    // On a match nothing is sent.
                    if (sameReportAlreadySent)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getStringResourceByName("user_messages_same_report_already_sent"))
                                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(null, null);

                        AlertDialog informationDialog = builder.create();
                        // This listener fires on any dismissal, including the back key, not only
                        // on OK, so the double pop always happens.
                        informationDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                // pop twice, leave the new message fragment
                                mainActivity.goBackOnFragmentStack();
                                mainActivity.goBackOnFragmentStack();
                            }
                        });

                        informationDialog.show();

                    }
                    else
                    {
                        createReportsForLines();
                    }
                }
            });
        }
        else
        {
            // Holder mode has no departures, so the time column header is hidden.
            rootView.findViewById(R.id.user_message_create_disruption_affected_lines_time).setVisibility(View.GONE);

            ImageView elevatorIcon = (ImageView) rootView.findViewById(R.id.user_message_row_elevator_icon);
            if (reportStopHolder.isElevatorReport)
                elevatorIcon.setVisibility(View.VISIBLE);

            ImageView escalatorIcon = (ImageView) rootView.findViewById(R.id.user_message_row_escalator_icon);
            if (reportStopHolder.isEscalatorReport)
                escalatorIcon.setVisibility(View.VISIBLE);

            // Holder mode is read-only, so nothing can be sent.
            sendButton.setVisibility(View.GONE);

            generateCommentsList();
        }
    }

    /**
     * Builds a map whose insertion order fixes the display order of the mot groups, fills each
     * group with matching lines and sorts each group in natural order.
     */
    private LinkedHashMap<Integer, ArrayList<Line>> getLinesMap()
    {
        // sequence, as all lines of one mot will be displayed together in
        // the list
        Integer[] motTypes =
                {2, 6, 1, 3, 9, 11, 8};

        LinkedHashMap<Integer, ArrayList<Line>> map = new LinkedHashMap<Integer, ArrayList<Line>>();

        // Groups are created up front, so empty groups still exist and keep their position.
        for (Integer motType : Arrays.asList(motTypes))
        {
            map.put(motType, new ArrayList<Line>());
        }

        // Fill the lines in their respective containers
        for (Line line : lines)
        {
            // Lines whose mot type is not one of the seven listed keys are dropped here and never
            // rendered.
            if (map.containsKey(line.getMotType()))
                map.get(line.getMotType()).add(line);
        }

        // sort the lines now in each group by their name
        for (Integer group : map.keySet())
        {
            Collections.sort(map.get(group), new NaturalOrderComparatorForLines());
        }

        return map;
    }

    /**
     * Builds one DISRUPTION report with content SLIGHTLY_DELAYED per line, each carrying a line
     * reference and a stop reference as JSON text. All of them are posted in one batch request
     * with the user's mobile community ID.
     */
    protected void createReportsForLines()
    {
        // Local list shadowing the field; only the reports built here are sent.
        ArrayList<Report> elevatorReports = new ArrayList<Report>();

        for (Line line : lines)
        {
            Report report = new Report();
            report.setType("DISRUPTION");
            report.setContent("SLIGHTLY_DELAYED");

            ArrayList<Reference> references = new ArrayList<Reference>();

            // generate stop reference
            Reference stopReference = null;

            // A JSONException drops only this line's report; the other lines are still sent.
            try
            {
                JSONObject stopValue = new JSONObject();
                stopValue.put("Name", stop.getName());
                // PlaceName is left out when null.
                if (stop.getPlaceName() != null)
                    stopValue.put("PlaceName", stop.getPlaceName());
                stopValue.put("ID", stop.getID());
                // Coordinates come from the departure point of this line's first departure; this
                // throws if the line has no departures entry.
                Odv platformDepartureStop = departures.get(line.getEfaLineID()).get(0).getDeparturePoint();
                // Written as x and y joined by a colon.
                stopValue.put("Coords", platformDepartureStop.getCoordX() + ":" + platformDepartureStop.getCoordY());

                stopReference = new Reference("Stop", stopValue.toString().replaceAll("\"", "\\\""));

                JSONObject lineValue = new JSONObject();
                lineValue.put("Name", line.getName());
                // The MOT value here is the one copied from the departure in
                // generateAffectedLines, which has already run by the time the button is pressed.
                lineValue.put("MOT", line.getMotType());
                lineValue.put("ID", line.getEfaLineID());
                lineValue.put("Towards", line.getDestination());

                Reference lineReference = new Reference("Line", lineValue.toString().replaceAll("\"", "\\\""));

                references.add(lineReference);
                references.add(stopReference);

                report.setReferencesList(references);

                elevatorReports.add(report);

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        JSONObject request = CreateReportMessage.createBatchRequest(
                elevatorReports,
                ProfileManager.getInstance().getMobileCommunityID());

        // The request completes asynchronously, and every UI change in the callbacks is posted
        // through runOnUiThread.
        HttpPostRequest.request(
                AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/",
                request.toString().getBytes(),
                null,
                new IHttpListener()
                {

                    @Override
                    public void onResponseReceived(HttpRequest request)
                    {
                        try
                        {
                            CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());
                            // Code 14 clears the stored community ID without a message, 0 thanks
                            // the user and refreshes reports, and 11 reports missing
                            // authorization; any other code is ignored.
                            if (response.getErrorCode() == 14)
                            {
                                ProfileManager.getInstance().removeMobileCommunityID();
                            }
                            else if (response.getErrorCode() == 0)
                            {
                                // say thank you
                                mainActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showInformationDialog(
                                                getStringResourceByName("user_messages_thank_you_for_your_message"),
                                                UserMessagesDisruptionSend.this);
                                    }
                                });

                                // Update all caches and views
                                GlobalDataManager.getInstance().refreshReports();
                            }
                            else if (response.getErrorCode() == 11)
                            {
                                mainActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showInformationDialog(
                                                getStringResourceByName("user_messages_not_authorized"),
                                                UserMessagesDisruptionSend.this);
                                    }
                                });
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // A parse failure goes to onAborted, so the user sees the same failure
                            // toast as for an aborted request.
                            onAborted(request);
                        }
                    }

                    @Override
                    public void onContentUpdate(HttpRequest request)
                    {
                    }

                    @Override
                    public void onAborted(HttpRequest request)
                    {
                        mainActivity.runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Toast.makeText(
                                        mainActivity,
                                        context.getResources().getString(R.string.community_disruptions_report_created_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                });
    }

    /**
     * Renders one row per distinct name and destination in group order, each wrapped in
     * separators. In send mode a row shows the first departure's mot icon, its planned time and,
     * when monitored and late, the realtime time. In holder mode it shows only the line's own mot
     * icon.
     */
    private void generateAffectedLines()
    {
        // get access to the lines layout
        LinkedHashMap<Integer, ArrayList<Line>> lines = getLinesMap();

        for (Integer motType : lines.keySet())
        {
            ArrayList<Line> currentLines = lines.get(motType);

            for (Line line : currentLines)
            {
                if (lineIDs.contains(line.getName() + line.getDestination()))
                {
                    // do not add duplicate lines
                    continue;
                }

                View lineView = inflater.inflate(R.layout.user_message_disruption_line_row, affectedLinescontainer, false);

                TextView lineName = (TextView) lineView.findViewById(R.id.user_message_row_line_name);
                TextView lineDestination = (TextView) lineView.findViewById(R.id.user_message_row_line_direction);
                ImageView motIcon = (ImageView) lineView.findViewById(R.id.user_message_row_mot_icon);

                lineName.setText(line.getName());
                lineDestination.setText(line.getDestination());

                if (reportStopHolder == null)
                {
                    // Assumes departures holds a non-empty list for every line ID.
                    Departure departure = departures.get(line.getEfaLineID()).get(0);

                    // The icon is looked up by resource name: mot 2 gives "mot2". getDrawable
                    // returns null for an unknown name, which leaves the icon empty.
                    motIcon.setImageDrawable(getDrawable("mot" + departure.getMot()));
                    // Overwrites the line's mot type with the departure's value. Grouping has
                    // already been done by getLinesMap, so this changes only the MOT later written
                    // into the report.
                    line.setMotType(departure.getMot());

                    // show planned time for the dep
                    TextView timeView = (TextView) lineView.findViewById(R.id.user_message_disruption_planned_time);
                    TextView delayTextView = (TextView) lineView.findViewById(R.id.user_message_disruption_delay_text);
                    ImageView realtimeIcon = (ImageView) lineView.findViewById(R.id.user_message_disruption_real_time_icon);

                    if (departure.isRealtimeMonitored())
                    {
                        realtimeIcon.setVisibility(View.VISIBLE);

                        // The realtime time appears only when it is later than planned. Planned
                        // 10:00 with realtime 10:03 shows 10:03, while equal or earlier times show
                        // just the realtime icon.
                        if ((departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime()) > 0)
                        {
                            delayTextView.setVisibility(View.VISIBLE);
                            delayTextView.setText(DateTimeHelper.getDateString(departure.getRealtimeDepartureTime(), "HH:mm"));
                        }

                    }

                    timeView.setText(DateTimeHelper.getDateString(departure.getPlannedDepartureTime(), "HH:mm"));
                }
                else
                {
                    motIcon.setImageDrawable(getDrawable("mot" + line.getMotType()));
                }

                // Each row adds a separator before and after itself, so two separators sit between
                // adjacent rows.
                affectedLinescontainer.addView(UIHelper.generateSeparatorView(getActivity()));
                affectedLinescontainer.addView(lineView);
                affectedLinescontainer.addView(UIHelper.generateSeparatorView(getActivity()));

                lineIDs.add(line.getName() + line.getDestination());
            }
        }
    }

    /**
     * Gathers the non-empty notes from all passed reports, dropping repeats while keeping
     * first-seen order. The comments section is revealed only when at least one note remains.
     */
    private void generateCommentsList()
    {
        ArrayList<String> comments = new ArrayList<String>();

        for (Report report : elevatorReports)
        {
            for (String comment : report.getReferencedNotes())
            {
                if (comment == null || "".equals(comment))
                {
                    continue;
                }

                if (!comments.contains(comment))
                    comments.add(comment);
            }
        }

        // With no notes, the comments section keeps its layout visibility.
        if (comments.size() == 0)
        {
            return;
        }

        rootView.findViewById(R.id.user_messages_comments).setVisibility(View.VISIBLE);

        LinearLayout commentsContainer = (LinearLayout) rootView.findViewById(R.id.user_messages_comments_container);

        // Clears earlier rows so a repeated call does not duplicate them.
        commentsContainer.removeAllViews();

        for (String comment : comments)
        {
            TextView commentView = new TextView(context);
            commentView.setText(comment);
            commentView.setTextColor(getResources().getColor(R.color.activity_dark_gray_color));

            LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.user_messages_comments_list_item, commentsContainer, false);
            wrapper.addView(commentView);

            commentsContainer.addView(UIHelper.generateSeparatorView(context));

            commentsContainer.addView(wrapper);

            commentsContainer.addView(UIHelper.generateSeparatorView(context));
        }
    }

    /**
     * Resolves a drawable by name in this app's package. getIdentifier returns 0 for an unknown
     * name, which yields null; an attached activity is required.
     */
    public Drawable getDrawable(String name)
    {
        Context context = getActivity();

        int resourceId = context.getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
        if (resourceId > 0)
        {
            return context.getResources().getDrawable(resourceId);
        }
        else
        {
            return null;
        }
    }

    /**
     * Called from the OK button of the information dialog, after both the thank-you and the
     * not-authorized message; pops two entries off the fragment stack.
     */
    @Override
    public void onDialogDismissed()
    {
        mainActivity.goBackOnFragmentStack();
        mainActivity.goBackOnFragmentStack();
    }

    /**
     * Clearing lineIDs lets generateAffectedLines render every row again when the view is
     * recreated.
     */
    @Override
    public void onPause()
    {
        lineIDs.clear();
        super.onPause();
    }

    /**
     * Shows at most one dialog at a time through the shared errorDialog field. Here only the OK
     * button notifies the listener, so dismissing by other means leaves the fragment stack as it
     * is.
     */
    @Override
    protected void showInformationDialog(final String infoText, final SJPFragment.SJPFragmentInformationDialogListener listener)
    {
        // Returns silently when the fragment is detached, for example when the response arrives
        // after leaving the screen.
        if (getActivity() == null)
            return;

        // Satisfy the caller requirement for the show() method, perform it on
        // the UI thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again inside the runnable, since the fragment may be removed before it
                // runs.
                if (!isAdded())
                    return;

                if ((errorDialog != null) && errorDialog.isShowing())
                {
                    // There is already one error dialog. Do not display a
                    // second.
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(infoText)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();

                                if (listener != null)
                                {
                                    listener.onDialogDismissed();

                                    // After the pops, a list fragment that is now current is
                                    // refreshed explicitly.
                                    if (mainActivity.currentFragment instanceof UserMessagesListFragment)
                                    {
                                        // the pull to refresh is not triggered automatically
                                        GlobalDataManager.getInstance().refreshReports((UserMessagesListFragment) mainActivity.currentFragment);
                                    }
                                }
                            }
                        });

                // Create the AlertDialog object
                errorDialog = builder.create();

                // show the dialog
                errorDialog.show();
            }
        });
    }
}
