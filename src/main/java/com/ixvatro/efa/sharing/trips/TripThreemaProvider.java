/*
 * Shares one or more trips as plain text with one specific messaging app. createContent begins
 * with a localized header naming the first trip's origin and destination. Each trip then gets a
 * date, time span and duration line, plus one line per start, ride and walk event, with a dashed
 * separator between trips. share sends the text with a send intent limited to that app's package,
 * wrapped in a chooser. setTrips and setContext must be called first.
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

public class TripThreemaProvider implements ShareableTripProvider {

    private List<Trip> trips;
    private Context context;

    private String createContent() {

        // An empty list gives null, which share passes on as the text.
        if (trips==null||trips.size()==0)
            return null;

        Trip trip =trips.get(0);

        String result="";

        // The empty start value is discarded; the localized header holds the placeholders filled
        // in below.
        result = I18n.get("ShareTripsThreemaHeader");

        // replaceAll reads its first argument as a regular expression; "<ORIGIN>" has no special
        // characters, so it matches literally.
        result = result.replaceAll("<ORIGIN>",trip.getOrigin().getFullName());
        result = result.replaceAll("<DESTINATION>", trip.getDestination().getFullName());

        result+="\n\n";

        for (int i=0;i<trips.size();i++) {

            Trip currentTrip=trips.get(i);


            // Per-trip header: date, departure and arrival time joined by " - ", then the planned
            // duration in brackets.
            result += DateTimeHelper.getDateString(currentTrip.getPlannedDepartureStamp(), null)
                    + ", " + DateTimeHelper.getTimeString(currentTrip.getPlannedDepartureStamp(),getContext().getString(R.string.timeformat)) + " - "
                    + DateTimeHelper.getTimeString(currentTrip.getPlannedArrivalStamp(),getContext().getString(R.string.timeformat))
                    + " (" + DateTimeHelper.getDurationString(currentTrip.getPlannedDepartureStamp(), currentTrip.getPlannedArrivalStamp(), false) + "):\n";


            List<TripEvent> events = TripEvent.generateFromTrip(currentTrip, false);

            for (int j=0;j<events.size();j++) {

                TripEvent evt = events.get(j);

                if (evt.getAction()== TripEvent.Action.STARTING_AT) {

                    result+=I18n.get("TripAction." + evt.getActionName()) + " " + evt.getLocation().getFullName()+"\n\n";

                }else if (evt.getAction()== TripEvent.Action.ENTER_VEHICLE) {

                    // An enter event is paired with the next exit event, so one line covers the
                    // ride.
                    TripEvent evtEnd = null;

                    // skip ahead to the matching exit event
                    for (int k=j+1;k<events.size();k++) {
                        // j advances with k, so after the break it sits on the exit and the outer
                        // j++ resumes after it; e.g. enter at 1 and exit at 4 resume at 5. With no
                        // exit ahead, j reaches the end and the trip's remaining events are not
                        // written.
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
                        // The mode name goes in front only when the lookup is not empty and
                        // differs from "Mot_" plus the number.
                        if (!motName.equals(str)&&motName.length()>0)
                            line=motName + " " + line;

                        // Each ride reads: departure time, line, direction, " -> ", arrival time
                        // and exit stop, then a blank line.
                        result += DateTimeHelper.getTimeString(evt.getPlannedTime(),getContext().getString(R.string.timeformat)) +  " " +  line + " " + evt.getTowardsText() + " -> " +
                                DateTimeHelper.getTimeString(evtEnd.getPlannedTime(),getContext().getString(R.string.timeformat)) + " " + evtEnd.getLocation().getFullName() + "\n\n";
                    }

                }else if (evt.getAction()== TripEvent.Action.WALK) {

                    result+=I18n.get("TripAction." + evt.getActionName()) + " " + evt.getLocation().getFullName()+"\n\n";

                }

            }

            // The separator goes only between trips, so a single trip ends without one.
            if (i<trips.size()-1)
                result+="\n----\n";

        }

        return result;

    }

    public Context getContext() {
        return context;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    @Override
    public ShareableContentProvider.ShareableContentProviderType getType() {
        return ShareableContentProvider.ShareableContentProviderType.ShareTripThreema;
    }

    @Override
    public void setTrips(List<Trip> trips) {
        this.trips=trips;
    }

    @Override
    public boolean share() {

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // setPackage limits the possible targets to the one app package, so the chooser offers
            // only that app's matching activities.
            intent.setPackage("ch.threema.app");
            intent.putExtra(Intent.EXTRA_TEXT,createContent());
            // The chooser's title comes from the localized "ShareTripThreema" key.
            context.startActivity(Intent.createChooser(intent, I18n.get("ShareTripThreema")));
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false.
            e.printStackTrace();
            return false;
        }



    }

    @Override
    public void setContext(Context context) {
        this.context=context;
    }

    @Override
    public boolean areMultipleTripsSupported() {
        return true;
    }
}
