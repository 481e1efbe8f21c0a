/*
 * Shows traffic notes as a list of messages and a list of hints for a trip, a partial trip, a
 * departure or a passed list of notes. onCreate collects the notes from the first argument source
 * present. onCreateView sets the title, loads the IDs of read notes from preferences and calls
 * initLayout. initLayout keeps as messages only the notes whose ID also appears in
 * GlobalDataManager's notes, and turns low-priority notes and booking info into hints. Tapping a
 * message marks it read and opens its detail, while tapping a lift row chains a serving-line
 * request and a stop finder request before opening the stop detail. Read IDs are stored as JSON in
 * preferences, and "mark all as read" rewrites them and rebuilds both lists.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements IHttpListener so that the ROP and stop finder requests started for lift rows report
 * back to onResponseReceived and onAborted.
 */
public class AdditionalTripInfoFragment extends SJPFragment implements IHttpListener {

    static final String TAG_DATE_PICKER = "DATE_PICKER";
    // icon group for each mot type (index = mot type)
    final int[] motIcons = {6, 2, 1, 1, 6, 3 , 6, 3, 6, 9, 3, 11, 6 , 6};

    /**
     * Last partial trip of the passed Trip that carries booking info. initLayout falls back to it
     * for the booking hint when pt supplies none.
     */
    private PartialTrip bookingLinkPartialTrip;
    private LinearLayout hintsLayout;
    private LinearLayout messageLayout;
    /**
     * IDs of notes that were opened or marked read. They are loaded in onCreateView and written
     * back after each change.
     */
    private ArrayList<String> readInfos;
    /**
     * Non-cancelable dialog shown while the lift stop requests run. It is replaced on each show
     * and dismissed on abort or on the stop finder response.
     */
    private ProgressDialog ropProgressDialog;
    /**
     * Stop whose serving lines are being fetched. It is set before the ROP request starts, filled
     * with lines from that response, and then possibly swapped for the stop finder match with the
     * same ID.
     */
    private Odv selectedStop;
    /**
     * System layout inflater, set in initLayout. Both row builders use it, so neither may run
     * before initLayout.
     */
    LayoutInflater inflater;
    JourneyPlannerEditText stopTextView;
    private Trip trip;
    /**
     * Partial trip from the arguments. Besides being a note source, it picks the action bar title,
     * sets the ruftaxi flag and can supply the booking hint.
     */
    private PartialTrip pt;
    /**
     * All notes gathered in onCreate. Hints are built from this list directly, but messages are
     * built only from entries whose ID is also in generalNotes.
     */
    private ArrayList<Note> notes;
    private ArrayList<ArrayList<String>> infoCategoryOrder;
    /**
     * Set in onCreate when pt has mot type 8; it hides the mark-as-read menu item.
     */
    boolean isRufTaxi = false;
    private final HashMap<String, String> notesMap = new HashMap<>();
    /**
     * The "Type" argument. It is compared against "Lifts", "Disruptions" and "SpecialTraffic" to
     * choose the title, the ordering, the row layout and the click behaviour.
     */
    private String typeOfMessages = "";
    private AlertDialog markAsReadDialog;
    /**
     * Set while hints are built. If it is still false at the end of initLayout, the hints
     * container and its title are hidden. It is reset only in onCreate, so a rebuild keeps an
     * earlier true value.
     */
    private boolean hintsAvailable;
    /**
     * Notes from notes whose ID matches one in generalNotes, holding the generalNotes instance and
     * each ID once. It is rebuilt on every initLayout call and handed to the detail fragment.
     */
    private ArrayList<Note> confirmedNotes;
    /**
     * Notes held by GlobalDataManager, read once in onCreate and used as the reference list for
     * matching by ID.
     */
    private ArrayList<Note> generalNotes;
    private Departure departure;
    /**
     * View created in onCreateView. addNoteToHints searches it by tag, and markAllAsRead rebuilds
     * into it.
     */
    private View rootView;

