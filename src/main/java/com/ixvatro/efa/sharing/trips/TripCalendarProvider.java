/*
 * Turns the first trip of the list into a calendar entry. share fills the origin and destination
 * into a localized header and appends the first via stop to make the title. createContent writes
 * one text line per start, ride and walk event as the description. share then opens the calendar's
 * event editor with the planned departure and arrival as begin and end. setTrips and setContext
 * must both be called before share, since it reads both fields.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripCalendarProvider implements ShareableTripProvider {

    private List<Trip> trips;
    private Context context;

    @Override
    public boolean share() {

        // A null or empty list returns here, before the context is touched, so no editor opens.
        if (trips==null||trips.size()==0)
            return false;

        // Only the first trip is used; areMultipleTripsSupported reports false, so callers are
        // expected to pass one.
        Trip trip =trips.get(0);
        String title = context.getResources().getString(R.string.share_trips_email_header);

        // replace matches the placeholders and inserts the names literally.
        title = title.replace("-ORIGIN-",trip.getOrigin().getFullName());
        title = title.replace("-DESTINATION-",trip.getDestination().getFullName());

        // Only the first via index is shown; e.g. a trip with vias at parts 1 and 3 gets " via "
        // plus the origin of part 1.
        if (trip.getViaIndices().size()>0)
            title += " " + context.getResources().getString(R.string.via) + " " + trip.getPartialTrip(trip.getViaIndices().get(0)).getOrigin().getFullName();

        String content = createContent(trip);

        // ACTION_EDIT with the calendar event item type opens an event editor prefilled from the
        // title, description, beginTime and endTime extras.
        Intent i= new Intent(Intent.ACTION_EDIT);
        i.setType("vnd.android.cursor.item/event");
        i.putExtra("title", title);
        i.putExtra("description", content);
        i.putExtra("beginTime", trip.getPlannedDepartureStamp());
        i.putExtra("endTime", trip.getPlannedArrivalStamp());
        context.startActivity(i);

        return false;
    }

    @Override
    public ShareableContentProvider.ShareableContentProviderType getType() {
        return ShareableContentProvider.ShareableContentProviderType.ShareTripCalendar;
    }

    @Override
    public void setTrips(List<Trip> trips) {
        this.trips=trips;
    }

    @Override
    public void setContext(Context context) {
        this.context=context;
    }

    @Override
    public boolean areMultipleTripsSupported() {
        return false;
    }

    private String createContent(Trip trip) {


        // Events come in trip order; each is matched on its action, and actions other than start,
        // enter and walk are not written.
        List<TripEvent> events = TripEvent.generateFromTrip(trip, false);

        String result="";

        for (int j=0;j<events.size();j++) {

            TripEvent evt = events.get(j);

            if (evt.getAction()== TripEvent.Action.STARTING_AT) {

                result+=I18n.get("TripAction." + evt.getActionName()) + " " + evt.getLocation().getFullName()+"\n\n";

            }else if (evt.getAction()== TripEvent.Action.ENTER_VEHICLE) {

                // An enter event is paired with the next exit event, so one text line covers the
                // whole ride.
                TripEvent evtEnd = null;

                // skip ahead to the matching exit event
                for (int k=j+1;k<events.size();k++) {
                    // j moves with k, so after the break j sits on the exit event and the outer
                    // j++ resumes just after it; e.g. enter at 1 and exit at 3 leave j=3, and the
                    // next event read is 4. With no exit ahead, j reaches the last index and the
                    // rest of the trip is not written.
                    j++;
                    if (events.get(k).getAction()== TripEvent.Action.EXIT_VEHICLE) {
                        evtEnd = events.get(k);
                        break;
                    }
                }

                if (evtEnd!=null) {

                    String line=evt.getDisplayLineName();

                    String str = "Mot_" + evt.getMot();
                    String motName=I18n.getMot(evt.getMot());
                    // The mode name is put in front only when the lookup is not empty and differs
                    // from "Mot_" plus the number; e.g. "Bus" and line "42" become "Bus 42".
                    if (!motName.equals(str)&&motName.length()>0)
                        line=motName + " " + line;

                    // Each ride reads: departure time, line, direction text, " -> ", arrival time
                    // and exit stop, followed by a blank line.
                    result += DateTimeHelper.getTimeString(evt.getPlannedTime(),context.getString(R.string.timeformat)) +  " " +  line + " " + evt.getTowardsText() + " -> " +
                            DateTimeHelper.getTimeString(evtEnd.getPlannedTime(),context.getString(R.string.timeformat)) + " " + evtEnd.getLocation().getFullName() + "\n\n";
                }

            }else if (evt.getAction()== TripEvent.Action.WALK) {

                result+=I18n.get("TripAction." + evt.getActionName()) + " " + evt.getLocation().getFullName()+"\n\n";

            }

        }

        return result;

    }
}
