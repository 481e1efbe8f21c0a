/*
 * Shows one combi-ticket partner passed in the fragment arguments: its image, its title, an
 * optional HTML description, and the special-traffic notes linked to it. onCreateView reads the
 * partner and the Volley image loader before initLayout, which needs both. Notes are kept only
 * when they are special-traffic notes whose "combiTicket" attribute equals the partner ID. They
 * are sorted by validity, and each is rendered as a row with a German validity phrase. Clicking a
 * row opens AdditionalTripInfoDetailFragment with that note and the whole filtered list.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.VolleySingleton;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.http.KombiTicketPartner;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class KombiTicketPartnerDetailsFragment extends SJPFragment {
    private KombiTicketPartner kombiTicketPartner;
    private ImageLoader imageLoader;
    private LinearLayout rootView;
    private LinearLayout notesContainer;

    private void initLayout() {
        // Sets the inherited inflater field, which is later used to inflate each note row.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NetworkImageView image = (NetworkImageView) rootView.findViewById(R.id.kombiticket_partner_image);
        image.setImageUrl(kombiTicketPartner.getImage(), imageLoader);

        TextView title = (TextView) rootView.findViewById(R.id.kombiticket_partner_title);
        title.setText(kombiTicketPartner.getTitle());

        // The description section is shown only for a non-null, non-empty description; otherwise
        // it keeps the visibility set in the layout.
        if (kombiTicketPartner.getDescription() != null && !"".equals(kombiTicketPartner.getDescription())) {
            LinearLayout descripionContainer = (LinearLayout) rootView.findViewById(R.id.kombiticket_partner_description_container);
            descripionContainer.setVisibility(View.VISIBLE);

            // Wraps the text in a zero-margin body and turns CRLF pairs into line breaks; for
            // example, "a\r\nb" becomes "a<br/>b". A lone "\n" is left unchanged.
            String htmlAll = "<body style='margin:0;padding:0;'>";
            htmlAll += kombiTicketPartner.getDescription().replace("\r\n", "<br/>");
            htmlAll += "</body>";
            WebView webView = (WebView) rootView.findViewById(R.id.kombiticket_partner_description_wv);
            webView.loadDataWithBaseURL(null, htmlAll, "text/html", "UTF-8", null);
        }

        // add notes
        notesContainer = (LinearLayout) rootView.findViewById(R.id.notes_container);
        final ArrayList<Note> notes = new ArrayList<Note>();
        // A partner with a null ID gets no notes, because the ID check fails before the attribute
        // comparison.
        for (Note note : GlobalDataManager.getInstance().getNotes()) {
            if (SJPInfoHelper.isNoteSpecialTrafficInfo(note)) {
                if (kombiTicketPartner.getId() != null && kombiTicketPartner.getId().equals(note.getGenericAttributes().get("combiTicket"))) {
                    notes.add(note);
                }
            }
        }
        if(notes.size()!=0) {
            LinearLayout notesList = (LinearLayout) rootView.findViewById(R.id.notes_list);
            notesList.setVisibility(View.VISIBLE);
            // Orders notes by validFrom ascending and breaks ties by validUntil ascending; for
            // example, (from 5, until 9) comes before (5, 12), which comes before (6, 1).
            Collections.sort(notes, new Comparator<Note>() {
                @Override
                public int compare(Note lhs, Note rhs) {
                    if (lhs.getValidFrom() < rhs.getValidFrom()) {
                        return -1;
                    } else if (lhs.getValidFrom() > rhs.getValidFrom()) {
                        return 1;
                    } else if (lhs.getValidUntil() > rhs.getValidUntil()) {
                        return 1;
                    } else if (lhs.getValidUntil() < rhs.getValidUntil()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            for (final Note note : notes) {
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.additional_trip_info_item, notesContainer, false);
                long validFrom = note.getValidFrom();
                long validUntil = note.getValidUntil();
                String validText = "";
                // When start and end fall on the same calendar day, the text reads "Am dd.MM.yyyy
                // ".
                if (DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy").equalsIgnoreCase(DateTimeHelper.getDateString(validUntil, "dd.MM.yyyy"))) {
                    validText = "Am ";
                    validText += DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy") + " ";
                } else {
                    // A start of zero or less gets no "Vom" part.
                    if (validFrom > 0) {
                        validText = "Vom ";
                        validText += DateTimeHelper.getDateString(validFrom, "dd.MM.yyyy") + " ";
                    }
                    try {
                        // An end on or after 31.12.2500 is treated as open-ended and reads "bis
                        // auf Weiteres"; if parsing throws, only a space is appended.
                        Date dateModified = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY).parse("31-12-2500");
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTimeInMillis(validUntil);
                        if (cal2.getTime().compareTo(dateModified) >= 0) {
                            validText += "bis ";
                            validText += "auf Weiteres";
                        } else if (validUntil > 0 && (validFrom <= 0 || validFrom > (validUntil / 10))) {
                            validText += "bis ";
                            validText += DateTimeHelper.getDateString(validUntil, "dd.MM.yyyy") + " ";
                        } else {
                            validText += "bis ";
                            validText += "auf Weiteres";
                        }
                    } catch (Exception e) {
                        validText += " ";
                    }
                }

                TextView timeText = (TextView) view.findViewById(R.id.additional_trip_info_time_stamp);
                // A creation time of -1 means none, so the timestamp text stays as in the layout.
                if (note.getCreationTime() != -1) {
                    timeText.setText("Stand: " + DateTimeHelper.getDateString(note.getCreationTime(), "dd.MM.yyyy HH:mm"));
                }

                TextView validity = (TextView) view.findViewById(R.id.additional_trip_info_validity);
                validity.setText(validText);

                TextView header = (TextView) view.findViewById(R.id.additional_trip_info_header);
                // The location name is appended to the header only when both the location and its
                // name are present.
                if (note.getLocation() != null && note.getLocation().getName() != null) {
                    header.setText(note.getHeader() + " " + note.getLocation().getName());
                } else {
                    header.setText(note.getHeader());
                }

                TextView specialTrafficTitle = (TextView) view.findViewById(R.id.additional_special_traffic_title);
                if (note.getSubject() != null) {
                    specialTrafficTitle.setText(note.getSubject());
                    specialTrafficTitle.setVisibility(View.VISIBLE);
                }

                // The read indicator and the line list are hidden on these rows.
                View read_indicator = view.findViewById(R.id.additional_trip_info_read_indicator);
                read_indicator.setVisibility(View.GONE);

                FlowLayout lineList = (FlowLayout) view.findViewById(R.id.additional_trip_info_linelist);
                lineList.setVisibility(View.GONE);

                view.setTag(note);
                // The listener captures this note and the full filtered list, and passes both with
                // the type "SpecialTraffic".
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AdditionalTripInfoDetailFragment additionalTripInfoFragment = new AdditionalTripInfoDetailFragment();
                        Bundle arguments = new Bundle();
                        arguments.putSerializable("Note", note);
                        arguments.putSerializable("Notes", notes);
                        arguments.putSerializable("Type", "SpecialTraffic");
                        additionalTripInfoFragment.setArguments(arguments);
                        mainActivity.addFragment(additionalTripInfoFragment);
                    }
                });
                // Rows go into notesContainer, while the visibility change above applies to
                // notes_list.
                this.notesContainer.addView(view);
            }
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();

        SJPStateManager.getInstance().changeToState(this.getResources().getString(R.string.state_manager_kombiticket_partner_details));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.rootView=(LinearLayout)inflater.inflate(R.layout.fragment_kombiticket_partner_details, container, false);

        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.navigation_drawer_item_kombiticket_partner));

        // Set by KombiTicketPartnerFragment under this key; it must be read before initLayout
        // runs.
        kombiTicketPartner = (KombiTicketPartner) getArguments().get("kombiTicketPartner");
        imageLoader = VolleySingleton.getInstance(this.getActivity()).getImageLoader();

        initLayout();

        return this.rootView;
    }
}
