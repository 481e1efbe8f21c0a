/*
 * Builds an HTML summary of one or more trips and sends it to an app the user picks from a
 * chooser. createContent writes a heading from the first trip's origin and destination. For each
 * trip it then adds a date, time span and duration line, followed by one paragraph per event.
 * share converts that markup with Html.fromHtml for the text and puts the same header into the
 * subject. setTrips and setContext must be called before share.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripEmailProvider implements ShareableTripProvider {

    private List<Trip> trips;
    private Context context;

    private String createContent() {

        // Returns null for no trips; share calls trips.get(0) before this, so an empty or null
        // list already ends in its catch.
        if (trips==null||trips.size()==0)
            return null;

        Trip trip = trips.get(0);
        String title = context.getResources().getString(R.string.share_trips_email_header);

        title = title.replace("-ORIGIN-",trip.getOrigin().getFullName());
        title = title.replace("-DESTINATION-", trip.getDestination().getFullName());


        String tripText="<html><head></head><body>";

        tripText+="<b><u>" + title + "</u></b><br><br>";

        for (int i=0;i<trips.size();i++) {

            Trip currentTrip=trips.get(i);


            // Trip header: departure date, departure and arrival time joined by " - ", then the
            // planned duration in brackets, all underlined.
            tripText += "<u>" + DateTimeHelper.getDateString(currentTrip.getPlannedDepartureStamp(), null)
                    + ", " + DateTimeHelper.getTimeString(currentTrip.getPlannedDepartureStamp(),getContext().getString(R.string.timeformat)) + " - "
                    + DateTimeHelper.getTimeString(currentTrip.getPlannedArrivalStamp(),getContext().getString(R.string.timeformat))
                    + " (" + DateTimeHelper.getDurationString(currentTrip.getPlannedDepartureStamp(), currentTrip.getPlannedArrivalStamp(), false) + "):</u><br>";


            List<TripEvent> events = TripEvent.generateFromTrip(currentTrip,false);

            for (int j=0;j<events.size();j++) {

                TripEvent evt = events.get(j);

                // Events whose mode number is 99 are left out completely.
                if (evt.getMot()==99)
                    continue;

                // Paragraph tags pair up across events. An enter event opens one and leaves it
                // open; the exit event after it writes no opening tag but closes it, so boarding
                // and alighting form one block. Other events open and close their own.
                if (evt.getAction()!= TripEvent.Action.EXIT_VEHICLE)
                    tripText += "<p>";

                // The time written is the planned time, and only when getTime() is not -1.
                if (evt.getTime()!=-1)
                    tripText +=DateTimeHelper.getTimeString(evt.getPlannedTime(),true,getContext().getString(R.string.timeformat)) + " ";

                if (evt.getAction()!=null)
                    tripText += I18n.get("TripAction." + evt.getActionName()) + "<br>";

                // Enter events skip their stop name here; the line and direction below describe
                // them instead.
                if (evt.getLocation()!=null&&evt.getLocation().getFullName()!=null)
                    if (evt.getAction()!= TripEvent.Action.ENTER_VEHICLE)
                        tripText += evt.getLocation().getFullName()+"<br>";

                 String line=evt.getDisplayLineName();

                if (line!=null&&line.length()>0) {

                     String str = "Mot_" + evt.getMot();
                     String motName=I18n.getMot(evt.getMot());
                     // The mode name goes in front only when the lookup is not empty and differs
                     // from "Mot_" plus the number.
                     if (!motName.equals(str)&&motName.length()>0)
                        line=motName + " " + line;

                      tripText +="<b>" + line + "</b>";

                     // The direction and its line break are added only when the text is present.
                     if (evt.getTowardsText()!=null&&evt.getTowardsText().length()>0) {

                          tripText +=" " + evt.getTowardsText()+"<br>";

                    }

                }

                if (evt.getAction()!= TripEvent.Action.ENTER_VEHICLE)
                    tripText += "</p>";

            }
            tripText +="<br><br>";
        }

        tripText+="</body></html>";

        return tripText;

    }

    public Context getContext() {
        return context;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    @Override
    public ShareableContentProvider.ShareableContentProviderType getType() {
        return ShareableContentProvider.ShareableContentProviderType.ShareTripEmail;
    }

    @Override
    public void setTrips(List<Trip> trips) {
        this.trips=trips;
    }

    @Override
    public boolean share() {

        try {

            Intent i= new Intent(Intent.ACTION_SEND);
            i.setType("text/html");

            Trip trip = trips.get(0);

            // The subject uses getName, while the body heading uses getFullName for the same
            // stops.
            i.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share_trips_email_header)
                    .replace("-ORIGIN-",trip.getOrigin().getName())
                    .replace("-DESTINATION-", trip.getDestination().getName()));
            // Html.fromHtml turns the markup into styled text, so the receiving app gets
            // formatting rather than raw tags.
            i.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(createContent()));
            context.startActivity(Intent.createChooser(i, "Send mail..."));
            return true;
        } catch (Exception e) {
            // Any failure, such as an empty or null trip list reaching trips.get(0), is logged and
            // reported as false.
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
