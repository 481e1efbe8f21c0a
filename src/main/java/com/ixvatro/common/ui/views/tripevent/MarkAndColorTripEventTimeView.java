/*
 * Recolours the base time text using the same delay test as the detail customizer: red for a delay
 * and green for monitored on-time events. Destination events, and events that are not monitored,
 * keep the superclass colour.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.graphics.Color;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

public class MarkAndColorTripEventTimeView extends TripEventTimeView {

    @Override
    protected void setTime(TripEvent event){

        super.setTime(event);

        if(event.getAction()!=Action.REACHED_DESTINATION){

            // && binds tighter than ||, so the config flag makes any deviation red, while a later
            // realtime is always red.
            if(event.isRealtimeMonitored() && (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && event.getLocation().getRealTime()!=event.getLocation().getPlannedTime() || event.getLocation().getRealTime()>event.getLocation().getPlannedTime())){
                timeText.setTextColor(Color.RED);
            }else if(event.isRealtimeMonitored()){
                timeText.setTextColor(Color.rgb(0x03,0xa6,0x4f));
            }
        }

    }
}
