/*
 * Shares one or more trips as plain text, sent to the default messaging app when one is set.
 * createContent writes a line for each trip's start, for each ride from boarding to alighting and
 * for each walk, with a dashed line between trips. share sends that text with a plain-text send
 * intent. setTrips and setContext must be called first.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

public class TripSMSProvider implements ShareableTripProvider {

    private List<Trip> trips;
    private Context context;

    private String createContent() {

        // An empty list yields null, which share still puts in as the text extra.
        if (trips==null||trips.size()==0)
            return null;

        String result="";


        // Every trip is written; e.g. three trips get two "----" separators, since none follows
        // the last.
        for (int i=0;i<trips.size();i++) {


            List<TripEvent> events = TripEvent.generateFromTrip(trips.get(i), false);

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
                        // j++ resumes after it; e.g. enter at 2 and exit at 5 resume at 6. With no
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
        return ShareableContentProvider.ShareableContentProviderType.ShareTripSMS;
    }

    @Override
    public void setTrips(List<Trip> trips) {
        this.trips=trips;
    }

    @Override
    public boolean share() {

        try {

            Intent i= new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT,createContent());

            // getDefaultSmsPackage gives null when no default messaging app is set; the package is
            // then left open and the system chooses a handler.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

            if (defaultSmsPackageName != null)
            {
                i.setPackage(defaultSmsPackageName);
            }

            context.startActivity(i);
            return true;
        } catch (Exception e) {
            // Failures such as no app able to take the intent are reported as false without
            // logging.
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
