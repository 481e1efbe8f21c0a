/*
 * Adds a coloured realtime note under boarding events that are monitored for realtime. A delay
 * shows the planned-time template in red. Otherwise the on-time text is shown in green.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

public class MarkAndColorTripDetailCustomizer extends TripDetailCustomizer{

	@Override
	protected View customRealtimeView(TripEvent event, Context context){
		LinearLayout realTimeLayout = null;
		
    	// Only ENTER_VEHICLE events with a known time get a view; all others get null.
    	if(event.getTime()!=-1 && event.getAction()==Action.ENTER_VEHICLE)
		{
    		if(event.isRealtimeMonitored()){

                realTimeLayout = new LinearLayout(context);

                TextView realtimeText = new TextView(context);
                realtimeText.setEllipsize(TextUtils.TruncateAt.END);
                realtimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));

                // && binds tighter than ||, so with Realtime_MarkEarlyDepsAsDelay on, any
                // deviation counts as a delay; with it off, only a later realtime does. Example:
                // realtime 10:05 and planned 10:07 is green with the flag off and red with it on.
                if(AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && event.getLocation().getRealTime()!=event.getLocation().getPlannedTime() || event.getLocation().getRealTime()>event.getLocation().getPlannedTime())
                {
                    // We have a delay
                    String text = ContextProvider.getInstance().getContext().getString(R.string.planned_time_notify_template).replaceAll("-time-",DateTimeHelper.getTimeString(event.getLocation().getPlannedTime(), null));
                    // The template's "-time-" placeholder is replaced by the planned time, and the
                    // result is parsed as HTML.
                    realtimeText.setTextColor(Color.RED);
                    realtimeText.setText(Html.fromHtml(text));
                }else{
                    String text = ContextProvider.getInstance().getContext().getString(R.string.realtime_notify_on_time);
                    realtimeText.setTextColor(Color.rgb(0x03,0xa6,0x4f));
                    realtimeText.setText(text);
                }
                realTimeLayout.addView(realtimeText);

    		}

        }
    	
		
		// Null means no realtime view for this event.
		return realTimeLayout;
	}

}
