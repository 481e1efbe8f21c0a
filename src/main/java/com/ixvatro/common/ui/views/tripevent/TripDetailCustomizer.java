/*
 * Base customizer whose hooks all return null, meaning no extra view; subclasses override only the
 * views they add.
 */
package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.view.View;

import com.ixvatro.efa.basic.TripEvent;

public class TripDetailCustomizer {
	
	public int noteTextColor = 0;
	
	protected View customRealtimeView(TripEvent e, Context context){
		return null;
	};
	
	protected View additionalNoteview(TripEvent e, Context context){
		return null;
	};
	
	public View customBookingDemandView(TripEvent e, Context context){
		return null;
	}

}