    /**
     * Called either with a note and null for a low-priority hint, or with null and a partial trip
     * for the booking hint. In the second case, the header text is the online booking string.
     */
    @SuppressLint("InflateParams")
    private void addNoteToHints(Note nt, final PartialTrip pt) {
        // A hint whose tag equals this note's header, with "Service" replaced, is already on
        // screen, so only this note's line number is appended to it. No second item is added.
        if ((nt != null) && (rootView.findViewWithTag(nt.getHeader().replace("Service", "Linie")) != null)) {
            TextView shownHints = rootView.findViewWithTag(nt.getHeader().replace("Service", "Linie"));
            shownHints.setText(shownHints.getText() + ", " + nt.getConcernedLines().get(0).getNumber());
        } else {
            final LinearLayout hintView = (LinearLayout) inflater.inflate(
                    R.layout.additional_trip_info_hint_item, messageLayout, false);
            TextView hintHeader = hintView
                    .findViewById(R.id.additional_trip_info_hint_header);
            final LinearLayout lineList = hintView
                    .findViewById(R.id.additional_trip_info_hint_linelist);
            Linkify.addLinks(hintHeader, Linkify.PHONE_NUMBERS);
            // Only the first concerned line is shown. For hints from a trip, partial trip or
            // departure, onCreate attached exactly that synthetic line.
            if (nt != null && nt.getConcernedLines() != null && nt.getConcernedLines().size() > 0) {
                String str = nt.getHeader().replace("Service", "Linie");
                hintHeader.setText(str);
                Line line = nt.getConcernedLines().get(0);
                ImageView lineIcon = new ImageView(getActivity());
                lineIcon.setImageBitmap(ImageHelper.getLineIcon(getActivity(), line.getName(), line.getNet(), line.getMotType(), line.getSubMot()));
                lineList.addView(lineIcon);
                String lineNumber = " " + line.getNumber();
                TextView lineName = new TextView(getActivity());
                lineName.setTypeface(lineName.getTypeface(), Typeface.BOLD);
                lineName.setText(lineNumber);
                // The tag is the rewritten header that the branch above looks up, which is how
                // later notes with the same header find this view.
                lineName.setTag(str);
                lineList.addView(lineName);
            }
            // Booking variant: the header gets the booking string. Only when booking info exists
            // does the whole row open the booking link on tap.
            if (pt != null) {
                hintHeader.setText(
                        getResources().getString(
                                R.string.rufttaxi_online_booking));
                if (pt.getBookingInfo() != null) {
                    final String link = pt.getBookingInfo().getBookingLink();
                    hintView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(
                                    Intent.ACTION_VIEW).setData(Uri
                                    .parse(link));
                            // startActivity throws when no installed app handles the link. The
                            // message shown is chosen by substrings in the link, with a generic
                            // one otherwise.
                            try {
                                startActivity(browserIntent);
                            } catch (Exception e) {
                                if (link.contains("schorndorf")) {
                                    showInformationDialog(getResources().getString(
                                            R.string.required_app_schorndorf_not_installed));
                                } else if (link.contains("ataustrosoftmobilebookingschlienz")) {
                                    showInformationDialog(getResources().getString(
                                            R.string.required_app_sshuttle_not_installed));
                                } else {
                                    showInformationDialog(getResources().getString(
                                            R.string.required_app_not_installed));
                                }
                            }
                        }
                    });
                }
            }
            hintsLayout.addView(hintView);
        }
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
     * nearest pixel. Example: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    int dpToPixel(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // convert the DP into pixel
        return (int) (dp * scale + 0.5f);
    }

    private void addLiftNoteToMessages(Note nt) {

    }

    @SuppressLint("InflateParams")
    private void addNoteToMessages(final Note nt) {
        final String noteID = nt.getId();
        final LinearLayout messageView = (LinearLayout) inflater.inflate(
                R.layout.additional_trip_info_item, messageLayout, false);
        FlowLayout lineList = messageView
                .findViewById(R.id.additional_trip_info_linelist);
        View readIndicator = messageView
                .findViewById(R.id.additional_trip_info_read_indicator);
        // Rows of notes already read get the selector colour on their indicator; unread rows keep
        // the layout default. The colour is applied only when a row is built.
        if (readInfos.contains(noteID)) {
            readIndicator.setBackgroundColor(getResources().getColor(R.color.listview_selector_color));
        }
        // Groups the note's lines by icon group, the value of motIcons at the line's mot type, so
        // that lines sharing an icon are listed after a single icon.
        HashMap<Integer, ArrayList<Line>> sortedLines = new HashMap<>();

        for (Line line : nt.getConcernedLines()) {
            int motType = line.getMotType();
            // Lines numbered or named "20" or "10" with mot type 3 are moved to mot types 9 and
            // 11. motIcons maps these to groups 9 and 11 instead of group 1, the group motIcons[3]
            // gives.
            if ("20".equalsIgnoreCase(line.getNumber())
                    || "20".equalsIgnoreCase(line.getName())) {
                if (motType == 3) {
                    motType = 9;
                }
            } else if ("10".equalsIgnoreCase(line.getNumber())
                    || "10".equalsIgnoreCase(line.getName())) {
                if (motType == 3) {
                    motType = 11;
                }
            }
            ArrayList<Line> entry;
            // The group's list is taken out, extended and put back under the same key. A line with
            // mot type -1 has no group index, so it is never stored in the map.
            if ((motType != -1) && sortedLines.containsKey(motIcons[motType])) {
                entry = sortedLines.remove(motIcons[motType]);
            } else {
                entry = new ArrayList<>();
            }
            entry.add(line);
            if (motType != -1) {
                sortedLines.put(motIcons[motType], entry);
            }
        }
        // Groups are drawn in the order of the main activity's motOrder, skipping groups this note
        // lacks. Each group gets one generic icon followed by its sorted line names.
        List<Integer> configuredMots = new ArrayList<>(sortedLines.keySet());
        List<String> relevantLines = new ArrayList<>();
        for (int mot : StuttgartJourneyPlannerMainActivity.motOrder) {
            if (configuredMots.contains(mot)) {
                ImageView lineIcon = new ImageView(getActivity());
                TextView lastLine = null;
                lineIcon.setImageBitmap(ImageHelper.getLineIcon(getActivity(), null, null, mot, -1));
                lineList.addView(lineIcon);
                Collections.sort(sortedLines.get(mot),
                        new NaturalOrderComparatorForLines());
                for (int i = 0; i < sortedLines.get(mot).size(); i++) {
                    Line line = sortedLines.get(mot).get(i);
                    // Duplicates are checked by full line name across all groups, while the
                    // displayed text drops the mode prefixes. Example: "Bus 42" is shown as "42,".
                    if (!relevantLines.contains(line.getName())) {
                        String lineName = line.getName().replaceAll(
                                "Stadtbahn ", "");
                        lineName = lineName.replaceAll("S-Bahn ", "");
                        lineName = lineName.replaceAll("Bus ", "");
                        lineName = lineName.replaceAll("Zahnradbahn ", "");
                        lineName = lineName.replaceAll("R-Bahn ", "");
                        lineName = lineName.replaceAll("Ruftaxi", "");
                        lineName = lineName.replaceAll("SEV-", "");
                        lineName = lineName.replaceAll("Nachtbus ", "");
                        relevantLines.add(line.getName());
                        lastLine = new TextView(getActivity());
                        lastLine.setTypeface(lastLine.getTypeface(), Typeface.BOLD);
                        lastLine.setText(lineName + ",");
                        lineList.addView(lastLine);
                    }
                }
                // remove last comma
                if (lastLine != null) {
                    lastLine.setText(lastLine.getText().toString().replace(",", ""));
                }
            }
        }

        // Same calendar day at both ends gives "Am <date>". Otherwise "Vom <date>" is added only
        // for a positive start, followed by an end part chosen below.
        long validFrom = nt.getValidFrom();
        long validUntil = nt.getValidUntil();

        String str;
        if (DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy").equalsIgnoreCase(
                DateTimeHelper.getDateString(validUntil, "dd.MM.yyyy"))) {
            str = "Am " + DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy")
                    + " ";
        } else {
            if (validFrom > 0) {
                str = "Vom " + DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy")
                        + " ";
            } else {
                str = "";
            }
            try {
                // for validity higher then a "big date" set it to a constant on hold
                Date reference = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY).parse("31-12-2500");
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(validUntil);
                if (c.getTime().compareTo(reference) >= 0) {
                    str += "bis ";
                    str += "auf Weiteres";
                } else if (validUntil > 0 && (validFrom == 0 || validFrom > (validUntil / 10))) {
                    str += "bis ";
                    str += DateTimeHelper.getDateString(validUntil, "dd.MM.yyyy")
                            + " ";
                } else {
                    str += "bis ";
                    str += "auf Weiteres";
                }
            } catch (Exception e) {
                // If the reference date can't be parsed, only a space is appended, so no end part
                // is shown.
                str += " ";
            }
        }
        TextView validityView = messageView.findViewById(R.id.additional_trip_info_validity);
        TextView creationTime = messageView.findViewById(R.id.additional_trip_info_time_stamp);
        // A creation time of -1 means none, and the stamp text is left unset. Only lift rows make
        // the stamp visible.
        if (nt.getCreationTime() != -1) {
            String creationTimeStr = "Stand: " + DateTimeHelper.getDateString(nt.getCreationTime(), "dd.MM.yyyy HH:mm");
            creationTime.setText(creationTimeStr);
        }
        validityView.setText(str);
        TextView messageHeader = messageView
                .findViewById(R.id.additional_trip_info_header);
        // SpecialTraffic headers get the location name appended when one is present. Lift rows
        // show the note text instead, allow up to 20 lines, hide the read indicator and show the
        // stamp.
        if ("SpecialTraffic".equalsIgnoreCase(typeOfMessages) && nt.getLocation() != null) {
            messageHeader.setText(nt.getHeader() + " " + nt.getLocation().getName());
        } else if (!"Lifts".equalsIgnoreCase(typeOfMessages)) {
            messageHeader.setText(nt.getHeader());
        } else {
            messageHeader.setText(nt.getText());
            messageHeader.setMaxLines(20);
            readIndicator.setVisibility(View.GONE);
            creationTime.setVisibility(View.VISIBLE);
        }
        // The note is kept as the view tag so the shared click handler reads it from the clicked
        // view.
        messageView.setTag(nt);
        if (!"Lifts".equalsIgnoreCase(typeOfMessages)) {
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View element) {
                    onInfoMessageClicked((Note) element.getTag());
                }
            });
        }
        // Lift rows choose an escalator or elevator icon from the "infrastructureType" attribute
        // and leave the slot invisible otherwise. Their click opens the first concerned stop
        // instead of the note detail.
        if ("Lifts".equalsIgnoreCase(typeOfMessages)) {
            ImageView infoIcon = messageView.findViewById(R.id.additional_trip_info_header_icon);
            infoIcon.setVisibility(View.VISIBLE);
            if (nt.getGenericAttributes().containsKey("infrastructureType") &&
                    "escalator".equalsIgnoreCase(nt.getGenericAttributes().get("infrastructureType"))) {
                infoIcon.setImageBitmap(ImageHelper.getBitmap(context, "vvs_rolltreppe"));
            } else if (nt.getGenericAttributes().containsKey("infrastructureType") &&
                    "elevator".equalsIgnoreCase(nt.getGenericAttributes().get("infrastructureType"))) {
                infoIcon.setImageBitmap(ImageHelper.getBitmap(context, "vvs_aufzug"));
            } else {
                infoIcon.setVisibility(View.INVISIBLE);
            }
            TextView stopName = messageView.findViewById(R.id.additional_trip_info_stop_name);
            // A subject, with line breaks removed, takes precedence over the pretitle plus the
            // first stop name. Notes without stops keep the stop name hidden.
            if (nt.getConcernedStops().size() > 0) {
                if (nt.getSubject() != null) {
                    stopName.setText(nt.getSubject().replace("\n", ""));
                } else {
                    stopName.setText(getResources().getString(R.string.stop_pretitle_for_lift_header)
                            + " " + nt.getConcernedStops().get(0).getName());
                }
                stopName.setVisibility(View.VISIBLE);
            }
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View element) {
                    // Lift notes without a concerned stop ignore the click.
                    if (nt.getConcernedStops().size() == 0) {
                        return;
                    }
                    StopDetailFragment cl = new StopDetailFragment();
                    Bundle b = new Bundle();
                    b.putSerializable("DepartureStop", nt.getConcernedStops().get(0));
                    cl.setArguments(b);
                    // The stop detail opens at once with the note's stop. The request below then
                    // leads onResponseReceived to add another stop detail, built from the enriched
                    // stop.
                    mainActivity.addFragment(cl);
                    requestServingLinesForStop(nt.getConcernedStops().get(0));
                }
            });
        }
        // SpecialTraffic rows hide the line list and show the subject in their own title view when
        // one exists.
        if ("SpecialTraffic".equalsIgnoreCase(typeOfMessages)) {
            TextView textSubject = messageView.findViewById(R.id.additional_special_traffic_title);
            lineList.setVisibility(View.GONE);
            if (nt.getSubject() != null) {
                textSubject.setText(nt.getSubject());
                textSubject.setVisibility(View.VISIBLE);
            }
        }
        messageLayout.addView(messageView);
    }

    @SuppressWarnings({"unchecked"})
    public ArrayList<String> getReadInfoList() {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds an ArrayList of
        // String.
        Type idxList = new TypeToken<ArrayList<String>>() {
        }.getType();
        String jsonList = appPrefs.getString("ReadAdditionalTripInfo", "");
        if (jsonList.equals("")) {
            return new ArrayList<>();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(jsonList, idxList);
        }
    }

    /**
     * Needs readInfos to be loaded first, because row colours depend on it. markAllAsRead calls it
     * again after emptying both containers, since this method only appends rows.
     */
    private void initLayout(View view) {
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageLayout = view.findViewById(R.id.additional_trip_info_messages_layout);
        hintsLayout = view.findViewById(R.id.additional_trip_info_hints_layout);
        // Cleared first so that a rebuild doesn't add matches a second time.
        confirmedNotes.clear();
        // Each note with an ID is compared to every general note, and on a match the general note
        // is added unless its ID is already in confirmedNotes. Notes without an ID are skipped.
        for (Note partialTripNotes : this.notes) {
            if (partialTripNotes.getId() == null)
                continue;
            for (Note generalNotes : this.generalNotes) {
                if (generalNotes.getId() != null) {
                    if (partialTripNotes.getId().equals(generalNotes.getId())) {
                        boolean isIn = false;
                        for (Note Notes : confirmedNotes) {
                            if (Notes.getId().equals(generalNotes.getId())) {
                                isIn = true;
                                break;
                            }
                        }
                        if (!isIn)
                            confirmedNotes.add(generalNotes);
                        partialTripNotes = generalNotes;
                    }
                }
            }
        }
        if ("Lifts".equalsIgnoreCase(typeOfMessages) ||
                "Disruptions".equalsIgnoreCase(typeOfMessages)) {
            TextView title = view.findViewById(R.id.additional_trip_info_messages_title);
            title.setVisibility(View.GONE);
        }

        // SpecialTraffic keeps the order sorted in onCreate. Other types are emitted group by
        // group in the order of the local motOrder list, and notes without lines are emitted in
        // the pass for group 0.
        if ("SpecialTraffic".equalsIgnoreCase(typeOfMessages)) {
            for (Note nt : confirmedNotes) {
                addNoteToMessages(nt);
            }
            TextView title = view.findViewById(R.id.additional_trip_info_messages_title);
            title.setVisibility(View.GONE);
        } else {
            Integer[] motOrder = {0, 2, 6, 13, 1, 3, 7, 10, 11, 8, 13};
            List<Integer> desiredMotOrder = Arrays.asList(motOrder);
            for (Integer desiredMot : desiredMotOrder) {
                for (Note nt : confirmedNotes) {
                    // A note is placed by its first concerned line only. Example: a first line of
                    // mot type 3 maps to motIcons[3] = 1, so the note is emitted when the loop
                    // reaches 1.
                    if ((nt.getConcernedLines().size() > 0)
                            && (nt.getConcernedLines().get(0).getMotType() != -1)
                            && (motIcons[nt.getConcernedLines().get(0).getMotType()] == desiredMot)) {
                        addNoteToMessages(nt);
                    } else if ((desiredMot == 0) && (nt.getConcernedLines().size() == 0)) {
                        addNoteToMessages(nt);
                    }
                }
            }
        }


        // With no matched notes, both the message container and its title are hidden.
        if (confirmedNotes == null || confirmedNotes.size() == 0) {
            messageLayout.setVisibility(View.GONE);
            TextView title = view.findViewById(R.id.additional_trip_info_messages_title);
            title.setVisibility(View.GONE);
        }
        // Hints come from all notes with low or verylow priority, matched or not. In lift mode
        // they are added but don't set hintsAvailable, so the section stays hidden unless a
        // booking hint follows.
        for (Note n : notes) {
            if (("low".equalsIgnoreCase(n.getPriority())) || ("verylow".equalsIgnoreCase(n.getPriority()))) {
                addNoteToHints(n, null);
                if (!"Lifts".equalsIgnoreCase(typeOfMessages)) {
                    hintsAvailable = true;
                }
            } else if (("normal".equalsIgnoreCase(n.getPriority()))) {
            }
        }
        // At most one booking hint is added. The first of these wins: pt with booking info, then
        // pt with mot type 8 and more than one note, then the trip's booking partial trip.
        if (pt != null && pt.getBookingInfo() != null) {
            addNoteToHints(null, pt);
            hintsAvailable = true;
        } else if (pt != null && pt.getMot() == 8 && notes.size() > 1) {
            addNoteToHints(null, pt);
            hintsAvailable = true;
        } else if (bookingLinkPartialTrip != null) {
            addNoteToHints(null, bookingLinkPartialTrip);
            hintsAvailable = true;
        }
        if (!hintsAvailable) {
            hintsLayout.setVisibility(View.GONE);
            TextView title = view.findViewById(R.id.additional_trip_info_hints_title);
            title.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from the confirmation dialog. The rebuild is needed because the read colour is applied
     * only when rows are inflated.
     */
    protected void markAllAsRead() {
        /*Store all note IDs as read and rebuild the layout */
        if (notes != null) {
            for (Note n : notes) {
                String noteID = n.getId();
                if (noteID != null)
                    readInfos.add(noteID);
            }
        }
        setReadInfoList(readInfos);
        // Both containers are emptied here because initLayout appends without clearing.
        if (messageLayout != null)
            messageLayout.removeAllViews();
        if (hintsLayout != null)
            hintsLayout.removeAllViews();
        initLayout(rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        hintsAvailable = false;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        notes = new ArrayList<>();
        confirmedNotes = new ArrayList<>();
        ArrayList<Note> itemMsgs = (ArrayList<Note>) getArguments().getSerializable("Notes");
        trip = (Trip) getArguments().getSerializable("Trip");
        typeOfMessages = getArguments().getString("Type");
        pt = (PartialTrip) getArguments().getSerializable("PartialTrip");
        departure = (Departure) getArguments().getSerializable("Departure");
        // Matched by ID against notes in initLayout to decide which notes become messages.
        generalNotes = GlobalDataManager.getInstance().getNotes();
        if (trip != null) {
            for (PartialTrip idx : trip.getPartialTrips()) {
                List<Note> ptNotes = idx.getNotes();
                if (ptNotes != null) {
                    for (Note note : ptNotes) {
                        //aggregate low messages for overall view
                        if (("low".equalsIgnoreCase(note.getPriority())) || ("verylow".equalsIgnoreCase(note.getPriority()))) {
                            Line l = new Line();
                            l.setNumber(idx.getLine().getNumber());
                            l.setMotType(idx.getMot());
                            note.addConcernedLine(l);
                        } else if (idx.getBookingInfo() != null && idx.getMot() == 8) {
                            //set appearance so it doesn't show up like a normal info message
                            note.setAppearance("BookingLink");
                        }
                        notes.add(note);
                    }
                }
                // Overwritten for each partial trip that has booking info, so the last such leg is
                // kept.
                if (idx.getBookingInfo() != null) {
                    bookingLinkPartialTrip = idx;
                }
            }
        } else if (pt != null) {
            List<Note> ptNotes = pt.getNotes();
            if (ptNotes != null && ptNotes.size() > 0) {
                for (Note note : ptNotes) {
                    if (("low".equalsIgnoreCase(note.getPriority())) || ("verylow".equalsIgnoreCase(note.getPriority()))) {
                        Line l = new Line();
                        l.setNumber(pt.getLine().getNumber());
                        l.setMotType(pt.getMot());
                        note.addConcernedLine(l);
                    } else if (pt.getBookingInfo() != null && pt.getMot() == 8) {
                        //set appearance so it doesn't show up like a normal info message
                        note.setAppearance("BookingLink");
                    }
                    this.notes.add(note);
                }
            }
            // Only the PartialTrip source sets the ruftaxi flag.
            if (pt.getMot() == 8) {
                isRufTaxi = true;
            }
        } else if (departure != null) {
            List<Note> ptNotes = departure.getNotes();
            if (ptNotes != null && ptNotes.size() > 0) {
                for (Note note : ptNotes) {
                    if (("low".equalsIgnoreCase(note.getPriority())) || ("verylow".equalsIgnoreCase(note.getPriority()))) {
                        Line l = new Line();
                        // A departure line without a number uses its name for the synthetic line.
                        if (departure.getLine().getNumber() != null) {
                            l.setNumber(departure.getLine().getNumber());
                        } else {
                            l.setNumber(departure.getLine().getName());
                        }
                        l.setMotType(departure.getMot());
                        note.addConcernedLine(l);
                    } else if (departure.getMot() == 8) {
                        //set appearance so it doesn't show up like a normal info message
                        note.setAppearance("BookingLink");
                    }
                    this.notes.add(note);
                }
            }
        } else if (itemMsgs != null) {
            if ("Lifts".equalsIgnoreCase(typeOfMessages)) {
                // Lifts are sorted by the name of their first concerned stop. Notes without a stop
                // come after those with one.
                Collections.sort(itemMsgs, new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        if ((lhs.getConcernedStops().size() > 0) && (rhs.getConcernedStops().size() > 0)) {
                            return lhs.getConcernedStops().get(0).getName().compareTo(rhs.getConcernedStops().get(0).getName());
                        } else {
                            // The 0/1 flags give -1 when only lhs has a stop, 1 when only rhs has
                            // one, and 0 when neither has one.
                            return (lhs.getConcernedStops().size() > 0 ? 0 : 1)
                                    - (rhs.getConcernedStops().size() > 0 ? 0 : 1);
                        }
                    }
                });
            } else if ("SpecialTraffic".equals(typeOfMessages)) {
                // Sorted by start time ascending, with ties broken by end time ascending.
                Collections.sort(itemMsgs, new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        if (lhs.getValidFrom() < rhs.getValidFrom()) {
                            return -1;
                        } else if (lhs.getValidFrom() > rhs.getValidFrom()) {
                            return 1;
                        } else {
                            if (lhs.getValidUntil() > rhs.getValidUntil()) {
                                return 1;
                            } else if (lhs.getValidUntil() < rhs.getValidUntil()) {
                                return -1;
                            }
                        }
                        return 0;
                    }
                });
            }
            // Notes from the plain list are taken as they are, without synthetic lines.
            notes.addAll(itemMsgs);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.info_list, menu);
        if (isRufTaxi || "Lifts".equalsIgnoreCase(typeOfMessages)) {
            menu.findItem(R.id.action_mark_as_read).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title choice: a partial trip with mot type 8 uses its line name; otherwise the message
        // type picks the title, with the generic trip info title as fallback.
        rootView = inflater.inflate(R.layout.fragment_additional_trip_info, container, false);
        if (pt != null && pt.getMot() == 8) {
            String title = "Detailinfo " + pt.getLineName();
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(title);
        } else if ("Disruptions".equalsIgnoreCase(typeOfMessages)) {
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.fragment_info_vvs_disruptions);
        } else if ("Lifts".equalsIgnoreCase(typeOfMessages)) {
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.fragment_info_vvs_lift_info);
        } else if ("SpecialTraffic".equalsIgnoreCase(typeOfMessages)) {
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.fragment_info_special_traffic_info);
        } else {
            ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.trip_info_title);
        }
        // Loaded before initLayout, which colours read rows from this list.
        readInfos = getReadInfoList();


        initLayout(rootView);

        return rootView;
    }

    /**
     * Records and persists the note's ID once, then opens the detail fragment with the note, the
     * whole confirmedNotes list and the type. The row's colour changes only on a later rebuild.
     */
    protected void onInfoMessageClicked(Note item) {
        /*set lineMessage as read*/
        final String idx = item.getId();
        if (!readInfos.contains(idx)) {
            readInfos.add(idx);
            setReadInfoList(readInfos);
        }
        AdditionalTripInfoDetailFragment detailFragment = new AdditionalTripInfoDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("Note", item);
        args.putSerializable("Notes", confirmedNotes);
        args.putSerializable("Type", typeOfMessages);
        detailFragment.setArguments(args);
        mainActivity.addFragment(detailFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog text depends on the message type. "Yes" runs markAllAsRead, and "no" only
        // closes the dialog.
        if (item.getItemId() == R.id.action_mark_as_read) {
            int string = R.string.mark_all_as_read_dialog;
            if ("Lifts".equalsIgnoreCase(typeOfMessages)) {
                string = R.string.mark_all_lift_as_read_dialog;
            } else if ("Disruptions".equalsIgnoreCase(typeOfMessages)) {
                string = R.string.mark_all_disruption_as_read_dialog;
            } else if ("SpecialTraffic".equalsIgnoreCase(typeOfMessages)) {
                string = R.string.mark_all_special_as_read_dialog;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(string)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            markAllAsRead();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            markAsReadDialog = builder.create();
            markAsReadDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState("AdditionalTripInfoFragment");
    }

    /**
     * Serializes the whole list to JSON and overwrites the stored value; commit writes it
     * synchronously before returning.
     */
    public void setReadInfoList(ArrayList<String> idxList) {
        SharedPreferences.Editor editor = appPrefs.edit();
        Gson gson = new Gson();
        String jsonList = gson.toJson(idxList);
        editor.putString("ReadAdditionalTripInfo", jsonList);
        editor.commit();
    }

    /**
     * An aborted request only closes the progress dialog, and no screen is opened.
     */
    public void onAborted(HttpRequest request) {
        hideROPProgressDialog();
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    /**
     * Second half of the lift stop chain. The ROP response adds lines and mot types to
     * selectedStop, then starts a stop finder request for the same ID. That response swaps in the
     * match with an equal ID if one exists, closes the dialog and adds StopDetailFragment.
     */
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof ROPRequest) {
            Collection<Line> lines = ((ROPRequest) request).getLines();
            for (Line l : lines) {
                // Each mot type is added once, while every line is added as a serving line.
                if (!selectedStop.getAvailableMots().contains(l.getMotType())) {
                    selectedStop.addAvailableMot(l.getMotType());
                }
                selectedStop.addServingLine(l);
            }
            StopFinderRequest stopFinderRequest = new StopFinderRequest(selectedStop.getID(), this);
            stopFinderRequest.start();
        } else if (request instanceof StopFinderRequest) {
            StopDetailFragment cl = new StopDetailFragment();
            Bundle b = new Bundle();
            hideROPProgressDialog();

            for (Odv odv : ((StopFinderRequest) request).getPossibleMatches()) {
                if (odv.getID().equals(selectedStop.getID())) {
                    selectedStop = odv;
                    break;
                }
            }
            b.putSerializable("DepartureStop", selectedStop);
            cl.setArguments(b);
            mainActivity.addFragment(cl, 1);
        }
    }

    /**
     * Sets selectedStop before starting the request, because onResponseReceived fills and reads
     * that field when the response arrives.
     */
    private void requestServingLinesForStop(Odv stop) {
        showROPProgressDialog();
        selectedStop = stop;
        ROPRequest request = new ROPRequest(stop.getID(), "odv", this);
        request.getAdditionalParameters().put("deleteAssignedStops", "1");
        request.start();
    }

    /**
     * Closes any earlier dialog first so that only one is shown. Being non-cancelable, it stays
     * until the stop finder response or an abort hides it.
     */
    public void showROPProgressDialog() {
        hideROPProgressDialog();
        ropProgressDialog = new ProgressDialog(context);
        ropProgressDialog.setMessage(context.getResources().getString(R.string.please_wait_with_dots));
        ropProgressDialog.setCancelable(false);
        ropProgressDialog.show();
    }

    /**
     * Does nothing when no dialog was ever shown. The field isn't cleared, so a later call
     * dismisses the same dialog again.
     */
    protected void hideROPProgressDialog() {
        if (ropProgressDialog != null) {
            try {
                ropProgressDialog.dismiss();
            } catch (Exception ignore) {

            }
        }
    }
}
