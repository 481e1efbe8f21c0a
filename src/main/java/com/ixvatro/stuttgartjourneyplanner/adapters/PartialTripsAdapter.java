/*
 * Shows the trip-monitoring alerts for one monitored job as a single RecyclerView list. The list
 * holds the job's valid disruptions, its valid delays and cancellations, and the elevator or
 * escalator notes for stops on its journeys. setInformation builds the three lists and refreshes
 * the view. Positions place them back to back in that order: getItemViewType picks the segment,
 * and onBindViewHolder subtracts the sizes of earlier segments to index into it. All three holders
 * fill the same item layout and show or hide views to suit their type. Tapping a disruption opens
 * a detail fragment in the hosting activity.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDelay;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringDisruption;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.AdditionalTripInfoDetailFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PartialTripsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The int values are what getItemViewType returns and what onCreateViewHolder compares
     * against, so each constant needs a distinct value.
     */
    private enum PartialTripsItemTypes {
        ITEM_TYPE_DISRUPTION(0),
        ITEM_TYPE_DELAY(1),
        ITEM_TYPE_ELEVATOR(2);

        int itemType;
        PartialTripsItemTypes(int type) {
            itemType = type;
        }
    }



    /**
     * The disruption click handler casts this to StuttgartJourneyPlannerMainActivity, so the
     * adapter must be created with that activity.
     */
    private Context context;
    private ArrayList<TripMonitoringDisruption> disruptions;
    private ArrayList<TripMonitoringDelay> delays;
    private ArrayList<Note> elevatorMessages;
    /**
     * Keyed by additional-info id. Disruption rows look up their note here when bound.
     */
    private HashMap<String, Note> notes;


    public PartialTripsAdapter(Context context) {
        this.context = context;
    }


    /**
     * Replaces all three row lists at once. Stops are collected in first-seen order across every
     * journey, and then each stop is matched against the elevator notes.
     */
    public void setInformation(TripMonitoringJob job, HashMap<String, Note> notes) {
        this.notes = notes;
        this.disruptions = job.getValidDisruptions(notes);
        this.delays = job.getValidDelays();

        // contains relies on Odv.equals, so a stop shared by two journeys appears once. Each check
        // scans the whole list.
        ArrayList<Odv> allStops = new ArrayList<>();
        for (TripMonitoringJourney journey : job.getJourneys()) {

            for (Odv journeyStop : journey.getStops()) {
                if (!allStops.contains(journeyStop)) {
                    allStops.add(journeyStop);
                }
            }
        }

        // Each stop gets at most one elevator note: the first match in the HashMap's iteration
        // order. A note that concerns two collected stops is still added to the list only once.
        ArrayList<Note> relevantElevatorMessages = new ArrayList<>();
        for (Odv stop : allStops) {

            // Set once a matching note is found for this stop, so the outer loop over notes stops
            // at the next iteration.
            boolean foundElevatorMessage = false;
            for (Note aNote : notes.values()) {

                if (foundElevatorMessage) {
                    break;
                }

                // Only notes whose subtype equals this exact string count. Stops are matched by
                // getID, not by Odv.equals.
                if (aNote.getSubType().equals("stopInfo|escalator_elevator")) {
                    for (Odv s1 : aNote.getConcernedStops()){
                        if (stop.getID().equals(s1.getID())) {
                            if (!relevantElevatorMessages.contains(aNote)) {
                                relevantElevatorMessages.add(aNote);
                            }
                            foundElevatorMessage = true;
                            break;
                        }
                    }
                }

            }
        }

        this.elevatorMessages = relevantElevatorMessages;
        // A full refresh is needed because the segment sizes that define every position may all
        // have changed.
        notifyDataSetChanged();

    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_partial_trip, parent, false);

        // Every type inflates the same layout, so the view type only chooses which holder fills
        // it.
        if (viewType == PartialTripsItemTypes.ITEM_TYPE_DISRUPTION.itemType) {
            return new DisruptionViewHolder(v);
        } else if (viewType == PartialTripsItemTypes.ITEM_TYPE_DELAY.itemType) {
            return new DelayViewHolder(v);
        } else if (viewType == PartialTripsItemTypes.ITEM_TYPE_ELEVATOR.itemType) {
            return new ElevatorMessageViewHolder(v);
        }

        // Only the enum's three values come from getItemViewType, so this is reached only for a
        // foreign type value.
        throw new IllegalArgumentException("Invalid item type");

    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Example: with 2 disruptions and 3 delays, position 4 binds delay index 4 - 2 = 2, and
        // position 5 binds elevator note 5 - 2 - 3 = 0.
        if (holder instanceof DisruptionViewHolder) {
            ((DisruptionViewHolder) holder).bind(this.disruptions.get(position));
        } else if (holder instanceof DelayViewHolder) {
            ((DelayViewHolder) holder).bind(this.delays.get(position - this.disruptions.size()));
        } else if (holder instanceof ElevatorMessageViewHolder) {
            ((ElevatorMessageViewHolder) holder).bind(this.elevatorMessages.get(position - this.disruptions.size() - this.delays.size()));
        }
    }


    @Override
    public int getItemCount() {
        // All three lists are dereferenced here, so setInformation must run before the
        // RecyclerView queries the adapter.
        return this.disruptions.size() + this.delays.size() + this.elevatorMessages.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Example: with 2 disruptions and 3 delays, positions 0–1 are disruptions (≤ 1), positions
        // 2–4 are delays (≤ 4), and 5 onward are elevator notes.
        if (position <= this.disruptions.size()-1) {
            return PartialTripsItemTypes.ITEM_TYPE_DISRUPTION.itemType;
        } else if (position <= this.disruptions.size() + this.delays.size() - 1) {
            return PartialTripsItemTypes.ITEM_TYPE_DELAY.itemType;
        }
        return PartialTripsItemTypes.ITEM_TYPE_ELEVATOR.itemType;
    }



    /**
     * RecyclerView reuses a holder only for the same view type, so the visibilities set here carry
     * over only between disruption rows.
     */
    private class DisruptionViewHolder extends RecyclerView.ViewHolder {

        DisruptionViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(TripMonitoringDisruption disruption) {

            ((ImageView)itemView.findViewById(R.id.line_icon)).setImageBitmap(ImageHelper.getLineIcon(itemView.getContext(), disruption.getJourney().getLine()));

            // The note must exist in notes for this disruption's id, because its dates and header
            // are read without a null check.
            Note n = notes.get(disruption.getAddInfoId());

            String tmp = "<b>" + disruption.getJourney().getLine().getNumber() + "</b> ";
            ((TextView)itemView.findViewById(R.id.trip_status_and_direction)).setText(Html.fromHtml(tmp));

            // The valid_between string is expected to contain FROM_DATE and TO_DATE, which are
            // replaced with the note's validity dates in day.month.year form.
            String validityText = "<b>" + itemView.getContext().getString(R.string.valid_between) + "</b> ";
            validityText = validityText.replace("FROM_DATE", DateTimeHelper.getDateString(n.getValidFrom(), "dd.MM.yyyy"));
            validityText = validityText.replace("TO_DATE", DateTimeHelper.getDateString(n.getValidUntil(), "dd.MM.yyyy"));
            ((TextView)itemView.findViewById(R.id.trip_date)).setText(Html.fromHtml(validityText));

            ((ImageView)itemView.findViewById(R.id.disruption_type_icon)).setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.icon_tripview_disruption));
            ((ImageView)itemView.findViewById(R.id.disruption_clickable_icon)).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.trip_info_description)).setVisibility(View.VISIBLE);
            ((ImageView)itemView.findViewById(R.id.trip_info_realtime_dummy_icon)).setVisibility(View.GONE);
            ((ImageView)itemView.findViewById(R.id.trip_info_realtime_icon)).setVisibility(View.GONE);
            ((TextView)itemView.findViewById(R.id.trip_info_description)).setText(n.getHeader());

            // The listener captures this bind's disruption, so each rebinding replaces it with one
            // for the new item.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AdditionalTripInfoDetailFragment detailFragment = new AdditionalTripInfoDetailFragment();

                    Bundle arguments = new Bundle();
                    // The detail screen gets the note from GlobalDataManager under the same id,
                    // not from this adapter's notes map. It is passed as a Serializable under the
                    // key "Note".
                    arguments.putSerializable("Note", GlobalDataManager.getInstance().getNote(disruption.getAddInfoId()));
                    detailFragment.setArguments(arguments);

                    StuttgartJourneyPlannerMainActivity act = (StuttgartJourneyPlannerMainActivity)context;
                    act.addFragment(detailFragment);

                }
            });
        }

    }


    private class DelayViewHolder extends RecyclerView.ViewHolder {

        DelayViewHolder(@NonNull View itemView) {
            super(itemView);
        }
        public void bind(TripMonitoringDelay delay) {
            // A delay value of -9999 is shown as a cancellation: the row shows the scheduled time
            // and the canceled label instead of a new time.
            if (delay.getDelay() == -9999) {
                String tmp = "<b>" + itemView.getContext().getString(R.string.cancellation) + "</b> ";
                tmp += delay.getLine().getNumber() + " " + delay.getLine().getDestination();

                ((ImageView)itemView.findViewById(R.id.line_icon)).setImageBitmap(ImageHelper.getLineIcon(itemView.getContext(), delay.getLine()));
                ((ImageView)itemView.findViewById(R.id.trip_info_realtime_dummy_icon)).setImageBitmap(ImageHelper.getLineIcon(itemView.getContext(), delay.getLine()));
                ((TextView)itemView.findViewById(R.id.trip_status_and_direction)).setText(Html.fromHtml(tmp));
                ((TextView)itemView.findViewById(R.id.trip_date)).setVisibility(View.GONE);

                ((TextView)itemView.findViewById(R.id.trip_info_description)).setVisibility(View.VISIBLE);
                ((TextView)itemView.findViewById(R.id.trip_info_description)).setText(itemView.getContext().getString(R.string.hour_value, DateTimeHelper.getTimeString(delay.getDateTime(), "")));
                ((ImageView)itemView.findViewById(R.id.trip_info_realtime_icon)).setVisibility(View.VISIBLE);
                ((ImageView)itemView.findViewById(R.id.trip_info_realtime_dummy_icon)).setVisibility(View.INVISIBLE);
                ((TextView)itemView.findViewById(R.id.trip_info_delay_duration_text)).setText(itemView.getContext().getString(R.string.canceled));
                ((TextView)itemView.findViewById(R.id.trip_info_delay_duration_text)).setVisibility(View.VISIBLE);
            } else {
                // The new time is the scheduled time plus the delay converted from minutes to
                // milliseconds. Example: a delay of 5 adds 300000 ms, so 10:00 is shown as 10:05.
                String tmp = "<b>" + itemView.getContext().getString(R.string.delay) + "</b> ";
                tmp += delay.getLine().getNumber() + " " + delay.getLine().getDestination();

                ((ImageView)itemView.findViewById(R.id.line_icon)).setImageBitmap(ImageHelper.getLineIcon(itemView.getContext(), delay.getLine()));
                ((ImageView)itemView.findViewById(R.id.trip_info_realtime_dummy_icon)).setImageBitmap(ImageHelper.getLineIcon(itemView.getContext(), delay.getLine()));
                ((TextView)itemView.findViewById(R.id.trip_status_and_direction)).setText(Html.fromHtml(tmp));
                ((TextView)itemView.findViewById(R.id.trip_date)).setVisibility(View.GONE);

                ((TextView)itemView.findViewById(R.id.trip_info_description)).setVisibility(View.VISIBLE);
                ((TextView)itemView.findViewById(R.id.trip_info_description)).setText(itemView.getContext().getString(R.string.hour_value, DateTimeHelper.getTimeString(delay.getDateTime(), "")));
                ((ImageView)itemView.findViewById(R.id.trip_info_realtime_icon)).setVisibility(View.VISIBLE);
                ((ImageView)itemView.findViewById(R.id.trip_info_realtime_dummy_icon)).setVisibility(View.INVISIBLE);
                ((TextView)itemView.findViewById(R.id.trip_info_delay_duration_text)).setVisibility(View.VISIBLE);
                ((TextView)itemView.findViewById(R.id.trip_info_delay_duration_text)).setText(
                        itemView.getContext().getString(R.string.hour_today,
                                DateTimeHelper.getTimeString(delay.getDateTime() + TimeUnit.MINUTES.toMillis(delay.getDelay()), "")));
            }
        }
    }


    private class ElevatorMessageViewHolder extends RecyclerView.ViewHolder {

        ElevatorMessageViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * The row uses a fixed stop icon and an elevator type icon. The note's subject is shown in
         * bold and its header as the description.
         */
        public void bind(Note note) {
            ((ImageView)itemView.findViewById(R.id.line_icon)).setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.stop_small));

            String tmp = "<b>" + note.getSubject() + "</b>";
            ((TextView)itemView.findViewById(R.id.trip_status_and_direction)).setText(Html.fromHtml(tmp));
            ((ImageView)itemView.findViewById(R.id.disruption_type_icon)).setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.vvs_aufzug));

            ((TextView)itemView.findViewById(R.id.trip_info_description)).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.trip_info_description)).setText(note.getHeader());
        }
    }

}
