/*
 * Shows one traffic notice from the fragment arguments in detail: the affected lines grouped under
 * transport icons, a validity range, the body as styled text or HTML, links with duplicates
 * removed, a timestamp, and share, calendar and notification buttons chosen by the notice's
 * category. onCreate reads the notice, an optional list of notices, a type and an optional
 * departure from the arguments. onCreateView inflates the layout and calls initLayout, which calls
 * addNoteToHeader and then fills in the rest. The next and previous menu actions move indexOfNote
 * through the list, rebuild the layout and add the shown notice's id to a JSON list in
 * preferences.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPSharingManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AdditionalTripInfoDetailFragment extends SJPFragment {

    LayoutInflater inflater;

    private FlowLayout lineList;
    private LinearLayout headerLayout;
    private TextView headerTextView;
    private TextView contentTextView;
    private LinearLayout hintsLayout;
    private TextView contentTimeStamp;
    private LinearLayout contentWebViewLayout;
    private LinearLayout messageLayout;
    private ScrollView scrollView;
    private Button shareButton;
    private Button calendarButton;
    private Button notificationServiceButton;
    private WebView contentWebView;
    /**
     * Optional list that the shown note belongs to. When it is absent, onCreate sets the index to
     * 0 and the count to 1, so the title reads 1/1 and neither paging condition can pass.
     */
    private ArrayList<Note> notes;
    private int totalNoteCount;
    private int indexOfNote;
    private Note note;
    /**
     * When true, onBackPressed hands control back to the main activity's notification return path
     * instead of the default back handling.
     */
    private boolean comingFromNotificationInfo;
    /**
     * A value equal to "SpecialTraffic", ignoring case, switches the body to a WebView, hides the
     * line list and skips the link list.
     */
    private String noteType;
    /**
     * Used only when the note's header equals its text; the header then shows the departure's line
     * name and transport icon.
     */
    private Departure departure;
    /**
     * Ids of notes already viewed. They are loaded in onCreateView and written back whenever
     * paging reaches a note that is not yet in the list.
     */
    private ArrayList<String> readInfos;

    private View rootView;

    final static String TAG_DATE_PICKER = "DATE_PICKER";

    // icon mot type for each line mot type
    final int[] motIcons = {6, 2, 1, 1, 6, 3, 6, 3, 6, 9, 8, 11, 6, 6};

    /**
     * The host must be StuttgartJourneyPlannerMainActivity, because the cast would otherwise
     * throw. Section 0 is reported to it on attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the next and previous actions appear.
        setHasOptionsMenu(true);
        // Requires an AppCompatActivity host that has a support action bar, because the result is
        // used without a check.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Arguments must be present. "Note" is required, while "Notes", "Type" and "Departure" may
        // be absent and then stay null.
        note = (Note) this.getArguments().getSerializable("Note");
        comingFromNotificationInfo = this.getArguments().getBoolean("ComingFromNotification", false);
        notes = (ArrayList<Note>) this.getArguments().getSerializable("Notes");
        noteType = (String) this.getArguments().getSerializable("Type");
        departure = (Departure) this.getArguments().getSerializable("Departure");
        if (notes != null) {
            // indexOf relies on Note.equals. If the note is not in the list, it yields -1, so the
            // title reads 0/n and the first "next" moves to index 0.
            indexOfNote = notes.indexOf(note);
            totalNoteCount = notes.size();
        } else {
            indexOfNote = 0;
            totalNoteCount = 1;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This menu supplies the action_info_next and action_info_prev items handled below.
        inflater.inflate(R.menu.info_detail, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_additional_trip_info_detail, container, false);
        // Title is the 1-based position over the total. For example, index 2 in a list of 7 gives
        // "3/7".
        String title = (indexOfNote + 1) + "/" + totalNoteCount;
        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(title);
        initLayout();
        // Loaded after initLayout, but before any menu action can run. Only notes reached by
        // paging are added here, not the note first opened.
        readInfos = getReadInfoList();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_info_next) {
            // Stops at the last note. With a null list, totalNoteCount is 1, so 0 + 1 < 1 fails
            // and the list is never read.
            if (indexOfNote + 1 < totalNoteCount) {
                indexOfNote += 1;
                note = notes.get(indexOfNote);
                // addNoteToHeader only appends icons and line labels to the FlowLayout, so without
                // this clear the previous note's lines would stay on screen.
                lineList.removeAllViews();
                initLayout();
                String title = (indexOfNote + 1) + "/" + totalNoteCount;
                ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(title);
                String infoId = note.getId();
                // The contains check keeps ids unique in the stored list, so revisiting a note
                // writes nothing.
                if (!readInfos.contains(infoId)) {
                    readInfos.add(infoId);
                    setReadInfoList(readInfos);
                }
            }
        }

        if (id == R.id.action_info_prev) {
            // Mirror of the next action, stopping at index 0.
            if (indexOfNote - 1 >= 0) {
                indexOfNote -= 1;
                note = notes.get(indexOfNote);
                lineList.removeAllViews();
                initLayout();
                String title = (indexOfNote + 1) + "/" + totalNoteCount;
                ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(title);
                String infoId = note.getId();
                if (!readInfos.contains(infoId)) {
                    readInfos.add(infoId);
                    setReadInfoList(readInfos);
                }
            }
        }

        // Both branches fall through to the superclass, so its result is returned even after a
        // handled page change.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        SJPStateManager.getInstance().changeToState("AdditionalTripInfoDetailFragment");
    }

    /**
     * Runs once from onCreateView and again on every page change. It therefore clears the links
     * and sets all three button visibilities each time, and it reads the note field as it is at
     * the time of the call.
     */
    private void initLayout() {
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        headerLayout = (LinearLayout) rootView.findViewById(R.id.additional_trip_info_detail_header);
        // Must run before the views below are filled, because it also sets lineList, which paging
        // later clears.
        addNoteToHeader(note);

        headerTextView = (TextView) rootView.findViewById(R.id.additional_trip_info_header_text);
        contentTextView = (TextView) rootView.findViewById(R.id.additional_trip_info_content_text);

        LinearLayout linkLayout = (LinearLayout) rootView.findViewById(R.id.additional_trip_info_content_links_layout);
        // Starts hidden and empty; it is shown only if the note has links.
        linkLayout.removeAllViews();
        linkLayout.setVisibility(View.GONE);

        notificationServiceButton = (Button) rootView.findViewById(R.id.additional_trip_info_notification_service_button);
        notificationServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationServiceFragment notificationServiceFragment = new NotificationServiceFragment();
                // mainActivity is inherited from the base fragment. The notification service
                // screen is pushed on top of this one.
                mainActivity.addFragment(notificationServiceFragment);
            }
        });
        shareButton = (Button) rootView.findViewById(R.id.additional_trip_info_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SJPSharingManager sharingManager = new SJPSharingManager(getContext());
                // Reads the note field at click time, so after paging it shares the note currently
                // shown, not the one first opened.
                sharingManager.shareNoteViaEmail(note);
            }
        });
        calendarButton = (Button) rootView.findViewById(R.id.additional_trip_info_calendar_button);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (note != null) {
                    SJPSharingManager sharingManager = new SJPSharingManager(getContext());
                    sharingManager.shareNoteViaCalendar(note);
                }
            }
        });

        // Branches are checked in order. Timetable-change and escalator or elevator notes get all
        // three buttons, disruption notes lose only the calendar button, and every other note gets
        // none.
        if (SJPInfoHelper.isNoteTimeTableChangeInfo(note) || SJPInfoHelper.isNoteEscalatorOrElevatorInfo(note)) {
            shareButton.setVisibility(View.VISIBLE);
            calendarButton.setVisibility(View.VISIBLE);
            notificationServiceButton.setVisibility(View.VISIBLE);
        } else if (SJPInfoHelper.isNoteDisruptionInfo(note)) {
            shareButton.setVisibility(View.VISIBLE);
            calendarButton.setVisibility(View.GONE);
            notificationServiceButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
            calendarButton.setVisibility(View.GONE);
            notificationServiceButton.setVisibility(View.GONE);
        }

        contentTimeStamp = (TextView) rootView.findViewById(R.id.additional_trip_info_content_timestamp);
        contentWebViewLayout = (LinearLayout) rootView.findViewById(R.id.additional_trip_info_content_webview_layout);

        if ("SpecialTraffic".equalsIgnoreCase(noteType)) {
            // The "used" generic attribute, when it equals "true" ignoring case, shows a notice
            // that the trips are already part of the timetable data.
            if ("true".equalsIgnoreCase(note.getGenericAttributes().get("used"))) {
                rootView.findViewById(R.id.used_message_info_layout).setVisibility(View.VISIBLE);
                TextView usedMessageInfo = (TextView) rootView.findViewById(R.id.used_message_info_text);
                usedMessageInfo.setText("Diese Fahrten sind in der Fahrplanauskunft hinterlegt.");
            } else {
                rootView.findViewById(R.id.used_message_info_layout).setVisibility(View.GONE);
            }

            // A fresh WebView is built on each pass, so the old one is removed first to avoid
            // stacking views.
            contentWebViewLayout.removeAllViews();
            contentWebView = new WebView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            contentWebView.setLayoutParams(lp);
            // Zero margin and padding on the body let the HTML line up with the surrounding views.
            String html = "<body style='margin:0;padding:0;'>" + note.getText() + "</body>";
            // Order matters here. Longer phrases go first ("S-Bahn-Linien", then "S-Bahn-Linie",
            // then "S-Bahn"), because otherwise the shorter match would fire and leave "-Linien"
            // behind. Each pattern includes the preceding '>' so the inserted nowrap style lands
            // in the tag before the icon.
            html = html.replaceAll(">S-Bahn-Linien", "style=\"white-space:nowrap;\"><img src=\"file:///android_res/drawable/webview_sbahn.png\"  />");
            html = html.replaceAll(">S-Bahn-Linie", "style=\"white-space:nowrap;\"><img src=\"file:///android_res/drawable/webview_sbahn.png\"  />");
            html = html.replaceAll(">S-Bahn", "style=\"white-space:nowrap;\"><img src=\"file:///android_res/drawable/webview_sbahn.png\"/>");
            html = html.replaceAll(">Stadtbahnlinien", "style=\"white-space:nowrap;\"><img src=\"file:///android_res/drawable/webview_ubahn.png\" />");
            html = html.replaceAll(">Stadtbahnlinie", "style=\"white-space:nowrap;\"><img src=\"file:///android_res/drawable/webview_ubahn.png\" />");
            html = html.replaceAll(">Buslinien", "style=\"white-space:nowrap;\"><img src=\"file:///android_res/drawable/webview_bus.png\"/>");
            html = html.replaceAll(">Buslinie", "style=\"white-space:nowrap;\"><img src=\"file:///android_res/drawable/webview_bus.png\"/>");
            // Catches any remaining "S-Bahn" text that the tag-anchored patterns above did not
            // match, and turns it into the icon as well.
            html = html.replaceAll("S-Bahn", "<img src=\"file:///android_res/drawable/webview_sbahn.png\"/>");
            // Removes that link text and leaves the anchor element empty.
            html = html.replaceAll("Fahrplanauskunft</a>", "</a>");
            html = html.replaceAll("Hinfahrt", "<b>Hinfahrt</b>");
            html = html.replaceAll("R&uuml;ckfahrt", "<b>R&uuml;ckfahrt</b>");
            html = html.trim();
            contentWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // Transparent background, so the WebView shows the fragment's background.
            contentWebView.setBackgroundColor(0x00000000);

            // The header text is hidden because the HTML carries the full content.
            headerTextView.setVisibility(View.GONE);

            contentWebViewLayout.addView(contentWebView);
        } else if ((note.getText() != null) && (!note.getText().isEmpty())) {
            if ("true".equalsIgnoreCase(note.getGenericAttributes().get("used"))) {
                rootView.findViewById(R.id.used_message_info_layout).setVisibility(View.VISIBLE);
                TextView usedMessageInfo = (TextView) rootView.findViewById(R.id.used_message_info_text);
                usedMessageInfo.setText("Änderungen sind in der Fahrplanauskunft hinterlegt.");
            } else {
                rootView.findViewById(R.id.used_message_info_layout).setVisibility(View.GONE);
            }

            // Escalator or elevator notes with at least one concerned stop use a prefix string
            // plus the first stop's name as the header.
            if (SJPInfoHelper.isNoteEscalatorOrElevatorInfo(note) && note.getConcernedStops() != null && note.getConcernedStops().size() > 0) {
                headerTextView.setText(getResources().getString(R.string.stop_pretitle_for_lift_header) + " " + note.getConcernedStops().get(0).getName());
            } else {
                headerTextView.setText(note.getHeader());
            }

            // When the header and text differ, the text is rendered as HTML. Newlines become <br/>
            // because Html.fromHtml would collapse them into spaces.
            if (!note.getHeader().equals(note.getText())) {
                String content = note.getText();
                content = content.replaceAll("\\n", "<br/>");
                contentTextView.setText(Html.fromHtml(content));
                contentTextView.setVisibility(View.VISIBLE);
            } else if (departure != null) {
                Bitmap bitmap = ImageHelper.getMotIcon(getContext(), departure.getMot());
                BitmapDrawable d = new BitmapDrawable(bitmap);
                // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
                // bitmap's own size first.
                d.setBounds(0, 0, d.getBitmap().getWidth(), d.getBitmap().getHeight());
                headerTextView.setText(departure.getLineName());
                headerTextView.setCompoundDrawables(d, null, null, null);
                headerTextView.setCompoundDrawablePadding(5);

                contentTextView.setText(note.getText());
                contentTextView.setVisibility(View.VISIBLE);

                // Removes top and bottom padding so the body sits directly under the line header.
                contentTextView.setPadding(contentTextView.getPaddingLeft(), 0, contentTextView.getPaddingRight(), 0);

                rootView.findViewById(R.id.additional_trip_info_detail_header_text).setVisibility(View.GONE);
                rootView.findViewById(R.id.header_button_container).setVisibility(View.GONE);
                contentTimeStamp.setVisibility(View.GONE);
            }
        }

        // Duplicates are compared by URL and the first occurrence is kept. For example, links
        // A(url1), B(url2), C(url1) leave A and B.
        if (note.getLinks().size() > 0 && !"SpecialTraffic".equalsIgnoreCase(noteType)) {
            // remove duplicate links
            ArrayList<Link> nonDuplicatedLinks = new ArrayList<Link>();
            for (Link currentLink: note.getLinks()) {
                boolean includeCurrentLink = true;
                for (Link link: nonDuplicatedLinks) {
                    if (currentLink.getUrl().equals(link.getUrl())) {
                        includeCurrentLink = false;
                        break;
                    }
                }
                if (includeCurrentLink) {
                    nonDuplicatedLinks.add(currentLink);
                }
            }

            for (Link link: nonDuplicatedLinks) {
                TextView linkTextView = new TextView(getActivity());
                linkTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                // The greedy regex removes everything from the first '(' to the last ')'. For
                // example, "Info (PDF) (neu)" becomes "Info ".
                String modifiedLinkName = link.getLabel().replaceAll("\\(.*\\)", "");
                linkTextView.setText(Html.fromHtml("<a href=\"" + link.getUrl() + "\">" + modifiedLinkName + "</a>"));
                // LinkMovementMethod makes the anchor in the TextView respond to taps.
                linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
                linkTextView.setVisibility(View.VISIBLE);
                linkLayout.addView(linkTextView);
            }
            linkLayout.setVisibility(View.VISIBLE);
        }

        // -1 marks a missing creation time. The timestamp text is then cleared.
        if (note.getCreationTime() != -1) {
            // Shown as "Stand: " followed by the date and time in dd.MM.yyyy HH:mm format.
            contentTimeStamp.setText("Stand: " + DateTimeHelper.getDateString(note.getCreationTime(), "dd.MM.yyyy HH:mm"));
        } else {
            contentTimeStamp.setText("");
        }

        // Resets the scroll position so a newly paged note starts at the top.
        scrollView.scrollTo(0,0);
    }

    /**
     * Groups the note's lines by the value motIcons gives for their mot type, then shows one icon
     * per group in the activity's motOrder, followed by comma-separated line numbers. It also
     * fills in the validity text and the SpecialTraffic header.
     */
    private void addNoteToHeader(Note note) {
        // lineList is assigned here and nowhere else; the next and previous actions depend on this
        // assignment.
        lineList = (FlowLayout) rootView.findViewById(R.id.additional_trip_info_detail_linelist);

        HashMap<Integer, ArrayList<Line>> distinctLinesByType = new HashMap<Integer, ArrayList<Line>>();
        if (note.getConcernedLines() != null) {
            for (Line line : note.getConcernedLines()) {
                ArrayList<Line> lines;
                int mot = line.getMotType();
                // Lines numbered or named "20" or "10" with mot 3 are moved to mot 9 and 11. Their
                // group keys are therefore motIcons[9] = 9 and motIcons[11] = 11 instead of
                // motIcons[3] = 1.
                if ("20".equalsIgnoreCase(line.getNumber()) || "20".equalsIgnoreCase(line.getName())) {
                    if (mot == 3) mot = 9;
                } else if ("10".equalsIgnoreCase(line.getNumber()) || "10".equalsIgnoreCase(line.getName())) {
                    if (mot == 3) mot = 11;
                }
                // A mot of -1 short-circuits before motIcons is indexed. Its fresh list is never
                // stored, so such lines are dropped.
                if (mot == -1 || !distinctLinesByType.containsKey(motIcons[mot])) {
                    lines = new ArrayList<Line>();
                } else {
                    // Remove and put back together amount to appending to the group. For example,
                    // mot 2 and mot 3 both map to key 1 and share one list.
                    lines = distinctLinesByType.remove(motIcons[mot]);
                }
                lines.add(line);
                if (mot != -1) {
                    distinctLinesByType.put(motIcons[mot], lines);
                }
            }
        }
        // The keys are used only for membership tests. Display order comes from motOrder, so a key
        // absent from motOrder is never shown.
        ArrayList<Integer> motOrderTmp = new ArrayList<Integer>(distinctLinesByType.keySet());

        ArrayList<String> distinctLineNames = new ArrayList<String>();
        if (!distinctLinesByType.isEmpty()) {
            for (Integer mot : StuttgartJourneyPlannerMainActivity.motOrder) {
                if (!motOrderTmp.contains(mot)) {
                    continue;
                }
                ImageView motIV = new ImageView(getActivity());
                motIV.setImageBitmap(ImageHelper.getLineIcon(getActivity(), null, null, mot, -1));
                lineList.addView(motIV);
                ArrayList<Line> lines = distinctLinesByType.get(mot);

                // sort lines
                Collections.sort(lines, new NaturalOrderComparatorForLines());

                // Reset for each group, so the comma trimming below applies to the last label of
                // this group only.
                TextView textView = null;
                for (int i = 0; i < lines.size(); i++) {
                    Line line = lines.get(i);
                    // Names are tracked across all groups, so a line name already shown under an
                    // earlier icon is skipped. If every line in a group is skipped, the icon
                    // appears with no label.
                    if (!distinctLineNames.contains(line.getName())) {
                        // Strips the listed prefixes and words wherever they occur, including
                        // every "IC", and leaves the short line number.
                        String lineNumberOnly = line.getName().replaceAll("Stadtbahn ", "").replaceAll("S-Bahn ", "").replaceAll("Bus ", "").replaceAll("Zahnradbahn ", "").replaceAll("R-Bahn ", "").replaceAll("Ruftaxi", "").replaceAll("SEV-", "").replaceAll("Nachtbus", "").replaceAll("Expressbus", "").replaceAll("IC", "").trim();
                        distinctLineNames.add(line.getName());
                        textView = new TextView(getActivity());
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        textView.setTextColor(getResources().getColor(R.color.activity_dark_text_color));
                        textView.setText(lineNumberOnly + ",");
                        lineList.addView(textView);
                    }
                }
                // Every label gets a trailing comma, and the last one in the group loses it. For
                // example, "S1" and "S2" display as "S1," and "S2".
                if (textView != null) {
                    textView.setText(textView.getText().toString().replace(",", ""));
                }
            }
        }

        long validFrom = note.getValidFrom();
        long validUntil = note.getValidUntil();
        Log.e("KA", "Valid until: " + validUntil);

        TextView validity = (TextView) rootView.findViewById(R.id.additional_trip_info_detail_validity);

        // With no usable start or end, a generic bold heading is shown instead of a date range,
        // with 10dp of bottom padding.
        if (validFrom <= 0 && validUntil <= 0) {
            validity.setText(getString(R.string.master_info_other_messages));
            validity.setTypeface(null, Typeface.BOLD);
            validity.setPadding(validity.getPaddingLeft(), validity.getExtendedPaddingTop(), validity.getPaddingRight(), UIHelper.convertDpToPixelAsInt(10, context));
        } else {
            String validityString = "";
            // When both times fall on the same calendar day, the text reads "Am" plus that date
            // and no range is built.
            if (DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy").equalsIgnoreCase(DateTimeHelper.getDateString(validUntil, "dd.MM.yyyy"))) {
                validityString += "Am " + DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy") + " ";
            } else {
                if (validFrom > 0) {
                    validityString += "Vom " + DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy") + " ";
                }
                try {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY);
                    // Any end at or after the end of year 2500 is treated as open-ended.
                    Date maxUntilDate = simpleDateFormat.parse("31-12-2500");
                    Calendar validUntilCalendar = Calendar.getInstance();
                    validUntilCalendar.setTimeInMillis(validUntil);
                    if (validUntilCalendar.getTime().compareTo(maxUntilDate) >= 0) {
                        validityString += "bis " + "auf Weiteres";
                    } else if ((validUntil > 0) && (validFrom <= 0 || validFrom > (validUntil / 10))) {
                        validityString += "bis " + DateTimeHelper.getDateString(validUntil, "dd.MM.yyyy") + " ";
                    } else {
                        validityString += "bis " + "auf Weiteres";
                    }
                } catch (Exception e) {
                    validityString += " ";
                }
            }
            validity.setText(validityString);
        }

        // SpecialTraffic notes replace the line list with the subject as a title, and with the
        // header text plus the location name when a location is set.
        if ((noteType != null) && ("SpecialTraffic".equalsIgnoreCase(noteType))) {
            lineList.setVisibility(View.GONE);
            TextView specialTrafficTitle = (TextView) rootView.findViewById(R.id.additional_trip_info_detail_special_traffic_title);
            if (note.getSubject() != null) {
                specialTrafficTitle.setText(note.getSubject());
                specialTrafficTitle.setVisibility(View.VISIBLE);
            }
            TextView headerText = (TextView) rootView.findViewById(R.id.additional_trip_info_detail_header_text);
            if (note.getLocation() != null) {
                headerText.setText(note.getHeader() + " " + note.getLocation().getName());
            } else {
                headerText.setText(note.getHeader());
            }
            headerText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (comingFromNotificationInfo) {
            mainActivity.returnFromNotificationInfo();
            return true;
        }
        return false;
    }

    /**
     * The TypeToken keeps the generic element type for Gson. A missing preference, which defaults
     * to "", yields a new empty list.
     */
    public ArrayList<String> getReadInfoList() {
        Type typeOfObject = new TypeToken<ArrayList<String>>(){}.getType();
        String readInfosJson = appPrefs.getString("ReadAdditionalTripInfo", "");
        if (readInfosJson.equals("")) {
            return new ArrayList<String>();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(readInfosJson, typeOfObject);
        }
    }

    /**
     * The whole list is re-serialized on each call. commit writes synchronously before returning.
     */
    public void setReadInfoList(ArrayList<String> infos) {
        SharedPreferences.Editor editor = appPrefs.edit();
        Gson gson = new Gson();
        String loungesJson = gson.toJson(infos);
        editor.putString("ReadAdditionalTripInfo", loungesJson);
        editor.commit();
    }

}
