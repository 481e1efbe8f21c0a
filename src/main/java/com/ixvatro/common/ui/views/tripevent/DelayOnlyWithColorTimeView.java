/*
 * Shows a trip event's time with a coloured minute offset beside it, built from realtime minus
 * planned time. initViews creates the second TextView. setTime fills timeText and appends it, then
 * adds the offset text when realtime data exists, so setTime relies on secondTimeText from
 * initViews.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;

/**
 * Displays the realtime delay next to the time, in red for delays and in green otherwise.
 */
public class DelayOnlyWithColorTimeView extends TripEventTimeView {

	@Override
	protected void initViews(){
		super.initViews();

		secondTimeText = new TextView(context);
		secondTimeText.setGravity(Gravity.CENTER_HORIZONTAL);
		secondTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_secondary));
		secondTimeText.setLayoutParams(params);
	}
	
	@Override
	protected void setTime(TripEvent event){
		
		String finalString = "";
		
		// The planned time is shown unless the event is an IT event or a destination reached by
		// walking; -1 means no planned time. A destination event must have a predecessor here.
		if(!event.isITEvent() &&  (event.getAction() != Action.REACHED_DESTINATION || event.getPredecessor().getAction()!=Action.WALK))
		{
			if(event.getPlannedTime()!=-1)
				finalString =  DateTimeHelper.getTimeString(event.getPlannedTime(), true,context.getString(R.string.timeformat));
			else
				finalString =  DateTimeHelper.getTimeString(event.getTime(), true,context.getString(R.string.timeformat));
		}	
		else
			finalString = DateTimeHelper.getTimeString(event.getTime(), true,context.getString(R.string.timeformat));
		
		timeText.setText(finalString);

		layout.addView(timeText);
		
		
		if(event.getTime()!=-1 && event.getPlannedTime()!=-1 && event.isRealtimeMonitored() && event.getAction() != Action.REACHED_DESTINATION){
				
        		// Milliseconds become whole minutes, truncated toward zero: 150000 ms late gives
        		// "+2", while 30000 ms early gives 0 and shows "+0".
        		int diffInMin =(int)((event.getTime() - event.getPlannedTime())/60000);
        		
        		String secondText = (diffInMin>=0?"+":"")+diffInMin;
        		if(diffInMin==0 && !event.isRealtimeMonitored())
        			secondText= ""; 
        		
        		
        		// A zero or negative offset is green and any positive offset is red.
        		int textColor = diffInMin <=0 ? Color.rgb(0, 170, 0): Color.RED;
        		
        		secondTimeText.setTextColor(textColor);
        		secondTimeText.setText(secondText);
				layout.addView(secondTimeText);
			
        }
		
	}


}
