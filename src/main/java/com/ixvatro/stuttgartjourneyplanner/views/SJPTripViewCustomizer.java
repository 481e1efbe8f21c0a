/*
 * Adjusts one trip result row from its Trip data. It picks the info icon from notes, disruption
 * reports or occupancy reports, and removes mode 99/100 icons from the middle of the line list.
 * Dynamic trips without a calculated result get a dimmed view with planned times. It also swaps
 * the ticket button for an image button on some networks and marks trips with shifted points.
 * Every step reads the Trip from tripView and writes straight into tripView's child views, which
 * must already exist.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPInfoHelper;

import java.util.ArrayList;

public class SJPTripViewCustomizer extends TripViewCustomizer {

    @Override
    public void refreshView() {
        Trip trip = this.tripView.getTrip();
        // A trip counts as dynamic when its real-time explanation is anything but -1, and as
        // calculated when it carries a non-empty additional calculation index. Several branches
        // below treat "dynamic and not calculated" as a trip whose notes, tickets and live values
        // are not shown.
        boolean dynamicTrip = trip.getRealTimeExplanation() != -1;
        boolean tripCalculated = trip.getAdditionalTripCalculationIndex() != null && !"".equals(trip.getAdditionalTripCalculationIndex());

        boolean tripImpossible = trip.isTripImpossible();
        boolean canceled = trip.isCanceled();


        // Set when a note with a link is found. It decides whether the notes icon is tried, or, if
        // not, the disruption icon.
        boolean notesIconDisplayed = false;
        if (tripView.getTripInfo() != null) {
            for (Note note : trip.getAllNotes()) {
                String noteType = note.getText();
                for (PartialTrip partialTrip : trip.getPartialTrips()) {
                    // Any partial trip with mode 8 switches the info image to the generic info
                    // icon. The break only leaves the partial-trip loop, so this repeats for every
                    // note examined.
                    if (partialTrip.getMot() == 8) {
                        this.tripView.getTripInfo().setImageBitmap(ImageHelper.getBitmap(this.tripView.getContext(), "icon_tripview_info"));
                        break;
                    }
                }
                //a note with a link is found
                if (!"".equalsIgnoreCase(note.getReferenceLink()) || noteType.indexOf("href") > 0) {
                    // A note counts as linked when its reference link is not empty or "href"
                    // occurs in its text after the first character, since indexOf must be greater
                    // than 0.
                    notesIconDisplayed = true;
                    break;
                }
            }
            if (notesIconDisplayed && (!dynamicTrip || tripCalculated)) {
                ArrayList<Note> notesToRemove = new ArrayList<Note>();
                String iconNameForNotes = SJPInfoHelper.iconForNotesInLocation(trip.getAllNotes(), SJPInfoHelper.SJP_TRIP_RESULTS_SCREEN);
                // SJPInfoHelper chooses the icon for the trip results screen. When it returns
                // null, the flag is cleared so the disruption check below can still run.
                if (iconNameForNotes != null) {
                    tripView.getTripInfo().setImageBitmap(ImageHelper.getBitmap(tripView.getContext(), iconNameForNotes));
                    tripView.getTripInfo().setVisibility(View.VISIBLE);
                } else {
                    notesIconDisplayed = false;
                }
                //check for special traffic incidents
                //and remove them from the partial trips
                for (Note noteFound : trip.getAllNotes()) {
                    if (SJPInfoHelper.isNoteSpecialTrafficInfo(noteFound)) {
                        notesToRemove.add(noteFound);
                    }
                }
                // Special traffic notes are collected first, then removed from each partial trip's
                // own note list. Partial trips with no notes are skipped.
                if (notesToRemove.size() > 0) {
                    for (Note noteToRemove : notesToRemove) {
                        for (PartialTrip partialTrip : trip.getPartialTrips()) {
                            if (partialTrip.getNotes() != null && partialTrip.getNotes().size() > 0) {
                                partialTrip.getNotes().remove(noteToRemove);
                            }
                        }
                    }
                }
            }


            //check the disruptions...
            if (!notesIconDisplayed && (!dynamicTrip || tripCalculated)) {
                // Reached only when no notes icon is shown. The user-message icon also needs the
                // user-reports preference, which defaults to false, and this step does not change
                // the icon's visibility.
                if (GlobalDataManager.getInstance().getDisruptionReportsForTrip(trip).size() > 0) {
                    if (ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false)) {
                        tripView.getTripInfo().setImageBitmap(ImageHelper.getBitmap(tripView.getContext(), "icon_tripview_user_message"));
                    }
                }
            }

            //show an icon for the CrowdReports/occupancy, if enabled... occupancy first
            if(GlobalDataManager.getInstance().getOccupancyReports(trip).size() > 0){
                // Occupancy is shown only when nothing else made the info icon visible and the
                // trip has no interchanges.
                if(tripView.getTripInfo().getVisibility() != View.VISIBLE){
                    if(trip.hasNoInterChanges()){
                        if (ProfileManager.getInstance().getAppPreferences().getBoolean("SHOW_USER_REPORTS_IN_TRIP_RESULTS", false)) {
                            // The first report's content must be an integer string, or parseInt
                            // throws. A value of 0 maps to the low icon, 50 to medium, and any
                            // other value, such as 25 or 100, to high.
                            int occupancyFactor = Integer.parseInt(GlobalDataManager.getInstance().getOccupancyReports(trip).get(0).getContent());
                            if(occupancyFactor == 0) {
                                tripView.getTripInfo().setImageBitmap(ImageHelper.getBitmap(tripView.getContext(), "occupancy_low_user"));
                            }
                            else if(occupancyFactor == 50) {
                                tripView.getTripInfo().setImageBitmap(ImageHelper.getBitmap(tripView.getContext(), "occupancy_medium_user"));
                            }
                            else{
                                tripView.getTripInfo().setImageBitmap(ImageHelper.getBitmap(tripView.getContext(), "occupancy_high_user"));
                            }
                        }
                    }
                }
            }

        }

        //now remove the grr and Zufahrt icons, if they are not first or last
        if (tripView.getLineList() != null) {
            ArrayList<View> viewsToRemove = new ArrayList<>();
            for (int i = 0; i < tripView.getLineList().getChildCount(); i++) {
                // Each child of the line list carries its PartialTrip as its tag; a child tagged
                // otherwise makes this cast throw.
                int partialMot = ((PartialTrip) tripView.getLineList().getChildAt(i).getTag()).getMot();
                // Mode 99 or 100 children are dropped only from the middle. With modes [99, 5,
                // 100, 99], only index 2 is removed, while the first and last stay and get the 15
                // px right padding.
                if ((partialMot == 99 || partialMot == 100) && i > 0 && i < (tripView.getLineList().getChildCount() - 1)) { //grr/zufahrt
                    viewsToRemove.add(tripView.getLineList().getChildAt(i));
                } else {
                    tripView.getLineList().getChildAt(i).setPadding(0, 0, 15, 0);
                }
            }
            // Removal waits until the scan ends, so child indices and the child count stay fixed
            // while scanning.
            for (View viewToRemove : viewsToRemove) {
                tripView.getLineList().removeView(viewToRemove);
            }
        }

        // Dynamic, uncalculated trips are dimmed to half opacity and lose the ticket and info
        // views. The real-time icon is made INVISIBLE rather than GONE, so it keeps its space.
        if (dynamicTrip && !tripCalculated) {
            //if it is a dynamic trip, don't show the ticket info and the trip info
            //instead, show the planned duration and times
            if (tripView.findViewById(R.id.trip_view_container) != null) {
                tripView.findViewById(R.id.trip_view_container).setAlpha(0.5f);
            }
            if (tripView.getTicketInfoFrame() != null) {
                tripView.getTicketInfoFrame().setVisibility(View.GONE);
            }
            if (tripView.getTripInfo() != null) {
                tripView.getTripInfo().setVisibility(View.GONE);
            }
            if (tripView.findViewById(R.id.realtime_departures_icon) != null) {
                tripView.findViewById(R.id.realtime_departures_icon).setVisibility(View.INVISIBLE);
            }

            // A trip that is both impossible and canceled shows the short canceled text in the
            // main colour instead of a duration.
            if (tripView.getDuration() != null && tripImpossible && canceled) {
                tripView.getDuration().setText(R.string.canceled_short);
                tripView.getDuration().setTextColor(tripView.getContext().getResources().getColor(R.color.main_color));
            } else if (tripView.getDuration() != null) {
                String durationStr = DateTimeHelper.getDurationStringJustNumbers(trip.getPlannedDepartureStamp(), trip.getPlannedArrivalStamp());
                if (durationStr.equals("00:00"))
                    durationStr = "00:01";
                tripView.getDuration().setText("" + durationStr);
            }

            // These times come from the planned stamps, not real-time values, and the departure
            // and arrival views are used without a null check.
            String departureString = DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), tripView.getContext().getString(R.string.timeformat));
            tripView.getDepartureTime().setText(departureString);
            String arrivalString = DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), tripView.getContext().getString(R.string.timeformat));
            tripView.getArrivalTime().setText(arrivalString);
        } else if (trip.isRealTimeMonitored()) {
            //update the trip data - color the values, if they are different from the planned values
            if (trip.getOrigin().getRealTime() != trip.getOrigin().getPlannedTime()) {
                tripView.getDepartureTime().setTextColor(tripView.getContext().getResources().getColor(R.color.tripview_delay_color));
            }
            if (trip.getDestination().getRealTime() != trip.getDestination().getPlannedTime()) {
                tripView.getArrivalTime().setTextColor(tripView.getContext().getResources().getColor(R.color.tripview_delay_color));
            }
        }

        //check if one ticket is a Special-Ticket - and place an icon for it
        boolean validGoeTicketFound = false;
        for (Ticket ticket : trip.getTickets()) {
            if (ticket.getTrafficNetworkId().contains("goe")) { //hard coded goe ticket detection
                validGoeTicketFound = true;
                break;
            }
        }
        if(validGoeTicketFound){
            //hide the ticket button and show our Special-Button instead...
            final LinearLayout layoutBox = (LinearLayout) tripView.findViewById(R.id.trip_view_ticket_frame);
            if(layoutBox != null) {
                //get original button  to call the ticket shopping list
                final Button theTicketShowAndBuyButton = (Button) layoutBox.findViewById(R.id.trip_view_ticket_button);
                // The original button is hidden but kept in the layout, so the image button can
                // forward taps with performClick and the button's existing click handler still
                // runs.
                theTicketShowAndBuyButton.setVisibility(View.GONE);

                ImageView newBuyTicketButton = new ImageView(tripView.getContext());
                newBuyTicketButton.setImageDrawable(tripView.getContext().getResources().getDrawable(R.drawable.filsland_tarif));
                newBuyTicketButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        theTicketShowAndBuyButton.performClick();
                    }
                });

                layoutBox.addView(newBuyTicketButton);
            }
        }

        // Runs after the dynamic branch, so the pen image is set even when that branch made the
        // real-time icon invisible.
        if(trip.hasShiftedPts()){
            if (tripView.findViewById(R.id.realtime_departures_icon) != null) {
                ((ImageView) tripView.findViewById(R.id.realtime_departures_icon)).setImageResource(R.drawable.icon_pen);
            }
        }
    }

    /**
     * Stores the flag on tripView even when the indicator icon is absent, then shows or removes
     * the icon to match.
     */
    public void updateOptValueStatus(boolean displayOption) {
        this.tripView.showOptValueIndicator = displayOption;

        if (tripView.getOptValueIndicatorIcon() != null) {
            if (tripView.showOptValueIndicator) {
                tripView.getOptValueIndicatorIcon().setVisibility(View.VISIBLE);
            } else {
                tripView.getOptValueIndicatorIcon().setVisibility(View.GONE);
            }
        }
    }
}
