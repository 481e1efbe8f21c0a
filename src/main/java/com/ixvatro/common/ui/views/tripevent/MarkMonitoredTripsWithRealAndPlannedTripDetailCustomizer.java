/*
 * Builds a row for monitored boarding and alighting events: a delayed or on-time icon, then either
 * the planned time or a monitored note. Any mismatch between planned time and realtime, early or
 * late, counts as delayed. The icon and the text use the same test, so they always agree.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

/**
 * 
 * Mark all trip events which are monitored for realtime with an on-time or a delayed icon.
 * For delayed trips the planned time is shown as well.
 *
 */
public class MarkMonitoredTripsWithRealAndPlannedTripDetailCustomizer extends TripDetailCustomizer{

	@Override
	protected View customRealtimeView(TripEvent event, Context context){
		LinearLayout realTimeLayout = null;
		
    	// Both ENTER_VEHICLE and EXIT_VEHICLE qualify, and the time must be known (not -1).
    	if(event.getTime()!=-1 && (event.getAction()==Action.ENTER_VEHICLE||event.getAction()==Action.EXIT_VEHICLE ))
		{
    		if(event.isRealtimeMonitored()){

                realTimeLayout = new LinearLayout(context);
                // Centres the icon and the text vertically against each other.
                realTimeLayout.setGravity(Gravity.CENTER_VERTICAL);

                // Realtime information is available so we can show information if the planned time is the same as the realtime
                ImageView realtimeifAvailable = new ImageView(context);
                // Any inequality picks the delayed icon, so an early event is marked delayed too.
                if(event.getLocation().getPlannedTime() != event.getLocation().getRealTime() ){
                    realtimeifAvailable.setImageBitmap(ImageHelper.getBitmap(context, "realtime_delayed"));
                }else{
                    realtimeifAvailable.setImageBitmap(ImageHelper.getBitmap(context, "realtime_on_time"));
                }
                // 2 dp of right padding separates the icon from the text that follows.
                realtimeifAvailable.setPadding(0, 0, UIHelper.convertDpToPixelAsInt(2.0f, context), 0);
                realTimeLayout.addView(realtimeifAvailable);

                TextView plannedTime = new TextView(context);
                plannedTime.setEllipsize(TextUtils.TruncateAt.END);
                plannedTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

                // This repeats the icon's test so the text matches the icon.
                if(event.getLocation().getPlannedTime() != event.getLocation().getRealTime() )
                {
                    // We have a delay
                    String time = DateTimeHelper.getTimeString(event.getLocation().getPlannedTime(), true,context.getString(R.string.timeformat));
                    // The planned time is formatted with the timeformat resource and prefixed by
                    // the planned_time label.
                    plannedTime.setText(ContextProvider.getInstance().getContext().getString(R.string.planned_time) + " " + time);
                }else{
                    plannedTime.setText(context.getString(R.string.realtime_is_monitored));
                }
                realTimeLayout.addView(plannedTime);

    		}

        }
    	
		
		// Null for events that are not monitored, not boarding or alighting, or that have no time.
		return realTimeLayout;
	}

}
