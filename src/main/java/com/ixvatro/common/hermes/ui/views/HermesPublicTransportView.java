/*
 * Builds the header text for a public transport trip event from five parts: the planned time, a
 * coloured delay, the action text, the line name, and either the direction or the exit location.
 * It also passes a drawable name for the mode of transport. init passes the current time to
 * timerUpdate once, and every change of expansion state goes through setExpanded.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.text.Html;

import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;

public class HermesPublicTransportView extends HermesBasicView {

    public HermesPublicTransportView(final Context context, final HermesTripEvent tripEvent) {
        super(context, tripEvent);
    }

    @Override
    protected void init() {

        super.init();

        timerUpdate(System.currentTimeMillis());
    }

    protected void updateEventHeader() {
        final long currentTime = hermesTripEvent.getTripEvent().getTime();
        final long plannedTime = hermesTripEvent.getTripEvent().getPlannedTime();
        String headerText = DateTimeHelper.getTimeString(plannedTime, null);

        // Add delay in minutes
        final long delayMillis = currentTime - plannedTime;
        // Integer division truncates toward zero. A real time 3 minutes after the planned time
        // gives 3 and a red "+3". Arriving 30 s early gives 0 and a green "+0", and 90 s early
        // gives -1 and a green "-1".
        final long delayMinutes = delayMillis / (60 * 1000);
        if (delayMinutes > 0) {
            headerText += "<font color=\"#cc0000\">+" + delayMinutes + "</font>";
        } else if (delayMinutes == 0) {
            headerText += "<font color=\"#008800\">+" + delayMinutes + "</font>";
        } else if (delayMinutes <= 0) {
            headerText += "<font color=\"#008800\">-" + Math.abs(delayMinutes) + "</font>";
        }

        // Appends the action text (get in / get out)
        headerText += " " + hermesTripEvent.getActionText();

        // Appends the long line name
        headerText += " " + hermesTripEvent.getTripEvent().getLongLineName();

        // Append the towards text
        if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
            headerText += " " + hermesTripEvent.getTripEvent().getTowardsText();
        } else if (hermesTripEvent.getTripEvent().getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
            headerText += " " + I18n.get("atLocation") + " " + hermesTripEvent.getTripEvent().getLocationText();
        }

        // Set the mot name as plain drawable name. The event header will look for the
        // corresponding drawable image.
        final String mot = "hermes_mot" + getHermesTripEvent().getTripEvent().getMot();
        // The header is written only while the view is expanded and its header view exists;
        // otherwise the built text is discarded.
        if (isExpanded() && eventHeader != null) {
            eventHeader.configureHeader(Html.fromHtml(headerText), null, mot);
        }
    }

    /**
     * The base class handles the state change first, and removeCurrentViews runs after it on every
     * call, whether the view is expanding or collapsing.
     */
    @Override
    public void setExpanded(final boolean expanded) {
        super.setExpanded(expanded);
        removeCurrentViews();
    }
}
